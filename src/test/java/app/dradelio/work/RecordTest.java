/*
 * Drives the recording feature end to end under Robolectric. start() launches RecordStart with the
 * microphone permission granted and returns the service start it issues. The first test feeds that
 * start into the Record service, then checks the end-time alert, the extension, the stop and the
 * upload job against server data read through W. The second test gives W's fake calendar one event
 * and lets Notifier schedule the meeting alarm. It then fires the alarm, accepts the Meet prompt
 * and checks that the RecordStart launch carries kind, place and minutes taken from the event.
 * Each test begins with W.seed, which resets the server data and signs in.
 */
package app.dradelio.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.provider.CalendarContract.Instances;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import app.meldetia.WorkApp;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /** Runs RecordStart with these extras and returns the service start it makes. */
    static Intent start(Intent extras) {
        // The permission is granted before the activity is built, so RecordStart sees it as
        // already held when setup runs.
        shadowOf(W.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(WorkApp.RecordStart.class, extras).setup();
        // getNextStartedService takes the oldest queued service start off the queue, or gives null
        // if the activity started none.
        return shadowOf(W.app()).getNextStartedService();
    }

    @Test
    public void recordingStartsAlertsExtendsStopsAndUploads() throws Exception {
        W.seed();
        Intent go = start(new Intent().putExtra("kind", "통화").putExtra("minutes", 30));
        assertEquals(RecordService.ACTION_START, go.getAction());
        // The controller is kept so the stop below can go to the same service instance, with start
        // id 2 after this one.
        ServiceController<WorkApp.Record> svc = Robolectric.buildService(WorkApp.Record.class, go).create().startCommand(0, 1);
        assertTrue(RecordService.running);
        assertNotNull(W.note("통화 녹음 중"));
        // The foreground type is read from the package manager's service info, so this checks the
        // declared type rather than a runtime call.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, W.app().getPackageManager()
                .getServiceInfo(new ComponentName(W.app(), WorkApp.Record.class), 0).getForegroundServiceType());

        // Sending the alarm's PendingIntent directly triggers the end-time alert without advancing
        // the clock.
        W.alarm("RecordAlert").operation.send();   // 마칠 시간
        W.waitFor(() -> W.note("녹음 마칠 시간이에요") != null);
        // Tapping the alert's first action should dismiss the alert and leave a fresh end alarm
        // scheduled, which the next two lines check.
        W.note("녹음 마칠 시간이에요").actions[0].actionIntent.send();   // 10분 연장
        W.waitFor(() -> W.note("녹음 마칠 시간이에요") == null);
        assertNotNull(W.alarm("RecordAlert"));

        svc.withIntent(new Intent().setAction(RecordService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(RecordService.running);
        // Stopping must also cancel the pending end alarm.
        assertNull(W.alarm("RecordAlert"));
        // Each finished recording leaves one .json metadata file in the upload directory, so
        // exactly one is expected here.
        File[] metas = RecordUploadJob.dir(W.app()).listFiles((d, n) -> n.endsWith(".json"));
        assertEquals(1, metas.length);
        File meta = metas[0];
        assertEquals("통화", new JSONObject(new String(Files.readAllBytes(meta.toPath()))).getString("kind"));
        // A 1234-byte .m4a with the same base name is written beside the metadata, so the size the
        // server stores can be checked below.
        Files.write(new File(meta.getPath().replace(".json", ".m4a")).toPath(), new byte[1234]);

        // onStartJob is called directly with null parameters, and the job's outcome is then
        // observed through the metadata file.
        Robolectric.buildService(WorkApp.RecordUpload.class).create().get().onStartJob(null);
        // Any read or parse failure counts as not yet sent, so polling continues until the job
        // writes "sent": true back into the .json.
        W.waitFor(() -> { try { return new JSONObject(new String(Files.readAllBytes(meta.toPath()))).optBoolean("sent"); }
                          catch (Exception e) { return false; } });
        JSONObject rec = W.work().getJSONObject("recordings").getJSONObject("r101");
        assertEquals(1234, rec.getInt("bytes"));
        assertEquals("finished", rec.getString("status"));
    }

    @Test
    public void meetingStartPromptsAndStartsMinutesRecording() throws Exception {
        W.seed();
        W.calendar();
        shadowOf(W.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // 서울 자정 전, 지금과 자정 사이 — Meet.scan 은 오늘 남은 일정만 건다
        long now = System.currentTimeMillis();
        // to is the next Seoul midnight in epoch millis. If it is 20:00 in Seoul now, begin lands
        // at 22:00.
        long to = LocalDate.now(CalWidgetService.SEOUL).plusDays(1).atStartOfDay(CalWidgetService.SEOUL).toInstant().toEpochMilli();
        long begin = now + (to - now) / 2;
        W.CAL.clear();
        // The event ends 1,800,000 ms (30 minutes) after it begins, and it is a timed event
        // (ALL_DAY 0).
        W.CAL.add(Map.of(Instances.EVENT_ID, 5L, Instances.TITLE, "주간 회의", Instances.BEGIN, begin,
                Instances.END, begin + 1_800_000, Instances.ALL_DAY, 0, Instances.EVENT_LOCATION, "3층", Instances.STATUS, 1));
        Notifier.syncNow(W.app());
        ScheduledAlarm a = W.alarm("MeetAlert");
        // The meeting alarm must fire exactly at the event's begin time.
        assertEquals(begin, a.triggerAtTime);
        Intent fire = shadowOf(a.operation).getSavedIntent();

        // 일정 시작 — 시계를 맞출 수 없으니 끝을 지금부터 30분 뒤로 둔 같은 알람
        W.app().sendBroadcast(new Intent(fire).putExtra("end", System.currentTimeMillis() + 1_790_000));
        W.waitFor(() -> W.note("「주간 회의」 시작이에요") != null);
        Notification n = W.note("「주간 회의」 시작이에요");
        Intent ask = shadowOf(n.contentIntent).getSavedIntent();
        WorkApp.Meet meet = Robolectric.buildActivity(WorkApp.Meet.class, ask).setup().get();
        // Opening the Meet screen from the notice clears every notification.
        assertTrue(W.notes().isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the click finish before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent rec = shadowOf(meet).getNextStartedActivity();
        assertEquals(WorkApp.RecordStart.class.getName(), rec.getComponent().getClassName());
        // The Meet screen's RecordStart intent is replayed through start() to get the service
        // start it produces.
        Intent svc = start(rec);
        assertEquals("회의록", svc.getStringExtra("kind"));
        assertEquals("3층", svc.getStringExtra("place"));
        assertEquals(30, svc.getIntExtra("minutes", 0));

        W.CAL.clear();   // 일정이 지워지면 알람도 걷는다
        Notifier.syncNow(W.app());
        assertNull(W.alarm("MeetAlert"));
    }
}
