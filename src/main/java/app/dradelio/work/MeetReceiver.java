/*
 * Fires at the start of a calendar event (armed by Meet.scan) and asks, through a notification,
 * whether to record the meeting; tapping it opens MeetActivity with the event's title, place and
 * end. Nothing is asked while a recording is already running or after the event has ended.
 */
package app.dradelio.work;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* 일정 시작 — 회의록 녹음을 물어본다 */
public class MeetReceiver extends BroadcastReceiver {
    static final String CH_MEET = "meet";

    @Override
    public void onReceive(Context c, Intent in) {
        if (!Meet.ACTION.equals(in.getAction()) || in.getData() == null) return;
        if (RecordService.running || Work.quiet(c)) return;
        if (in.getLongExtra("end", 0) <= System.currentTimeMillis()) return;   // 이미 끝난 일정
        String title = in.getStringExtra("title"), place = in.getStringExtra("place");
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_MEET, "회의 녹음 묻기", NotificationManager.IMPORTANCE_HIGH));
        int id = in.getData().toString().hashCode();
        Intent ask = new Intent(c, Work.cls(c, MeetActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtras(in).putExtra("note", id);
        PendingIntent tap = PendingIntent.getActivity(c, id, ask, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String text = "회의록으로 녹음할까요?" + (place == null || place.isEmpty() ? "" : " · " + place);
        try {
            nm.notify(id, new Notification.Builder(c, CH_MEET)
                    .setSmallIcon(R.drawable.work_ic_notify)
                    .setContentTitle("「" + title + "」 시작이에요").setContentText(text)
                    .setContentIntent(tap).setAutoCancel(true)
                    .addAction(new Notification.Action.Builder(null, "녹음", tap).build())
                    .build());
        } catch (SecurityException ignored) {}   // 알림 권한이 없으면 묻지 못한다
    }
}
