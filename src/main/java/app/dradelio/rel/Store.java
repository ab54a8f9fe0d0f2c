package app.dradelio.rel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

final class Store {
    private Store() {}

    static Store get(Context c) { return new Store(); }

    static Iterable<String> keys(JSONObject o) { return new HashSet<>(); }

    String token() { return ""; }
    void setToken(String t) {}
    void expire() {}
    boolean expired() { return false; }
    long lastTs() { return 0; }
    void setLastTs(long t) {}
    JSONObject people() { return new JSONObject(); }
    void setPeople(JSONObject m) {}
    Set<String> excluded() { return new HashSet<>(); }
    void exclude(String phone) {}
    void unexclude(String phone) {}
    int excludeAll(Set<String> phones) { return 0; }
    JSONArray outbox() { return new JSONArray(); }
    void addOutbox(JSONObject call) {}
    void removeSent(Set<String> keys) {}
    void setLastSent(long t) {}
    JSONObject pending() { return new JSONObject(); }
    void addPending(String phone, String name, JSONObject call) {}
    JSONObject takePending(String phone) { return null; }
    void addPersonPhone(String phone, String personId, String name) {}
    long loginNoticeAt() { return 0; }
    void setLoginNoticeAt(long t) {}
    void addNamePush(String phone) {}
    String nameAsks() { return "[]"; }
    void namePick(String phone, String pick) {}
    String nameLogs() { return "[]"; }
    void setAreas(String areas) {}
}
