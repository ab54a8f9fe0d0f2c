/*
 * Keeps the user's task notifications in step with server state through three channels: a periodic
 * background job, incoming FCM pushes and AlarmManager alarms. syncNow and daily load state and
 * pass it to sync, which compares it with a snapshot in SharedPreferences, shows only new request
 * and done notices, and reschedules or cancels reminder alarms. showPush and sync build the same
 * notification tag for a task, such as "req:" plus its id, so a push and a later poll replace one
 * notification instead of adding a second. The pushed, snoozed and alarms sets tie pushes, snooze
 * taps and syncs together across calls. The synchronized methods keep those shared preference sets
 * from being overwritten by each other.
 */
package app.dradelio.work;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 알림 — 주기 폴링(JobScheduler) + FCM 푸시 + 리마인더 알람(AlarmManager) */
final class Notifier {
    /**
     * The two channel ids are reused by every notification below, and the PREFS file holds all
     * state this class keeps: name, lastTasks, seenReq, seenDone, alarms, snoozed, pushed,
     * pushToken, pushSent and one daily key per slot.
     */
    static final String CH_WORK = "work2", CH_REMIND = "remind2", PREFS = "todohub-notify";
    /**
     * One fixed id means at most one polling job exists, and scheduleJob relies on it to detect a
     * job that is already registered.
     */
    private static final int JOB_ID = 1;

    private Notifier() {}

    /**
     * Called before every notification is posted, so both channels exist even when the first
     * notice comes from a push or an alarm.
     */
    static void channels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel work = new NotificationChannel(CH_WORK, "일 주고받기", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel remind = new NotificationChannel(CH_REMIND, "할 일 알림 시간", NotificationManager.IMPORTANCE_HIGH);
        work.setShowBadge(false);
        remind.setShowBadge(false);
        nm.createNotificationChannel(work);
        nm.createNotificationChannel(remind);
        // Deleting ids that are not the current channel ids leaves only work2 and remind2 visible
        // in the system channel settings.
        nm.deleteNotificationChannel("work");
        nm.deleteNotificationChannel("remind");
    }

