package app.meldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startLogsAndInitialisesPush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertEquals(1, com.google.firebase.FirebaseApp.getApps(app).size());
        Server.get().seed("{}");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("https://nowhere.example/x").openConnection();
        assertEquals(404, c.getResponseCode());
    }
}
