/*
 * Part of the stand-in server (see Server): https://spirit-sync.example, the spirit site. Data
 * ("spirit"): tokens {rpgToken: name} it accepts at login, sessions {prCookie: rpgToken} it has
 * issued, records [{id, text, via, at, name}] saved so far. /api/login?rpg=1 trades a known token
 * for a new pr= session cookie; /api/me tells whether the pr= cookie is a live session; POST
 * /api/records saves a record for a live session and refuses others with 401; / is the page,
 * listing the session's records.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpiritHost implements Server.Host {
    @Override
    public Server.Reply handle(Server.Request r, Server s) throws Exception {
        JSONObject d = s.data("spirit");
        String name = name(d, r);
        if (r.path.equals("/api/login") && r.method.equals("POST")) {
            String token = r.json().optString("token", "");
            JSONObject tokens = d.optJSONObject("tokens");
            if (token.isEmpty() || tokens == null || !tokens.has(token))
                return Server.Reply.json(401, new JSONObject().put("error", "unknown token"));
            String pr = java.util.UUID.randomUUID().toString();
            obj(d, "sessions").put(pr, token);
            return Server.Reply.json(200, new JSONObject().put("ok", true))
                    .header("Set-Cookie", "pr=" + pr + "; Path=/; HttpOnly; Secure");
        }
        if (r.path.equals("/api/me")) {
            JSONObject me = new JSONObject().put("loggedIn", name != null);
            if (name != null) me.put("name", name);
            return Server.Reply.json(200, me);
        }
        if (r.path.equals("/api/records") && r.method.equals("POST")) {
            if (name == null) return Server.Reply.json(401, new JSONObject().put("error", "not logged in"));
            JSONObject in = r.json();
            String text = in.optString("text", "").trim();
            if (text.isEmpty()) return Server.Reply.json(400, new JSONObject().put("error", "empty"));
            JSONArray records = d.optJSONArray("records");
            if (records == null) { records = new JSONArray(); d.put("records", records); }
            int id = records.length() + 1;
            records.put(new JSONObject().put("id", id).put("text", text).put("via", in.optString("via", ""))
                    .put("at", in.optLong("at", System.currentTimeMillis())).put("name", name));
            return Server.Reply.json(200, new JSONObject().put("ok", true).put("id", id));
        }
        if (r.path.equals("/") && r.method.equals("GET")) {
            StringBuilder b = new StringBuilder("<!doctype html><meta charset=utf-8><title>영성</title><h1>")
                    .append(r.param("tab") == null ? "영성 기록" : esc(r.param("tab"))).append("</h1>");
            if (name == null) b.append("<p>로그인이 필요해요</p>");
            JSONArray records = d.optJSONArray("records");
            for (int i = 0; name != null && records != null && i < records.length(); i++) {
                JSONObject o = records.getJSONObject(i);
                if (name.equals(o.optString("name"))) b.append("<p>").append(esc(o.optString("text"))).append("</p>");
            }
            return new Server.Reply(200, b.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    "text/html; charset=utf-8");
        }
        return Server.Reply.text(404, "not here");
    }

    /** The name behind the request's pr= cookie, or null when it is no live session. */
    private static String name(JSONObject d, Server.Request r) {
        String pr = r.cookie("pr");
        JSONObject sessions = d.optJSONObject("sessions"), tokens = d.optJSONObject("tokens");
        if (pr == null || sessions == null || tokens == null || !sessions.has(pr)) return null;
        return tokens.optString(sessions.optString(pr), null);
    }

    private static JSONObject obj(JSONObject d, String key) throws Exception {
        JSONObject o = d.optJSONObject(key);
        if (o == null) { o = new JSONObject(); d.put(key, o); }
        return o;
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }
}
