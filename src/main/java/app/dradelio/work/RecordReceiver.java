/*
 * Raises the "time to finish recording" alert from an exact alarm that can fire in Doze, and
 * handles the alert's ten-minute extend button. The alarm keeps re-arming itself every ten minutes
 * while `RecordService.running` stays true. `RecordService` arms it at start and cancels it at
 * stop.
 */
package app.dradelio.work;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

// 녹음 마감 알람과 10분 연장 버튼을 받아요.
// Doze 중에도 울리도록 setExactAndAllowWhileIdle로 예약해요.
public class RecordReceiver extends BroadcastReceiver {
  private static final int AGAIN_MINUTES = 10;
  private static final String ACTION_ALERT = "app.todohub.RECORD_ALERT";
  private static final String ACTION_EXTEND = "app.todohub.RECORD_EXTEND";

  private static PendingIntent alarm(Context c) {
    // `schedule` and `cancel` both build this same request-code-41 intent, so `cancel` matches the
    // alarm that `schedule` set.
    return PendingIntent.getBroadcast(c, 41, new Intent(c, Work.cls(c, RecordReceiver.class))
        .setAction(ACTION_ALERT), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static void schedule(Context c, int minutes) {
    // Example: 30 minutes arms the alarm 1,800,000 ms after the current elapsed-realtime clock.
    RecordService.alarms(c).setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + minutes * 60_000L, alarm(c));
  }

  static void cancel(Context c) {
    RecordService.alarms(c).cancel(alarm(c));
    c.getSystemService(NotificationManager.class).cancel(RecordService.NOTE_END);
  }

  @Override public void onReceive(Context c, Intent intent) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // 연장 버튼 — 다음 알람은 이미 예약돼 있으니 알림만 닫아요.
    if (ACTION_EXTEND.equals(intent.getAction())) { nm.cancel(RecordService.NOTE_END); return; }
    // An alarm that fires after recording has stopped is ignored.
    if (!ACTION_ALERT.equals(intent.getAction()) || !RecordService.running) return; // 녹음이 이미 끝났어요
    // Re-arms before posting, so the alert repeats every ten minutes; this is why the extend
    // button only has to dismiss it.
    schedule(c, AGAIN_MINUTES);
    RecordService.channels(c);
    // Request code 42 keeps this intent from replacing the alarm's request-code-41 intent.
    PendingIntent extend = PendingIntent.getBroadcast(c, 42,
        new Intent(c, Work.cls(c, RecordReceiver.class)).setAction(ACTION_EXTEND),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    nm.notify(RecordService.NOTE_END, new Notification.Builder(c, RecordService.CH_END)
        .setSmallIcon(R.drawable.work_ic_notify)
        .setContentTitle("녹음 마칠 시간이에요")
        .setContentText(RecordService.kind + " 녹음은 계속되고 있어요.")
        .addAction(new Notification.Action.Builder(null, AGAIN_MINUTES + "분 연장", extend).build())
        .addAction(new Notification.Action.Builder(null, "종료", RecordService.stopIntent(c)).build())
        .build());
  }
}
