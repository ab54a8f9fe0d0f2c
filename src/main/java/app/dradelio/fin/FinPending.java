/*
 * Keeps pending auto-entries in private SharedPreferences as two JSON arrays: list holds the items
 * shown to the user until removed, and recent holds amount and time pairs used to fold repeats.
 * add filters and extends both arrays in one edit, while listJson, count and remove read or
 * rewrite list. Every public method is static synchronized on the class, so read-modify-write
 * steps never interleave within the process.
 */
package app.dradelio.fin;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 자동 예비 기록 저장소(중복 묶음 포함) — SharedPreferences에 JSON 배열로 둡니다.
 * <ul><li>list: 목록에 띄울 예비 항목들(지울 때까지 유지)</li>
 *     <li>recent: 최근 2분의 (금액,시각) — 같은 금액이 짧은 시간에 두 번 오면 한 건으로 묶음</li></ul>
 *
 * <p>상한을 둬서 무한히 쌓이지 않게 하고, 접근은 static 락으로 직렬화해요.</p>
 */
public final class FinPending {
    private FinPending() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("fin_pending", Context.MODE_PRIVATE);
    }

    private static JSONArray read(Context c, String key) {
        try {
            // A missing key reads as an empty array, and unparseable stored text also yields an
            // empty array, which the next write replaces.
            return new JSONArray(sp(c).getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** 같은 금액을 한 건으로 묶는 시간(2분). */
    private static final long SAME_MS = 120_000L;
    /**
     * Upper bound on list; add trims the oldest entries beyond it.
     */
    private static final int  MAX = 50;

    /** 예비 항목을 추가하고 만든 항목을 돌려줍니다. 중복이면 null. */
    public static synchronized JSONObject add(Context c, FinParse.Hit hit,
                                              long now, boolean viaCard) {
        try {
            JSONArray recent = read(c, "recent");
            JSONArray keep = new JSONArray();
            boolean dup = false;
            // Entries more than SAME_MS away are dropped from recent here. For example, 10000
            // arriving at 1,000,000 ms against a recent 10000 at 900,000 ms is 100,000 ms apart,
            // within 120,000, so it counts as a duplicate.
            for (int i = 0; i < recent.length(); i++) {
                JSONObject r = recent.getJSONObject(i);
                if (Math.abs(now - r.getLong("t")) <= SAME_MS) {
                    keep.put(r);
                    if (r.getLong("a") == hit.amount) {
                        dup = true;
                    }
                }
            }
            if (dup) {
                // On a duplicate the pruned recent is still saved, but the new time is not added,
                // so the window stays measured from the first arrival.
                sp(c).edit().putString("recent", keep.toString()).apply();
                return null;
            }
            keep.put(new JSONObject().put("a", hit.amount).put("t", now));

            JSONArray list = read(c, "list");
            // id starts at now and rises past every existing id. With ids 5000 and 5001 and
            // now=5000, the new id is 5002, so ids stay unique even when times collide.
            long id = now;
            for (int i = 0; i < list.length(); i++) {
                id = Math.max(id, list.getJSONObject(i).getLong("id") + 1);
            }
            JSONObject item = new JSONObject()
                    .put("id", id).put("kind", hit.kind).put("amount", hit.amount)
                    .put("name", hit.name).put("t", now).put("card", viaCard);
            list.put(item);
            while (list.length() > MAX) {
                list.remove(0); // 앞(오래된 것)부터 정리
            }
            // Both arrays are written in one apply, so list and recent change together; any JSON
            // error before this leaves storage untouched and returns null.
            sp(c).edit().putString("list", list.toString())
                    .putString("recent", keep.toString()).apply();
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized String listJson(Context c) {
        return read(c, "list").toString();
    }

    public static synchronized int count(Context c) {
        return read(c, "list").length();
    }

    public static synchronized void remove(Context c, long id) {
        try {
            JSONArray list = read(c, "list");
            JSONArray next = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                // Every item whose id matches is dropped; an unknown id rewrites the same list.
                if (list.getJSONObject(i).getLong("id") != id) {
                    next.put(list.getJSONObject(i));
                }
            }
            sp(c).edit().putString("list", next.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
