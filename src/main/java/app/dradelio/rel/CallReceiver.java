/*
 * Listens to phone-state changes and, when a call ends (the state goes back to idle), asks for a
 * call-log run shortly after, once the system has written the call's row.
 */
package app.dradelio.rel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

// 통화가 끝나면 통화 로그 작업을 곧 돌린다.
public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent in) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(in.getAction())) return;
        // 울림·통화 중에는 할 일이 없다 — 끊겼을 때(IDLE)만
        if (!TelephonyManager.EXTRA_STATE_IDLE.equals(in.getStringExtra(TelephonyManager.EXTRA_STATE))) return;
        if (Rel.quiet(c)) return;
        CallJob.runSoon(c);
    }
}
