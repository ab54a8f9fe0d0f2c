/*
 * Supplies the rows of the task widget. Each reload takes session state from Api and keeps this
 * user's open tasks. It also tallies the two badge counts, sorts the rows and caches them for
 * offline use. Unsent quick-add entries from Outbox go ahead of the tasks, and ids in
 * TaskWidget.pendingDone stay out until their post ends. getViewAt turns each row into a view with
 * fill-in intents for the widget's click template, and a failed load falls back to the cached
 * rows.
 */
package app.dradelio.work;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskWidgetService extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // build gives each widget a distinct intent, so each widget gets its own Factory; the
        // intent's extras are not read.
        return new Factory(getApplicationContext());
    }

    static final class Factory implements RemoteViewsFactory {
        private static final String LOGIN = "눌러서 앱을 열고 로그인해 주세요";
        private final Context ctx;
        /**
         * onDataSetChanged replaces this list rather than changing it; getCount and getViewAt read
         * the last list assigned.
         */
        private List<Task> tasks = new ArrayList<>();

        Factory(Context c) { ctx = c; }

        /* 서버에서 할일을 받아 목록을 채우고, 실패하면 마지막으로 저장한 목록을 쓴다 */
        @Override
        public void onDataSetChanged() {
            try {
                Api.State st = Api.load(ctx);
                // Without session state, only outbox entries are shown and setReqCount is not
                // called, so the badges keep their old values.
                if (st == null) { tasks = withPending(new ArrayList<>()); TaskWidget.setEmptyText(ctx, LOGIN); return; }
                Notifier.sync(ctx, st);
                JSONArray arr = st.tasks;
                List<Task> list = new ArrayList<>();
                /* 이번 주 토요일(오늘이 토요일이면 오늘)까지 — 내 일은 이 날짜를 넘기면 목록에서 뺀다 */
                java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Seoul"));
                // Day values run from 1 (Monday) to 7 (Sunday). Monday gives (13-1)%7=5 days
                // ahead, Saturday gives 0 (today), and Sunday gives 6 (the next Saturday).
                String weekEnd = today.plusDays((13 - today.getDayOfWeek().getValue()) % 7).toString();
                /* 요청: 남이 나에게 맡긴 할 일 개수, 확인: 내가 남에게 맡겨 끝난 일 개수 */
                int reqCount = 0, chkCount = 0;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    String tid = o.optString("id");
                    if (st.name.equals(o.optString("requester")) && !st.name.equals(o.optString("assignee"))
                            && "다 했어요".equals(o.optString("status"))) chkCount++;
                    if (!st.name.equals(o.optString("assignee"))) continue;
                    if (!"할 일".equals(o.optString("status"))) continue;
                    // reqCount is taken before the pendingDone check, so a just-checked task still
                    // counts until a later load.
                    if (!st.name.equals(o.optString("requester"))) reqCount++;
                    /* 방금 체크해 보낸 할일은 목록에서 뺀다 */
                    if (TaskWidget.pendingDone.contains(tid)) continue;
                    Task t = new Task(tid, o.optString("title"), o.optString("due"), false);
                    t.mine = st.name.equals(o.optString("requester"));
                    t.remind = o.optString("remind");
                    t.important = o.optBoolean("important");
                    // ISO yyyy-MM-dd strings compare in date order, so compareTo works as a date
                    // test; received requests are kept whatever their date.
                    if (t.mine && (t.when().isEmpty() || t.when().compareTo(weekEnd) > 0)) continue; /* 내 일은 날짜가 이번 주 안일 때만 */
                    list.add(t);
                }
                /* 받은 요청이 먼저, 그다음 날짜 있는 것부터 날짜순, 같으면 알림 시각순 */
                list.sort((a, b) -> a.rank() != b.rank() ? a.rank() - b.rank()
                    : (a.when().isEmpty() != b.when().isEmpty()) ? (a.when().isEmpty() ? 1 : -1)
                    : a.when().compareTo(b.when()) == 0 ? (a.remind.isEmpty() != b.remind.isEmpty() ? (a.remind.isEmpty() ? 1 : -1) : a.remind.compareTo(b.remind))
                    : a.when().compareTo(b.when()));
                // Under the sort, a received undated request still comes before my own task due
                // this week, because rank decides before dates do.
                TaskWidget.setReqCount(ctx, reqCount, chkCount);
                // Only server rows are cached, so outbox entries are not duplicated when the cache
                // is replayed.
                saveLast(list); /* 불러오지 못할 때 보일 수 있게 저장한다 */
                tasks = withPending(list);
                TaskWidget.setEmptyText(ctx, "할 일이 없어요");
            } catch (Exception e) {
                /* 불러오지 못하면 마지막으로 저장한 목록을 보인다 */
                List<Task> last = new ArrayList<>();
                // Cached rows pass the same pendingDone filter, so an item checked while offline
                // stays hidden until its post ends.
                for (Task t : loadLast()) {
                    if (TaskWidget.pendingDone.contains(t.id)) continue;
                    last.add(t);
                }
                tasks = withPending(last);
                TaskWidget.setEmptyText(ctx, "인터넷 연결을 확인해 주세요");
            }
        }

        /* 아직 보내지 못한 빠른 추가 항목을 목록 맨 위에 끼운다 */
        private List<Task> withPending(List<Task> list) {
            List<Task> out = new ArrayList<>();
            // Outbox entries keep their order. Each uses its tmp value as id, has no date, and is
            // marked pending, which getViewAt shows as a cloud.
            JSONArray ox = Outbox.items(ctx);
            for (int i = 0; i < ox.length(); i++) {
                JSONObject b = ox.optJSONObject(i);
                if (b == null || "idea".equals(b.optString("kind"))) continue; /* 아이디어는 할일 목록이 아니다 */
                out.add(new Task(b.optString("tmp"), b.optString("text"), "", "idea".equals(b.optString("kind")), true));
            }
            out.addAll(list);
            return out;
        }

        /* 마지막으로 받은 목록을 저장한다 */
        private void saveLast(List<Task> list) {
            try {
                JSONArray rows = new JSONArray();
                for (Task t : list) rows.put(t.json());
                ctx.getSharedPreferences("todohub-widget", Context.MODE_PRIVATE).edit()
                    .putString("rows", rows.toString()).apply();
            } catch (Exception ignored) {}
        }

        private List<Task> loadLast() {
            List<Task> out = new ArrayList<>();
            try {
                // A missing cache yields "[]", an empty list. A malformed row ends the loop but
                // keeps the rows read before it.
                JSONArray rows = new JSONArray(ctx.getSharedPreferences("todohub-widget", Context.MODE_PRIVATE).getString("rows", "[]"));
                for (int i = 0; i < rows.length(); i++) out.add(Task.from(rows.getJSONObject(i)));
            } catch (Exception ignored) {}
            return out;
        }

        @Override public void onCreate() {}
        @Override public void onDestroy() {}
        @Override public int getCount() { return tasks.size(); }

        @Override public RemoteViews getViewAt(int position) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.work_widget_item);
            // A position past the current list gets a blank row instead of an exception.
            if (position >= tasks.size()) return v;
            Task t = tasks.get(position);
            v.setTextViewText(R.id.itemTitle, t.title);
            v.setViewVisibility(R.id.itemCheck, t.idea ? View.GONE : View.VISIBLE);
            v.setViewVisibility(R.id.itemBulb, t.idea ? View.VISIBLE : View.GONE);
            if (t.pending) {
                /* 아직 보내지 않은 항목은 주황 구름으로 표시한다 */
                v.setViewVisibility(R.id.itemDue, View.VISIBLE);
                v.setTextViewText(R.id.itemDue, "☁");
                v.setTextColor(R.id.itemDue, Color.parseColor("#b26a00"));
                // Pending and idea rows return before any fill-in intent is set, so tapping them
                // launches nothing.
                return v;
            }
            if (t.idea) { v.setViewVisibility(R.id.itemDue, View.GONE); return v; }
            // when() falls back to the remind date, so a task with only a remind still gets a
            // colored label; LocalDate.parse needs yyyy-MM-dd.
            String w = t.when();
            if (w.isEmpty()) v.setViewVisibility(R.id.itemDue, View.GONE);
            else {
                /* 지난 날짜는 빨강, 오늘은 주황, 그 뒤는 회색 */
                java.time.LocalDate due = java.time.LocalDate.parse(w);
                java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Seoul"));
                int col = due.isBefore(today) ? Color.parseColor("#c0392b") : due.equals(today) ? Color.parseColor("#b26a00") : Color.parseColor("#6b6a64");
                v.setViewVisibility(R.id.itemDue, View.VISIBLE);
                v.setTextViewText(R.id.itemDue, Notifier.whenLabel(w, t.remind));
                v.setTextColor(R.id.itemDue, col);
            }
            /* 체크는 완료 확인, 제목·기한은 그 할일 열기 */
            v.setOnClickFillInIntent(R.id.itemCheck, new Intent().putExtra(TaskWidget.EXTRA_ID, t.id).putExtra("title", t.title).putExtra("mine", t.mine));
            Intent open = new Intent().putExtra(TaskWidget.EXTRA_ID, t.id).putExtra("open", true);
            v.setOnClickFillInIntent(R.id.itemTitle, open);
            v.setOnClickFillInIntent(R.id.itemDue, open);
            return v;
        }

        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * Ids come from the task id's hash, so a row keeps its identity across reloads even when
         * its position shifts.
         */
        @Override public long getItemId(int position) { return position < tasks.size() ? tasks.get(position).id.hashCode() : position; }
        @Override public boolean hasStableIds() { return true; }
    }

    /**
     * pending is not written by json, and from uses the four-argument constructor, so cached rows
     * are never pending.
     */
    static final class Task {
        final String id, title, due;
        final boolean idea, pending;
        boolean mine = true, important;
        String remind = ""; /* 알림 시각 — 기한이 없으면 앞 10자(날짜)를 기한 대신 쓴다 */
        Task(String id, String title, String due, boolean idea, boolean pending) {
            this.id = id; this.title = title; this.due = due; this.idea = idea; this.pending = pending;
        }

        Task(String id, String title, String due, boolean idea) { this(id, title, due, idea, false); }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("title", title).put("due", due).put("idea", idea)
                .put("mine", mine).put("remind", remind).put("important", important);
        }

        static Task from(JSONObject o) {
            Task t = new Task(o.optString("id"), o.optString("title"), o.optString("due"), o.optBoolean("idea"));
            // A cached row without mine is treated as my own task, matching the field default.
            t.mine = o.optBoolean("mine", true);
            t.remind = o.optString("remind");
            t.important = o.optBoolean("important");
            return t;
        }

        /* 정렬·색 기준 날짜 — 기한이 없으면 remind의 날짜를 쓴다 */
        String when() { return !due.isEmpty() ? due : remind.length() >= 10 ? remind.substring(0, 10) : ""; }
        int rank() { return mine ? 1 : 0; } /* 받은 요청이 위, 내 일이 아래 */
    }
}
