/*
 * Part of the stand-in server (see Server): the RPG server's functions, POST /rest/v1/rpc/FN with
 * JSON arguments, answered from the "rpg" data.
 */
package standin;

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
        // rpg_rel_token: the user's relationship token for an issued app token, else 401.
        if (fn.equals("rpg_rel_token")) {
            JSONObject users = db.optJSONObject("users");
            for (java.util.Iterator<String> it = users == null ? java.util.Collections.<String>emptyIterator() : users.keys(); it.hasNext(); ) {
                JSONObject u = users.getJSONObject(it.next());
                if (!u.optString("token").isEmpty() && u.optString("token").equals(args.optString("p_token")))
                    return Server.Reply.json(200, new JSONObject().put("token", u.optString("rel_token")));
            }
            return Server.Reply.json(401, new JSONObject().put("error", "token"));
        }
        // end rpg_rel_token
        return Server.Reply.json(404, new JSONObject().put("error", "no function " + fn));
    }
}
