package app.meldetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.dradelio.rel.Rel;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class RelAppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences rel = app.getSharedPreferences("rel", 0);

    /**
     * Before each 20 ms sleep it checks the 5 s deadline and then idles the main looper, so
     * callbacks posted by background work get to run between checks.
     */
    static void until(java.util.function.BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test public void startAndScreenSignInWithTheAppToken() throws Exception {
        // User u holds app token T mapped to rel_token R, and the rel service knows R, so the
        // exchange can succeed.
        Server.get().seed("{\"rpg\":{\"users\":{\"u\":{\"token\":\"T\",\"rel_token\":\"R\"}}},"
                + "\"rel\":{\"users\":{\"u\":{\"token\":\"R\"}}}}");
        Store.get(app).setToken("T");
        RelApp.start(app);
        until(() -> Rel.signedIn(app));
        assertEquals("R", rel.getString("token", ""));

        // The token is emptied so that the final assert can only pass if the screen signs in
        // again.
        Rel.useToken(app, "");
        RelApp.Screen s = Robolectric.buildActivity(RelApp.Screen.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        // The page-load callbacks are fired and the last URL is loaded once more, then the test
        // waits until the WebView has been asked to reload exactly once.
        sw.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(sw.getLastLoadedUrl());
        until(() -> sw.getReloadInvocations() == 1);
        assertEquals("R", rel.getString("token", ""));
    }

    @Test public void refusedAppTokenLeavesRelSignedOut() throws Exception {
        // There is no "rel" section and the app holds "unknown" instead of T, so the exchange is
        // refused.
        Server.get().seed("{\"rpg\":{\"users\":{\"u\":{\"token\":\"T\",\"rel_token\":\"R\"}}}}");
        Store.get(app).setToken("unknown");
        RelApp.start(app);
        // The test waits until the request appears in the server log, then sleeps 200 ms so that a
        // late answer would have time to sign in before the check.
        until(() -> Server.get().log().contains("rpg-api.example POST /rest/v1/rpc/rpg_rel_token"));
        Thread.sleep(200);
        assertFalse(Rel.signedIn(app));
    }
}
