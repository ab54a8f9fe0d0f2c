/*
 * Part of the stand-in server (see Server): the RPG server's functions, POST /rest/v1/rpc/FN with
 * JSON arguments, answered from the "rpg" data:
 * {"users": {"NAME": {"token", "rel_token", "web_token", "owner", "packs": {pack: state},
 *   "to_check", "tasks": [{id, title, due, remind, requester, important, done}],
 *   "days": [[date, area, tag]]}},
 *  "joins": {nick: "waiting" | "approved" | "rejected"},
 *  "release": {version_code, version_name, apk}}.
 * A p_token that no user holds gets 401. "Today" is the server's date in Seoul.
 */
package standin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RpgHost implements Server.Host {
    @Override
    public Server.Reply handle(Server.Request r, Server s) throws Exception {
        if (!r.path.startsWith("/rest/v1/rpc/")) return Server.Reply.text(404, "not here");
        String fn = r.path.substring("/rest/v1/rpc/".length());
        JSONObject args = r.json();
        JSONObject db = s.data("rpg");
        // 가계부 기록 함수는 RpgMoney 가 맡는다.
        if (fn.startsWith("rpg_money_")) return RpgMoney.handle(fn, args, db);
        // 토큰 없이 부르는 함수
        if (fn.equals("rpg_join_status")) {
            JSONObject joins = db.optJSONObject("joins");
            String st = joins == null ? "" : joins.optString(args.optString("p_nick"), "");
            return ok(new JSONObject().put("status", st.isEmpty() ? "none" : st));
        }
        if (fn.equals("rpg_version")) {
            JSONObject rel = db.optJSONObject("release");
            if (rel == null) return ok(new JSONObject().put("version_code", 0));
            int code = rel.optInt("version_code");
            return ok(new JSONObject().put("version_code", code)
                    .put("version_name", rel.optString("version_name"))
                    .put("url", "https://rpg-web.example/app-" + code + ".apk"));
        }
        String name = userOf(db, args.optString("p_token"));
        if (name == null) return Server.Reply.json(401, new JSONObject().put("message", "invalid token"));
        JSONObject u = db.getJSONObject("users").getJSONObject(name);
        String today = LocalDate.now(ZoneId.of("Asia/Seoul")).toString();
        switch (fn) {
            case "rpg_home": {
                JSONArray open = new JSONArray();
                JSONArray tasks = u.optJSONArray("tasks");
                for (int i = 0; tasks != null && i < tasks.length(); i++)
                    if (!tasks.getJSONObject(i).optBoolean("done")) open.put(tasks.getJSONObject(i));
                return ok(new JSONObject().put("name", name).put("tasks", open)
                        .put("to_check", u.optInt("to_check")));
            }
            case "rpg_days": {
                List<JSONArray> rows = new ArrayList<>();
                JSONArray days = u.optJSONArray("days");
                for (int i = 0; days != null && i < days.length(); i++) rows.add(days.getJSONArray(i));
                rows.sort((a, b) -> a.optString(0).compareTo(b.optString(0)));
                return ok(new JSONObject().put("today", today).put("rows", new JSONArray(rows)));
            }
            case "rpg_me": {
                int pending = 0;
                JSONObject joins = db.optJSONObject("joins");
                if (joins != null) for (Iterator<String> it = joins.keys(); it.hasNext(); )
                    if ("waiting".equals(joins.optString(it.next()))) pending++;
                JSONObject packs = u.optJSONObject("packs");
                return ok(new JSONObject().put("owner", u.optBoolean("owner"))
                        .put("pending", u.optBoolean("owner") ? pending : 0)
                        .put("packs", packs == null ? new JSONObject() : packs));
            }
            case "rpg_task_done": {
                JSONArray tasks = u.optJSONArray("tasks");
                for (int i = 0; tasks != null && i < tasks.length(); i++) {
                    JSONObject t = tasks.getJSONObject(i);
                    if (!t.optString("id").equals(args.optString("p_id"))) continue;
                    if (t.optBoolean("done")) return ok(fail("이미 완료한 퀘스트예요"));
                    t.put("done", true);
                    // 완료한 퀘스트는 오늘의 「일」 기록이 된다.
                    if (!u.has("days")) u.put("days", new JSONArray());
                    u.getJSONArray("days").put(new JSONArray().put(today).put("일").put(t.optString("title")));
                    return ok(new JSONObject().put("ok", true));
                }
                return ok(fail("없는 퀘스트예요"));
            }
            case "rpg_rel_token":
                return ok(new JSONObject().put("token", u.optString("rel_token")));
            case "rpg_web_token": {
                // 웹 화면용 토큰이 없으면 새로 내주고 기억한다.
                if (u.optString("web_token").isEmpty()) u.put("web_token", "web-" + name + "-" + System.nanoTime());
                return ok(new JSONObject().put("token", u.optString("web_token")));
            }
            default:
                return Server.Reply.json(404, new JSONObject().put("error", "no function " + fn));
        }
    }

    // 그 토큰을 가진 사용자 이름, 없으면 null
    static String userOf(JSONObject db, String token) {
        JSONObject users = db.optJSONObject("users");
        if (users == null || token == null || token.isEmpty()) return null;
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            String n = it.next();
            JSONObject u = users.optJSONObject(n);
            if (u != null && token.equals(u.optString("token"))) return n;
        }
        return null;
    }

    private static JSONObject fail(String error) throws Exception {
        return new JSONObject().put("ok", false).put("error", error);
    }

    private static Server.Reply ok(JSONObject o) { return Server.Reply.json(200, o); }
}
