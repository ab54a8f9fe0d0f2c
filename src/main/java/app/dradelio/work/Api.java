/*
 * Every call to the work server goes through request, which sends the stored hs= session cookie
 * with each request to Work.BASE and returns the status with the body as text. PATCH, which
 * HttpURLConnection refuses as a method, is sent as POST with an X-HTTP-Method-Override header.
 * load fetches the signed-in user's name and tasks: null when there is no session or the server
 * refuses it, and an exception when the server can't be reached, so callers fall back to their
 * offline copies.
 */
package app.dradelio.work;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/* 업무 서버 호출 — 세션 쿠키는 "todohub" 설정에 둔다 */
public final class Api {
    private static final String PREFS = "todohub", COOKIE = "cookie";

    private Api() {}

    public static final class Result {
        public final int status;
        public final String body;

        Result(int status, String body) { this.status = status; this.body = body; }
    }

    /* 로그인한 사람 이름과 그 사람이 주고받은 할 일 전부 */
    public static final class State {
        public final String name;
        public final JSONArray tasks;

        State(String name, JSONArray tasks) { this.name = name; this.tasks = tasks; }
    }

    public static Result get(Context c, String path) throws Exception { return request(c, "GET", path, null); }

    public static Result post(Context c, String path, String body) throws Exception { return request(c, "POST", path, body); }

    /* path 는 Work.BASE 뒤에 붙는다. body 가 null 이면 본문 없이 보낸다 */
    public static Result request(Context c, String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Work.BASE + path).openConnection();
        try {
            // HttpURLConnection 은 PATCH 를 모른다 — POST 로 보내고 헤더로 알린다
            if ("PATCH".equals(method)) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else conn.setRequestMethod(method);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            String cookie = cookie(c);
            if (!cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = conn.getResponseCode();
            // 4xx/5xx 본문은 오류 스트림에 있다 — 본문이 없으면 null
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) try (InputStream i = in) { text = new String(i.readAllBytes(), StandardCharsets.UTF_8); }
            return new Result(status, text);
        } finally {
            conn.disconnect();
        }
    }

    /* 쿠키가 없거나 서버가 세션을 거절하면 null, 연결이 안 되면 예외 */
    public static State load(Context c) throws Exception {
        if (!hasCookie(c)) return null;
        Result r = get(c, "/api/state");
        if (r.status == 401) return null;
        if (r.status != 200) throw new Exception("state " + r.status);
        JSONObject o = new JSONObject(r.body);
        JSONArray tasks = o.optJSONArray("tasks");
        return new State(o.getString("name"), tasks == null ? new JSONArray() : tasks);
    }

    public static boolean hasCookie(Context c) { return cookie(c).startsWith("hs="); }

    /* pair 는 "hs=값" 한 쌍 */
    public static void setCookie(Context c, String pair) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(COOKIE, pair == null ? "" : pair).apply();
    }

    private static String cookie(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(COOKIE, "");
    }
}
