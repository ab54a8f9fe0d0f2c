/*
 * Part of the stand-in server (see Server): the RPG server's money-book functions (rpg_money_*),
 * answered from the "rpg" data. The caller is the user whose token matches
 * ({"users": {"NAME": {"token": "T", "money": [...]}}}); a token no user holds gets 401.
 * rpg_money_add appends {id, kind, amount, name, at, card} to that user's money list.
 */
package standin;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class RpgMoney {
    private RpgMoney() {}

    static Server.Reply handle(String fn, JSONObject args, JSONObject db) throws Exception {
        JSONObject user = user(db, args.optString("p_token", ""));
        if (user == null) return Server.Reply.json(401, new JSONObject().put("error", "bad token"));
        if (!fn.equals("rpg_money_add")) {
            return Server.Reply.json(404, new JSONObject().put("error", "no function " + fn));
        }
        String kind = args.optString("p_kind");
        long amount = args.optLong("p_amount");
        if (!kind.equals("수입") && !kind.equals("지출")) return error("수입·지출만 기록해요");
        if (amount <= 0) return error("금액이 없어요");
        JSONArray money = user.optJSONArray("money");
        if (money == null) user.put("money", money = new JSONArray());
        long id = 1;
        for (int i = 0; i < money.length(); i++) id = Math.max(id, money.getJSONObject(i).getLong("id") + 1);
        money.put(new JSONObject().put("id", id).put("kind", kind).put("amount", amount)
                .put("name", args.optString("p_name")).put("at", args.optLong("p_at"))
                .put("card", args.optBoolean("p_card")));
        return Server.Reply.json(200, new JSONObject().put("ok", true).put("id", id));
    }

    private static Server.Reply error(String msg) throws Exception {
        return Server.Reply.json(200, new JSONObject().put("error", msg));
    }

    /** The user holding this token, or null. */
    private static JSONObject user(JSONObject db, String token) {
        JSONObject users = db.optJSONObject("users");
        if (users == null || token.isEmpty()) return null;
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.optJSONObject(it.next());
            if (u != null && token.equals(u.optString("token"))) return u;
        }
        return null;
    }
}
