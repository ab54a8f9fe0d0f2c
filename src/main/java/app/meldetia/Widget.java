/*
 * The main home-screen widget: a head with the date and name, a sub line with today's marks for
 * each life area, a to-do bar with the requested and to-check counts, the TodayService list whose
 * rows fill in the WidgetAction template, and buttons that open the app, the voice note and the
 * money sheet. Everything it shows comes from the "rpg-widget" preferences that TodayService and
 * markToday write, so draw can rebuild every placed instance at any time without a network call.
 */
package app.meldetia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

// 홈 위젯 「라이프 RPG 오늘」. 목록은 TodayService 가, 누름은 WidgetAction 이 받는다.
public class Widget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c, id));
        m.notifyAppWidgetViewDataChanged(ids, R.id.lv);
    }

    // 놓인 위젯을 모두 다시 그리고 목록도 다시 불러오게 한다.
    static void draw(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        int[] ids = m.getAppWidgetIds(new ComponentName(c, Widget.class));
        if (ids.length > 0) new Widget().onUpdate(c, m, ids);
    }

    // 오늘 기록이 있는 갈래를 적어 두고 위젯을 다시 그린다.
    static void markToday(Context c, String today, Set<String> areas) {
        StringBuilder b = new StringBuilder();
        for (String a : Daily.AREAS) {
            if (!areas.contains(a)) continue;
            if (b.length() > 0) b.append(',');
            b.append(a);
        }
        prefs(c).edit().putString("today", today == null ? "" : today)
                .putString("areas", b.toString()).apply();
        draw(c);
    }

    // 그 묶음(자루)이 열려 있나. 마을 화면이 넘긴 요약을 먼저, 없으면 15분 작업이 본 묶음을 본다.
    // 관리자이거나 아직 아무 묶음도 모르면 열린 것으로 본다.
    static boolean packOpen(Context c, String pack) {
        try {
            Store s = Store.get(c);
            JSONObject packs = null;
            if (!s.summary().isEmpty()) {
                JSONObject o = new JSONObject(s.summary());
                if (o.optBoolean("owner")) return true;
                packs = o.optJSONObject("packs");
            }
            if (packs == null) packs = new JSONObject(s.seenPacks());
            return packs.length() == 0 || "open".equals(packs.optString(pack));
        } catch (Exception e) {
            return true;
        }
    }

    // 할 일 줄: 요청받은 일·확인할 일 수와 맡기기·＋ 버튼. 로그인 전이거나 업무 자루가 닫혔으면 숨긴다.
    static void todoBar(Context c, RemoteViews v) {
        boolean on = !Store.get(c).token().isEmpty() && packOpen(c, "work");
        v.setViewVisibility(R.id.todoBar, on ? View.VISIBLE : View.GONE);
        SharedPreferences p = prefs(c);
        int asked = p.getInt("asked", 0), check = p.getInt("check", 0);
        // 0 이면 그 칸을 숨긴다. 예: 요청 2, 확인 0 → 「요청 2」만.
        v.setViewVisibility(R.id.tAsked, asked > 0 ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.tAsked, "요청 " + asked);
        v.setViewVisibility(R.id.tCheck, check > 0 ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.tCheck, "확인 " + check);
        PendingIntent work = open(c, 41, WorkApp.screen(c, false));
        v.setOnClickPendingIntent(R.id.tAsked, work);
        v.setOnClickPendingIntent(R.id.tCheck, work);
        v.setOnClickPendingIntent(R.id.tAssign, open(c, 42, WorkApp.screen(c, true)));
        v.setOnClickPendingIntent(R.id.tPlus, open(c, 43, WorkApp.quick(c)));
    }

    static RemoteViews build(Context c, int id) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget);
        SharedPreferences p = prefs(c);
        String today = LocalDate.now(TodayService.SEOUL).toString();
        String name = p.getString("name", "");
        v.setTextViewText(R.id.head, TodayService.shortDay(today)
                + (name == null || name.isEmpty() ? "" : " · " + name));
        v.setTextViewText(R.id.sub, Store.get(c).token().isEmpty()
                ? "앱을 열고 로그인해 주세요" : marks(p, today));
        todoBar(c, v);

        // 위젯마다 다른 인텐트가 되도록 extras 를 data 에 담는다.
        Intent svc = new Intent(c, TodayService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.lv, svc);
        v.setEmptyView(R.id.lv, R.id.empty);
        // 행마다 fill-in 이 일정·할 일 정보를 채우므로 템플릿은 바뀔 수 있어야 한다.
        v.setPendingIntentTemplate(R.id.lv, PendingIntent.getActivity(c, 40,
                new Intent(c, WidgetAction.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        PendingIntent app = Updater.openApp(c);
        v.setOnClickPendingIntent(R.id.head, app);
        v.setOnClickPendingIntent(R.id.sub, app);
        v.setOnClickPendingIntent(R.id.empty, app);
        v.setOnClickPendingIntent(R.id.bHome, app);
        v.setOnClickPendingIntent(R.id.bFather, open(c, 44,
                SpiritApp.voice(c, false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        v.setOnClickPendingIntent(R.id.bWallet, open(c, 45,
                new Intent(c, QuickActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        return v;
    }

    // 갈래마다 오늘 기록이 있으면 ●, 없으면 ○. 저장된 날짜가 오늘이 아니면 모두 ○ 이다.
    private static String marks(SharedPreferences p, String today) {
        List<String> got = today.equals(p.getString("today", ""))
                ? Arrays.asList(p.getString("areas", "").split(","))
                : java.util.Collections.<String>emptyList();
        StringBuilder b = new StringBuilder();
        for (String a : Daily.AREAS) {
            if (b.length() > 0) b.append("  ");
            b.append(got.contains(a) ? "● " : "○ ").append(a);
        }
        return b.toString();
    }

    private static PendingIntent open(Context c, int code, Intent i) {
        return PendingIntent.getActivity(c, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("rpg-widget", Context.MODE_PRIVATE);
    }
}
