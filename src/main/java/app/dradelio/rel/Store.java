/*
 * Everything the relationship module keeps lives in the private "rel" preferences: the token and
 * its expired mark, the people cache (phone → {id, name}), the call-log timestamp, the outbox, the
 * pending numbers, excluded numbers, and the name-sync state (asks, picks, pushes, logs). JSON
 * values are stored as text. Every change goes through one class lock and commit, because the
 * bridge, the receivers and the call-log run touch the same keys from different threads.
 */
package app.dradelio.rel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** 관계 기록의 저장소 (preferences "rel"). */
final class Store {
    private static final Object LOCK = new Object();
    /** 이름 기록은 최근 50건만 둔다. */
    private static final int LOG_MAX = 50;
    private final SharedPreferences prefs;

    private Store(Context c) { prefs = c.getApplicationContext().getSharedPreferences("rel", Context.MODE_PRIVATE); }

    static Store get(Context c) { return new Store(c); }

    /** JSONObject 의 키들 — 돌면서 고쳐도 되게 복사본. null 이면 빈 목록. */
    static Iterable<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        if (o == null) return out;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    // --- 저장 도우미 ---

    private JSONObject obj(String key) {
        try { return new JSONObject(prefs.getString(key, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    private JSONArray arr(String key) {
        try { return new JSONArray(prefs.getString(key, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    private void put(String key, Object json) { prefs.edit().putString(key, json.toString()).commit(); }

    // --- 토큰 ---

    String token() { return prefs.getString("token", ""); }

    // 새 토큰이면 만료 표시도 지운다. 빈 값은 로그아웃(만료 아님).
    void setToken(String t) {
        synchronized (LOCK) {
            prefs.edit().putString("token", t == null ? "" : t).putBoolean("expired", false).commit();
        }
    }

    /** 서버가 토큰을 거절했다 — 토큰을 지우고 만료로 표시한다. */
    void expire() {
        synchronized (LOCK) { prefs.edit().putString("token", "").putBoolean("expired", true).commit(); }
    }

    boolean expired() { return prefs.getBoolean("expired", false); }

    long loginNoticeAt() { return prefs.getLong("loginNoticeAt", 0); }

    void setLoginNoticeAt(long t) { synchronized (LOCK) { prefs.edit().putLong("loginNoticeAt", t).commit(); } }

    // --- 통화 로그 ---

    long lastTs() { return prefs.getLong("lastTs", 0); }

    void setLastTs(long t) { synchronized (LOCK) { prefs.edit().putLong("lastTs", t).commit(); } }

    void setLastSent(long t) { synchronized (LOCK) { prefs.edit().putLong("lastSent", t).commit(); } }

    /** 번호 → {id, name}. */
    JSONObject people() { return obj("people"); }

    void setPeople(JSONObject m) { synchronized (LOCK) { put("people", m); } }

    /** 번호를 인물로 캐시에 넣는다 — 다음 rel_phones 전까지도 바로 등록인물로 잡히게. */
    void addPersonPhone(String phone, String personId, String name) {
        synchronized (LOCK) {
            JSONObject m = people();
            try { m.put(phone, new JSONObject().put("id", personId).put("name", name == null ? "" : name)); }
            catch (Exception ignore) {}
            put("people", m);
        }
    }

    // --- 제외 번호 ---

    Set<String> excluded() {
        Set<String> out = new HashSet<>();
        JSONArray a = arr("excluded");
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    void exclude(String phone) { excludeAll(java.util.Collections.singleton(phone)); }

    void unexclude(String phone) {
        synchronized (LOCK) {
            Set<String> s = excluded();
            if (s.remove(phone)) put("excluded", new JSONArray(s));
        }
    }

    /** 번호들을 제외 목록에 넣고 새로 들어간 수를 돌려준다. */
    int excludeAll(Set<String> phones) {
        synchronized (LOCK) {
            Set<String> s = excluded();
            int added = 0;
            for (String p : phones) if (p != null && !p.isEmpty() && s.add(p)) added++;
            if (added > 0) put("excluded", new JSONArray(s));
            return added;
        }
    }

    // --- 보낼 통화 ---

    JSONArray outbox() { return arr("outbox"); }

    void addOutbox(JSONObject call) {
        synchronized (LOCK) {
            JSONArray a = outbox();
            a.put(call);
            put("outbox", a);
        }
    }

    /** 보낸 키들만 지운다 — 보내는 사이 새로 들어온 통화는 남는다. */
    void removeSent(Set<String> keys) {
        synchronized (LOCK) {
            JSONArray a = outbox(), left = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && !keys.contains(o.optString("key"))) left.put(o);
            }
            put("outbox", left);
        }
    }

    // --- 묻는 중인 번호 ---

    /** 번호 → {name, calls[]}. */
    JSONObject pending() { return obj("pending"); }

    void addPending(String phone, String name, JSONObject call) {
        synchronized (LOCK) {
            JSONObject p = pending();
            try {
                JSONObject e = p.optJSONObject(phone);
                if (e == null) e = new JSONObject().put("calls", new JSONArray());
                e.put("name", name == null ? "" : name);
                e.getJSONArray("calls").put(call);
                p.put(phone, e);
            } catch (Exception ignore) {}
            put("pending", p);
        }
    }

    /** 번호의 대기 항목을 꺼낸다(지운다). 없으면 null. */
    JSONObject takePending(String phone) {
        synchronized (LOCK) {
            JSONObject p = pending();
            Object e = p.remove(phone);
            put("pending", p);
            return e instanceof JSONObject ? (JSONObject) e : null;
        }
    }

    // --- 이름 맞추기 (Names) ---

    /** 서버 이름을 연락처에 써 달라고 한 번호들. */
    void addNamePush(String phone) {
        synchronized (LOCK) {
            JSONObject m = obj("namePush");
            try { m.put(phone, true); } catch (Exception ignore) {}
            put("namePush", m);
        }
    }

    JSONObject namePushes() { return obj("namePush"); }

    void donePush(String phone) {
        synchronized (LOCK) { JSONObject m = obj("namePush"); m.remove(phone); put("namePush", m); }
    }

    /** 이름이 다른 번호들 [{phone, id, server, contact}] (JSON 텍스트). */
    String nameAsks() { return arr("nameAsks").toString(); }

    void setNameAsks(JSONArray a) { synchronized (LOCK) { put("nameAsks", a); } }

    /** 고른 쪽: "s" 서버 이름 유지, "c" 연락처 이름으로. */
    void namePick(String phone, String pick) {
        synchronized (LOCK) {
            JSONObject m = obj("namePick");
            try { m.put(phone, pick); } catch (Exception ignore) {}
            put("namePick", m);
        }
    }

    JSONObject namePicks() { return obj("namePick"); }

    void donePick(String phone) {
        synchronized (LOCK) { JSONObject m = obj("namePick"); m.remove(phone); put("namePick", m); }
    }

    /** "s"를 고른 번호 → 그때의 연락처 이름. 연락처 이름이 또 바뀌면 다시 묻는다. */
    JSONObject nameKept() { return obj("nameKept"); }

    void keepName(String phone, String contact) {
        synchronized (LOCK) {
            JSONObject m = obj("nameKept");
            try { m.put(phone, contact); } catch (Exception ignore) {}
            put("nameKept", m);
        }
    }

    /** 이름 바꾼 기록 [{at, phone, from, to, where}] (JSON 텍스트). */
    String nameLogs() { return arr("nameLogs").toString(); }

    void addNameLog(String phone, String from, String to, String where) {
        synchronized (LOCK) {
            JSONArray a = arr("nameLogs");
            try {
                a.put(new JSONObject().put("at", System.currentTimeMillis()).put("phone", phone)
                        .put("from", from).put("to", to).put("where", where));
            } catch (Exception ignore) {}
            while (a.length() > LOG_MAX) a.remove(0);
            put("nameLogs", a);
        }
    }

    // --- 화면 ---

    void setAreas(String areas) { synchronized (LOCK) { prefs.edit().putString("areas", areas == null ? "" : areas).commit(); } }
}
