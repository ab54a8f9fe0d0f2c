/*
 * Checks app start-up under Robolectric. The application is an App with exactly one FirebaseApp.
 * Building MainActivity writes start-up and creation lines to diag.txt, which is polled until the
 * foreground line appears.
 */
package app.meldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startLogsScreensAndInitialisesPush() throws Exception {
        assertTrue(Shell.app() instanceof App);
        assertEquals(1, com.google.firebase.FirebaseApp.getApps(Shell.app()).size());
        Shell.fresh("{}", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        File f = new File(Shell.app().getFilesDir(), "diag.txt");
        String log = Shell.until(() -> {
            try {
                // A missing file reads as empty and read errors give null, so Shell.until keeps
                // polling.
                String s = f.exists() ? Files.readString(f.toPath()) : "";
                return s.contains("MainActivity 맨앞") ? s : null;
            } catch (Exception e) { return null; }
        });
        assertTrue(log, log.contains("앱 시작(프로세스 새로 켜짐) 판162"));
        assertTrue(log, log.contains("MainActivity 만듦(새로)"));
    }
}
