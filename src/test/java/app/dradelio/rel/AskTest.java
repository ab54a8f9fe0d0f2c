/*
 * Robolectric tests for the call follow-up card RelApp.Ask and the 아님 action on the Calls.ask
 * notification. Both act on the Store pending list, which is keyed by phone number.
 */
package app.dradelio.rel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.meldetia.RelApp;

@RunWith(RobolectricTestRunner.class)
public class AskTest {
    static final String PHONE = "01033334444";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Launches the card with the number, a name, and a call JSON of direction and duration in
     * seconds; setup drives it to resumed.
     */
    Activity card(String phone) throws Exception {
        return Robolectric.buildActivity(RelApp.Ask.class, new Intent(app, RelApp.Ask.class)
                .putExtra("phone", phone).putExtra("name", "영희")
                .putExtra("call", new JSONObject().put("dir", "in").put("dur", 125).toString())).setup().get();
    }

    /**
     * The card shows the number grouped as 010-3333-4444 and 125 seconds as 2분 5초. Record starts
     * the register screen for that number, finishes the card, and keeps the pending entry. 아님
     * removes the entry. After that, a new card for the answered number finishes at once.
     */
    @Test public void cardOpensRegisterOrDropsTheNumber() throws Exception {
        Store.get(app).addPending(PHONE, "영희", new JSONObject().put("dir", "in"));
        Activity a = card(PHONE);
        assertEquals("영희 · 010-3333-4444", ((TextView) a.findViewById(R.id.relAskWho)).getText().toString());
        assertEquals("받은 전화 2분 5초", ((TextView) a.findViewById(R.id.relAskLine)).getText().toString());
        a.findViewById(R.id.relAskRecord).performClick();
        Intent reg = shadowOf(a).getNextStartedActivity();
        assertEquals(RelApp.Screen.class.getName(), reg.getComponent().getClassName());
        assertEquals(RelScreen.ACTION_REGISTER, reg.getAction());
        assertEquals(PHONE, reg.getStringExtra("phone"));
        assertTrue(a.isFinishing());
        assertTrue(Store.get(app).pending().has(PHONE));

        Activity b = card(PHONE);
        b.findViewById(R.id.relAskNot).performClick();
        assertFalse(Store.get(app).pending().has(PHONE));
        assertTrue(b.isFinishing());
        assertTrue(card(PHONE).isFinishing());   // 답한 번호의 카드는 곧 닫힌다
    }

    /**
     * Sending action index 1 removes the pending number and cancels the notification.
     * RelFakes.until polls for the store change instead of assuming it is done when send returns.
     */
    @Test public void notPersonActionDropsPendingAndPrompt() throws Exception {
        JSONObject call = new JSONObject().put("dir", "in").put("dur", 9);
        Store.get(app).addPending(PHONE, "", call);
        Calls.ask(app, PHONE, "", call, false);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("아님", n.actions[1].title);
        n.actions[1].actionIntent.send();
        RelFakes.until(() -> !Store.get(app).pending().has(PHONE));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
