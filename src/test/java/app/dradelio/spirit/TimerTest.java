/*
 * Follows the seven-minute timer from start to ring to stop. Timer.start returns the trigger time,
 * which must equal the scheduled alarm and lie seven minutes ahead; sending the alarm's
 * PendingIntent starts TimerRing with ACTION_RING. The ringing service posts a notification,
 * records each outcome in Timer.prefs and vibrates; its first action stops the service and the
 * vibration, and a second ring stops by itself after one minute of looper time.
 */
package app.dradelio.spirit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.meldetia.SpiritApp;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    @Test
    public void sevenMinuteTimerRingsThenStopsByActionOrAfterAMinute() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        // Registers 60-second media info for the default alarm URI so the shadow media player can
        // prepare that sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        long at = Timer.start(c);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(c.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        long left = at - System.currentTimeMillis();
        // 420_000 ms is seven minutes; the lower bound of 410_000 allows up to ten seconds between
        // start and this check.
        assertTrue(left > 410_000 && left <= 420_000);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = shadowOf(c).getNextStartedService();
        assertEquals(SpiritApp.TimerRing.class.getName(), ring.getComponent().getClassName());
        assertEquals(TimerService.ACTION_RING, ring.getAction());

        // Flags 0 and start id 1; the stop intent below is delivered to the same service with
        // start id 2.
        ServiceController<SpiritApp.TimerRing> s = Robolectric.buildService(SpiritApp.TimerRing.class, ring).create().startCommand(0, 1);
        Notification n = shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("7분 끝났어요", n.extras.getString(Notification.EXTRA_TITLE));
        SharedPreferences p = Timer.prefs(c);
        assertEquals("ok", p.getString("result", ""));
        // Each step writes "ok" to its own key; the sound entry also carries the volume after
        // "vol=".
        assertTrue(p.getString("sound", "").startsWith("ok vol="));
        assertEquals("ok", p.getString("vibrate", ""));
        assertTrue(p.getLong("firedAt", 0) > 0);
        Vibrator vib = c.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vib).isVibrating());

        assertEquals("끄기", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        Intent stop = shadowOf(c).getNextStartedService();
        s.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        s.destroy();
        assertFalse(shadowOf(vib).isVibrating());

        ServiceController<SpiritApp.TimerRing> again = Robolectric.buildService(SpiritApp.TimerRing.class, ring).create().startCommand(0, 1);
        // 59 seconds leave it ringing and one more second stops it, so the limit is 60 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(shadowOf(again.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
    }
}
