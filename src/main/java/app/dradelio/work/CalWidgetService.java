/*
 * Builds the rows of a home-screen list widget that shows today's calendar instances together with
 * the user's open tasks, and turns each row into RemoteViews. onDataSetChanged gathers data from
 * three places: Api.load, which falls back to a SharedPreferences snapshot; the calendar provider,
 * through events; and Outbox. It then builds one flat list: a requested-tasks section, an optional
 * permission hint, today's items with a current-time marker, and a section of undated notes.
 * getViewAt reads that list by position and attaches fill-in intents that carry the tap extras.
 * All dates and clock labels are worked out in the Seoul zone.
 */
package app.dradelio.work;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 오늘 일정 + 할 일 위젯의 행 공급자.
 * 탭 동작은 펼침 인텐트로 넘긴다 — 일정은 calEvent/calBegin/calEnd,
 * 할 일은 체크(id/title/mine)와 제목(id/open).
 */
public class CalWidgetService extends RemoteViewsService {

    /**
     * A fixed zone keeps "today" and clock labels tied to Seoul whatever the device zone is.
     * All-day events are read in UTC instead, in events.
     */
    static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    /**
     * getViewAt relies on this numeric order and shows the item body only for kinds at EVENT or
     * above. HEAD and NOW must therefore stay below 2.
     */
    static final int EVENT = 2, TASK = 3, INFO = 4, HEAD = 0, NOW = 1;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext());
    }

    /**
     * Gives a zero-padded 24-hour label, so 9:05 becomes "09:05".
     */
    static String hm(ZonedDateTime z) {
        return String.format("%02d:%02d", z.getHour(), z.getMinute());
    }

    static String shortDay(String ymd) {
        try {
            LocalDate d = LocalDate.parse(ymd);
            // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so subtracting 1
            // indexes the seven-letter weekday string. A Friday gives index 4.
            return d.getMonthValue() + "/" + d.getDayOfMonth() + " (" + "월화수목금토일".charAt(d.getDayOfWeek().getValue() - 1) + ")";
        } catch (Exception e) {
            // Unparseable input comes back unchanged, so callers always get something they can
            // print.
            return ymd;
        }
    }

    /** 이름에 든 태그 글자(룡/월/영) 중 처음 맞는 것 — 없으면 null */
    static String tag(String name) {
        if (name == null) return null;
        // Order matters: the first listed letter found wins, even when the name also holds
        // another one.
        for (String t : new String[]{"룡", "월", "영"}) if (name.contains(t)) return t;
        return null;
    }

    /**
     * 다른 사람 몫 판정 — 제목 앞머리(' - ' 앞, 12자 이내)에 내 태그도
     * '가족'·'모두'도 없으면 true.
     */
    static boolean others(String title, String my) {
        // With no tag for the user, nothing is ever treated as someone else's.
        if (my == null) return false;
        int cut = title.indexOf(" - ");
        // The title counts as the user's own when the separator is missing, sits at index 0, or
        // starts after index 12. For "영 - 회의" the cut is at 1, so the head is "영".
        if (cut <= 0 || cut > 12) return false;
        String head = title.substring(0, cut);
        return !head.contains(my) && !head.contains("가족") && !head.contains("모두");
    }

    /**
     * One mutable record per widget row. sort is -2 for overdue, -1 for untimed, or minutes since
     * midnight. A color of 0 means the sub text uses the default color.
     */
    static final class Row {
        final int kind;
        String title = "", time = "", sub = "", id = "";
        int sort = -1, color = 0;
        boolean loose, faded, pending, perm, mine = true;
        long eventId = -1, begin, end;
        Row(int k) { kind = k; }
    }

    static final class Factory implements RemoteViewsFactory {
        private final Context ctx;
        /**
         * This list is replaced as a whole at the end of onDataSetChanged and never edited in
         * place.
         */
        private List<Row> rows = new ArrayList<>();
        Factory(Context c) { ctx = c; }

        private SharedPreferences prefs() {
            return ctx.getSharedPreferences("todohub-cal", 0);
        }

        @Override
        public void onDataSetChanged() {
            // Captured once, so the day boundaries and the now-marker minute agree for the whole
            // rebuild.
            ZonedDateTime now = ZonedDateTime.now(SEOUL);
            LocalDate today = now.toLocalDate();
            String todayStr = today.toString();

            // head starts as the empty-day text and becomes the login prompt only when Api.load
            // returns null. It is passed on to CalWidget.setTexts at the end.
            String name = null, head = "오늘은 비어 있어요";
            JSONArray tasks = null;
            try {
                Api.State st = Api.load(ctx);
                if (st == null) { head = "눌러서 앱을 열고 로그인해 주세요"; }
                else {
                    name = st.name;
                    tasks = st.tasks;
                    // Each successful load overwrites the snapshot that the catch branch falls
                    // back on.
                    prefs().edit().putString("name", name).putString("tasks", tasks.toString()).apply();
                }
            } catch (Exception e) {
                // 불러오기 실패 → 마지막으로 저장해 둔 할 일 스냅샷으로
                try {
                    // If the snapshot is also unreadable, tasks becomes null and the whole task
                    // loop is skipped.
                    name = prefs().getString("name", null);
                    tasks = new JSONArray(prefs().getString("tasks", "[]"));
                } catch (Exception ignored) {
                    tasks = null;
                }
            }

            List<Row> anytime = new ArrayList<>();
            List<Row> loose = new ArrayList<>();
            List<Row> others = new ArrayList<>();

            // 일정 — 읽기 권한이 있을 때만
            boolean perm = ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (perm) try {
                // With a null name, tag returns null, so no event is faded. Any provider exception
                // drops every event but keeps the tasks.
                for (Row r : events(today, tag(name))) {
                    anytime.add(r);
                }
            } catch (Exception ignored) {}

            // 할 일 — 나에게 맡겨진, 아직 안 끝난 것
            if (name != null && tasks != null) for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.optJSONObject(i);
                // Only tasks assigned to this user whose status equals "할 일" go on.
                if (t == null || !name.equals(t.optString("assignee"))
                        || !"할 일".equals(t.optString("status"))) continue;
                String id = t.optString("id");
                // Tasks whose id is in TaskWidget.pendingDone are left out of every bucket.
                if (TaskWidget.pendingDone.contains(id)) continue;
                String due = t.optString("due");
                String remind = t.optString("remind");
                // The first ten characters are compared as an ISO date string. Shorter values
                // count as no reminder.
                String remDay = remind.length() >= 10 ? remind.substring(0, 10) : "";
                Row r = new Row(TASK);
                r.id = id;
                r.title = (t.optBoolean("important") ? "★ " : "") + t.optString("title");
                // mine is false when someone other than the user requested the task. Such rows go
                // to the requested section whatever their dates.
                r.mine = name.equals(t.optString("requester"));
                if (!r.mine) {
                    // 요청받은 일 — 부탁한 사람이 따로 있다
                    r.loose = true;
                    // The due date wins over the reminder date for both the label and the color.
                    // Plain string comparison orders ISO dates correctly.
                    r.time = !due.isEmpty() ? due : remDay;
                    if (!r.time.isEmpty()) {
                        r.sub = Notifier.whenLabel(r.time, remind);
                        // 날짜 기준 색 — 지났으면 붉게, 오늘은 주황, 이후는 회색
                        r.color = Color.parseColor(r.time.compareTo(todayStr) < 0 ? "#d62d1c"
                                : r.time.equals(todayStr) ? "#b26a00" : "#6b6a64");
                    }
                    others.add(r);
                } else if (due.isEmpty() && remDay.isEmpty()) {
                    // 메모형(날짜 없음) — '적어 둔 일' 묶음으로
                    r.loose = true;
                    loose.add(r);
                } else {
                    // 기한이 오늘이거나 지났거나, 알림이 오늘(또는 기한 없이 지난 알림)이면 오늘 목록에
                    boolean overdue = !due.isEmpty() && due.compareTo(todayStr) < 0;
                    // For example, a task due tomorrow with a reminder today is kept, and one due
                    // tomorrow with no reminder is skipped. A task with no due date and a reminder
                    // from yesterday is kept.
                    if (!overdue && !due.equals(todayStr) && !remDay.equals(todayStr)
                            && !(due.isEmpty() && remDay.compareTo(todayStr) < 0)) continue;
                    // Characters 11 to 16 of the reminder give "HH:mm". A reminder at 09:30 yields
                    // the time "09:30" and sort 9*60+30 = 570.
                    if (remDay.equals(todayStr) && remind.length() >= 16) {
                        r.time = remind.substring(11, 16);
                        r.sort = Integer.parseInt(r.time.substring(0, 2)) * 60 + Integer.parseInt(r.time.substring(3, 5));
                        // The due suffix is added only when the due date is later than today. An
                        // empty due compares lower, so it gets no suffix.
                        r.sub = "🔔" + (due.compareTo(todayStr) > 0 ? " · " + shortDay(due) + "까지" : "");
                        r.color = Color.parseColor("#b26a00");
                    } else if (overdue) {
                        // 지난 기한 — '지남'(붉게) + 원래 기한, 정렬은 맨 위
                        r.time = "지남";
                        // -2 puts overdue rows ahead of untimed rows (-1) and timed rows.
                        r.sort = -2;
                        r.sub = shortDay(due) + "까지";
                        r.color = Color.parseColor("#d62d1c");
                    } else {
                        // The remaining rows keep sort -1: tasks due today with no reminder today,
                        // or tasks with no due date and a past reminder.
                        r.time = "하루";
                    }
                    anytime.add(r);
                }
            }

            // 보내는 중 — Outbox 항목(idea 제외)을 구름 접두로 '적어 둔 일' 묶음에
            JSONArray box = Outbox.items(ctx);
            List<Row> pendRows = new ArrayList<>();
            for (int i = 0; i < box.length(); i++) {
                JSONObject e = box.optJSONObject(i);
                // Outbox rows get no id. getViewAt hides their checkbox and attaches no tap.
                if (e == null || "idea".equals(e.optString("kind"))) continue;
                Row r = new Row(TASK);
                r.title = "☁ " + e.optString("text");
                r.loose = true;
                r.pending = true;
                pendRows.add(r);
            }
            // 보내는 중인 것을 맨 앞에
            loose.addAll(0, pendRows);

            // 정렬 — 일정·할 일은 시간순
            anytime.sort((a, b) -> a.sort - b.sort);

            // 묶음 — 요청받은 일 → 일정·할 일(+지금 선) → 적어 둔 일
            List<Row> out = new ArrayList<>();
            // The anytime list has already been sorted, so it now runs overdue rows, then untimed
            // rows, then timed rows by minute.
            if (!others.isEmpty()) {
                // Rows with a date come first, ordered by their ISO string. Rows without one sink
                // to the end.
                others.sort((a, b) -> a.time.isEmpty() != b.time.isEmpty()
                        ? (a.time.isEmpty() ? 1 : -1) : a.time.compareTo(b.time));
                Row heading = new Row(HEAD);
                heading.title = "요청받은 일";
                heading.sub = String.valueOf(others.size());
                heading.color = Color.parseColor("#b26a00");
                out.add(heading);
                out.addAll(others);
            }
            // 권한 없으면 일정 대신 길잡이 한 줄
            if (!perm) {
                // This hint stands in for the event list. Its perm flag sends its tap to the
                // calPerm extra.
                Row info = new Row(INFO);
                info.title = "눌러서 캘린더 보기를 허용해 주세요";
                info.sub = "허용하면 오늘 일정이 여기에 같이 보여요";
                info.perm = true;
                out.add(info);
            }
            // 현재 시각선 — 시간 든 행이 하나라도 있을 때만 끼운다
            int nowMin = now.getHour() * 60 + now.getMinute();
            // The marker is only placed when at least one row has a clock time, that is, sort of 0
            // or more.
            boolean hasTimed = false;
            for (Row r : anytime) if (r.sort >= 0) hasTimed = true;
            boolean nowPlaced = false;
            for (Row r : anytime) {
                // The marker goes before the first row that starts after the current minute. At
                // 14:05 (845), with rows at 570 and 900, it lands between them.
                if (hasTimed && !nowPlaced && r.sort > nowMin) {
                    out.add(new Row(NOW));
                    nowPlaced = true;
                }
                out.add(r);
            }
            if (hasTimed && !nowPlaced) out.add(new Row(NOW));   // 다 지난 날 = 선은 맨 아래
            // The empty message is shown only with permission, because without it the hint row
            // already fills that spot. A null name shows head, which is either the login prompt or
            // the empty-day text.
            if (anytime.isEmpty() && perm) {
                Row e = new Row(INFO);
                e.title = name == null ? head : "오늘은 비어 있어요";
                out.add(e);
            }
            if (!loose.isEmpty()) {
                Row heading = new Row(HEAD);
                heading.title = "적어 둔 일";
                heading.sub = String.valueOf(loose.size());
                heading.color = Color.parseColor("#2f5d50");
                out.add(heading);
                out.addAll(loose);
            }
            // The new list is swapped in at once, after it is fully built.
            rows = out;
            CalWidget.setTexts(ctx, head);
        }

        private List<Row> events(LocalDate d, String my) {
            List<Row> out = new ArrayList<>();
            // The day's bounds are taken in Seoul. The query end of to - 1 keeps the instance
            // range inside this day.
            long from = d.atStartOfDay(SEOUL).toInstant().toEpochMilli();
            long to = d.plusDays(1).atStartOfDay(SEOUL).toInstant().toEpochMilli();
            Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(b, from);
            ContentUris.appendId(b, to - 1);
            String[] proj = {CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                    CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Instances.STATUS};
            // Only visible calendars are queried, in ascending begin order. The getters below read
            // columns by their position in proj, from 0 for the event id to 6 for the status.
            try (Cursor c = ctx.getContentResolver().query(b.build(), proj,
                    CalendarContract.Instances.VISIBLE + "=1", null,
                    CalendarContract.Instances.BEGIN + " ASC")) {
                // A null cursor gives an empty event list.
                if (c == null) return out;
                while (c.moveToNext()) {
                    // 공휴일·생일 캘린더와 취소된 일정은 건너뛴다
                    String cal = c.getString(5) == null ? "" : c.getString(5);
                    // Calendars are filtered by display-name substrings, in both Korean and
                    // English.
                    if (cal.contains("휴일") || cal.contains("Holiday") || cal.contains("생일")
                            || cal.contains("Birthday")) continue;
                    if (c.getInt(6) == CalendarContract.Instances.STATUS_CANCELED) continue;
                    long begin = c.getLong(2), end = c.getLong(3);
                    boolean allDay = c.getInt(4) == 1;
                    Row r = new Row(EVENT);
                    r.eventId = c.getLong(0);
                    r.begin = begin;
                    r.end = end;
                    r.title = c.getString(1) == null || c.getString(1).isEmpty()
                            ? "(제목 없음)" : c.getString(1);
                    if (allDay) {
                        // All-day instances carry UTC-midnight bounds, so reading them in UTC
                        // yields the event's own dates. The end is exclusive: a one-day event has
                        // e one day after s, so d shows only when s <= d < e.
                        LocalDate s = java.time.Instant.ofEpochMilli(begin).atZone(ZoneOffset.UTC).toLocalDate();
                        LocalDate e = java.time.Instant.ofEpochMilli(end).atZone(ZoneOffset.UTC).toLocalDate();
                        if (d.isBefore(s) || !d.isBefore(e)) continue;
                        r.time = "하루";
                    } else {
                        // An instance that ends exactly at or before today's start can still come
                        // back from the range query, so it is dropped here.
                        if (end <= from) continue;           // 오늘 전에 끝난 일정
                        ZonedDateTime zb = java.time.Instant.ofEpochMilli(begin).atZone(SEOUL);
                        ZonedDateTime ze = java.time.Instant.ofEpochMilli(end).atZone(SEOUL);
                        // An event that began before today shows "이어짐" and keeps sort -1. The end
                        // label appears only when the event ends by the next midnight, so
                        // multi-day events show no end time.
                        if (begin < from) r.time = "이어짐";
                        else { r.time = hm(zb); r.sort = zb.getHour() * 60 + zb.getMinute(); }
                        if (end <= to) r.sub = "~" + hm(ze);
                    }
                    // Greys the event when its title prefix names neither the user's tag nor a
                    // shared group.
                    r.faded = others(r.title, my);
                    out.add(r);
                }
            }
            return out;
        }

        @Override public int getCount() { return rows.size(); }

        @Override
        public RemoteViews getViewAt(int position) {
            // Every kind uses this one layout, and its sections are switched on or off by
            // visibility.
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.work_cal_item);
            // A position outside the list gets the bare layout instead of an exception.
            if (position >= rows.size()) return rv;
            Row r = rows.get(position);
            rv.setViewVisibility(R.id.calHead, r.kind == HEAD ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.calNow, r.kind == NOW ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.calBody, r.kind >= EVENT ? View.VISIBLE : View.GONE);
            if (r.kind == HEAD) {
                rv.setTextViewText(R.id.calHeadText, r.title);
                rv.setTextViewText(R.id.calHeadCount, r.sub);
                rv.setTextColor(R.id.calHeadText, r.color);
                rv.setTextColor(R.id.calHeadCount, r.color);
                return rv;
            }
            if (r.kind == NOW) return rv;   // 선 자체(배경)가 곧 내용 — 펼침도 없다
            boolean task = r.kind == TASK;
            boolean event = r.kind == EVENT;

            // The time column is hidden for loose rows and info rows.
            rv.setViewVisibility(R.id.calTime, r.loose || r.kind == INFO ? View.GONE : View.VISIBLE);
            rv.setTextViewText(R.id.calTime, r.time);
            // '지남'은 붉게
            rv.setTextColor(R.id.calTime, Color.parseColor("지남".equals(r.time) ? "#d62d1c" : "#6b6a64"));
            rv.setViewVisibility(R.id.calBar, event ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.calCheck, task && !r.pending ? View.VISIBLE : View.GONE);
            if (event) rv.setInt(R.id.calBar, "setBackgroundColor",
                    Color.parseColor(r.faded ? "#cfcdc5" : "#3b6fb6"));
            rv.setTextViewText(R.id.calItemTitle, r.title);
            // Faded rows, pending rows and non-permission info rows get the muted color. The
            // permission hint gets its own color, and everything else gets the default.
            rv.setTextColor(R.id.calItemTitle,
                    r.faded || r.pending || (r.kind == INFO && !r.perm) ? Color.parseColor("#9a9890")
                    : r.perm ? Color.parseColor("#2f5d50") : Color.parseColor("#1f1f1d"));
            rv.setViewVisibility(R.id.calItemSub, r.sub.isEmpty() ? View.GONE : View.VISIBLE);
            rv.setTextViewText(R.id.calItemSub, r.sub);
            // A color of 0 means the row set none, so the default sub color applies.
            rv.setTextColor(R.id.calItemSub,
                    r.color != 0 ? r.color : Color.parseColor("#6b6a64"));

            // 탭 동작 — 권한 안내·일정은 행 전체, 할 일은 체크와 제목에 따로
            if (r.perm) {
                // Fill-in extras are merged into the collection's pending-intent template. The
                // permission row is checked first because it is neither an event nor a task.
                rv.setOnClickFillInIntent(R.id.calBody, new Intent().putExtra("calPerm", true));
            } else if (event) {
                rv.setOnClickFillInIntent(R.id.calBody, new Intent()
                        .putExtra("calEvent", r.eventId).putExtra("calBegin", r.begin).putExtra("calEnd", r.end));
            } else if (task && !r.pending) {
                // The checkbox carries id, title and mine, and the title area carries id and open.
                // These are the keys ConfirmDoneActivity reads.
                rv.setOnClickFillInIntent(R.id.calCheck, new Intent()
                        .putExtra("id", r.id).putExtra("title", r.title).putExtra("mine", r.mine));
                rv.setOnClickFillInIntent(R.id.calText, new Intent()
                        .putExtra("id", r.id).putExtra("open", true));
            }
            return rv;
        }

        /**
         * Returning null lets the system use its default loading view.
         */
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * Ids are just positions and are declared unstable, since the rows are rebuilt on every
         * refresh.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public boolean hasStableIds() { return false; }
        @Override public void onCreate() {}
        @Override public void onDestroy() {}
    }
}
