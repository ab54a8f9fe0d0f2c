/*
 * Fills a WebView page's session token: a script reads localStorage[key], and only when that is
 * empty is the app token exchanged through rpcName on a background thread and written back on the
 * UI thread. The static map throttles attempts per key across all callers and is guarded by
 * synchronizing on itself.
 */
package app.meldetia;

import android.app.Activity;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class SignIn {
    private static final Map<String, Long> last = new HashMap<>();

    private SignIn() {
    }

    // 웹 화면의 localStorage[key] 가 비어 있으면 rpcName 으로 토큰을 받아 넣고 새로고침한다.
    // 같은 key 는 20초 안에 다시 시도하지 않는다.
    static void once(Activity activity, WebView web, String key, String rpcName) {
        if (web == null) return;
        synchronized (last) {
            Long at = last.get(key);
            // Example: an attempt at t=0 blocks calls until t=20s; the time is only stamped once
            // storage was found empty, so calls that find a token never start the cooldown.
            if (at != null && System.currentTimeMillis() - at < 20_000) return;
        }
        String tok = Store.get(activity).token();
        if (tok.isEmpty()) return;
        web.evaluateJavascript(
                "(function(){try{return localStorage.getItem(" + JSONObject.quote(key)
                        + ")||''}catch(e){return ''}})()",
                v -> {
                    // 결과는 JSON 문자열이라 빈 값이면 "" (길이 2) 이다
                    if (v != null && v.length() > 2) return;
                    synchronized (last) {
                        last.put(key, System.currentTimeMillis());
                    }
                    new Thread(() -> {
                        try {
                            Net.Result r = Net.rpc(rpcName,
                                    new JSONObject().put("p_token", tok).toString());
                            if (r.status != 200) return;
                            String fresh = new JSONObject(r.body).optString("token", "");
                            if (fresh.isEmpty()) return;
                            // WebView calls must run on the UI thread; the page reloads only if
                            // reading the key back returns the new token, so a failed write does
                            // not trigger a reload.
                            activity.runOnUiThread(() -> web.evaluateJavascript(
                                    "try{localStorage.setItem(" + JSONObject.quote(key) + ","
                                            + JSONObject.quote(fresh)
                                            + ");if(localStorage.getItem("
                                            + JSONObject.quote(key) + ")==="
                                            + JSONObject.quote(fresh) + ")location.reload()}"
                                            + "catch(e){}",
                                    null));
                        } catch (Exception ignored) {
                        }
                    }).start();
                });
    }

}
