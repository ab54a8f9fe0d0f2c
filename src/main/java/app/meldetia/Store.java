/*
 * Keeps the sign-in token, a cached server summary, a waiting nickname and seen markers in one
 * private preference file behind a lazy singleton. wipePrefs resets those values and clears
 * related preference files, and wipeWeb removes web cookies and storage before asking the widget
 * and background work to refresh.
 */
package app.meldetia;

import app.dradelio.work.Work;

/** 토큰과 서버 요약 캐시. */
final class Store {

    /**
     * Created once, so the first caller's application context backs it for the whole process.
     */
    private static Store one;
    private final android.content.SharedPreferences prefs;

    private Store(android.content.Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("rpg", 0);
    }

    /**
     * Synchronized so concurrent first calls, such as from SignIn's background threads, create one
     * instance.
     */
    static synchronized Store get(android.content.Context ctx) {
        if (one == null) one = new Store(ctx);
        return one;
    }

    String token() { return prefs.getString("token", ""); }

    void setToken(String t) {
        android.content.SharedPreferences.Editor ed = prefs.edit().putString("token", t == null ? "" : t);
        // Clearing the token drops the cached summary in the same edit.
        if (t == null || t.isEmpty()) ed.remove("summary");
        ed.apply();
    }

    String waitNick() { return prefs.getString("wait", ""); }

    void setWait(String nick) {
        prefs.edit().putString("wait", nick == null ? "" : nick).apply();
    }

    int seenPending() { return prefs.getInt("seenPending", 0); }

    void setSeenPending(int n) { prefs.edit().putInt("seenPending", n).apply(); }

    /**
     * Missing and null values both read back as "{}".
     */
    String seenPacks() { return prefs.getString("seenPacks", "{}"); }

    void setSeenPacks(String s) { prefs.edit().putString("seenPacks", s == null ? "{}" : s).apply(); }

    /** 저장된 값을 지운다. outbox가 참이면 보낼 목록도 지운다. */
    static void wipePrefs(android.content.Context ctx, boolean outbox) {
        // The token is overwritten with "", which token() reads like a missing one; the wait
        // nickname is kept.
        android.content.Context app = ctx.getApplicationContext();
        get(app).prefs.edit().putString("token", "").remove("summary")
                .remove("seenPending").remove("seenPacks").apply();
        for (String n : new String[]{"rpg-widget", "todohub", "todohub-notify",
                "todohub-widget", "todohub-cal", "rel"}) {
            app.getSharedPreferences(n, 0).edit().clear().apply();
        }
        // The outbox survives unless outbox is true.
        if (outbox) app.getSharedPreferences("todohub-outbox", 0).edit().clear().apply();
    }

    /** 웹 세션을 치운다. */
    static void wipeWeb(android.content.Context ctx) {
        android.content.Context app = ctx.getApplicationContext();
        try {
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            // The null callback discards the result; flush then persists the cleared store.
            cm.removeAllCookies(null);
            cm.flush();
            android.webkit.WebStorage.getInstance()
                    .deleteOrigin("https://rpg-web.example");
        } catch (Exception e) { /* 웹뷰가 안 올라왔어도 아쉬울 것 없다 */ }
        // 위젯을 다시 그린다.
        Widget.draw(app);
        // Both refreshes run even if web cleanup failed.
        try { Work.refresh(app); } catch (Exception ignored) {}
    }

    String summary() { return prefs.getString("summary", ""); }

    void setSummary(String json) { prefs.edit().putString("summary", json == null ? "" : json).apply(); }
}
