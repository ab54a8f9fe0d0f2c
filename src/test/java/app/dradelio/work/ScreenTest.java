/*
 * Checks which URL the Screen activity's web view loads for its extras. A true assign or write
 * extra adds that flag to the query, and no extra loads the base page. A chat extra delivered by
 * newIntent to a screen already showing opens that conversation.
 */
package app.dradelio.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.meldetia.WorkApp;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void workScreenOpensThePageItsExtrasAsk() {
        String[][] cases = {{"assign", "https://tasks.example/?assign=1"}, {"write", "https://tasks.example/?write=1"},
                {null, "https://tasks.example/"}};
        for (String[] c : cases) {
            Intent in = new Intent();
            // The null case adds no extra at all.
            if (c[0] != null) in.putExtra(c[0], true);
            WorkScreen s = Robolectric.buildActivity(WorkApp.Screen.class, in).setup().get();
            assertEquals(c[1], shadowOf(s.web).getLastLoadedUrl());
        }
        ActivityController<WorkApp.Screen> ac = Robolectric.buildActivity(WorkApp.Screen.class, new Intent()).setup();
        ac.newIntent(new Intent().putExtra("chat", "t 1"));   // 알림 탭 — 떠 있는 화면에서 그 대화
        // The space in the chat id is percent-encoded, so "t 1" becomes t%201.
        assertEquals("https://tasks.example/?chat=t%201", shadowOf(ac.get().web).getLastLoadedUrl());
    }
}
