package app.meldetia;

import android.app.PendingIntent;
import android.content.Context;

final class Updater {
    private Updater() {}

    static PendingIntent openApp(Context c) { return null; }

    static void notify(Context c, String title, String text, PendingIntent tap) {}

    static void failed(Context c, int status, String msg) {}

    static boolean notificationsOn(Context c) { return true; }

    static void notifyIfNew(Context c) {}
}
