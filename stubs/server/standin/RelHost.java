/*
 * Part of the stand-in server (see Server): the relationship server's functions, POST
 * /rest/v1/rpc/FN with JSON arguments, answered from the "rel" data:
 * {"users": {"NAME": {"token": "R", "pass": "P"}}, "people": [{"id", "owner", "name", "phones"}],
 * "calls": [{"person_id", "dir", "at", "dur", "key", "owner"}]}. A p_token no user holds gets 401.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelHost implements Server.Host {
    @Override
    public Server.Reply handle(Server.Request r, Server s) throws Exception {
        if (!r.path.startsWith("/rest/v1/rpc/")) return Server.Reply.text(404, "not here");
        String fn = r.path.substring("/rest/v1/rpc/".length());
        JSONObject a = r.json();
        JSONObject db = s.data("rel");
        JSONObject users = sub(db, "users");
        if (fn.equals("rel_sign_in")) {
            JSONObject u = users.optJSONObject(a.optString("p_name"));
            if (u == null || !u.optString("pass").equals(a.optString("p_pass")))
                return err(400, "이름이나 비밀번호가 달라요");
            if (u.optString("token").isEmpty()) u.put("token", "rel-" + java.util.UUID.randomUUID());
            return Server.Reply.json(200, new JSONObject().put("token", u.getString("token")));
        }
        String owner = null;
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            String n = it.next(), t = users.getJSONObject(n).optString("token");
            if (!t.isEmpty() && t.equals(a.optString("p_token"))) owner = n;
        }
        if (owner == null) return err(401, "token");
        JSONArray people = list(db, "people"), calls = list(db, "calls");
        switch (fn) {
            case "rel_phones": {
                JSONArray out = new JSONArray();
                for (JSONObject p : mine(people, owner))
                    out.put(new JSONObject().put("id", p.get("id")).put("name", p.optString("name"))
                            .put("phones", p.optJSONArray("phones") == null ? new JSONArray() : p.getJSONArray("phones")));
                return Server.Reply.json(200, out);
            }
            case "rel_people": {
                JSONArray out = new JSONArray();
                for (JSONObject p : mine(people, owner)) {
                    int n = 0; String last = "";
                    for (int i = 0; i < calls.length(); i++) {
                        JSONObject c = calls.getJSONObject(i);
                        if (!p.getString("id").equals(c.optString("person_id"))) continue;
                        n++;
                        if (c.optString("at").compareTo(last) > 0) last = c.optString("at");
                    }
                    out.put(new JSONObject(p.toString()).put("calls", n).put("last", last));
                }
                return Server.Reply.json(200, out);
            }
            case "rel_register": {
                String phone = a.optString("p_phone"), id = a.optString("p_person_id");
                JSONObject p = person(people, owner, id);
                if (!id.isEmpty() && p == null) return err(404, "no person " + id);
                if (p == null) {
                    if (a.optString("p_name").isEmpty()) return err(400, "name");
                    int n = people.length() + 1;
                    while (any(people, "p" + n)) n++;
                    p = new JSONObject().put("id", "p" + n).put("owner", owner)
                            .put("name", a.getString("p_name")).put("phones", new JSONArray());
                    people.put(p);
                }
                JSONArray ph = p.getJSONArray("phones");
                boolean has = false;
                for (int i = 0; i < ph.length(); i++) has |= phone.equals(ph.optString(i));
                if (!phone.isEmpty() && !has) ph.put(phone);
                return Server.Reply.json(200, new JSONObject().put("id", p.get("id")).put("name", p.get("name")));
            }
            case "rel_rename": {
                JSONObject p = person(people, owner, a.optString("p_person_id"));
                if (p == null) return err(404, "no person");
                if (a.optString("p_name").isEmpty()) return err(400, "name");
                p.put("name", a.getString("p_name"));
                return Server.Reply.json(200, new JSONObject().put("ok", true));
            }
            case "rel_add_calls": {
                JSONArray in = a.optJSONArray("p_calls");
                int added = 0;
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject c = in.getJSONObject(i);
                    // 남의 인물이나 이미 받은 키는 건너뛴다
                    if (person(people, owner, c.optString("person_id")) == null) continue;
                    boolean dup = false;
                    for (int j = 0; j < calls.length(); j++)
                        dup |= c.optString("key").equals(calls.getJSONObject(j).optString("key"));
                    if (dup) continue;
                    calls.put(new JSONObject(c.toString()).put("owner", owner));
                    added++;
                }
                return Server.Reply.json(200, new JSONObject().put("ok", true).put("added", added));
            }
            default:
                return err(404, "no function " + fn);
        }
    }

    private static Server.Reply err(int status, String why) throws Exception {
        return Server.Reply.json(status, new JSONObject().put("error", why));
    }

    private static JSONObject sub(JSONObject db, String k) throws Exception {
        if (db.optJSONObject(k) == null) db.put(k, new JSONObject());
        return db.getJSONObject(k);
    }

    private static JSONArray list(JSONObject db, String k) throws Exception {
        if (db.optJSONArray(k) == null) db.put(k, new JSONArray());
        return db.getJSONArray(k);
    }

    private static java.util.List<JSONObject> mine(JSONArray people, String owner) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < people.length(); i++) {
            JSONObject p = people.optJSONObject(i);
            if (p != null && owner.equals(p.optString("owner"))) out.add(p);
        }
        return out;
    }

    private static boolean any(JSONArray people, String id) {
        for (int i = 0; i < people.length(); i++)
            if (id.equals(people.optJSONObject(i) == null ? null : people.optJSONObject(i).optString("id"))) return true;
        return false;
    }

    private static JSONObject person(JSONArray people, String owner, String id) {
        for (JSONObject p : mine(people, owner)) if (p.optString("id").equals(id)) return p;
        return null;
    }
}
