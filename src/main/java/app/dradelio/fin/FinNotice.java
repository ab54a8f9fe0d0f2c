/*
 * Reacts to notifications posted by other apps. It drops its own app's notifications, group
 * summaries and ongoing ones, reads their title and body text, and passes them to FinParse, which
 * decides whether the source is a money app and what the alert carries. A hit becomes a pending
 * row through FinPending.add, followed by a FinAsk notification and a widget refresh. enabledIn
 * and state read the system's list of enabled listeners, so copies of this class bundled in
 * several apps can defer to the RPG app.
 */
package app.dradelio.fin;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Locale;

import org.json.JSONObject;

/** Notification listener that turns bank and card alerts into pending money
 *  records the user is asked to confirm. */
public class FinNotice extends NotificationListenerService {

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String src = sbn.getPackageName();
            if (src == null || src.equals(getPackageName())) return;
            // When the RPG app also holds listener access, only it handles money alerts.
            if (!RPG.equals(getPackageName()) && enabledIn(this, RPG)) return;
            Notification n = sbn.getNotification();
            // Skip group summaries and ongoing notifications.
            if (n == null || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0 || sbn.isOngoing()) return;
            Bundle e = n.extras;
            if (e == null) return;
            String title = str(e.getCharSequence(Notification.EXTRA_TITLE));
            // The expanded text is used when present; otherwise the short text is used.
            String body = str(e.getCharSequence(Notification.EXTRA_BIG_TEXT));
            if (body.isEmpty()) body = str(e.getCharSequence(Notification.EXTRA_TEXT));
            // FinParse sees the source package and title before any parsing, so notifications from
            // non-money apps stop here.
            if (!FinParse.fromMoneyApp(src, title)) return;
            FinParse.Hit hit = FinParse.parse(title, body);
            if (hit == null) return;
            // Spending alerts from card apps are flagged unless the text mentions 체크.
            boolean cardPre = "지출".equals(hit.kind) && src.toLowerCase(Locale.ROOT).contains("card")
                    && !(title + body).contains("체크");
            // A null from FinPending.add ends handling without a notification or widget refresh.
            JSONObject p = FinPending.add(this, hit, sbn.getPostTime(), cardPre);
            if (p == null) return;
            FinAsk.show(this, p);
            FinWidget.refresh(this);
        } catch (Exception ignored) {}
    }

    private static String str(CharSequence s) { return s == null ? "" : s.toString(); }

    /** Package of the RPG app; when it holds listener access, other apps' copies stay idle. */
    static final String RPG = "app.meldetia";

    /** Whether notification listener access is granted to this listener class
     *  in {@code ownerPkg}. */
    static boolean enabledIn(Context c, String ownerPkg) {
        String flat = Settings.Secure.getString(c.getContentResolver(),
                "enabled_notification_listeners");
        // A plain substring test on the setting. For example, a granted entry
        // app.meldetia/app.dradelio.fin.FinNotice makes enabledIn(c, "app.meldetia") true.
        return flat != null && flat.contains(ownerPkg + "/" + FinNotice.class.getName());
    }

    /** "on" when access is granted to this app, "other" when only another
     *  package's copy of this listener is granted, otherwise "off". */
    static String state(Context c) {
        if (enabledIn(c, c.getPackageName())) return "on";
        String flat = Settings.Secure.getString(c.getContentResolver(),
                "enabled_notification_listeners");
        // Matching on the slash and class name alone finds this listener in any package, so once
        // the own-package check has failed, any other grant yields other.
        return flat != null && flat.contains("/" + FinNotice.class.getName()) ? "other" : "off";
    }
}
