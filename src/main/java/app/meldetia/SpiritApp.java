/*
 * Builds launch intents and exposes the app's entry points, mostly thin subclasses of dradelio
 * components. The lock-screen voice variant shows over the keyguard and refuses to open further
 * screens while locked. When the web screen's page is ready, SignIn checks the web session on a
 * background thread and, if it had to log in again with the stored token, reloads the page on the
 * UI thread. All renewal attempts share one throttle timestamp.
 */
package app.meldetia;

import app.dradelio.spirit.SpiritScreen;
import app.dradelio.spirit.VoiceAddActivity;

public final class SpiritApp {

    private SpiritApp() {}

    /** 전환 애니메이션 없이 음성 입력을 띄운다. */
    static android.content.Intent voice(android.content.Context ctx, boolean locked) {
        return new android.content.Intent(ctx,
                locked ? LockVoice.class : Voice.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * NEW_TASK lets a non-activity context start this; null and "" both leave the tab extra unset.
     */
    static android.content.Intent screen(android.content.Context ctx, String tab) {
        android.content.Intent i = new android.content.Intent(ctx, Screen.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        if (tab != null && !tab.isEmpty()) i.putExtra("tab", tab);
        return i;
    }

    /** 잠금 화면 위에서도 열리는 음성 입력. */
    public static class LockVoice extends VoiceAddActivity {
        @Override protected void onCreate(android.os.Bundle s) {
            // Set before super.onCreate so the window may already show over the keyguard when the
            // base activity builds its screen.
            setShowWhenLocked(true);
            super.onCreate(s);
        }

        @Override protected boolean onLock() {
            android.app.KeyguardManager km =
                    getSystemService(android.app.KeyguardManager.class);
            // A missing KeyguardManager counts as unlocked.
            return km != null && km.isKeyguardLocked();
        }

        // 기기가 잠겨 있으면 다른 화면을 띄우지 않는다.
        @Override public void startActivityForResult(android.content.Intent i, int code,
                                                     android.os.Bundle opts) {
            // Activity.startActivity also routes through here, so while locked every launch is
            // silently dropped and no result comes back.
            if (onLock()) return;
            super.startActivityForResult(i, code, opts);
        }
    }

    public static class Voice extends VoiceAddActivity {}

    public static class Screen extends SpiritScreen {
        @Override protected void onPageReady() {
            SignIn.check(this, web);
        }
    }

    static final class SignIn {
        /**
         * Milliseconds of the last renewal attempt, shared by ensure and check and touched only
         * under the SignIn class lock.
         */
        private static long last;

        private SignIn() {}

        /** 백그라운드에서 웹 세션을 갱신한다. */
        static void ensure(android.content.Context ctx) {
            android.content.Context app = ctx.getApplicationContext();
            new Thread(() -> renew(app)).start();
        }

        /** 열려 있는 웹 세션이 끊겼으면 받아 와서 한 번 새로 고친다. */
        static void check(android.app.Activity a, android.webkit.WebView web) {
            if (web == null) return;
            android.content.Context app = a.getApplicationContext();
            new Thread(() -> {
                // Reloads only when renew actually obtained a new cookie.
                if (renew(app)) a.runOnUiThread(web::reload);
            }).start();
        }

        private static boolean renew(android.content.Context ctx) {
            // Without a stored token nothing is tried and the throttle timestamp stays unchanged.
            if (Store.get(ctx).token().isEmpty()) return false;
            synchronized (SignIn.class) {             // 20초 안의 재시도는 건너뛴다
                if (System.currentTimeMillis() - last < 20_000) return false;
                // Set before any network work, so failed attempts throttle too: an attempt at 0 ms
                // blocks one at 15000 ms, while one at 25000 ms proceeds.
                last = System.currentTimeMillis();
            }
            // 이미 로그인돼 있고 웹 세션도 살아 있으면 그대로 둔다.
            try {
                // Any code other than 401, including server errors, leaves the session alone, and
                // an exception gives up without fetching.
                if (app.dradelio.spirit.Spirit.signedIn()
                        && me(ctx) != 401) return false;
            } catch (Exception e) { return false; }
            return fetch(ctx);
        }

        /** 웹 세션만 본다. */
        private static int me(android.content.Context ctx) throws Exception {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL("https://spirit-sync.example/api/me").openConnection();
            try {
                c.setConnectTimeout(10_000);
                c.setReadTimeout(15_000);
                String cookie = android.webkit.CookieManager.getInstance()
                        .getCookie("https://spirit-sync.example");
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                int code = c.getResponseCode();
                if (code == 200 && new org.json.JSONObject(new String(
                        c.getInputStream().readAllBytes(),
                        java.nio.charset.StandardCharsets.UTF_8))
                        .optBoolean("loggedIn", false)) return 200;
                // A 200 without a true loggedIn is reported as 401 so renew logs in again; other
                // codes pass through.
                return code == 200 ? 401 : code;
            } finally { c.disconnect(); }
        }

        /** 저장된 토큰으로 로그인해 웹 세션 쿠키를 받는다. */
        private static boolean fetch(android.content.Context ctx) {
            String token = Store.get(ctx).token();
            if (token.isEmpty()) return false;
            java.net.HttpURLConnection c = null;
            try {
                // Every failure in the request becomes false, and the connection is disconnected
                // in finally once created.
                c = (java.net.HttpURLConnection) new java.net.URL(
                        "https://spirit-sync.example/api/login?rpg=1").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(10_000);
                c.setReadTimeout(15_000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (java.io.OutputStream o = c.getOutputStream()) {
                    o.write(new org.json.JSONObject().put("token", token).toString()
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                if (c.getResponseCode() != 200) return false;
                java.util.List<String> cookies = c.getHeaderFields().get("Set-Cookie");
                if (cookies == null) return false;
                for (String cookie : cookies) {   // pr= 쿠키만 쓴다
                    if (cookie.startsWith("pr=")) {
                        // Only the part before the first semicolon is kept, so "pr=abc; Path=/"
                        // becomes "pr=abc"; the first match wins.
                        app.dradelio.spirit.Spirit.useCookie(cookie.split(";")[0]);
                        return true;
                    }
                }
                return false;
            } catch (Exception e) { return false; }
            finally { if (c != null) c.disconnect(); }
        }
    }

    /**
     * These subclasses add nothing and inherit all behaviour from their dradelio bases.
     */
    public static class TimerRing extends app.dradelio.spirit.TimerService {}

    public static class Reminder extends app.dradelio.spirit.ReminderReceiver {}

    public static class Widget extends app.dradelio.spirit.RecordWidget {}

    public static class Quick extends app.dradelio.spirit.QuickAddActivity {}
}
