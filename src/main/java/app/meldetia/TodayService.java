/*
 * Builds the rows of a home-screen widget list for the current date in Seoul time.
 * onDataSetChanged fetches the user's name and tasks from the server through Net.rpc, or falls
 * back to the copy cached in the "rpg-widget" preferences. It reads today's calendar instances
 * when READ_CALENDAR is granted and sorts tasks into requested, undated and today-or-overdue
 * groups. It then builds one ordered list and stores it in rows, which getCount and getViewAt
 * read. getViewAt shows or hides parts of one shared item layout by row kind and attaches fill-in
 * intents for clicks.
 */
package app.meldetia;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 홈 위젯의 본문. RemoteViewsFactory 가 행을 제공한다.
//
//  ○ 리스트 전체에 템플릿 PendingIntent 가 있고, 행은 setOnClickFillInIntent() 로 채운다.
//  ○ 무거운 일(서버 호출, 캘린더 조회)은 onDataSetChanged() 에서 한다.
public class TodayService extends RemoteViewsService {

    /**
     * Day boundaries, the current-time marker and timed event labels all use this zone, so the
     * list follows Seoul dates whatever the device's zone is.
     */
    static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call returns a fresh Factory whose rows stay empty until onDataSetChanged runs.
        return new Factory(getApplicationContext());
    }

    // 행 종류
    static final int HEAD = 0;     // 구분 제목
    static final int NOW = 1;      // 현재 시간 표시선
    /**
     * The numeric order matters: getViewAt shows the body part for every kind from EVENT upward,
     * so EVENT, TASK and INFO must stay above HEAD and NOW.
     */
    static final int EVENT = 2;    // 일정
    static final int TASK = 3;     // 할 일
    static final int INFO = 4;     // 안내(로그인/빈 날/권한)

    /**
     * One mutable record per list line; fields a kind does not use keep their defaults.
     */
    static final class Row {
        final int kind;
        String id = "", title = "", sub = "", time = "";
        /**
         * loose hides the time column, late recolours the time text, faded dims an event, perm
         * marks the permission prompt row, and mine is false only for tasks whose requester
         * differs from the user's name.
         */
        boolean late, loose, faded, perm, mine = true;
        int color = 0;          // sub 글씨 색. 0 이면 회색
        long eventId = -1, begin, end;
        /**
         * Overdue tasks use -2 and rows without a start time keep -1, so an ascending sort puts
         * overdue tasks first, then untimed rows, then timed rows by minute; 09:30 gives 570.
         */
        int sort = -1;          // 정렬 키. 하루 중 분

        Row(int kind) { this.kind = kind; }
    }

    /**
     * rows is replaced as a whole at the end of onDataSetChanged, so getCount and getViewAt see
     * either the previous complete list or the new one.
     */
    static final class Factory implements RemoteViewsFactory {
        private final Context ctx;
        private List<Row> rows = new ArrayList<>();

        Factory(Context ctx) { this.ctx = ctx; }
        @Override public void onCreate() {}
        @Override public void onDestroy() {}
        /**
         * Every row uses widget_item and only toggles the visibility of its parts, so one view
         * type is enough.
         */
        @Override public int getViewTypeCount() { return 1; }
        @Override public long getItemId(int position) { return position; }
        /**
         * Ids are positions and rows are rebuilt on every refresh, so they are not stable.
         */
        @Override public boolean hasStableIds() { return false; }

        @Override
        public void onDataSetChanged() {
            // The instant is captured once so today's date and the later current-minute value
            // agree.
            ZonedDateTime nowZ = ZonedDateTime.now(SEOUL);
            LocalDate today = nowZ.toLocalDate();
            String todayStr = today.toString();

            // 1. 서버 홈. 실패하면 마지막으로 저장한 스냅을 쓴다.
            String name = null;
            // An empty token means no login: no server call and no cache read, so the list later
            // shows the login prompt.
            String tok = Store.get(ctx).token();
            JSONArray tasks = null;
            if (!tok.isEmpty()) {
                try {
                    // The request body is the JSON object {"p_token": token}.
                    Net.Result r = Net.rpc("rpg_home", new JSONObject().put("p_token", tok).toString());
                    if (r.status == 200) {
                        JSONObject o = new JSONObject(r.body);
                        name = o.optString("name");
                        tasks = o.optJSONArray("tasks");
                        // The check count, the name and the tasks are cached so a later failed
                        // call can fall back to them.
                        prefs().edit().putInt("check", o.optInt("to_check")).apply();
                        prefs().edit()
                            .putString("name", name)
                            .putString("tasks", tasks != null ? tasks.toString() : "[]").apply();
                    }
                } catch (Exception ignored) {}
                // tasks is still null after a non-200 status, any exception, or a reply without a
                // tasks array; the cached name and tasks are then used, and if reading them fails
                // tasks stays null and no tasks are shown.
                if (tasks == null) {
                    try {
                        name = prefs().getString("name", null);
                        tasks = new JSONArray(prefs().getString("tasks", "[]"));
                    } catch (Exception ignored) {}
                }
            }

            // 2. 일정 — 캘린더 권한이 있을 때만.
            List<Row> events = new ArrayList<>();
            List<Row> notes = new ArrayList<>();   // 마감·알림 없는 자기 일
            List<Row> asked = new ArrayList<>();   // 요청받은 일 — 맨 위로
            boolean perm = ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
            if (perm) {
                // tag(name) picks a marker from the user's name for others(); any failure in the
                // query leaves events empty.
                try { events.addAll(events(today, tag(name))); } catch (Exception ignored) {}
            }

            // 3. 할 일 — "work" 자루가 열려 있을 때만.
            boolean workOpen = Widget.packOpen(ctx, "work");
            // A closed "work" pack drops the task list only when a name is known; the name is kept
            // for event tagging.
            if (name != null && !workOpen) tasks = null;   // 자루가 닫힘
            // A name is required because mine is decided by comparing the requester against it.
            if (name != null && tasks != null) for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.optJSONObject(i);
                if (t == null) continue;
                // due 는 날짜, remind 는 날짜+시각 문자열이다.
                String due = t.optString("due", "");
                String remind = t.optString("remind", "");
                if ("null".equals(due)) due = "";          // optString 이 JSON null 을 "null" 로 준다
                if ("null".equals(remind)) remind = "";
                // For a reminder of the form YYYY-MM-DDTHH:MM, the first 10 characters are its
                // date and characters 11 to 16 are its HH:MM, used below.
                String remindDay = remind.length() >= 10 ? remind.substring(0, 10) : "";

                Row r = new Row(TASK);
                r.id = t.optString("id");
                r.title = (t.optBoolean("important") ? "★ " : "") + t.optString("title");
                r.mine = name.equals(t.optString("requester"));
                if (!r.mine) {
                    // 남이 요청한 일: 마감(없으면 알림 날짜)까지로 표시한다.
                    String d = due.isEmpty() ? remindDay : due;
                    r.loose = true;
                    r.time = d;
                    r.sub = t.optString("requester") + " 요청"
                        + (d.isEmpty() ? "" : " · " + shortDay(d) + "까지");
                    // Fixed-width ISO dates compare as strings in date order, so a date today or
                    // later gets one colour and a past date the other.
                    r.color = d.isEmpty() || d.compareTo(todayStr) >= 0
                        ? 0xffb26a00 : 0xffd62d1c;
                    asked.add(r);
                    continue;
                }
                // Own tasks with neither date cannot be placed in time and go to the notes
                // section.
                if (due.isEmpty() && remindDay.isEmpty()) { r.loose = true; notes.add(r); continue; }

                // An empty due compares below any date, so the !due.isEmpty() check keeps undated
                // tasks from counting as overdue.
                boolean overdue = !due.isEmpty() && due.compareTo(todayStr) < 0;
                boolean inToday = due.equals(todayStr) || remindDay.equals(todayStr);
                // 마감 없이 알림 날짜가 이미 지난 일.
                boolean noDue = due.isEmpty()
                    && remindDay.compareTo(todayStr) < 0;
                // 지난 일 / 오늘 일 / 마감 없이 알림이 지난 일만 위젯에 표시.
                if (!overdue && !inToday && !noDue) continue;

                // With a reminder today of the form ...T14:05, time is 14:05 and sort is 14*60+5 =
                // 845; the due date is appended only when it is later than today.
                if (remindDay.equals(todayStr) && remind.length() >= 16) {
                    // 오늘 알림이 있으면 그 시각으로 정렬한다.
                    r.time = remind.substring(11, 16);
                    r.sort = Integer.parseInt(r.time.substring(0,2)) * 60
                           + Integer.parseInt(r.time.substring(3,5));
                    r.sub = "🔔" + (due.compareTo(todayStr) > 0 ? " · " + shortDay(due) + "까지" : "");
                    r.color = 0xffb26a00;
                } else if (overdue) {
                    // Overdue tasks without a reminder today sort first through -2 and are flagged
                    // late.
                    r.time = "지남"; r.sort = -2; r.late = true;
                    r.sub = shortDay(due) + "까지";
                    r.color = 0xffd62d1c;
                } else {
                    // Reaches tasks due today, tasks whose only reminder date has passed, and
                    // reminders today without a time part; all keep sort -1.
                    r.time = "하루";
                }
                events.add(r);
            }
            // 일정과 할 일을 시각 순으로.
            events.sort((a, b) -> a.sort - b.sort);

            // 요청받은 일은 기한 순, 기한 없는 일은 뒤로.
            asked.sort((a, b) -> {
                boolean na = a.time.isEmpty(), nb = b.time.isEmpty();
                // Rows with an empty date go last; the rest sort by ISO date string, earliest
                // first.
                return na != nb ? (na ? 1 : -1) : a.time.compareTo(b.time);
            });
            // The requested-task count is stored, and then only the widget's top bar is pushed to
            // every instance through partiallyUpdateAppWidget, which leaves the list's adapter
            // untouched.
            prefs().edit().putInt("asked", asked.size()).apply();
            try {
                RemoteViews barV = new RemoteViews(ctx.getPackageName(), R.layout.widget);
                Widget.todoBar(ctx, barV);
                AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
                awm.partiallyUpdateAppWidget(
                    awm.getAppWidgetIds(new ComponentName(ctx, Widget.class)), barV);
            } catch (Exception ignored) {}

            // 조립: 요청받은 일 + 권한 안내 + 일정·할 일(현재 시간 선 포함) + 적어 둔 일.
            List<Row> out = new ArrayList<>();
            if (!asked.isEmpty()) {
                // The header's sub text carries the group count.
                Row a = new Row(HEAD); a.title = "요청받은 일"; a.sub = String.valueOf(asked.size());
                a.color = 0xffb26a00;
                out.add(a);
                out.addAll(asked);
            }
            // 권한 안내 — 누르면 앱이 열리고, 앱에서 권한을 묻는다.
            if (!perm) {
                Row a = new Row(INFO);
                a.title = "눌러서 캘린더 보기를 허용해 주세요";
                a.sub = "앱을 열면 허용 창이 떠요";
                // perm gives the title its own colour, and as an INFO row it falls into
                // getViewAt's open-the-app click branch.
                a.perm = true;
                out.add(a);
            }
            // "현재 시간" 줄은 지금보다 늦은 첫 행 앞에 끼운다.
            int nowMin = nowZ.getHour() * 60 + nowZ.getMinute();
            // any turns true at the first timed row, so the marker never goes among the overdue or
            // untimed rows at the top. With now 10:00 (600) and sorts -2, -1, 540, 660, the marker
            // lands between 540 and 660.
            boolean placed = false, any = false;
            for (Row ev : events) {
                if (ev.sort >= 0) any = true;
                if (any && !placed && ev.sort > nowMin) { out.add(new Row(NOW)); placed = true; }
                out.add(ev);
            }
            // With no timed rows at all there is no marker.
            if (any && !placed) out.add(new Row(NOW));   // 모든 시각이 지났으면 맨 끝
            // events also holds today's tasks, so this prompt shows only when there is neither an
            // event nor a dated task.
            if (events.isEmpty()) {
                Row a = new Row(INFO);
                a.title = tok.isEmpty() ? "눌러서 앱을 열고 로그인해 주세요" : "오늘은 비어 있어요";
                out.add(a);
            }
            // 적어만 둔 일 — 마감·알림이 없어 시간을 줄 수 없는 일.
            if (!notes.isEmpty()) {
                Row a = new Row(HEAD); a.title = "적어 둔 일"; a.sub = String.valueOf(notes.size());
                a.color = 0xff2f5d50;
                out.add(a);
                out.addAll(notes);
            }
            // The list is published in one assignment after it is fully built.
            rows = out;
        }

        private SharedPreferences prefs() {
            return ctx.getSharedPreferences("rpg-widget", Context.MODE_PRIVATE);
        }

        /**
         * Returns the visible, non-holiday, non-birthday, non-cancelled calendar instances that
         * touch day, each as an EVENT row with its label, sort key and end text set.
         */
        private List<Row> events(LocalDate day, String tag) {
            List<Row> eventRows = new ArrayList<>();
            long dayStart = day.atStartOfDay(SEOUL).toInstant().toEpochMilli();
            // 다음 날 00:00. 쿼리 범위는 [dayStart, dayEnd-1].
            long dayEnd = day.plusDays(1).atStartOfDay(SEOUL).toInstant().toEpochMilli();

            Uri.Builder ub = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes the range start and end in epoch milliseconds as path
            // segments; dayEnd - 1 keeps the range inside the day.
            ContentUris.appendId(ub, dayStart);
            ContentUris.appendId(ub, dayEnd - 1);
            // 보이는 캘린더의 일정만, 시작 순으로.
            String[] cols = { "event_id", "title", "begin", "end", "allDay", "calendar_displayName", "eventStatus" };
            // The column indexes 0 to 6 used below follow the order of cols.
            try (Cursor c = ctx.getContentResolver().query(ub.build(), cols,
                    "visible=1", null, "begin ASC")) {
                // A null cursor yields an empty list.
                if (c == null) return eventRows;
                while (c.moveToNext()) {
                    // 휴일·생일 캘린더와 취소된 일정(eventStatus=2)은 띄우지 않는다.
                    String cal = c.getString(5) == null ? "" : c.getString(5);
                    if (cal.contains("휴일") || cal.contains("Holiday") || cal.contains("생일")
                        || cal.contains("Birthday") || c.getInt(6) == CalendarContract.Events.STATUS_CANCELED) continue;

                    long begin = c.getLong(2), end = c.getLong(3);
                    Row r = new Row(EVENT);
                    r.eventId = c.getLong(0);
                    r.begin = begin; r.end = end;
                    r.title = c.getString(1) != null && !c.getString(1).isEmpty()
                        ? c.getString(1) : "(제목 없음)";
                    // All-day instances store UTC midnights, so dates are taken in UTC. A one-day
                    // event has bd on that day and ed on the next, so day passes when it equals bd
                    // and is skipped when it equals ed.
                    if (c.getInt(4) == 1) {   // allDay
                        // 종일은 UTC 날짜다. end 는 배타 — [begin, end).
                        LocalDate bd = Instant.ofEpochMilli(begin).atZone(ZoneOffset.UTC).toLocalDate();
                        LocalDate ed = Instant.ofEpochMilli(end).atZone(ZoneOffset.UTC).toLocalDate();
                        if (day.isBefore(bd) || !day.isBefore(ed)) continue;
                        r.time = "하루";
                    } else {
                        // A timed event ending at or before midnight, for example one ending
                        // exactly at 00:00, is skipped.
                        if (end <= dayStart) continue;
                        ZonedDateTime b = Instant.ofEpochMilli(begin).atZone(SEOUL),
                            e = Instant.ofEpochMilli(end).atZone(SEOUL);
                        // 어제부터 이어지는 일정은 시작 시각 대신 "이어짐".
                        if (begin < dayStart) {
                            // Continuing events keep sort -1, so they sit with the untimed rows.
                            r.time = "이어짐";
                        } else {
                            r.time = hm(b);
                            r.sort = b.getHour() * 60 + b.getMinute();
                        }
                        // 오늘 안에 끝날 때만 끝 시각을 붙인다.
                        if (end <= dayEnd) r.sub = "~" + hm(e);
                    }
                    // 다른 사람 몫의 일정은 흐리게.
                    r.faded = others(r.title, tag);
                    eventRows.add(r);
                }
            }
            return eventRows;
        }

        @Override
        public int getCount() { return rows.size(); }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_item);
            // A position past the list returns the bare layout instead of throwing.
            if (position >= rows.size()) return v;
            Row r = rows.get(position);

            v.setViewVisibility(R.id.wHead, r.kind == HEAD ? View.VISIBLE : View.GONE);
            v.setViewVisibility(R.id.wNow, r.kind == NOW ? View.VISIBLE : View.GONE);
            v.setViewVisibility(R.id.wBody, r.kind >= EVENT ? View.VISIBLE : View.GONE);

            if (r.kind == HEAD) {
                v.setTextViewText(R.id.wHeadText, r.title);
                v.setTextViewText(R.id.wHeadCount, r.sub);
                v.setTextColor(R.id.wHeadText, r.color);
                v.setTextColor(R.id.wHeadCount, r.color);
                return v;
            }
            // The current-time row shows only its marker part, made visible above.
            if (r.kind == NOW) return v;

            boolean task = r.kind == TASK, event = r.kind == EVENT;
            // The time column is hidden for loose rows and every INFO row.
            v.setViewVisibility(R.id.wTime, r.loose || r.kind == INFO ? View.GONE : View.VISIBLE);
            v.setTextViewText(R.id.wTime, r.time);
            v.setTextColor(R.id.wTime, r.late ? 0xffd62d1c : 0xff6b6a64);

            v.setViewVisibility(R.id.wBar, event ? View.VISIBLE : View.GONE);
            // Only events show the side bar; faded events get a second bar colour.
            if (event) v.setInt(R.id.wBar, "setBackgroundColor", r.faded ? 0xffcfcdc5 : 0xff3b6fb6);

            v.setViewVisibility(R.id.wCheck, task ? View.VISIBLE : View.GONE);
            v.setTextViewText(R.id.wTitle, r.title);
            // Faded events and non-permission INFO rows share a dim title colour, the permission
            // row has its own, and everything else uses the default.
            v.setTextColor(R.id.wTitle, r.faded || (r.kind == INFO && !r.perm) ? 0xff9a9890
                : r.perm ? 0xff2f5d50 : 0xff1f1f1d);

            v.setViewVisibility(R.id.wSub, r.sub.isEmpty() ? View.GONE : View.VISIBLE);
            v.setTextViewText(R.id.wSub, r.sub);
            // A colour of 0 means the default sub colour.
            v.setTextColor(R.id.wSub, r.color != 0 ? r.color : 0xff6b6a64);

            // 클릭: 일정은 일정 정보를, 할 일의 체크는 할 일 정보를 넘긴다. 그 밖은 앱을 연다.
            Intent fill = new Intent();
            // Events send their id and time range from the whole body. Tasks send their data only
            // from the check box while the text opens the app. Every other row opens the app.
            if (event) {
                fill.putExtra("event", r.eventId)
                    .putExtra("begin", r.begin)
                    .putExtra("end", r.end);
                v.setOnClickFillInIntent(R.id.wBody, fill);
            } else if (task) {
                fill.putExtra("task", r.id)
                    .putExtra("title", r.title)
                    .putExtra("mine", r.mine);
                v.setOnClickFillInIntent(R.id.wCheck, fill);
                v.setOnClickFillInIntent(R.id.wText, new Intent().putExtra("openApp", true));
            } else {
                v.setOnClickFillInIntent(R.id.wBody, new Intent().putExtra("openApp", true));
            }
            return v;
        }

        @Override
        public RemoteViews getLoadingView() {
            // All three parts are hidden, so the placeholder row is empty.
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_item);
            v.setViewVisibility(R.id.wHead, View.GONE);
            v.setViewVisibility(R.id.wNow, View.GONE);
            v.setViewVisibility(R.id.wBody, View.GONE);
            return v;
        }
    }

    /**
     * 24-hour, zero-padded: 9:05 gives 09:05.
     */
    static String hm(ZonedDateTime z) {
        return String.format("%02d:%02d", z.getHour(), z.getMinute());
    }

    // 이름에 들어 있으면 그 글자를 일정 제목의 담당자 표시와 맞춰 보는 데 쓴다.
    private static final String[] TAGS = { "룡", "월", "영" };

    /**
     * Returns the first TAGS entry, in array order, that the name contains; null for a null name
     * or no match, which makes others() mark nothing.
     */
    static String tag(String name) {
        if (name == null) return null;
        for (String t : TAGS) if (name.contains(t)) return t;
        return null;
    }

    /**
     * Gives month and day without padding, so month 3 day 7 becomes 3/7, followed by the weekday
     * from dow, which is indexed by getValue() - 1 since Monday is 1. Input that does not parse,
     * including an empty string, comes back unchanged.
     */
    static String shortDay(String iso) {
        try {
            LocalDate d = LocalDate.parse(iso);
            String[] dow = {"월","화","수","목","금","토","일"};
            return d.getMonthValue() + "/" + d.getDayOfMonth()
                + " (" + dow[d.getDayOfWeek().getValue() - 1] + ")";
        } catch (Exception e) {
            return iso;
        }
    }

    // 제목이 "누구 - ..." 꼴이고 그 누구가 나도, 가족도, 모두도 아니면 남의 일정이다.
    static boolean others(String title, String my) {
        if (my == null) return false;
        int b = title.indexOf(" - ");
        // The prefix before " - " must be 1 to 12 characters long; for "A - dinner", who is "A",
        // while a title starting with " - " has no prefix.
        if (b <= 0 || b > 12) return false;
        String who = title.substring(0, b);
        return !who.contains(my) && !who.contains("가족") && !who.contains("모두");
    }
}
