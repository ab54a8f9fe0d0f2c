package app.dradelio.fin;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class FinWidget extends AppWidgetProvider {
    public static void refresh(Context c) {}
}
