/*
 * Connects the relationship module to this app: start() starts it and, when not yet signed in,
 * trades the app's own token for a relationship token on a background thread. Screen repeats that
 * attempt once its page is ready and reloads on success. The empty subclasses give the module's
 * activity, receivers and job classes names in this package.
 */
package app.meldetia;

import android.content.Context;
import android.content.Intent;

import app.dradelio.rel.AskActivity;
import app.dradelio.rel.AskReceiver;
import app.dradelio.rel.CallJob;
import app.dradelio.rel.CallReceiver;
import app.dradelio.rel.Rel;
import app.dradelio.rel.RelScreen;

import org.json.JSONObject;

// 관계 기능(app.dradelio.rel)을 이 앱에 연결하는 얇은 층.
public final class RelApp {

    private RelApp() {
    }

    // 관계 화면을 여는 인텐트
    static Intent screen(Context context) {
        return new Intent(context, Screen.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // 관계 기능을 시작하고, 아직 로그인 전이면 백그라운드에서 로그인한다.
    static void start(Context context) {
        Rel.start(context);
        if (Rel.signedIn(context)) return;
        // The application context keeps the background thread from holding on to an activity.
        Context app = context.getApplicationContext();
        new Thread(() -> signIn(app)).start();
    }

    // 앱 토큰(p_token)으로 관계 쪽 토큰을 받아 저장한다. 새로 로그인했을 때만 true.
    private static synchronized boolean signIn(Context app) {
        // Re-checked under the class lock: if start() and Screen race, the one that waits checks
        // again before exchanging and returns false when already signed in.
        if (Rel.signedIn(app)) return false;
        String tok = Store.get(app).token();
        if (tok.isEmpty()) return false;
        try {
            Net.Result r = Net.rpc("rpg_rel_token", new JSONObject().put("p_token", tok).toString());
            if (r.status != 200) return false;
            String fresh = new JSONObject(r.body).optString("token", "");
            if (fresh.isEmpty()) return false;
            Rel.useToken(app, fresh);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static class Screen extends RelScreen {

        // 로그인 전이면 로그인을 시도하고, 성공하면 화면을 다시 불러온다.
        @Override
        protected void onPageReady() {
            if (Rel.signedIn(this)) return;
            Context app = getApplicationContext();
            new Thread(() -> {
                // Reloads only when this call did the sign-in; a false result, including when
                // another thread signed in first, leaves the page as it is.
                if (signIn(app)) reloadScreen();
            }).start();
        }
    }

    public static class Ask extends AskActivity {
    }

    public static class AskAlert extends AskReceiver {
    }

    public static class CallWork extends CallJob {
    }

    public static class Call extends CallReceiver {
    }

}
