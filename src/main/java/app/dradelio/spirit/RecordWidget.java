package app.dradelio.spirit;

import android.appwidget.AppWidgetProvider;

public class RecordWidget extends AppWidgetProvider {}
