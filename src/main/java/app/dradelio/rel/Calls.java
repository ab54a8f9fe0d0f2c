/*
 * Scans the device call log on each run and routes every new call by number. Calls from cached
 * registered people queue in the outbox, and other answered calls are held as pending with an
 * ongoing prompt notification. The outbox is then uploaded and the server's ok clears the sent
 * keys. The prompt's actions call answered or notPerson to resolve pending calls, and repost
 * restores prompts that were dismissed. All persistent state (token, people cache, last timestamp,
 * outbox, pending) lives in Store, so run holds one lock around the whole sequence.
 */
package app.dradelio.rel;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 통화 로그 워커.
 *
 *   run  등록인물 동기화(rel_phones) → 새 통화 스캔 → outbox 전송 → 연락처 동기화(Names).
 *   refreshPeople  rel_phones → 캐시.
 *   scan      READ_CALL_LOG 새 행 → 등록인물 통화는 outbox, 미등록은 pending + 묻기 알림.
 *   send      outbox → rel_add_calls 업로드, 성공 시 보낸 항목 제거.
 *   answered  번호를 인물로 지정 → person_id 붙여 outbox로.
 *   notPerson 알림 "아님" → pending 폐기.
 */
final class Calls {
    /**
     * Serializes whole run cycles within the process so two runs cannot read the same call-log
     * rows or upload the same outbox at once.
     */
    private static final Object LOCK = new Object();
    /**
     * Fixed id below the 1000 floor of notifId, so the login notice never overwrites a per-phone
     * prompt.
     */
    private static final int LOGIN_NOTICE_ID = 999;
    static final String CH_ASK = "ask";
    static final String CH_QUIET = "ask-quiet";

    private Calls() {}

    static void run(Context ctx) {
        if (Rel.quiet(ctx)) return;
        synchronized (LOCK) {
            Store s = Store.get(ctx);
            if (s.token().isEmpty()) {
                loginNotice(ctx);
                return;
            }
            // The token is checked again afterwards because refreshPeople calls s.expire() when
            // the server reports an auth failure.
            refreshPeople(ctx);
            if (s.token().isEmpty()) {
                loginNotice(ctx);
                return;
            }
            scan(ctx);
            send(ctx);
            Names.sync(ctx);
            // send can also call s.expire(), so the notice is considered once more at the end of
            // the cycle.
            if (s.token().isEmpty()) loginNotice(ctx);
        }
    }

