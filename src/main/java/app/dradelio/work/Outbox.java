/*
 * Keeps pending task and idea writes as a JSON array under "items" in private SharedPreferences
 * and sends them to the server in queue order from a JobScheduler job. `add` appends an item and
 * schedules the flush job at once. `flush` walks the queue under its own lock and posts each item,
 * then `removeSent` drops the item and records the server id under "sent", which `realId` reads
 * back by temporary id. `setRemind` can still change a waiting item's reminder. If that change
 * lands while the POST is in flight, `removeSent` returns it and `flush` follows up with a PATCH.
 * Anything left after a pass is retried five minutes later.
 */
package app.dradelio.work;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

// 로컬 대기열 — 낙관적 업데이트용. 실제 전송은 JobScheduler 작업이 해요.
// 작업은 시스템이 기억하니 화면 생명주기와 무관해요.
final class Outbox {
  private static final String PREFS = "todohub-outbox";
  /**
   * Scheduling always uses this one id, so JobScheduler replaces any pending flush job instead of
   * stacking a new job for each `add`.
   */
  static final int FLUSH_JOB_ID = 2;
  // flush는 여러 곳에서 불릴 수 있어요 — 한 번에 하나만 돌게 하는 자물쇠예요.
  private static final Object FLUSH_LOCK = new Object();

  private Outbox() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static synchronized JSONArray items(Context c) {
    // A missing or unparsable stored value reads as an empty array rather than throwing.
    try { return new JSONArray(prefs(c).getString("items", "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  static synchronized void add(Context c, String body) {
    try {
      JSONArray a = items(c);
      a.put(new JSONObject(body));
      // `commit` writes synchronously, so the item is on disk before the flush job below can read
      // the queue.
      prefs(c).edit().putString("items", a.toString()).commit();
    } catch (Exception ignored) {}
    // Runs even when `body` failed to parse, so an earlier backlog still gets a send attempt.
    scheduleFlush(c, 0);
  }

  // 전송을 기다리는 항목의 알림 시각을 대기열 안에서 바꿔요. 곧 POST가 그 시각을
  // 실어 가요. 이미 전송돼 대기열에 없으면 false를 돌려줘요.
  static synchronized boolean setRemind(Context c, String tmp, String remind) {
    JSONArray a = items(c);
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      // Matches on the "tmp" field, and only the first item with that value is changed.
      if (o != null && tmp.equals(o.optString("tmp"))) {
        try { o.put("remind", remind); } catch (Exception ignored) {}
        prefs(c).edit().putString("items", a.toString()).commit();
        return true;
      }
    }
    return false;
  }

  // 보내기가 끝난 가짜 id의 실제 id.
  static synchronized String realId(Context c, String tmp) {
    // Returns "" when the id is unknown: not sent yet, evicted from the 30-entry map, or an idea,
    // which never records a real id.
    try { return new JSONObject(prefs(c).getString("sent", "{}")).optString(tmp, ""); }
    catch (Exception e) { return ""; }
  }

  // 큐를 고치는 메서드는 모두 같은 클래스 자물쇠를 잡아요 — 섞이면 한쪽이 바꾼 시각이
  // 소리도 없이 사라져요.
  private static synchronized String removeSent(Context c, JSONObject o, String realId) {
    String tmp = o.optString("tmp");
    JSONArray a = items(c), left = new JSONArray();
    String lastRemind = null;
    for (int i = 0; i < a.length(); i++) {
      JSONObject x = a.optJSONObject(i);
      if (x == null) continue;
      if (tmp.equals(x.optString("tmp"))) {
        String r = x.optString("remind", "");
        // Example: the item was queued and posted with "09:00", and `setRemind` changed it to
        // "10:00" during the POST, so "10:00" is returned; an unchanged time leaves null.
        if (!r.equals(o.optString("remind", ""))) lastRemind = r;  // 보내는 사이 바뀐 시각만
      } else left.put(x);
    }
    SharedPreferences.Editor ed = prefs(c).edit().putString("items", left.toString());
    if (realId != null && !realId.isEmpty()) {
      try {
        JSONObject sent = new JSONObject(prefs(c).getString("sent", "{}"));
        sent.put(tmp, realId);
        while (sent.length() > 30) sent.remove(sent.keys().next());
        ed.putString("sent", sent.toString());
      } catch (Exception ignored) {}
    }
    // One commit stores the shortened queue and the updated "sent" map together.
    ed.commit();
    return lastRemind;
  }

  static void scheduleFlush(Context c, long delayMs) {
    try {
      c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(
          FLUSH_JOB_ID, new ComponentName(c, Work.cls(c, SyncJob.class)))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setMinimumLatency(delayMs)
          .setPersisted(true)  // 재부팅 후에도 — 미전송 기록을 잃지 않아요
          .build());
    } catch (Exception ignored) {}
  }

  static boolean flush(Context c) {
    // This lock is separate from the class monitor, so `add` and `setRemind` keep working while a
    // flush waits on the network.
    synchronized (FLUSH_LOCK) { return flushLocked(c); }
  }

  // 순서대로 보내요. 어느 하나가 전송 실패면 멈추고, 남은 게 있으면 나중에 다시 예약해요.
  private static boolean flushLocked(Context c) {
    // Works on a snapshot; items added during the pass are caught by the re-read at the end.
    JSONArray a = items(c);
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o == null) continue;
      boolean isIdea = "idea".equals(o.optString("kind"));
      try {
        JSONObject body = new JSONObject();
        // Ideas send only text and place to /api/idea; tasks send the text as "title" plus remind
        // and due.
        if (isIdea) body.put("text", o.optString("text")).put("place", o.optString("place"));
        else body.put("title", o.optString("text")).put("place", o.optString("place"))
            .put("remind", o.optString("remind", "")).put("due", o.optString("due", ""));
        Api.Result r = Api.post(c, isIdea ? "/api/idea" : "/api/tasks", body.toString());
        // 5xx/401은 "못 보냄", 4xx는 규칙(DB) 거부 — 둘은 달라요. 거부를 재시도하면
        // 무한 루프입니다.
        if (r.status >= 500 || r.status == 401) break;
        String realId = "";
        // Only successful task posts yield an id, read from `task.id`; a body that fails to parse
        // throws into the catch, which ends the pass with the item still queued.
        if (r.status < 400 && !isIdea)
          realId = new JSONObject(r.body).getJSONObject("task").optString("id");
        // Runs for both success and a 4xx rejection, so a rejected item leaves the queue instead
        // of being retried.
        String lastRemind = removeSent(c, o, realId);
        if (r.status >= 400) {
          String why = ""; try { why = new JSONObject(r.body).optString("error"); } catch (Exception ignored) {}
          Notifier.show(c, Notifier.CH_WORK, "fail:" + o.optString("tmp"),
              "적은 것을 저장하지 못했어요", o.optString("text") + " — " + why);
        } else if (lastRemind != null && !realId.isEmpty())
          // 가는 길에 시각이 바뀐 게 있으면 한 번의 PATCH가 실제 id로 따라잡아요.
          Api.request(c, "PATCH", "/api/tasks", new JSONObject()
              .put("id", realId).put("remind", lastRemind).toString());
      } catch (Exception e) { break; }
    }
    // Re-reads the stored queue, so items that failed or arrived mid-pass trigger a retry in
    // 300,000 ms, which is five minutes.
    boolean left = items(c).length() > 0;
    if (left) scheduleFlush(c, 300_000);
    return left;
  }
}
