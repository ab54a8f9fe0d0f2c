package app.dradelio.work;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class CalWidget extends AppWidgetProvider {
    static void notifyChanged(Context c) {}

    static void refreshAll(Context c) {}

    static void setTexts(Context c, String head) {}
}
