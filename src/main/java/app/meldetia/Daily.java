/*
 * Posts a nightly summary of which life areas got entries today, and keeps a 15-minute job that
 * refreshes the widget and checks for new-version, join and unlock notices. Every broadcast this
 * receiver gets re-arms both the 21:30 alarm and the periodic job, but only the daily action goes
 * on to build a report. Both the report and the job pull today's rows through fetchToday, which
 * also marks the widget. notices keeps the last seen pending count, pack states and waiting
 * nickname in Store, so each change notifies only once.
 */
package app.meldetia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Daily extends BroadcastReceiver {

    static final String ACTION = "app.meldetia.DAILY";
    private static final String CH = "daily";

    // 일간 보고에 표시하는 갈래(표시 순서)
    static final String[] AREAS = {"일", "관계", "재정", "건강", "지성", "영성"};

    @Override
    public void onReceive(Context context, Intent intent) {
        // 받을 때마다 알람과 주기 작업을 다시 건다
        schedule(context);
        // Scheduling runs before the action check, so any delivery, whatever its action, refreshes
        // the alarm and the job.
        Job.schedule(context);

        if (!ACTION.equals(intent.getAction())) return;

        // goAsync keeps the broadcast alive while the network report runs off the main thread.
        // finish in the finally block releases it even if report throws.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                report(context);
            } finally {
                pr.finish();
            }
        }).start();
    }

    // 매일 21:30 (밤 9:30)
    static void schedule(Context context) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        c.set(Calendar.HOUR_OF_DAY, 21);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        // Moves the alarm to tomorrow when 21:30 today has passed or is under a minute away. For
        // example, at 21:29:30 the target becomes tomorrow's 21:30.
        if (c.getTimeInMillis() <= System.currentTimeMillis() + 60_000) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The fixed request code and action give the same PendingIntent on every call. setWindow
        // therefore replaces the alarm already set instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 30,
                new Intent(context, Daily.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 정확 알람 권한 불필요. 창을 넓게 줘서 기기가 알아서 모아 처리
        am.setWindow(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 15 * 60_000L, pi);
    }

    /**
     * Builds the text in AREAS order, not fetch order, and ignores areas not listed there.
     */
    static void report(Context context) {
        Map<String, String> t = fetchToday(context);
        if (t == null) return;     // 오프라인/미로그인 → 침묵

        StringBuilder msg = new StringBuilder();
        int areas = 0;
        for (String a : AREAS) {
            if (!t.containsKey(a)) continue;
            areas++;
            if (msg.length() > 0) msg.append(" · ");
            msg.append(a);
        }
        // For example, today's map {건강, 일} gives title "오늘 나아간 것 2칸" and body "일 · 건강 — 눌러서 일간 보고
        // 보기". An empty map gives the nudge text instead.
        String title = areas == 0 ? "오늘 나아간 것" : "오늘 나아간 것 " + areas + "칸";
        String body = areas == 0
                ? "아직 기록된 것이 없어요. 눌러서 봐요"
                : msg + " — 눌러서 일간 보고 보기";

        // Re-creating an existing channel id is harmless and keeps the user's settings for it, so
        // doing it on every report is fine.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH, "오늘 나아간 것(밤 9시 30분)",
                NotificationManager.IMPORTANCE_DEFAULT));
        Notification n = new Notification.Builder(context, CH)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(Updater.openApp(context))
                .setAutoCancel(true).build();
        // A fixed id makes each night's report replace the previous one. A SecurityException is
        // swallowed so posting cannot end the worker thread.
        try { nm.notify(2130, n); } catch (SecurityException ignored) {}
    }

    // 오늘 날짜로 갈래→설명(같은 갈래 여러 줄이면 "태그 · 태그" 한 줄)
    static Map<String, String> fetchToday(Context context) {
        Store s = Store.get(context);
        String tk = s.token();
        // An empty token means not logged in. Null tells every caller to stay silent.
        if (tk.isEmpty()) return null;
        try {
            Net.Result r = Net.rpc("rpg_days", new JSONObject().put("p_token", tk).toString());
            // An auth failure clears the token, so later runs return null at the check above and
            // make no call until a new login.
            if (Net.authFailed(r)) { s.setToken(""); return null; }
            if (r.status != 200) return null;

            JSONObject o = new JSONObject(r.body);
            String today = o.optString("today");
            org.json.JSONArray rows = o.optJSONArray("rows");     // [date, area, tag, ...] 날짜 오름차순
            Map<String, String> map = new LinkedHashMap<>();
            // Rows come in ascending date order. Walking from the end visits today's rows first,
            // and the break at the first older date skips the rest. A missing rows array throws
            // and the catch returns null.
            for (int i = rows.length() - 1; i >= 0; i--) {        // 끝(최신)부터
                org.json.JSONArray row = rows.getJSONArray(i);
                if (!today.equals(row.optString(0))) break;       // 오늘 지나면 끝
                String area = row.optString(1), tag = row.optString(2);
                // Tags in the same area join newest first. For example, rows [today,일,a] then
                // [today,일,b] give 일 → "b · a".
                if (map.containsKey(area)) tag = map.get(area) + " · " + tag;
                map.put(area, tag);
            }
            // The widget is updated here for both the report and the job, even when the map is
            // empty.
            Widget.markToday(context, today, map.keySet());       // 위젯 체크 갱신(있으면)
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /** 신청·승인·열람 상태를 확인해 바뀐 것이 있으면 알림. */
    static void notices(Context context) {
        Store s = Store.get(context);
        try {
            String tk = s.token();
            if (!tk.isEmpty()) {
                // 관리자는 승인 대기 수를, 아니면 새로 열린 기록을 알림으로
                Net.Result r = Net.rpc("rpg_me", new JSONObject().put("p_token", tk).toString());
                if (r.status != 200) return;
                JSONObject o = new JSONObject(r.body);
                // Owners track only the pending count. For example, stored 2 and pending 3 posts
                // "새 신청 3건". Storing the count even when it falls lowers the baseline, so the next
                // rise notifies again.
                if (o.optBoolean("owner")) {
                    int pending = o.optInt("pending");
                    int last = s.seenPending();
                    if (pending > last)
                        notice(context, 2140, "새 신청 " + pending + "건", "눌러서 승인하거나 거절해 주세요");
                    s.setSeenPending(pending);
                    return;
                }
                JSONObject packs = o.optJSONObject("packs");
                // seenPacks holds the packs JSON from the previous run. A pack notifies only on
                // the step from "requested" to "open", and saving the current packs afterwards
                // makes each opening notify once.
                JSONObject seen = new JSONObject(s.seenPacks());
                StringBuilder opened = new StringBuilder();
                if (packs != null) {
                    java.util.Iterator<String> it = packs.keys();
                    while (it.hasNext()) {
                        String b = it.next();
                        if ("open".equals(packs.optString(b)) && "requested".equals(seen.optString(b))) {
                            if (opened.length() > 0) opened.append(" · ");
                            opened.append(b);
                        }
                    }
                }
                if (opened.length() > 0)
                    notice(context, 2141, opened + " 기록이 열렸어요", "눌러서 마을에서 보세요");
                s.setSeenPacks(packs == null ? "{}" : packs.toString());
                return;
            }
            // Without a token, a join request is followed by its waiting nickname. Approved,
            // rejected and none each notify once and clear the wait. Any other status keeps
            // polling on later runs.
            String nick = s.waitNick();
            if (nick.isEmpty()) return;
            Net.Result r = Net.rpc("rpg_join_status",
                    new JSONObject().put("p_nick", nick).toString());
            if (r.status != 200) return;
            String status = new JSONObject(r.body).optString("status");
            if ("approved".equals(status)) {
                notice(context, 2142, "가입이 승인됐어요", nick + "(으)로 로그인해 주세요");
                s.setWait("");
            } else if ("rejected".equals(status)) {
                notice(context, 2142, "가입이 승인되지 않았어요", "궁금하면 초대한 사람(관리자)에게 물어봐 주세요");
                s.setWait("");
            } else if ("none".equals(status)) {
                notice(context, 2142, "가입 신청이 승인되지 않았어요",
                        "승인되지 않았거나 지워졌어요. 궁금하면 초대한 사람(관리자)에게 물어봐 주세요");
                s.setWait("");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Posts on its own channel, apart from the nightly report. The caller's id lets each kind of
     * notice replace its previous one.
     */
    private static void notice(Context context, int id, String title, String body) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_NOTE, "신청·승인 알림",
                NotificationManager.IMPORTANCE_DEFAULT));
        Notification n = new Notification.Builder(context, CH_NOTE)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(body)
                .setContentIntent(Updater.openApp(context))
                .setAutoCancel(true).build();
        try { nm.notify(id, n); } catch (SecurityException ignored) {}
    }
    /**
     * As a compile-time constant, this can be used in notice above even though it is declared
     * after it.
     */
    private static final String CH_NOTE = "notice";

    /** 15분마다 오늘 데이터로 위젯을 갱신하고, 새 판·신청 상태 알림을 확인한다. */
    public static class Job extends JobService {
        /**
         * Fifteen minutes is the shortest period JobScheduler allows for periodic jobs.
         */
        static final long EVERY = 15 * 60_000L;

        static void schedule(Context context) {
            JobScheduler js = context.getSystemService(JobScheduler.class);
            JobInfo ex = js.getPendingJob(31);
            // Scheduling the same id again would replace the pending job and restart its period,
            // so a matching job is left as it is.
            if (ex != null && ex.getIntervalMillis() == EVERY) return;   // 이미 같은 게 있으면 그대로
            js.schedule(new JobInfo.Builder(31, new ComponentName(context, Job.class))
                    .setPeriodic(EVERY)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
        }

        /**
         * Returning true means the work goes on in the thread. jobFinished with false ends this
         * run without asking for a retry, and the next period still runs.
         */
        @Override
        public boolean onStartJob(JobParameters params) {
            final android.content.Context c = getApplicationContext();
            new Thread(() -> {
                try {
                    // The three steps run one after another on one thread. fetchToday and notices
                    // catch their own failures, so one failing does not skip the others.
                    fetchToday(c);             // 위젯 갱신(실패 침묵)
                    Updater.notifyIfNew(c);    // 새 판 있으면 알림
                    notices(c);                // 신청·승인·열람 알림
                } finally {
                    jobFinished(params, false);
                }
            }).start();
            return true;
        }

        /**
         * Returning true asks for a reschedule if the system stops a run early. The worker thread
         * itself is not interrupted.
         */
        @Override
        public boolean onStopJob(JobParameters params) { return true; }
    }
}
