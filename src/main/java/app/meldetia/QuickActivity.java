/*
 * The app's money quick sheet (FinAsk finds it by this name): FinQuick with the save step going to
 * the RPG server's rpg_money_add under the sign-in token.
 */
package app.meldetia;

import org.json.JSONObject;

/** 가계부 빠른 기록 — 라이프 RPG 서버에 적는다. */
public class QuickActivity extends app.dradelio.fin.FinQuick {

    @Override
    protected String save(JSONObject e) throws Exception {
        String tok = Store.get(this).token();
        if (tok.isEmpty()) return "라이프 RPG에 먼저 로그인해 주세요";
        Net.Result r = Net.rpc("rpg_money_add", new JSONObject().put("p_token", tok)
                .put("p_kind", e.getString("kind")).put("p_amount", e.getLong("amount"))
                .put("p_name", e.optString("name")).put("p_at", e.getLong("t"))
                .put("p_card", e.optBoolean("card")).toString());
        if (Net.authFailed(r)) return "로그인이 풀렸어요. 앱에서 다시 로그인해 주세요";
        // 성공은 200 과 ok, 그 밖엔 서버가 준 error 문구.
        JSONObject o = r.status == 200 ? new JSONObject(r.body) : null;
        if (o != null && o.optBoolean("ok")) return null;
        return o != null ? o.optString("error", "기록하지 못했어요") : "기록하지 못했어요";
    }
}
