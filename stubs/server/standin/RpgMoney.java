/*
 * Part of the stand-in server (see Server): the RPG server's money-book functions (rpg_money_*),
 * answered from the "rpg" data.
 */
package standin;

import org.json.JSONObject;

final class RpgMoney {
    private RpgMoney() {}

    static Server.Reply handle(String fn, JSONObject args, JSONObject db) throws Exception {
        return Server.Reply.json(404, new JSONObject().put("error", "no function " + fn));
    }
}
