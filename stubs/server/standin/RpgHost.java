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
        return Server.Reply.json(404, new JSONObject().put("error", "no function " + fn));
    }
}
