/*
 * Tests the outbox that keeps typed tasks and ideas and sends them to the server on flush, and the
 * quick-add sheet and bell time picker that fill it. Each item has a temporary id tmp; once sent,
 * Outbox.realId maps tmp to the server's id, and setRemind changes an item's reminder before or
 * during sending. flush returns true when items stay for a retry, which it schedules as a job.
 */
package app.dradelio.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.meldetia.WorkApp;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
    /**
     * Every item made here gets remind "09:00".
     */
    static void add(String tmp, String kind, String text) {
        Outbox.add(W.app(), "{\"tmp\":\"" + tmp + "\",\"kind\":\"" + kind + "\",\"text\":\"" + text + "\",\"remind\":\"09:00\"}");
    }

    @Test
    public void flushSendsInOrderDropsRejectedKeepsUnsentAndPatchesLateRemind() throws Exception {
        W.seed();
        // "c" has a blank title and is rejected; the others are sent in order, and the rejection
        // is reported in one notification.
        add("a", "task", "우유"); add("b", "idea", "앱 이름"); add("c", "task", " "); add("d", "task", "빵");
        assertFalse(Outbox.flush(W.app()));
        JSONArray tasks = W.work().getJSONArray("tasks");
        assertEquals("우유", tasks.getJSONObject(0).getString("title"));
        assertEquals("빵", tasks.getJSONObject(1).getString("title"));
        assertEquals("앱 이름", W.work().getJSONArray("ideas").getJSONObject(0).getString("text"));
        assertEquals(tasks.getJSONObject(0).getString("id"), Outbox.realId(W.app(), "a"));
        Notification fail = W.note("적은 것을 저장하지 못했어요");
        assertEquals("  — 제목이 비어 있어요", fail.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(W.app().getSystemService(NotificationManager.class).getNotificationChannel(fail.getChannelId()));

        // On a 5xx the item stays queued and a job with id FLUSH_JOB_ID waits 300_000 ms, five
        // minutes, before retrying.
        W.down(true);   // 5xx — 남겨 두고 5분 뒤 다시
        add("e", "task", "물");
        assertTrue(Outbox.flush(W.app()));
        assertEquals(1, Outbox.items(W.app()).length());
        assertEquals(300_000, shadowOf(W.app().getSystemService(JobScheduler.class))
                .getPendingJob(Outbox.FLUSH_JOB_ID).getMinLatencyMillis());

        // 보내는 사이 알림 시각이 바뀌면 PATCH 로 따라잡는다
        W.down(false);
        Thread t;
        // The flush runs on its own thread inside a block synchronized on the Server, and
        // setRemind is called once the POST is logged, so the change lands while that item is
        // being sent.
        synchronized (Server.get()) {
            t = new Thread(() -> Outbox.flush(W.app()));
            t.start();
            W.waitFor(() -> Server.get().log().contains("tasks-backend.example POST /api/tasks"));
            assertTrue(Outbox.setRemind(W.app(), "e", "2099-01-01"));
        }
        // After the flush ends, the server task must carry the new remind and the outbox must be
        // empty.
        t.join(5000);
        assertEquals("2099-01-01", W.task(Outbox.realId(W.app(), "e")).getString("remind"));
        assertEquals(0, Outbox.items(W.app()).length());
    }

    /** Types a task on the sheet, presses 🔔 (which queues it) and picks Seoul's time now plus these hours. */
    static String bell(String title, Runnable beforePick, int hours) {
        Activity a = Robolectric.buildActivity(WorkApp.Quick.class).setup().get();
        ((EditText) W.find(a.getWindow().getDecorView(), EditText.class, null)).setText(title);
        W.find(a.getWindow().getDecorView(), Button.class, "🔔").performClick();
        beforePick.run();
        TimePickerDialog d = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With hours -1 the picked time has already passed today.
        LocalTime at = LocalTime.now(CalWidgetService.SEOUL).plusHours(hours);
        d.updateTime(at.getHour(), at.getMinute());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        W.waitFor(a::isFinishing);
        return String.format("%02d:%02d", at.getHour(), at.getMinute());
    }

    /** Waits for the server's one task to get a reminder, and checks it is that time within a day ahead. */
    static JSONObject reminded(String hhmm) throws Exception {
        JSONArray tasks = W.work().getJSONArray("tasks");
        W.waitFor(() -> !tasks.optJSONObject(0).optString("remind").isEmpty());
        JSONObject t = tasks.getJSONObject(0);
        String remind = t.getString("remind");
        long ms = OffsetDateTime.parse(remind).toInstant().toEpochMilli(), now = System.currentTimeMillis();
        assertEquals(hhmm, remind.substring(11, 16));
        assertTrue(remind, ms > now && ms <= now + 86_400_000);
        return t;
    }

    @Test
    public void bellPickedBeforeTheFlushRidesOnThePostAndArmsTheAlarm() throws Exception {
        W.seed();
        String hhmm = bell("보고서 쓰기", () -> {}, 2);
        assertFalse(Outbox.items(W.app()).getJSONObject(0).getString("remind").isEmpty());
        Outbox.flush(W.app());
        JSONObject t = reminded(hhmm);
        Notifier.syncNow(W.app());
        assertNotNull(W.alarm("todohub://remind/" + t.getString("id")));
    }

    @Test
    public void bellPickedAfterTheFlushPatchesTheSentTask() throws Exception {
        W.seed();
        // An hour already past is expected to move to tomorrow.
        String hhmm = bell("전화 돌리기", () -> assertFalse(Outbox.flush(W.app())), -1);   // 보낸 뒤, 이미 지난 시각 → 내일
        reminded(hhmm);
    }

    @Test
    public void quickAddQueuesTypedTaskOrIdeaShownUnsentInWidget() throws Exception {
        W.seed();
        Activity a = Robolectric.buildActivity(WorkApp.Quick.class).setup().get();
        ((EditText) W.find(a.getWindow().getDecorView(), EditText.class, null)).setText("택배 받기");
        W.find(a.getWindow().getDecorView(), Button.class, "저장").performClick();
        assertTrue(a.isFinishing());
        RemoteViewsFactory f = Robolectric.buildService(WorkApp.TaskList.class).create().get().onGetViewFactory(new Intent());
        // A task still unsent shows ☁ in the widget's due column.
        assertEquals(List.of("☁"), W.rows(f, R.id.itemDue));
        a = Robolectric.buildActivity(WorkApp.Quick.class).setup().get();
        ((EditText) W.find(a.getWindow().getDecorView(), EditText.class, null)).setText("새 메뉴");
        // 아이디어 switches the sheet to an idea before saving.
        W.find(a.getWindow().getDecorView(), Button.class, "아이디어").performClick();
        W.find(a.getWindow().getDecorView(), Button.class, "저장").performClick();
        Outbox.flush(W.app());
        assertEquals("택배 받기", W.work().getJSONArray("tasks").getJSONObject(0).getString("title"));
        assertEquals("새 메뉴", W.work().getJSONArray("ideas").getJSONObject(0).getString("text"));
        // 사진은 쓰기 화면으로
        a = Robolectric.buildActivity(WorkApp.Quick.class).setup().get();
        // 📷 opens the writing screen, marked by the extra "write" set to true.
        W.find(a.getWindow().getDecorView(), Button.class, "📷").performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("write", false));
    }
}
