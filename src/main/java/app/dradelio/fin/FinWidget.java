/*
 * Home-screen widget showing how many bank and card entries wait to be recorded. refresh redraws
 * every placed copy from FinPending.count, so FinNotice, FinAsk.done and the package-replaced
 * broadcast keep it current. A tap opens the app's quick sheet (FinAsk.quickClass) with the oldest
 * waiting entry, or as a hand entry when nothing waits.
 */
package app.dradelio.fin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.json.JSONArray;

/** 기록 기다리는 은행·카드 알림 건수 위젯. */
public class FinWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        draw(c, m, ids);
    }

    /** 놓인 위젯을 모두 다시 그립니다. 놓인 것이 없으면 아무것도 하지 않아요. */
    public static void refresh(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            int[] ids = m.getAppWidgetIds(new ComponentName(c, FinWidget.class));
            if (ids != null && ids.length > 0) draw(c, m, ids);
        } catch (Exception ignored) {}
    }

    private static void draw(Context c, AppWidgetManager m, int[] ids) {
        int n = FinPending.count(c);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.fin_widget);
        v.setTextViewText(R.id.finCount, n > 0 ? "기록할까요? " + n + "건" : "기다리는 기록 없음");
        Class<?> quick = FinAsk.quickClass(c);
        if (quick != null) {
            Intent i = new Intent(c, quick)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // 가장 오래 기다린 항목부터 — 목록 앞이 가장 오래된 것.
            long first = 0;
            try {
                JSONArray list = new JSONArray(FinPending.listJson(c));
                if (list.length() > 0) first = list.getJSONObject(0).getLong("id");
            } catch (Exception ignored) {}
            if (first != 0) i.putExtra("pending", first).setData(Uri.parse("finpending:" + first));
            v.setOnClickPendingIntent(R.id.finRoot, PendingIntent.getActivity(c, 1, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        m.updateAppWidget(ids, v);
    }
}
