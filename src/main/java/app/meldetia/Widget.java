package app.meldetia;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {
    static void draw(Context c) {}

    static void markToday(Context c, String today, java.util.Set<String> areas) {}

    static boolean packOpen(Context c, String pack) { return true; }

    static void todoBar(Context c, RemoteViews v) {}
}
