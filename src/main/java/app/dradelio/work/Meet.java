/*
 * Arms one alarm at the start of each of today's calendar events that is still to come, so that
 * MeetReceiver can ask whether to record it. scan runs with every sync: it reads today's visible
 * instances (all-day and cancelled ones are skipped), sets an alarm per event and start time with
 * the title, place and end as extras, and cancels the alarms of events that are gone. Without the
 * calendar permission it does nothing.
 */
package app.dradelio.work;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

/* 회의 알림 — 오늘 남은 일정의 시작 시각에 녹음을 물어본다 */
final class Meet {
    static final String ACTION = "app.todohub.MEET";

    private Meet() {}

    static void scan(Context c) {
        if (c.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return;
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now(CalWidgetService.SEOUL);
        long from = today.atStartOfDay(CalWidgetService.SEOUL).toInstant().toEpochMilli();
        long to = today.plusDays(1).atStartOfDay(CalWidgetService.SEOUL).toInstant().toEpochMilli();
        Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(b, from);
        ContentUris.appendId(b, to - 1);
        String[] proj = {CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.STATUS};
        AlarmManager am = c.getSystemService(AlarmManager.class);
        Set<String> armed = new HashSet<>();
        try (Cursor q = c.getContentResolver().query(b.build(), proj, CalendarContract.Instances.VISIBLE + "=1",
                null, CalendarContract.Instances.BEGIN + " ASC")) {
            while (q != null && q.moveToNext()) {
                long begin = q.getLong(2);
                // 하루 종일·취소된 일정, 이미 시작한 일정은 묻지 않는다
                if (q.getInt(4) == 1 || q.getInt(6) == CalendarContract.Instances.STATUS_CANCELED
                        || begin <= now || begin >= to) continue;
                String data = "todohub://meet/" + q.getLong(0) + "/" + begin;
                PendingIntent pi = alarm(c, data, q.getString(1), q.getString(5), q.getLong(3));
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, begin, pi);
                else
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, begin, pi);
                armed.add(data);
            }
        } catch (Exception ignored) { return; }   // 달력을 못 읽으면 예전 알람을 그대로 둔다
        // 지워졌거나 옮겨진 일정의 알람은 걷는다
        SharedPreferences sp = c.getSharedPreferences("todohub-meet", Context.MODE_PRIVATE);
        for (String old : sp.getStringSet("armed", new HashSet<>()))
            if (!armed.contains(old)) am.cancel(alarm(c, old, "", "", 0));
        sp.edit().putStringSet("armed", armed).apply();
    }

    /* 일정 id 와 시작 시각을 data 에 담아 일정마다 따로 */
    private static PendingIntent alarm(Context c, String data, String title, String place, long end) {
        return PendingIntent.getBroadcast(c, 0, new Intent(c, Work.cls(c, MeetReceiver.class)).setAction(ACTION)
                .setData(Uri.parse(data)).putExtra("title", title == null ? "" : title)
                .putExtra("place", place == null ? "" : place).putExtra("end", end),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
