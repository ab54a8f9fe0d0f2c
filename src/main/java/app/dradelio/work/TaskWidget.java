/*
 * Runs a home-screen task widget. build lays out the whole widget, binds the list to
 * TaskWidgetService and wires each button to an activity or to the recording service. The static
 * helpers send one of three kinds of change to every placed instance: a full rebuild, a data-only
 * reload, or a partial update. Checking an item goes through onReceive, which hides the id, posts
 * the status change on a background thread, and then reloads so the factory sees the server's
 * answer. Every data reload also reaches CalWidget, so both widgets stay in step.
 */
package app.dradelio.work;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

/**
 * A broadcast with another action, or with no id extra, gets only the default provider handling.
 */
public class TaskWidget extends AppWidgetProvider {
    static final String ACTION_DONE = "app.todohub.DONE";
    static final String EXTRA_ID = "id";
    /* 체크해서 보낸 할일 — 전송이 끝날 때까지 목록에서 숨긴다 */
    static final java.util.Set<String> pendingDone = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /**
     * updateAppWidget replaces the layout, and the data-changed call makes the factory reload its
     * rows as well.
     */
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(ctx, id));
        /* 목록 데이터도 다시 불러오게 한다 */
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.list);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        if (!ACTION_DONE.equals(intent.getAction())) return;
        final String id = intent.getStringExtra(EXTRA_ID);
        if (id == null) return;
        // The id is hidden before the request starts, so the reload that follows already leaves
        // the checked item out.
        pendingDone.add(id);
        dataChanged(ctx);
        // goAsync keeps the broadcast alive while the thread runs, and the finally block makes
        // sure finish is called even when the post throws.
        final android.content.BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                Api.post(ctx, "/api/task-status",
                    new org.json.JSONObject().put("id", id).put("action", "done").toString());
            } catch (Exception ignored) {
            } finally {
                // The id is unhidden whether or not the post succeeded, so the item reappears only
                // if the reloaded server data still lists it as a to-do.
                pendingDone.remove(id);
                dataChanged(ctx);
                pr.finish();
            }
        }).start();
    }

    static RemoteViews build(Context c, int id) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.work_widget);

        // Work.cls substitutes a subclass registered in the manifest, if one exists, so the same
        // code serves whichever package hosts it.
        Intent svc = new Intent(c, Work.cls(c, TaskWidgetService.class));
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        /* 위젯마다 다른 Intent가 되도록 extras를 data에 담는다 — 그래야 공장이 위젯별로 따로 생긴다 */
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.list, svc);
        v.setEmptyView(R.id.list, R.id.empty);

        /* 목록 항목 클릭은 ConfirmDoneActivity로 — 항목별 fill-in이 내용을 채운다 */
        Intent tmpl = new Intent(c, Work.cls(c, ConfirmDoneActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // One mutable template serves every row, and each row's fill-in intent from the factory
        // adds its id, title and flags; that merge requires FLAG_MUTABLE.
        v.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(c, 0, tmpl,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        PendingIntent open = openApp(c, false);
        v.setOnClickPendingIntent(R.id.title, open);
        v.setOnClickPendingIntent(R.id.empty, open);
        v.setOnClickPendingIntent(R.id.reqCount, open);
        v.setOnClickPendingIntent(R.id.chkCount, open);
        v.setOnClickPendingIntent(R.id.plus, PendingIntent.getActivity(c, 4, new Intent(c, Work.cls(c, QuickAddActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.assign, PendingIntent.getActivity(c, 5, new Intent(c, Work.cls(c, WorkScreen.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("assign", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        /* 녹음 중이면 경과 시간과 멈춤 버튼을, 아니면 녹음 버튼을 보인다 */
        boolean rec = RecordService.running;
        v.setViewVisibility(R.id.record, rec ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.recBar, rec ? View.VISIBLE : View.GONE);
        if (rec) {
            // setChronometer reads startedAt in the elapsedRealtime timebase and fills %s with the
            // elapsed time, so the clock ticks without further widget updates.
            v.setChronometer(R.id.recClock, RecordService.startedAt, RecordService.kind + " 녹음 중 %s", true);
            v.setOnClickPendingIntent(R.id.recStop, RecordService.stopIntent(c));
        } else {
            // When idle, the clock is reset to now and stopped, so a rebuilt widget does not keep
            // counting from an old start.
            v.setChronometer(R.id.recClock, SystemClock.elapsedRealtime(), null, false);
            v.setOnClickPendingIntent(R.id.record, PendingIntent.getActivity(c, 6,
                new Intent(c, Work.cls(c, RecordStartActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return v;
    }

    static PendingIntent openApp(Context c, boolean write) {
        Intent i = new Intent(c, Work.cls(c, WorkScreen.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (write) i.putExtra("write", true);
        // Extras do not make PendingIntents distinct, so request codes 2 and 1 stop one variant's
        // FLAG_UPDATE_CURRENT from overwriting the other's write extra.
        return PendingIntent.getActivity(c, write ? 2 : 1, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static int[] ids(Context c) {
        return AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, Work.cls(c, TaskWidget.class)));
    }

    static void notifyChanged(Context c) {
        // Reloads the rows and scrolls to the top, leaving buttons and the recording bar as they
        // are.
        dataChanged(c);
        toTop(c);
    }

    /* 데이터만 알린다 — 위젯 전체는 다시 만들지 않는다 */
    private static void dataChanged(Context c) {
        CalWidget.notifyChanged(c); /* 같은 데이터를 쓰는 달력도 한 번에 */
        AppWidgetManager.getInstance(c).notifyAppWidgetViewDataChanged(ids(c), R.id.list);
    }

    /* partial 갱신으로 목록을 맨 위로 되감는다 */
    private static void toTop(Context c) {
        int[] ids = ids(c);
        if (ids.length == 0) return;
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.work_widget);
        // The partial update merges only the scroll action, which keeps the adapter and click
        // handlers intact.
        v.setScrollPosition(R.id.list, 0);
        AppWidgetManager.getInstance(c).partiallyUpdateAppWidget(ids, v);
    }

    /**
     * build reads RecordService.running, so any change in recording state needs this full rebuild.
     */
    static void refreshAll(Context c) {
        CalWidget.refreshAll(c); /* 같은 데이터를 쓰는 달력도 한 번에 */
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = ids(c);
        // CalWidget is refreshed before this check, so it updates even when no task widget is
        // placed.
        if (ids.length == 0) return;
        for (int id : ids) mgr.updateAppWidget(id, build(c, id));
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.list); /* 새로 만든 위젯에 데이터를 다시 붙인다 */
        toTop(c);
    }

    /* 목록은 건드리지 않고 요청·확인 개수만 바꾼다 */
    static void setReqCount(Context c, int req, int chk) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.work_widget);
        // A zero count hides its badge; for example, req 3 and chk 0 shows only "요청 3".
        v.setViewVisibility(R.id.reqCount, req > 0 ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.reqCount, "요청 " + req);
        v.setViewVisibility(R.id.chkCount, chk > 0 ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.chkCount, "확인 " + chk);
        AppWidgetManager.getInstance(c).partiallyUpdateAppWidget(ids(c), v);
    }

    /* 빈 목록일 때 보이는 안내 문구만 바꾼다 */
    static void setEmptyText(Context c, String t) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.work_widget);
        v.setTextViewText(R.id.empty, t);
        AppWidgetManager.getInstance(c).partiallyUpdateAppWidget(ids(c), v);
    }
}
