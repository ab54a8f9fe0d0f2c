/*
 * Receives the alarms and notification buttons Notifier builds. REMIND (data todohub://remind/ID
 * or todohub://snooze/ID) shows the reminder, SNOOZE moves it ten minutes on, REMIND_DONE marks the
 * task done on the server, and DAILY (todohub://daily/SLOT) posts that slot's summary. The last
 * path segment of the data is the task id or the slot. The two that reach the network run on a
 * worker thread under goAsync.
 */
package app.dradelio.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/* 리마인더·10분 뒤·완료 버튼·매일 알림 받기 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent in) {
        String action = in.getAction();
        Uri data = in.getData();
        final String key = data == null ? null : data.getLastPathSegment();
        if (action == null || key == null) return;
        final Context app = c.getApplicationContext();
        String t = in.getStringExtra("title");
        final String title = t == null ? "" : t;
        final boolean asked = in.getBooleanExtra("asked", false);
        switch (action) {
            case "app.todohub.REMIND": Notifier.showRemind(app, key, title, asked); break;
            case "app.todohub.SNOOZE": Notifier.snooze(app, key, title, asked); break;
            case "app.todohub.REMIND_DONE": background(() -> Notifier.doneFromRemind(app, key, title, asked)); break;
            case "app.todohub.DAILY": background(() -> Notifier.daily(app, key)); break;
            default: break;
        }
    }

    /* 네트워크 일은 메인 스레드 밖에서 — 끝날 때까지 방송을 붙잡아 둔다 */
    private void background(Runnable r) {
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try { r.run(); } catch (Exception ignored) {} finally { pr.finish(); }
        }).start();
    }
}
