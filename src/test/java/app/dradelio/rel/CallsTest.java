/*
 * Robolectric tests for call-log sync through Calls and the jobs behind it. setUp installs
 * RelFakes, clears RelScreen.visible and seeds the server, so each test starts from one known user
 * and person. The tests cover five things: how run treats logged calls, the send retry rule,
 * login-expiry notices, reposting dismissed asks, and scheduling of the one-shot and periodic
 * CallWork jobs.
 */
package app.dradelio.rel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import app.meldetia.RelApp;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Seeds one user whose valid token is "R" and one person p1 owned by that user, with a single
     * phone.
     */
    static final String SEED = "{\"rel\":{\"users\":{\"u\":{\"token\":\"R\"}},"
            + "\"people\":[{\"id\":\"p1\",\"owner\":\"u\",\"name\":\"김철수\",\"phones\":[\"01011112222\"]}]}}";
    Application app;
    NotificationManager nm;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        RelFakes.install();
        // Cleared so a value left by an earlier test cannot change how asks are shown.
        RelScreen.visible = false;
        Server.get().seed(SEED);
    }

    /**
     * The first run only sets a baseline. lastTs passes the old row at 1000 and the people cache
     * fills, but nothing is sent. In the second run, the +82 form matches p1 and goes out as
     * "out". The unknown 30-second incoming call becomes pending, with one notification and an Ask
     * card. The missed call and the three-digit number are skipped, yet lastTs still advances to t
     * + 4.
     */
    @Test public void runSendsRegisteredAsksUnknownSkipsMissedAndShort() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Overlay permission lets run start the Ask card directly as well as notifying.
        ShadowSettings.setCanDrawOverlays(true);
        Store s = Store.get(app);
        s.setToken("R");
        RelFakes.calls.add(new Object[]{"010-1111-2222", CallLog.Calls.INCOMING_TYPE, 1000L, 60});
        Calls.run(app);   // 첫 run: 기준선만, 옛 통화는 안 보낸다
        assertTrue(s.lastTs() > 1000L);
        assertEquals("p1", s.people().getJSONObject("01011112222").getString("id"));
        long t = s.lastTs();
        RelFakes.calls.add(new Object[]{"+82 10-1111-2222", CallLog.Calls.OUTGOING_TYPE, t + 1, 125});
        RelFakes.calls.add(new Object[]{"01033334444", CallLog.Calls.INCOMING_TYPE, t + 2, 30});
        RelFakes.calls.add(new Object[]{"01055556666", CallLog.Calls.MISSED_TYPE, t + 3, 0});
        RelFakes.calls.add(new Object[]{"114", CallLog.Calls.INCOMING_TYPE, t + 4, 40});
        Calls.run(app);
        JSONArray sent = Server.get().data("rel").getJSONArray("calls");
        assertEquals(1, sent.length());
        assertEquals("p1", sent.getJSONObject(0).getString("person_id"));
        assertEquals("out", sent.getJSONObject(0).getString("dir"));
        assertEquals(0, s.outbox().length());
        assertEquals(t + 4, s.lastTs());
        assertEquals("[01033334444]", Store.keys(s.pending()).toString());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("010-3333-4444 · 받은 전화 30초"));
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(RelApp.Ask.class.getName(), card.getComponent().getClassName());
        assertEquals("01033334444", card.getStringExtra("phone"));
        // 서버가 ok 가 아니면 보낸 키를 지우지 않는다
        s.addOutbox(new JSONObject().put("key", "k1").put("person_id", "p1"));
        // Changing the server token makes the next send refused. send returns false, the outbox
        // entry stays, and the store is marked expired.
        Server.get().data("rel").getJSONObject("users").getJSONObject("u").put("token", "R2");
        assertFalse(Calls.send(app));
        assertEquals(1, s.outbox().length());
        assertTrue(s.expired());
    }

    /**
     * A refused token clears the stored token, marks it expired and posts one login notice. A
     * second run within a day posts nothing. Backdating the notice by 86 400 001 ms, one day plus
     * 1 ms, allows another. useToken with a valid token then cancels it.
     */
    @Test public void refusedTokenGivesLoginNoticeOnceADay() throws Exception {
        Store s = Store.get(app);
        s.setToken("never-issued");
        Calls.run(app);
        assertTrue(s.expired());
        assertEquals("", s.token());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("관계 기록 로그인이 풀렸어요",
                shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        nm.cancelAll();
        Calls.run(app);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        s.setLoginNoticeAt(System.currentTimeMillis() - 86_400_001L);
        Calls.run(app);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Rel.useToken(app, "R");   // 새 토큰이면 알림을 거둔다
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertFalse(s.expired());
    }

    /**
     * Two asks are pending but only one notification is showing. repost restores the missing one
     * on the ask-quiet channel and leaves the showing one on ask. The TreeMap sorts by text so the
     * expected string is stable.
     */
    @Test public void repostRestoresOnlyDismissedAsksQuietly() throws Exception {
        Store s = Store.get(app);
        JSONObject call = new JSONObject().put("dir", "in").put("dur", 5);
        s.addPending("01033334444", "영희", call);
        s.addPending("01077778888", "", call);
        Calls.ask(app, "01033334444", "영희", call, false);   // 떠 있는 알림은 그대로 둔다
        Calls.repost(app);
        java.util.Map<String, String> ch = new java.util.TreeMap<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            ch.put(n.extras.getString(Notification.EXTRA_TEXT), n.getChannelId());
        assertEquals("{010-7777-8888 · 받은 전화 5초=ask-quiet, 영희 · 010-3333-4444 · 받은 전화 5초=ask}", ch.toString());
    }

    /**
     * A ringing broadcast schedules nothing; the idle broadcast schedules JOB_ONCE on CallWork,
     * and Rel.start adds the periodic job. onStartJob returning true means the work continues
     * after it returns. It finishes after calling rel_phones and filling the people cache.
     */
    @Test public void callEndQueuesRunAndPeriodicJobRuns() throws Exception {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ring);
        RelFakes.until(() -> true);
        assertNull(js.getPendingJob(CallJob.JOB_ONCE));
        app.sendBroadcast(ring.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        RelFakes.until(() -> js.getPendingJob(CallJob.JOB_ONCE) != null);
        assertEquals(RelApp.CallWork.class.getName(), js.getPendingJob(CallJob.JOB_ONCE).getService().getClassName());
        Rel.start(app);
        JobInfo p = js.getPendingJob(CallJob.JOB_PERIODIC);
        assertTrue(p.isPeriodic());
        assertEquals(RelApp.CallWork.class.getName(), p.getService().getClassName());

        Store.get(app).setToken("R");
        CallJob job = Robolectric.buildService(RelApp.CallWork.class).create().get();
        assertTrue(job.onStartJob(null));
        RelFakes.until(() -> shadowOf(job).getIsJobFinished());
        assertTrue(Server.get().log().contains("rel-api.example POST /rest/v1/rpc/rel_phones"));
        assertTrue(Store.get(app).people().has("01011112222"));
    }
}
