/*
 * Posts a high-importance notification asking whether a detected bank or card transaction should
 * be recorded, and handles its skip action and the package-replaced broadcast. Tapping the
 * notification or its record action opens the app's quick sheet with the pending id. Skip comes
 * back here and goes through done, which removes the pending row, cancels the notification and
 * refreshes the widget. show, cancel and done all turn the pending id into a notification id
 * through noteId, so one row always maps to the same tag and id.
 */
package app.dradelio.fin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.NotificationListenerService;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class FinAsk extends BroadcastReceiver {

    static final String CH = "fin_ask", SKIP = "app.dradelio.fin.SKIP";

    static void show(Context c, JSONObject p) {
        // A missing id, amount or kind throws JSONException, and the method then ends silently
        // without a notification.
        try {
            long id = p.getLong("id");
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Creating the channel on every call is harmless: for an existing id the system keeps
            // the channel and its user-chosen importance.
            NotificationChannel ch = new NotificationChannel(CH,
                    "기록할까요? (은행·카드 알림)", NotificationManager.IMPORTANCE_HIGH);
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
            Class<?> quick = quickClass(c);
            if (quick == null) return;   // no quick sheet → no notification
            // A distinct data URI per pending id keeps the PendingIntents of
            // different rows apart.
            Uri pu = Uri.parse("finpending:" + id);
            // Both PendingIntents use request code 0. UPDATE_CURRENT replaces the pending extra of
            // a matching earlier one, and NEW_TASK is needed because c can be the listener service
            // rather than an activity.
            PendingIntent open = PendingIntent.getActivity(c, 0,
                    new Intent(c, quick).putExtra("pending", id).setData(pu)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent skip = PendingIntent.getBroadcast(c, 0,
                    new Intent(c, FinAsk.class).setAction(SKIP).putExtra("pending", id).setData(pu),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String who = p.optString("name", "");
            // For example, amount 12500, kind 지출 and an empty name give the title 12,500원 지출; a
            // non-empty name is appended after a middle dot.
            String title = NumberFormat.getInstance(Locale.KOREA).format(p.getLong("amount")) + "원 "
                    + p.getString("kind") + (who.isEmpty() ? "" : " · " + who);
            // The t field sets the shown time and falls back to now. Auto-cancel covers a tap on
            // the body, while the skip path cancels the notification itself through done.
            Notification n = new Notification.Builder(c, CH)
                    .setSmallIcon(R.drawable.fin_ic_ask).setContentTitle(title)
                    .setContentText("기록할까요?").setContentIntent(open)
                    .setAutoCancel(true)
                    .setWhen(p.optLong("t", System.currentTimeMillis())).setShowWhen(true)
                    .addAction(new Notification.Action.Builder(null, "기록", open).build())
                    .addAction(new Notification.Action.Builder(null, "안 함", skip).build())
                    .build();
            nm.notify(CH, noteId(id), n);
        } catch (Exception ignored) {}
    }

    static void cancel(Context c, long id) {
        try {
            c.getSystemService(NotificationManager.class).cancel(CH, noteId(id));
        } catch (Exception ignored) {}
    }

    /** Drops the pending row and its notification, then refreshes the widget. */
    static void done(Context c, long id) {
        FinPending.remove(c, id);
        cancel(c, id);
        FinWidget.refresh(c);
    }

    /**
     * Folds the long id into the int range notify needs. Ids below Integer.MAX_VALUE are used
     * unchanged, for example 42 stays 42.
     */
    private static int noteId(long id) { return (int) (id % Integer.MAX_VALUE); }

    /** The first of this package's QuickActivity / WalletQuickActivity classes
     *  that is a FinQuick, or null if there is none. */
    static Class<?> quickClass(Context c) {
        // The two names are tried in order, and classes that are absent or not FinQuick subclasses
        // are skipped, so a package shipping both gets QuickActivity.
        for (String n : new String[]{".QuickActivity", ".WalletQuickActivity"}) {
            try {
                Class<?> cls = Class.forName(c.getPackageName() + n);
                if (FinQuick.class.isAssignableFrom(cls)) return cls;
            } catch (Exception ignored) {}
        }
        return null;
    }

    @Override public void onReceive(Context c, Intent intent) {
        String a = intent.getAction();
        if (SKIP.equals(a)) {
            long id = intent.getLongExtra("pending", 0);
            // A missing pending extra reads as 0 and is ignored.
            if (id != 0) done(c, id);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            // After an update, ask the system to rebind the listener if
            // notification access is granted to this app.
            if (FinNotice.enabledIn(c, c.getPackageName())) {
                try {
                    NotificationListenerService
                            .requestRebind(new ComponentName(c, FinNotice.class));
                } catch (Exception ignored) {}
            }
            // The widget is refreshed after an update whether or not listener access is granted.
            FinWidget.refresh(c);
        }
    }
}
