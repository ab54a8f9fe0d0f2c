/*
 * Part of the stand-in server (see Server): the work server, both tasks-backend.example (Work.BASE,
 * the API) and tasks.example (the web page's login), answered from the "work" data:
 * {"logins": {RPG token: name}, "sessions": {hs value: name}, "tasks": [{id, title, status,
 * assignee, requester, due, remind, important, place}], "ideas": [], "pushTokens": {name: token},
 * "recordings": {id: {...}}, "down": true to answer 503 like a server that is down}.
 * A session it never issued gets 401. POST with X-HTTP-Method-Override: PATCH counts as PATCH.
 */
package standin;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkHost implements Server.Host {
    @Override
    public Server.Reply handle(Server.Request r, Server s) throws Exception {
        JSONObject db = s.data("work");
        if (db.optBoolean("down")) return Server.Reply.text(503, "down");
        String method = "POST".equals(r.method) && r.header("X-HTTP-Method-Override") != null
                ? r.header("X-HTTP-Method-Override") : r.method;
        if (r.host.equals("tasks.example")) {
            if ("POST".equals(method) && r.path.equals("/api/login") && "1".equals(r.param("rpg"))) return login(r, db);
            return Server.Reply.text(404, "not here");
        }
        // 올린 녹음 파일 — 주소는 녹음 시작 때 서버가 준 것
        if ("PUT".equals(method) && r.path.equals("/upload")) {
            JSONObject rec = obj(db, "recordings").optJSONObject(String.valueOf(r.param("id")));
            if (rec == null) return Server.Reply.text(404, "no such upload");
            rec.put("bytes", r.bytes.length);
            return Server.Reply.text(200, "stored");
        }
        String me = obj(db, "sessions").optString(String.valueOf(r.cookie("hs")), null);
        if (me == null) return err(401, "로그인이 필요해요");
        String key = method + " " + r.path;
        switch (key) {
            case "GET /api/me":
                return Server.Reply.json(200, new JSONObject().put("name", me));
            case "GET /api/state": {
                JSONArray mine = new JSONArray(), all = arr(db, "tasks");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject t = all.getJSONObject(i);
                    if (me.equals(t.optString("assignee")) || me.equals(t.optString("requester"))) mine.put(t);
                }
                return Server.Reply.json(200, new JSONObject().put("name", me).put("tasks", mine));
            }
            case "POST /api/tasks": {
                JSONObject b = r.json();
                if (b.optString("title").trim().isEmpty()) return err(400, "제목이 비어 있어요");
                JSONObject t = new JSONObject().put("id", "t" + next(db)).put("title", b.optString("title"))
                        .put("status", "할 일").put("assignee", me).put("requester", me)
                        .put("due", b.optString("due")).put("remind", b.optString("remind"))
                        .put("place", b.optString("place")).put("important", false);
                arr(db, "tasks").put(t);
                return Server.Reply.json(200, new JSONObject().put("task", t));
            }
            case "PATCH /api/tasks": {
                JSONObject b = r.json(), t = task(db, b.optString("id"), me);
                if (t == null) return err(404, "없는 일이에요");
                for (String f : new String[]{"title", "remind", "due", "place", "important"})
                    if (b.has(f)) t.put(f, b.get(f));
                return Server.Reply.json(200, new JSONObject().put("task", t));
            }
            case "POST /api/task-status": {
                JSONObject b = r.json(), t = task(db, b.optString("id"), me);
                if (t == null || !me.equals(t.optString("assignee"))) return err(404, "없는 일이에요");
                if (!"done".equals(b.optString("action"))) return err(400, "모르는 동작이에요");
                // 내가 나에게 맡긴 일은 끝, 남이 맡긴 일은 그 사람의 확인을 기다린다
                t.put("status", me.equals(t.optString("requester")) ? "완료" : "다 했어요");
                return Server.Reply.json(200, new JSONObject().put("task", t));
            }
            case "POST /api/idea": {
                JSONObject b = r.json();
                if (b.optString("text").trim().isEmpty()) return err(400, "내용이 비어 있어요");
                JSONObject idea = new JSONObject().put("id", "i" + next(db)).put("text", b.optString("text"))
                        .put("place", b.optString("place")).put("by", me);
                arr(db, "ideas").put(idea);
                return Server.Reply.json(200, new JSONObject().put("idea", idea));
            }
            case "POST /api/push-token": {
                String token = r.json().optString("token");
                if (token.isEmpty()) return err(400, "토큰이 없어요");
                obj(db, "pushTokens").put(me, token);
                return Server.Reply.json(200, new JSONObject().put("ok", true));
            }
            case "POST /api/recording":
                return recording(r, db, me);
            default:
                return err(404, "없는 주소예요");
        }
    }

    /* RPG 토큰을 업무 세션으로 바꾼다 — 모르는 토큰은 401 */
    private static Server.Reply login(Server.Request r, JSONObject db) throws Exception {
        String name = obj(db, "logins").optString(r.json().optString("token"), null);
        if (name == null) return err(401, "모르는 토큰이에요");
        String hs = UUID.randomUUID().toString();
        obj(db, "sessions").put(hs, name);
        return Server.Reply.json(200, new JSONObject().put("name", name))
                .header("Set-Cookie", "hs=" + hs + "; Path=/; Max-Age=2592000; HttpOnly; Secure");
    }

    /* action=start 는 업로드 주소를 주고, action=finish 는 파일이 올라온 뒤에만 받는다 */
    private static Server.Reply recording(Server.Request r, JSONObject db, String me) throws Exception {
        JSONObject b = r.json(), recs = obj(db, "recordings");
        if ("start".equals(r.param("action"))) {
            String id = "r" + next(db);
            recs.put(id, new JSONObject(b.toString()).put("by", me).put("status", "started"));
            return Server.Reply.json(200, new JSONObject().put("id", id)
                    .put("uploadUrl", "https://tasks-backend.example/upload?id=" + id));
        }
        if ("finish".equals(r.param("action"))) {
            JSONObject rec = recs.optJSONObject(b.optString("id"));
            if (rec == null || !me.equals(rec.optString("by"))) return err(404, "없는 녹음이에요");
            if (!rec.has("bytes")) return err(409, "파일이 아직 안 올라왔어요");
            rec.put("status", "finished");
            return Server.Reply.json(200, new JSONObject().put("ok", true));
        }
        return err(400, "모르는 동작이에요");
    }

    private static JSONObject task(JSONObject db, String id, String me) throws Exception {
        JSONArray all = arr(db, "tasks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (t.optString("id").equals(id)
                    && (me.equals(t.optString("assignee")) || me.equals(t.optString("requester")))) return t;
        }
        return null;
    }

    private static int next(JSONObject db) throws Exception {
        int n = db.optInt("seq", 100) + 1;
        db.put("seq", n);
        return n;
    }

    private static JSONObject obj(JSONObject db, String k) throws Exception {
        if (db.optJSONObject(k) == null) db.put(k, new JSONObject());
        return db.getJSONObject(k);
    }

    private static JSONArray arr(JSONObject db, String k) throws Exception {
        if (db.optJSONArray(k) == null) db.put(k, new JSONArray());
        return db.getJSONArray(k);
    }

    private static Server.Reply err(int status, String why) throws Exception {
        return Server.Reply.json(status, new JSONObject().put("error", why));
    }
}
