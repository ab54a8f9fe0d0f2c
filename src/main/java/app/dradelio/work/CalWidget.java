/*
 * Runs the home-screen "today" widget: today's calendar events together with the user's open tasks,
 * whose rows come from CalWidgetService. build lays out the widget, binds the list and sends every
 * row tap, through the fill-in extras the rows carry, to CalOpenActivity; the buttons open quick
 * add, the work screen (assign) and the recorder, or stop a running recording. notifyChanged
 * reloads only the rows, refreshAll rebuilds the whole widget, and setTexts changes the text shown
 * when the list is empty.
 */
package app.dradelio.work;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/* 오늘 일정 + 할 일 위젯 */
public class CalWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(ctx, id));
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.calList);
    }

    static RemoteViews build(Context c, int id) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.work_cal_widget);
        Intent svc = new Intent(c, Work.cls(c, CalWidgetService.class));
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        /* 위젯마다 다른 Intent — 공장이 위젯별로 따로 생긴다 */
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.calList, svc);
        v.setEmptyView(R.id.calList, R.id.calEmpty);

        /* 행 탭은 모두 CalOpenActivity 로 — 행마다 펼침 인텐트가 calPerm/calEvent/id 를 채운다 */
        Intent tmpl = new Intent(c, Work.cls(c, CalOpenActivity.class))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        v.setPendingIntentTemplate(R.id.calList, PendingIntent.getActivity(c, 10, tmpl,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        v.setOnClickPendingIntent(R.id.calEmpty, TaskWidget.openApp(c, false));
        v.setOnClickPendingIntent(R.id.calPlus, PendingIntent.getActivity(c, 11, new Intent(c, Work.cls(c, QuickAddActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.calAssign, PendingIntent.getActivity(c, 12, new Intent(c, Work.cls(c, WorkScreen.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("assign", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        /* 녹음 중이면 멈춤, 아니면 녹음 시작 */
        boolean rec = RecordService.running;
        v.setTextViewText(R.id.calRecord, rec ? "■" : "🎙");
        v.setOnClickPendingIntent(R.id.calRecord, rec ? RecordService.stopIntent(c) : PendingIntent.getActivity(c, 13,
            new Intent(c, Work.cls(c, RecordStartActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return v;
    }

    static int[] ids(Context c) {
        return AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, Work.cls(c, CalWidget.class)));
    }

    /* 행 데이터만 다시 불러오게 한다 */
    static void notifyChanged(Context c) {
        int[] ids = ids(c);
        if (ids.length > 0) AppWidgetManager.getInstance(c).notifyAppWidgetViewDataChanged(ids, R.id.calList);
    }

    /* 위젯 전체를 다시 만든다 — 녹음 상태가 바뀌었을 때 */
    static void refreshAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = ids(c);
        if (ids.length == 0) return;
        for (int id : ids) mgr.updateAppWidget(id, build(c, id));
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.calList);
    }

    /* 목록이 비었을 때 보이는 글 — 로그인 안내 또는 빈 하루 */
    static void setTexts(Context c, String head) {
        int[] ids = ids(c);
        if (ids.length == 0) return;
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.work_cal_widget);
        v.setTextViewText(R.id.calEmpty, head);
        AppWidgetManager.getInstance(c).partiallyUpdateAppWidget(ids, v);
    }
}
