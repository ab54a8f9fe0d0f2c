/*
 * Receives the 7-minute timer's alarm that Timer.start arms and rings it through TimerService.
 * Any other action is ignored.
 */
package app.dradelio.spirit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 타이머 알람을 받아 알람을 울린다. */
public class ReminderReceiver extends BroadcastReceiver {
    static final String ACTION_TIMER = "app.personalrecord.TIMER_DONE";

    @Override
    public void onReceive(Context c, Intent in) {
        if (in == null || !ACTION_TIMER.equals(in.getAction())) return;
        Timer.note(c, "alarm", "received");
        TimerService.ring(c);
    }
}
