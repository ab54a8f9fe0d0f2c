/*
 * Tests WidgetAction, the activity that widget taps open. Each tap builds it with fill-in extras
 * and reads the intent it started. Event extras open the calendar event, a task that is not the
 * user's own opens WorkApp.Screen, and openApp opens MainActivity. The user's own task asks for
 * confirmation and completes it on the server; tapping it again reports that it is already done.
 */
package app.meldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionTest {
    /**
     * The fill-in intent is pointed at WidgetAction and run through setup, then the intent it
     * started is popped.
     */
    private static Intent tap(Intent fill) {
        Robolectric.buildActivity(WidgetAction.class, fill.setClass(Shell.app(), WidgetAction.class)).setup();
        return Shell.started();
    }

    @Test
    public void tapsOpenEventWorkScreenOrApp() throws Exception {
        Shell.fresh("{}", "T1");
        // Event id 7 becomes a calendar content URI that ends in events/7.
        Intent ev = tap(new Intent().putExtra("event", 7L).putExtra("begin", 1L).putExtra("end", 2L));
        assertEquals(Intent.ACTION_VIEW, ev.getAction());
        assertEquals("content://com.android.calendar/events/7", ev.getDataString());
        assertEquals(WorkApp.Screen.class.getName(),
                Shell.cls(tap(new Intent().putExtra("task", "1").putExtra("mine", false))));
        assertEquals(MainActivity.class.getName(), Shell.cls(tap(new Intent().putExtra("openApp", true))));
    }

    @Test
    public void ownTaskIsDoneOnTheServerOnceAndErrorsAreShown() throws Exception {
        Shell.fresh("{\"rpg\":{\"users\":{\"월이\":{\"token\":\"T1\",\"tasks\":[{\"id\":\"1\",\"title\":\"운동\"}]}}}}", "T1");
        String[] want = {"퀘스트 완료 · 일 +EXP", "이미 완료한 퀘스트예요"};
        for (String w : want) {
            // The toast is reset so that until waits for this round's toast and not the last one.
            ShadowToast.reset();
            tap(new Intent().putExtra("task", "1").putExtra("title", "운동"));
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Pressing the positive button confirms completion of the task.
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(w, Shell.until(ShadowToast::getTextOfLatestToast));
        }
        // The server's data must show the task marked done.
        assertTrue(Server.get().data("rpg").toString().contains("\"done\":true"));
    }
}
