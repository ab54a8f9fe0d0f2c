/*
 * Tests recording money entries from bank notifications. post() hands a bank notification to the
 * FinNotice listener, which posts its own notice whose first action opens QuickActivity with the
 * amount and name filled in. Saving sends the entry to the server for the seeded user, which
 * money() reads back. The s field reseeds the server for every test instance, and until() polls
 * while running the main looper. The second test covers hand entry: a missing amount, a token the
 * server never issued, then a retry with a valid token.
 */
package app.meldetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.TextView;

import app.dradelio.fin.FinNotice;
import app.dradelio.fin.FinPending;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class QuickActivityTest {
    final Application c = RuntimeEnvironment.getApplication();
    final NotificationManager nm = c.getSystemService(NotificationManager.class);
    /**
     * JUnit builds a new instance for each test, so this initialiser reseeds the server before
     * every test.
     */
    final Server s = Server.get().seed("{\"rpg\": {\"users\": {\"kim\": {\"token\": \"T\"}}}}");

    void post(String body) {
        Notification n = new Notification.Builder(c, "x").setContentTitle("KB국민은행").setContentText(body).build();
        // The post time is 1,000,000 ms, and the saved entry's at field must equal it.
        Robolectric.setupService(FinNotice.class).onNotificationPosted(new StatusBarNotification(
                "com.kbstar.kbbank", "", 1, null, 1, 1, n, Process.myUserHandle(), null, 1_000_000));
    }

    /**
     * Unlike W.waitFor this returns quietly on timeout, leaving the caller's next assertion to
     * fail.
     */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The array is absent, giving null, until a first entry is saved.
     */
    JSONArray money() { return s.data("rpg").optJSONObject("users").optJSONObject("kim").optJSONArray("money"); }

    @Test public void recordFromNoticeOpensQuickActivityAndSaves() throws Exception {
        Store.get(c).setToken("T");
        post("출금 12,500원 동네빵집");
        Intent i = shadowOf(shadowOf(nm).getAllNotifications().get(0).actions[0].actionIntent).getSavedIntent();
        QuickActivity a = Robolectric.buildActivity(QuickActivity.class, i).setup().get();
        // The amount text "12,500" is read as 12500 with the comma dropped, and the rest of the
        // body becomes the name.
        assertEquals("12500", ((EditText) a.findViewById(R.id.finAmount)).getText().toString());
        assertEquals("동네빵집", ((EditText) a.findViewById(R.id.finName)).getText().toString());
        a.findViewById(R.id.finSave).performClick();
        until(a::isFinishing);
        assertEquals("지출 12500 동네빵집 1000000", money().getJSONObject(0).getString("kind") + " "
                + money().getJSONObject(0).getLong("amount") + " " + money().getJSONObject(0).getString("name")
                + " " + money().getJSONObject(0).getLong("at"));
        // Saving from the notice clears its pending entry and its notification.
        assertEquals(0, FinPending.count(c));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test public void handEntryNeedsAmountAndIssuedToken() throws Exception {
        post("입금 3,000원");
        Store.get(c).setToken("X");
        // Built without an intent, the form opens empty for hand entry.
        QuickActivity a = Robolectric.buildActivity(QuickActivity.class).setup().get();
        TextView msg = a.findViewById(R.id.finMsg);
        a.findViewById(R.id.finSave).performClick();
        // Saving with no amount shows this message before anything is sent.
        assertEquals("금액을 적어 주세요", msg.getText().toString());
        ((EditText) a.findViewById(R.id.finAmount)).setText("7,000");
        // finIn switches the entry to income, which is saved with the kind shown below.
        a.findViewById(R.id.finIn).performClick();
        a.findViewById(R.id.finSave).performClick();
        until(() -> msg.length() > 0);
        // The server refuses a token it never issued, so this message appears and no entry is
        // stored.
        assertEquals("로그인이 풀렸어요. 앱에서 다시 로그인해 주세요", msg.getText().toString());
        assertNull(money());
        Store.get(c).setToken("T");
        a.findViewById(R.id.finSave).performClick();
        until(a::isFinishing);
        assertEquals("수입 7000", money().getJSONObject(0).getString("kind") + " " + money().getJSONObject(0).getLong("amount"));
        // The hand entry does not consume the pending entry from the earlier post, so it and its
        // notification remain.
        assertEquals(1, FinPending.count(c));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