    /** 폴링 잡 — 이미 등록돼 있으면 손대지 않는다. 15분 주기, 네트워크 필요, 재부팅 후에도 유지 */
    static void scheduleJob(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // Returning early keeps the running job and its period instead of replacing it on every
        // app start; 15 minutes is also the shortest period JobScheduler allows for periodic jobs.
        if (js.getPendingJob(JOB_ID) != null) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, Work.cls(ctx, SyncJob.class)))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L)
                .setPersisted(true)
                .build());
    }

    /** Meet.scan 후 상태를 불러와 동기하고 push 토큰을 올린다 */
    static void syncNow(Context ctx) {
        // The scan runs before the state load and outside the try, so its outcome does not depend
        // on whether the network load succeeds.
        Meet.scan(ctx);
        try {
            Api.State state = Api.load(ctx);
            // A null state or any exception skips both the snapshot update and the token upload,
            // so nothing is recorded until a load succeeds.
            if (state != null) {
                sync(ctx, state);
                uploadPushToken(ctx, state.name);
            }
        } catch (Exception ignored) {}
    }

    /** 스냅샷 비교 → 새로 뜬 요청/완료 알림 + 리마인더 예약, 다른 계정 데이터면 알림 없이 스냅샷만 교체 */
    static synchronized void sync(Context ctx, Api.State state) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String prevName = sp.getString("name", null);
        // On the first sync prevName is null, so sameUser is false: no old task is announced, and
        // the snapshot is only stored for the next comparison.
        boolean sameUser = state.name.equals(prevName);
        // The sets returned by getStringSet must not be changed in place, so each one is copied
        // before it is read or edited.
        Set<String> seenReq = new HashSet<>(sp.getStringSet("seenReq", new HashSet<>()));
        Set<String> seenDone = new HashSet<>(sp.getStringSet("seenDone", new HashSet<>()));
        Set<String> curReq = new HashSet<>(), curDone = new HashSet<>(), alarms = new HashSet<>();
        Set<String> pending = new HashSet<>();
        /** FCM 푸시가 이미 띄운 신호 — 동기 알림에서 중복 생성 안 함 */
        Set<String> pushed = sp.getStringSet("pushed", new HashSet<>());
        for (int i = 0; i < state.tasks.length(); i++) {
            JSONObject t = state.tasks.optJSONObject(i);
            if (t == null) continue;
            String id = t.optString("id"), title = t.optString("title"), status = t.optString("status");
            String assignee = t.optString("assignee"), requester = t.optString("requester");
            // A request is a task assigned to me by someone else that is still in the to-do
            // status; seenReq keeps these ids so each one is announced only once.
            if (assignee.equals(state.name) && !requester.equals(state.name) && "할 일".equals(status)) {
                curReq.add(id);
                if (sameUser && !seenReq.contains(id) && !pushed.contains("req:" + id))
                    show(ctx, CH_WORK, "req:" + id, head(requester, title),
                            reqText(t.optString("due"), t.optString("remind")));
            }
            if (requester.equals(state.name) && !assignee.equals(state.name) && "다 했어요".equals(status)) {
                curDone.add(id);
                if (sameUser && !seenDone.contains(id) && !pushed.contains("done:" + id))
                    show(ctx, CH_WORK, "done:" + id, head(assignee, title), "다 했어요. 확인해 주세요");
            }
            String remind = t.optString("remind");
            if (assignee.equals(state.name) && "할 일".equals(status)) pending.add(id);
            if (assignee.equals(state.name) && "할 일".equals(status) && !remind.isEmpty()) {
                long at = remindMillis(remind);
                // A reminder time that is already past, or that remindMillis could not parse and
                // returned as 0, schedules no alarm and is left out of alarms.
                if (at > System.currentTimeMillis()) {
                    // asked is true only when the requester is someone other than me and is not
                    // empty, which later picks the done-button label in the reminder.
                    setAlarm(ctx, id, title, !requester.equals(state.name) && !requester.isEmpty(), at, false);
                    alarms.add(id);
                }
            }
        }
        // Alarms set by an earlier sync whose task no longer qualifies are cancelled. An empty
        // title is enough because PendingIntent matching ignores extras and compares action and
        // data.
        for (String a : sp.getStringSet("alarms", new HashSet<>()))
            if (!alarms.contains(a))
                ctx.getSystemService(AlarmManager.class).cancel(alarmIntent(ctx, a, "", false, false));
        // 더는 내 '할 일'이 아닌 일의 10분 뒤 예약은 취소
        Set<String> snoozed = new HashSet<>(sp.getStringSet("snoozed", new HashSet<>()));
        // The loop walks a copy because it removes entries from snoozed while it runs.
        for (String s : new HashSet<>(snoozed)) if (!pending.contains(s)) {
            ctx.getSystemService(AlarmManager.class).cancel(alarmIntent(ctx, s, "", false, true));
            snoozed.remove(s);
        }
        // Daily alarms are one-shot, so every sync sets them again and a fired slot gets its next
        // time.
        scheduleDaily(ctx);
        // The current sets replace the seen sets, so a task that leaves and later returns to the
        // request state is announced again.
        sp.edit().putString("name", state.name).putString("lastTasks", state.tasks.toString())
                .putStringSet("seenReq", curReq).putStringSet("seenDone", curDone).putStringSet("alarms", alarms)
                .putStringSet("snoozed", snoozed).apply();
    }

    /** 정확한 알람 — Android 12+ 에서 정확한 알람이 허용되지 않았으면 부정확한 알람으로 예약 */
    private static void setAlarm(Context ctx, String id, String title, boolean asked, long at, boolean snooze) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        PendingIntent alarm = alarmIntent(ctx, id, title, asked, snooze);
        // Without permission to schedule exact alarms on API 31 and later, an inexact alarm is
        // used; it may fire late but does not throw.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm);
        else
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm);
    }

    private static PendingIntent alarmIntent(Context ctx, String id, String title, boolean asked, boolean snooze) {
        // Every reminder shares request code 0, so the remind/ or snooze/ data URI with the id is
        // what keeps one PendingIntent per task. A snooze alarm and a regular alarm for the same
        // id stay separate.
        return PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, Work.cls(ctx, AlarmReceiver.class)).setAction("app.todohub.REMIND")
                        .setData(Uri.parse("todohub://" + (snooze ? "snooze/" : "remind/") + id))
                        .putExtra("title", title).putExtra("asked", asked),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** 10분 뒤 다시 알림 — 알림을 닫고 id 별 전용 알람 예약(예약 id 를 기록해 동기 때 정리) */
    static synchronized void snooze(Context ctx, String id, String title, boolean asked) {
        // This id must match the one remindNotice posts with, or the reminder would stay on
        // screen.
        ctx.getSystemService(NotificationManager.class).cancel(("remind:" + id).hashCode());
        // With snooze true the alarm gets the snooze/ URI and does not replace the task's regular
        // reminder alarm.
        setAlarm(ctx, id, title, asked, System.currentTimeMillis() + 10 * 60_000L, true);
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> s = new HashSet<>(sp.getStringSet("snoozed", new HashSet<>()));
        s.add(id);
        // Recording the id lets sync cancel this alarm once the task is no longer an open task of
        // mine.
        sp.edit().putStringSet("snoozed", s).apply();
    }

    /** 리마인더에서 바로 "다 했어요" — 즉시 위젯 반영 + 서버 전달. 실패하면 다시 알림 */
    static void doneFromRemind(Context ctx, String id, String title, boolean asked) {
        ctx.getSystemService(NotificationManager.class).cancel(("remind:" + id).hashCode());
        // A pending snooze alarm for this task is dropped, so a task marked done from the reminder
        // does not ring again ten minutes later.
        ctx.getSystemService(AlarmManager.class).cancel(alarmIntent(ctx, id, "", false, true));
        // The id stays in pendingDone only for the duration of the request, so the widget can
        // reflect the change before the server replies.
        TaskWidget.pendingDone.add(id);
        TaskWidget.notifyChanged(ctx);
        boolean ok;
        try {
            // Only an HTTP 200 counts as saved; any other status or an exception leads to the
            // retry notice.
            ok = Api.post(ctx, "/api/task-status", new JSONObject().put("id", id).put("action", "done").toString()).status == 200;
        } catch (Exception e) {
            ok = false;
        }
        TaskWidget.pendingDone.remove(id);
        TaskWidget.notifyChanged(ctx);
        // The failure notice reuses the reminder layout, so its done and snooze buttons let the
        // user try again.
        if (!ok) remindNotice(ctx, id, title, asked, "저장을 못 했어요. 인터넷을 확인하고 다시 눌러 주세요");
    }

    /** 알림 시각 — 날짜만(10자)이면 그날 09:00, 아니면 오프셋이 붙은 ISO 시각. 못 읽으면 0 */
    private static long remindMillis(String remind) {
        try {
            // A 10-character value has the form yyyy-MM-dd and becomes 09:00 in Asia/Seoul.
            // Anything longer must carry an offset, such as a value ending in +09:00, or parsing
            // fails.
            return remind.length() == 10
                    ? LocalDate.parse(remind).atTime(9, 0).atZone(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli()
                    : OffsetDateTime.parse(remind).toInstant().toEpochMilli();
        } catch (Exception e) {
            // Returning 0 puts the time in the past, so callers skip it without special handling.
            return 0;
        }
    }

    /** 날짜 → 오늘/내일/월/일 (요일), remind 에 그날 시각이 붙으면 "오늘 21:30" */
    static String whenText(String date, String remind) {
        String day;
        try {
            LocalDate d = LocalDate.parse(date);
            LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
            // Other days are shown as month/day plus the weekday letter: getValue is 1 for Monday,
            // so index 0 picks 월, and Sunday's 7 picks index 6, 일.
            if (d.equals(today)) day = "오늘";
            else if (d.equals(today.plusDays(1))) day = "내일";
            else day = d.getMonthValue() + "/" + d.getDayOfMonth() + " ("
                    + "월화수목금토일".charAt(d.getDayOfWeek().getValue() - 1) + ")";
        } catch (Exception e) {
            // An unparseable date is shown as it came in, and the time suffix may still be added.
            day = date;
        }
        // The time is added only when remind has at least yyyy-MM-ddTHH:mm and falls on the same
        // day; substring(11, 16) is then the HH:mm part.
        if (remind != null && remind.length() >= 16 && remind.startsWith(date))
            day += " " + remind.substring(11, 16);
        return day;
    }

    /** whenText + 시각 지정 표식(🔔) */
    static String whenLabel(String date, String remind) {
        // The bell is added under the same condition that makes whenText append a time.
        return whenText(date, remind) + (remind != null && remind.length() >= 16 && remind.startsWith(date) ? " 🔔" : "");
    }

    static void show(Context ctx, String channel, String tag, String title, String text) {
        show(ctx, channel, tag, title, text, null);
    }

    /** 알림 하나 띄우기 — chat 이 주어지면 누를 때 그 대화로 열린다. quiet 모드면 띄우지 않는다 */
    static void show(Context ctx, String channel, String tag, String title, String text, String chat) {
        // In quiet mode nothing is posted at all, including push, daily and done notices.
        if (Work.quiet(ctx)) return;
        channels(ctx);
        Intent i = new Intent(ctx, Work.cls(ctx, WorkScreen.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (chat != null) i.putExtra("chat", chat);
        // Plain notices share request code 3, so their tap intents update one PendingIntent that
        // carries no extras. Chat notices get a code from their tag so each keeps its own chat
        // extra.
        PendingIntent tap = PendingIntent.getActivity(ctx, chat == null ? 3 : tag.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(ctx, channel)
                .setSmallIcon(R.drawable.work_ic_notify)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))   // 긴 본문이 잘리지 않게!
                .setContentIntent(tap).setAutoCancel(true)
                .setCategory(channel.equals(CH_REMIND) ? Notification.CATEGORY_REMINDER : Notification.CATEGORY_MESSAGE)
                .build();
        try {
            // The notification id comes from the tag, so a later notice with the same tag replaces
            // the earlier one. A SecurityException, thrown when notification permission is
            // missing, is swallowed.
            ctx.getSystemService(NotificationManager.class).notify(tag.hashCode(), n);
        } catch (SecurityException ignored) {}
    }

    /** FCM 알림 즉시 표시 — 폴링 알림과 tag 가 같아 같은 일은 1개만 */
    static synchronized void showPush(Context ctx, Map<String, String> d) {
        String type = d.get("type"), id = d.get("id");
        // A push without type or id is ignored before any state is touched.
        if (type == null || id == null) return;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> pushed = new HashSet<>(sp.getStringSet("pushed", new HashSet<>()));
        // to 가 내 이름이 아닌 신호 = 다른 계정 기기용 — 띄우지 않는다
        // to 가 없는 푸시는 받는다
        String msg = d.get("msg"), to = d.get("to");
        String me = sp.getString("name", null);
        // A push is dropped only when both the target name and my stored name are known and
        // differ. Before the first sync stored a name, every push is shown.
        if (to != null && !to.isEmpty() && me != null && !to.equals(me)) return;
        // The key also includes msg, so two pushes of the same type and id are both shown if their
        // msg differs, while an exact repeat returns here.
        String key = type + ":" + id + (msg == null ? "" : ":" + msg);
        if (!pushed.add(key)) return;   // 같은 신호는 한 번만
        // Once the set has more than 100 keys it keeps only the key just added, which keeps the
        // stored preference small.
        if (pushed.size() > 100) { pushed.clear(); pushed.add(key); }
        sp.edit().putStringSet("pushed", pushed).apply();
        if ("req".equals(type))
            show(ctx, CH_WORK, "req:" + id, head(d.get("who"), d.get("title")), reqText(d.get("due"), d.get("remind")));
        else if ("done".equals(type))
            show(ctx, CH_WORK, "done:" + id, head(d.get("who"), d.get("title")), "다 했어요. 확인해 주세요");
        else if ("cancel".equals(type)) {
            // 취소되면 보여 준 요청 알림 걷기
            ctx.getSystemService(NotificationManager.class).cancel(("req:" + id).hashCode());
            // The cancel notice has its own tag, so it stands beside other notices rather than
            // replacing the request notice that was just removed.
            show(ctx, CH_WORK, "cancel:" + id, head(d.get("who"), d.get("title")), "취소했어요");
        }
        else if ("thanks".equals(type))
            show(ctx, CH_WORK, "thanks:" + id, head(d.get("who"), d.get("title")), d.get("text"));
        else if ("chat".equals(type))
            show(ctx, CH_WORK, "chat:" + id, head(d.get("who"), d.get("title")), d.get("text"), id);
    }

    /** FCM 토큰 확보 → 저장 + 백그라운드 동기(여기서 서버 업로드) */
    static void requestPushToken(Context ctx) {
        try {
            // Task listeners run on the main thread by default, so syncNow, which loads over the
            // network, is started on a new thread.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                savePushToken(ctx, token);
                new Thread(() -> syncNow(ctx)).start();
            });
        } catch (Exception ignored) {}   // 토큰을 못 얻으면 폴링만으로 동작
    }

    static void savePushToken(Context ctx, String token) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("pushToken", token).apply();
    }

    /** FCM 토큰을 POST /api/push-token 으로 보낸다 — 같은 이름·토큰 조합은 한 번만 */
    private static void uploadPushToken(Context ctx, String name) {
        if (Work.quiet(ctx)) return;   // quiet 모드 — 토큰을 올리지 않는다
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString("pushToken", "");
        // The stored pushSent pair is name and token joined by |, so a change of either one causes
        // a new upload.
        if (token.isEmpty() || (name + "|" + token).equals(sp.getString("pushSent", ""))) return;
        try {
            // pushSent is written only after a 200 reply, so any other result leaves the next sync
            // to try again.
            if (Api.post(ctx, "/api/push-token", new JSONObject().put("token", token).toString()).status == 200)
                sp.edit().putString("pushSent", name + "|" + token).apply();
        } catch (Exception ignored) {}   // 실패하면 다음 동기 때 다시 올라간다
    }

    /** 리마인더 알림 — "완료"/"다 했어요"와 "10분 뒤" 동작이 붙는다 */
    static void showRemind(Context ctx, String id, String title, boolean asked) {
        remindNotice(ctx, id, title, asked, "지금 할 시간이에요");
    }

    private static void remindNotice(Context ctx, String id, String title, boolean asked, String text) {
        if (Work.quiet(ctx)) return;
        channels(ctx);
        Intent open = new Intent(ctx, Work.cls(ctx, WorkScreen.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("chat", id);
        // The request code comes from the id, so each reminder's tap intent keeps its own chat
        // extra instead of sharing one.
        PendingIntent tap = PendingIntent.getActivity(ctx, ("remind:" + id).hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(ctx, CH_REMIND)
                .setSmallIcon(R.drawable.work_ic_notify)
                .setContentTitle("🔔 " + title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))   // 본문이 잘리지 않게!!
                .setContentIntent(tap).setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                // 동작 id 를 URI 에 담아 알림마다 PendingIntent 가 따로 생기게 한다
                .addAction(new Notification.Action.Builder(null, asked ? "다 했어요" : "완료",
                        remindAction(ctx, "app.todohub.REMIND_DONE", id, title, asked)).build())
                .addAction(new Notification.Action.Builder(null, "10분 뒤",
                        remindAction(ctx, "app.todohub.SNOOZE", id, title, asked)).build())
                .build();
        try {
            // Posting under this id replaces an earlier reminder for the same task, including a
            // failure notice from doneFromRemind.
            ctx.getSystemService(NotificationManager.class).notify(("remind:" + id).hashCode(), n);
        } catch (SecurityException ignored) {}   // 알림 권한이 없으면 띄울 수 없음
    }

    /** 리마인더 동작 PendingIntent — 동작과 id 를 data URI 로 구분 */
    private static PendingIntent remindAction(Context ctx, String action, String id, String title, boolean asked) {
        // Both buttons use request code 0; the action name and id in the data URI keep done and
        // snooze for every task apart.
        return PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, Work.cls(ctx, AlarmReceiver.class)).setAction(action)
                        .setData(Uri.parse("todohub://" + action + "/" + id))
                        .putExtra("title", title).putExtra("asked", asked),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static String head(String who, String title) {
        // For example, who "A" and title "B" give "A · B", and a null or empty who gives just "B".
        return (who == null || who.isEmpty() ? "" : who + " · ") + (title == null ? "" : title);
    }

    /** 요청 알림 본문 — 마감이 있으면 "… · 오늘 21:30까지"를 붙인다 */
    private static String reqText(String due, String remind) {
        // With an empty due the text is only 확인 부탁해요; otherwise remind is passed as the time
        // source, so a reminder time on the due day appears next to the date.
        return "확인 부탁해요" + (due == null || due.isEmpty() ? "" : " · " + whenText(due, remind) + "까지");
    }

    // ---- 매일 알림 ----
    /** 매일 알림 시각(HHmm) */
    static final String[] SLOTS = {"0830", "1230", "1700", "2000"};

    /** 매일 알림 알람 전부 예약 */
    static void scheduleDaily(Context ctx) {
        // Each slot is split into hours and minutes, so "0830" becomes 8 and 30.
        for (String s : SLOTS) setDaily(ctx, s, Integer.parseInt(s.substring(0, 2)), Integer.parseInt(s.substring(2)));
        // 예전 morning/evening 슬롯 알람은 취소
        for (String old : new String[]{"morning", "evening"}) {
            Intent i = new Intent(ctx, Work.cls(ctx, AlarmReceiver.class)).setAction("app.todohub.DAILY")
                    .setData(Uri.parse("todohub://daily/" + old));
            ctx.getSystemService(AlarmManager.class).cancel(PendingIntent.getBroadcast(ctx, 0, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private static void setDaily(Context ctx, String slot, int hour, int minute) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Seoul"));
        ZonedDateTime at = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0);
        // For example, at 09:00 the 08:30 slot is already past and moves to 08:30 tomorrow. An
        // exact match also moves, because isAfter is false for equal times.
        if (!at.isAfter(now)) at = at.plusDays(1);   // 오늘 시각이 지났으면 내일
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, Work.cls(ctx, AlarmReceiver.class)).setAction("app.todohub.DAILY")
                        .setData(Uri.parse("todohub://daily/" + slot)),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        long atMillis = at.toInstant().toEpochMilli();
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
        else
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
    }

    /** 매일 알림 발사 — 슬롯마다 하루 한 번 */
    static void daily(Context ctx, String slot) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The ISO date string doubles as the once-a-day marker stored under each slot's key.
        String today = LocalDate.now(ZoneId.of("Asia/Seoul")).toString();
        String key = "daily:" + slot;
        // 예전 morning/evening 슬롯은 무시
        if (Arrays.asList("morning", "evening").contains(slot)) return;
        // A slot that already ran today returns before any network load.
        if (today.equals(sp.getString(key, ""))) return;

        String name;
        org.json.JSONArray tasks;
        try {
            Api.State s = Api.load(ctx);
            if (s == null) return;
            sync(ctx, s);   // 혹시 놓친 예약 복구
            name = s.name;
            tasks = s.tasks;
        } catch (Exception e) {
            // If the load throws, the last stored name and task list are used, so the summary can
            // still be built offline. A null state instead returns at once, without marking the
            // slot.
            name = sp.getString("name", null);
            try {
                tasks = new org.json.JSONArray(sp.getString("lastTasks", "[]"));
            } catch (Exception ex) {
                tasks = new org.json.JSONArray();
            }
            // With no known user there is nobody to compare tasks against, and the slot is not
            // marked.
            if (name == null) return;
        }
        // This runs even when the load failed, so the next day's alarm for this slot is still set.
        scheduleDaily(ctx);

        List<String> due = new ArrayList<>(), reqs = new ArrayList<>(), confirms = new ArrayList<>();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (t == null) continue;
            String title = t.optString("title"), d = t.optString("due"), rem = t.optString("remind"),
                    status = t.optString("status"), a = t.optString("assignee"), r = t.optString("requester");
            // The checks are exclusive and in order, so each task lands in at most one of the
            // three lists.
            if (r.equals(name) && !a.equals(name) && "다 했어요".equals(status)) confirms.add(title);
            else if (name.equals(a) && "할 일".equals(status)) {
                if (!name.equals(r)) reqs.add(title);   // 나한테 온 요청
                else {
                    // The day comes from the first 10 characters of due, or from remind when due
                    // is empty; a task with neither is never counted.
                    String day = !d.isEmpty() ? d.substring(0, Math.min(10, d.length()))
                            : (rem.length() >= 10 ? rem.substring(0, 10) : "");
                    // yyyy-MM-dd strings sort the same way as the dates, so this compareTo keeps
                    // today and every overdue day.
                    if (!day.isEmpty() && day.compareTo(today) <= 0) due.add(title);   // 오늘 또는 밀린 것
                }
            }
        }
        // An empty summary still marks the slot, so a later firing on the same day does not load
        // the data again.
        if (due.isEmpty() && reqs.isEmpty() && confirms.isEmpty()) {
            // 알릴 일이 없으면 알리지 않고 오늘은 처리한 것으로 기록
            sp.edit().putString(key, today).apply();
            return;
        }
        StringBuilder body = new StringBuilder();
        if (!due.isEmpty()) body.append("오늘 할 일 ").append(due.size()).append("개\n");
        if (!reqs.isEmpty()) body.append("요청받은 일 ").append(reqs.size()).append("개\n");
        if (!confirms.isEmpty()) body.append("확인할 일 ").append(confirms.size()).append("개");
        // Every daily summary uses the tag daily, so a later slot's summary replaces the earlier
        // one still on screen.
        show(ctx, CH_REMIND, "daily", dailyTitle(slot), body.toString().trim());
        sp.edit().putString(key, today).apply();
    }

    /** 시각대에 맞는 알림 제목 — 새 시각을 추가하면 여기도 한 줄 */
    private static String dailyTitle(String slot) {
        // Only the first three slots are matched here; 2000 and any other slot get the default
        // title.
        switch (slot) {
            case "0830": return "좋은 아침이에요. 오늘 챙길 일이에요";
            case "1230": return "점심 뒤에 남은 일 알려 드려요";
            case "1700": return "퇴근 전에 남은 일이에요";
            default:     return "오늘 마감 전, 아직 남은 일이에요";
        }
    }
}
