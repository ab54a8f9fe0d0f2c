package app.dradelio.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.meldetia.WorkApp;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    /**
     * A far-future reminder time, so its alarm stays ahead of the clock.
     */
    private static final String LATER = "2099-01-01T09:00:00+09:00";

    /**
     * Every broadcast carries the title 보고서 and asked set to true.
     */
    static void send(String action, String data) {
        W.app().sendBroadcast(new Intent(W.app(), WorkApp.Alarm.class).setAction(action)
                .setData(Uri.parse(data)).putExtra("title", "보고서").putExtra("asked", true));
    }

    @Test
    public void syncAnnouncesNewOnceSetsAndCancelsAlarmsAndClearsSnoozes() throws Exception {
        W.seed(W.t("t1", "보고서", "민", "영", "할 일", ""), W.t("t2", "맡긴 일", "영", "민", "할 일", ""));
        W.task("t1").put("remind", LATER);
        // The first sync only stores a snapshot and posts nothing, yet it still arms t1's reminder
        // alarm.
        Notifier.syncNow(W.app());   // 첫 동기 — 알림 없이 스냅샷만
        assertEquals(0, W.notes().size());
        assertNotNull(W.alarm("todohub://remind/t1"));
        // A snooze broadcast arms a separate snooze alarm for the same task.
        send("app.todohub.SNOOZE", "todohub://app.todohub.SNOOZE/t1");
        W.waitFor(() -> W.alarm("todohub://snooze/t1") != null);

        W.work().getJSONArray("tasks").put(new org.json.JSONObject(W.t("t3", "새 일", "민", "영", "할 일", "")));
        W.task("t2").put("status", "다 했어요");
        W.task("t1").put("status", "다 했어요");
        // Two notices come from the new t3 and the finished t2; the repeated sync adds none, and
        // t1 being done cancels both of its alarms.
        Notifier.syncNow(W.app());
        Notifier.syncNow(W.app());
        assertEquals(2, W.notes().size());
        assertEquals("확인 부탁해요", W.note("민 · 새 일").extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(W.note("민 · 맡긴 일"));
        assertTrue(W.alarm("todohub://remind/t1") == null && W.alarm("todohub://snooze/t1") == null);

        // 다른 사람으로 처음 동기 — 조용히
        Api.setCookie(W.app(), "hs=s2");
        W.task("t2").put("status", "할 일");
        Notifier.syncNow(W.app());
        assertEquals(2, W.notes().size());
    }

    @Test
    public void reminderShowsAndItsButtonsSnoozeAndMarkDone() throws Exception {
        W.seed(W.t("t1", "보고서", "민", "영", "할 일", ""));
        send("app.todohub.REMIND", "todohub://remind/t1");
        W.waitFor(() -> W.note("🔔 보고서") != null);
        Notification n = W.note("🔔 보고서");
        assertEquals("다 했어요", n.actions[0].title.toString());
        // The second action snoozes: the notice is cleared and a snooze alarm is armed.
        n.actions[1].actionIntent.send();   // 10분 뒤
        W.waitFor(() -> W.notes().isEmpty() && W.alarm("todohub://snooze/t1") != null);

        // With the server down, marking done fails; the reminder comes back with a failure text
        // and no snooze alarm.
        W.down(true);   // 저장 실패 — 다시 알림
        n.actions[0].actionIntent.send();
        W.waitFor(() -> W.note("🔔 보고서") != null);
        assertTrue(W.note("🔔 보고서").extras.getString(Notification.EXTRA_TEXT).startsWith("저장을 못 했어요"));
        assertNull(W.alarm("todohub://snooze/t1"));
        W.down(false);
        W.note("🔔 보고서").actions[0].actionIntent.send();
        W.waitFor(() -> "다 했어요".equals(W.task("t1").optString("status")) && W.notes().isEmpty());
    }

    @Test
    public void eachDailySlotSummarisesOnceADay() throws Exception {
        W.seed(W.t("t1", "보고서", "민", "영", "할 일", ""), W.t("t2", "장보기", "영", "영", "할 일", "2000-01-01"),
                W.t("t3", "맡긴 일", "영", "민", "다 했어요", ""), W.t("t4", "나중", "영", "영", "할 일", "2099-01-01"));
        NotificationManager nm = W.app().getSystemService(NotificationManager.class);
        // Each slot pairs the time code in the URI with the title its summary is expected to use;
        // the seeded tasks give one of each count in every slot.
        String[][] slots = {{"0830", "좋은 아침이에요"}, {"1230", "점심 뒤에"}, {"1700", "퇴근 전에"}, {"2000", "오늘 마감 전"}};
        for (String[] s : slots) {
            send("app.todohub.DAILY", "todohub://daily/" + s[0]);
            W.waitFor(() -> W.note(s[1]) != null);
            assertEquals("오늘 할 일 1개\n요청받은 일 1개\n확인할 일 1개", W.note(s[1]).extras.getString(Notification.EXTRA_TEXT));
            nm.cancelAll();
        }
        // A second 0830 on the same day sends no request and posts nothing, while the slot alarms
        // stay armed.
        int before = Server.get().log().size();
        send("app.todohub.DAILY", "todohub://daily/0830");   // 오늘 이미 알렸다
        // Nothing can be awaited here, so a short sleep and a looper idle give any background work
        // the chance to show up.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(before, Server.get().log().size());
        assertEquals(0, W.notes().size());
        assertTrue(W.alarm("todohub://daily/0830") != null && W.alarm("todohub://daily/2000") != null);
    }

    @Test
    public void pushShowsOnceForMeAndTokenUploadsOncePerNameAndToken() throws Exception {
        W.seed(W.t("t1", "보고서", "민", "영", "할 일", ""));
        WorkApp.Push push = Robolectric.buildService(WorkApp.Push.class).create().get();
        push.onNewToken("tok-1");
        // Upload is recorded as "name|token", so the same pair is not sent again.
        W.waitFor(() -> "영|tok-1".equals(W.app().getSharedPreferences("todohub-notify", 0).getString("pushSent", "")));
        assertEquals("tok-1", W.work().getJSONObject("pushTokens").getString("영"));
        Notifier.syncNow(W.app());
        Api.setCookie(W.app(), "hs=s2");
        Notifier.syncNow(W.app());
        // Two uploads in all, one per person (영, then 민 after the cookie switch), none repeated by
        // the syncs.
        assertEquals(2, Server.get().log().stream().filter(l -> l.contains("/api/push-token")).count());
        assertEquals("tok-1", W.work().getJSONObject("pushTokens").getString("민"));

        RemoteMessage mine = new RemoteMessage.Builder("x").addData("type", "req").addData("id", "t9")
                .addData("to", "민").addData("who", "영").addData("title", "발표").build();
        // Only the message addressed to 민 is shown; one to 영 is not, and the same message again
        // stays silent even after a sync.
        push.onMessageReceived(mine);
        push.onMessageReceived(new RemoteMessage.Builder("x").setData(mine.getData()).addData("to", "영").addData("id", "t8").build());
        assertEquals(1, W.notes().size());
        W.app().getSystemService(NotificationManager.class).cancelAll();
        push.onMessageReceived(mine);   // 같은 신호는 한 번만
        assertEquals(0, W.notes().size());
        Notifier.syncNow(W.app());
        assertNull(W.note("발표"));
    }
}
