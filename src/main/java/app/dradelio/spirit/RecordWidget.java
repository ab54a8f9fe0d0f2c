/*
 * Home-screen widget with three buttons: "7분" starts the 7-minute timer through a broadcast back
 * to this provider, the microphone opens the voice add sheet and "＋" the quick add sheet. The
 * buttons target whichever subclasses the hosting app registers (Spirit.cls).
 */
package app.dradelio.spirit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

/** 영성 기록 위젯: 7분 타이머, 음성 기록, 빠른 기록. */
public class RecordWidget extends AppWidgetProvider {
    static final String ACTION_TIMER = "app.personalrecord.WIDGET_TIMER";

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.spirit_record_widget);
        v.setOnClickPendingIntent(R.id.spiritTimer, PendingIntent.getBroadcast(c, 31,
                new Intent(c, Spirit.cls(c, RecordWidget.class)).setAction(ACTION_TIMER),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.spiritVoice, open(c, 32, VoiceAddActivity.class));
        v.setOnClickPendingIntent(R.id.spiritQuick, open(c, 33, QuickAddActivity.class));
        m.updateAppWidget(ids, v);
    }

    private static PendingIntent open(Context c, int code, Class<?> base) {
        Intent i = new Intent(c, Spirit.cls(c, base))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return PendingIntent.getActivity(c, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context c, Intent in) {
        if (ACTION_TIMER.equals(in.getAction())) {
            Timer.start(c);
            Toast.makeText(c, c.getString(R.string.spirit_timer_started), Toast.LENGTH_SHORT).show();
            return;
        }
        super.onReceive(c, in);
    }
}
