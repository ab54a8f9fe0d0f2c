/*
 * The 7-minute timer. start silences any alarm still ringing and arms one exact alarm 7 minutes
 * ahead; it reaches ReminderReceiver, which hands over to TimerService.ring. The "spirit-timer"
 * preferences hold when the timer ends and fired, plus the notes TimerService leaves about how the
 * last ring went (result, sound, vibrate), each with the time it was written.
 */
package app.dradelio.spirit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/** 7분 타이머: 알람을 걸고, 울린 기록을 남긴다. */
final class Timer {
    static final long LENGTH_MS = 7 * 60_000;

    private Timer() {}

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("spirit-timer", Context.MODE_PRIVATE); }

    /** 진단용 메모: 값과 적은 시각을 남긴다. 같은 키는 덮어쓴다. */
    static void note(Context c, String key, String value) {
        prefs(c).edit().putString(key, value).putLong(key + "At", System.currentTimeMillis()).apply();
    }

    /** 지금부터 7분 뒤에 울리도록 건다. 울리는 중이던 알람은 끄고, 이미 걸린 타이머는 새로 건다. */
    static long start(Context c) {
        TimerService.stop(c);
        long at = System.currentTimeMillis() + LENGTH_MS;
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Same request code and intent each time, so a new start replaces the armed alarm.
        PendingIntent pi = PendingIntent.getBroadcast(c, 17,
                new Intent(c, Spirit.cls(c, ReminderReceiver.class)).setAction(ReminderReceiver.ACTION_TIMER),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Without the exact-alarm grant (API 31+) the alarm may come a little late, but it comes.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
        prefs(c).edit().putLong("endsAt", at).apply();
        return at;
    }
}
