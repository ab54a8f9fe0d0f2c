/*
 * Handles the prompt notification's "아님" action: the number is not a person to record, so its
 * pending calls are dropped and the prompt is taken down.
 */
package app.dradelio.rel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 묻기 알림의 "아님" 버튼을 받는다.
public class AskReceiver extends BroadcastReceiver {
    static final String ACTION_NOT_PERSON = "app.relrecord.NOT_PERSON";

    @Override
    public void onReceive(Context c, Intent in) {
        String phone = in.getStringExtra("phone");
        if (!ACTION_NOT_PERSON.equals(in.getAction()) || phone == null || phone.isEmpty()) return;
        Calls.notPerson(c, phone);
    }
}