    /** 등록인물 전화번호 → 캐시. */
    static void refreshPeople(Context ctx) {
        Store s = Store.get(ctx);
        try {
            Net.Result r = Net.rpc("rel_phones", new JSONObject().put("p_token", s.token()).toString());
            if (Net.authFailed(r)) { s.expire(); return; }
            if (r.status != 200) return;
            // Builds a phone-to-{id, name} map from every person's phones; if one number is listed
            // under two people, the later entry overwrites the earlier. A non-200 reply or any
            // exception returns before setPeople, so the previous cache stays in use.
            JSONArray arr = new JSONArray(r.body);
            JSONObject m = new JSONObject();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                JSONArray ph = p.optJSONArray("phones");
                if (ph == null) continue;
                for (int j = 0; j < ph.length(); j++)
                    m.put(ph.getString(j), new JSONObject().put("id", p.getString("id")).put("name", p.optString("name")));
            }
            s.setPeople(m);
        } catch (Exception ignore) {}
    }

    private static void scan(Context ctx) {
        if (ctx.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return;
        Store s = Store.get(ctx);
        long last = s.lastTs();
        // Only a baseline is stored on the first run, so call history older than the install is
        // never uploaded or prompted.
        if (last == 0) { s.setLastTs(System.currentTimeMillis()); return; }   // 첫 run: 기준선만

        JSONObject people = s.people();
        Set<String> excluded = s.excluded();
        long max = last;
        String askPhone = null, askName = null;
        JSONObject askCall = null;
        String[] proj = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        // Rows strictly newer than the stored timestamp, oldest first, so max ends at the newest
        // row seen.
        try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI, proj,
                CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(last)},
                CallLog.Calls.DATE + " ASC")) {
            if (c == null) return;
            while (c.moveToNext()) {
                String phone = norm(c.getString(0));
                int type = c.getInt(1);
                long date = c.getLong(2);
                int dur = c.getInt(3);
                // max is updated before the skip checks, so rows that are filtered out are still
                // never read again.
                max = Math.max(max, date);
                String dir = dir(type);
                // Drops short numbers (a null number normalizes to "" and fails here) and unknown
                // call types, for which dir returns null.
                if (phone.length() < 7 || dir == null) continue;
                JSONObject call = new JSONObject()
                        .put("dir", dir).put("at", iso(date)).put("dur", dur)
                        .put("key", date + "_" + phone);   // 전송 성공 후 outbox에서 지울 때 쓰는 키
                // Lookup uses the norm() form, so cached keys match only when they are in that
                // digits-only form.
                JSONObject hit = people.optJSONObject(phone);
                if (hit != null) {
                    call.put("person_id", hit.getString("id"));
                    s.addOutbox(call);
                } else if (!excluded.contains(phone) && !"missed".equals(dir) && dur > 0) {
                    String name = contactName(ctx, phone);
                    s.addPending(phone, name, call);
                    ask(ctx, phone, name, call, false);
                    askPhone = phone; askName = name; askCall = call;
                }
            }
        } catch (Exception ignore) {}
        // The timestamp advances only when at least one row was read, keeping the baseline when
        // the log had nothing new.
        if (max > last) s.setLastTs(max);
        // Only the last prompted call of this scan gets the overlay card; earlier ones rely on
        // their notifications.
        if (askPhone != null && android.provider.Settings.canDrawOverlays(ctx))
            AskActivity.open(ctx, askPhone, askName, askCall);   // 오버레이 권한 있으면 마지막 통화로 카드도 띄움
    }

    static boolean send(Context ctx) {
        Store s = Store.get(ctx);
        JSONArray out = s.outbox();
        // An empty outbox counts as success without a network call.
        if (out.length() == 0) return true;
        try {
            Net.Result r = Net.rpc("rel_add_calls", new JSONObject()
                    .put("p_token", s.token()).put("p_calls", out).toString());
            if (Net.authFailed(r)) { s.expire(); return false; }
            // Success needs both HTTP 200 and "ok": true in the body; any other reply leaves the
            // outbox untouched.
            if (r.status == 200 && new JSONObject(r.body).optBoolean("ok")) {
                Set<String> sent = new HashSet<>();
                // Only the keys from the snapshot sent in this request are passed to removeSent,
                // so entries queued after the snapshot are kept for the next send.
                for (int i = 0; i < out.length(); i++) sent.add(out.getJSONObject(i).optString("key"));
                s.removeSent(sent);
                s.setLastSent(System.currentTimeMillis());
                return true;
            }
        } catch (Exception ignore) {}
        return false;   // 큐 보존 → 다음 사이클 재시도
    }

    /** 이 번호를 인물로 지정 → 인물 전화 등록 + pending 통화에 person_id 붙여 outbox로. */
    static void answered(Context ctx, String phone, String personId, String name) {
        Store s = Store.get(ctx);
        s.addPersonPhone(phone, personId, name);
        // Every pending call stored for this phone is moved to the outbox tagged with personId, so
        // a number prompted several times sends all of its calls.
        JSONObject p = s.takePending(phone);
        if (p != null) {
            JSONArray calls = p.optJSONArray("calls");
            for (int i = 0; calls != null && i < calls.length(); i++) {
                JSONObject call = calls.optJSONObject(i);
                if (call == null) continue;
                try { s.addOutbox(call.put("person_id", personId)); } catch (Exception ignore) {}
            }
        }
        cancel(ctx, phone);
    }

    /** 알림 "아님" → pending 폐기 + 알림 제거. */
    static void notPerson(Context ctx, String phone) {
        Store s = Store.get(ctx);
        s.takePending(phone);
        cancel(ctx, phone);
    }

    // --- 알림 액션 ---

    static void ask(Context ctx, String phone, String name, JSONObject call, boolean quiet) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        channels(nm);
        int id = notifId(phone);
        // 본문·"기록" → AskActivity, "아님" → AskReceiver.
        Intent open = new Intent(ctx, Rel.cls(ctx, AskActivity.class))
                .putExtra("phone", phone)
                .putExtra("name", name == null ? "" : name)
                .putExtra("call", call == null ? "" : call.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both PendingIntents reuse the per-phone id as request code; with FLAG_UPDATE_CURRENT,
        // prompting the same phone again replaces the extras with the newest call instead of
        // creating a second intent.
        PendingIntent piOpen = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent piNot = PendingIntent.getBroadcast(ctx, id,
                new Intent(ctx, Rel.cls(ctx, AskReceiver.class)).setAction("app.relrecord.NOT_PERSON")
                        .putExtra("phone", phone),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String who = (name != null && !name.isEmpty()) ? name + " · " + pretty(phone) : pretty(phone);
        String body = call != null ? " · " + callLine(call) : "";
        // The quiet flag selects the low-importance channel, which repost uses so restored prompts
        // do not alert again.
        Notification n = new Notification.Builder(ctx, quiet ? CH_QUIET : CH_ASK)
                .setSmallIcon(R.drawable.rel_ic_notify)
                .setColor(0xFFA35A3C)
                .setContentTitle("다시 연락할 사람인가요?")
                .setContentText(who + body)
                .setContentIntent(piOpen)
                .addAction(new Notification.Action.Builder(null, "기록", piOpen).build())
                .addAction(new Notification.Action.Builder(null, "아님", piNot).build())
                .setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .build();
        // A SecurityException from notify is swallowed so the caller's scan loop keeps going.
        try { nm.notify(id, n); } catch (SecurityException ignore) {}
    }

    private static void channels(NotificationManager nm) {
        // Channels are created on every post so they exist before a notification references them.
        NotificationChannel ask = new NotificationChannel(CH_ASK, "기록할 사람인가요?",
                NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(ask);
        nm.createNotificationChannel(new NotificationChannel(CH_QUIET, "기록할 사람인가요? (다시 알림)",
                NotificationManager.IMPORTANCE_LOW));
    }

    /** 토큰 만료 고지 — 하루 1회, RelScreen이 보이고 있으면 생략. */
    static void loginNotice(Context ctx) {
        Store s = Store.get(ctx);
        if (!s.expired() || RelScreen.visible) return;
        long now = System.currentTimeMillis();
        // 86,400,000 ms is 24 hours; the timestamp is saved only after notify succeeds, so a
        // failed post can retry on the next run.
        if (now - s.loginNoticeAt() < 86_400_000L) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (nm == null || launch == null) return;
        channels(nm);
        PendingIntent pi = PendingIntent.getActivity(ctx, LOGIN_NOTICE_ID,
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, CH_ASK)
                .setSmallIcon(R.drawable.rel_ic_notify)
                .setColor(0xFFA35A3C)
                .setContentTitle("관계 기록 로그인이 풀렸어요")
                .setContentText("눌러서 다시 로그인하세요.")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        try { nm.notify(LOGIN_NOTICE_ID, n); s.setLoginNoticeAt(now); } catch (SecurityException ignore) {}
    }

    static void cancelLoginNotice(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(LOGIN_NOTICE_ID);
    }

    /** 사라진 묻기 알림 복구 — 지금 떠 있지 않은 pending만 조용한 알림으로 재발행. */
    static void repost(Context ctx) {
        if (Rel.quiet(ctx)) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Set<Integer> shown = new HashSet<>();
        // If active notifications cannot be read, shown stays empty and every pending phone is
        // reposted, replacing any prompt with the same id.
        try {
            for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications())
                shown.add(sbn.getId());
        } catch (Exception ignore) {}
        Store s = Store.get(ctx);
        JSONObject p = s.pending();
        for (String phone : Store.keys(p)) {
            if (shown.contains(notifId(phone))) continue;
            JSONObject e = p.optJSONObject(phone);
            JSONArray calls = e == null ? null : e.optJSONArray("calls");
            // The prompt shows the most recent stored call, or no call line when the list is
            // missing or empty.
            JSONObject last = (calls == null || calls.length() == 0) ? null
                    : calls.optJSONObject(calls.length() - 1);
            ask(ctx, phone, e == null ? "" : e.optString("name"), last, true);
        }
    }

    static void cancel(Context ctx, String phone) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(notifId(phone));
    }

    private static int notifId(String phone) {
        // Maps a phone to 1000..100999. For example, a hashCode of -12345 gives -12345 % 100000 =
        // -12345, abs 12345, id 13345. Different numbers can share an id and then share one
        // prompt.
        return 1000 + Math.abs(phone.hashCode() % 100_000);
    }

    // --- 유틸 ---

    static String dir(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE: return "in";
            case CallLog.Calls.OUTGOING_TYPE: return "out";
            // Rejected and blocked calls count as missed, so scan never prompts for them.
            case CallLog.Calls.MISSED_TYPE:
            case CallLog.Calls.REJECTED_TYPE:
            case CallLog.Calls.BLOCKED_TYPE:  return "missed";
            default:                          return null;
        }
    }

    /** 전화번호 정규화 — 숫자만. +82 국내번호도 0-형식으로 통일. */
    static String norm(String raw) {
        if (raw == null) return "";
        // Example: "+82 10-1234-5678" becomes "821012345678", which has 12 digits and starts with
        // 82, so it ends as "01012345678".
        String d = raw.replaceAll("[^0-9]", "");
        if (d.startsWith("82") && d.length() >= 11) d = "0" + d.substring(2);
        return d;
    }

    static String pretty(String d) {
        // Examples: "01012345678" becomes "010-1234-5678", "0212345678" becomes "02-1234-5678",
        // and "0311234567" becomes "031-123-4567". Any other length is returned unchanged.
        if (d.length() == 11) return d.substring(0, 3) + "-" + d.substring(3, 7) + "-" + d.substring(7);
        if (d.length() == 10 && d.startsWith("02"))
            return "02-" + d.substring(2, 6) + "-" + d.substring(6);
        if (d.length() == 10) return d.substring(0, 3) + "-" + d.substring(3, 6) + "-" + d.substring(6);
        return d;
    }

    /** 묻기 카드 본문 — 통화 방향 + 통화 시간 한 줄. dur=0 → 방향만. */
    static String callLine(JSONObject call) {
        String dir = call.optString("dir");
        int dur = call.optInt("dur");
        String head = "in".equals(dir) ? "받은 전화" : "out".equals(dir) ? "건 전화" : "못 받은 전화";
        if (dur <= 0) return head;
        // Example: dur 125 gives "2분 5초" and dur 45 gives "45초".
        String t = dur >= 60 ? (dur / 60) + "분 " : "";
        return head + " " + t + (dur % 60) + "초";
    }

    static String iso(long ms) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; it uses the
        // device's default time zone and writes its offset with XXX.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(ms));
    }

    /** READ_CONTACTS 있을 때만 시도, 없거나 못 찾으면 "" (알림에 번호만). */
    static String contactName(Context ctx, String phone) {
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Only the first matching contact's display name is used.
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignore) {}
        return "";
    }

    /** 연락처 전체 전화번호(정규화, 7자리 이상). 권한 없으면 빈 Set. */
    static Set<String> contactPhones(Context ctx) {
        Set<String> out = new HashSet<>();
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return out;
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String p = norm(c.getString(0));
                // Same 7-digit minimum as scan, and the Set collapses numbers that normalize to
                // the same digits.
                if (p.length() >= 7) out.add(p);
            }
        } catch (Exception ignore) {}
        return out;
    }
}
