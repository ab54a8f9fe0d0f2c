package app.meldetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dradelio.spirit.Spirit;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class SpiritAppTest {
    /**
     * These are the exact log lines that count compares for the login call and the probe.
     */
    private static final String LOGIN = "spirit-sync.example POST /api/login?rpg=1", ME = "spirit-sync.example GET /api/me";
    private final Application c = RuntimeEnvironment.getApplication();

    @Before
    public void tokenWithoutSession() throws Exception {
        Server.get().seed("{\"spirit\":{\"tokens\":{\"t1\":\"민지\"}}}");
        CookieManager.getInstance().removeAllCookies(null);
        Store.get(c).setToken("t1");
        unthrottle();
    }

    /** The throttle is static and on the wall clock: other tests, or 20 s, lift it. */
    private static void unthrottle() throws Exception {
        java.lang.reflect.Field f = SpiritApp.SignIn.class.getDeclaredField("last");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    /**
     * It tries up to 100 rounds of 50 ms, about 5 s, idling the main looper each time, and then
     * asserts the condition so that a timeout fails the test.
     */
    private static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    private static long count(String line) { return Server.get().log().stream().filter(line::equals).count(); }

    @Test
    public void screenOpensItsTabAndRenewsTheSessionWhenThePageIsReady() throws Exception {
        Activity a = Robolectric.buildActivity(SpiritApp.Screen.class, SpiritApp.screen(c, "묵상")).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The tab name is percent-encoded as UTF-8 into the tab query parameter.
        assertEquals("https://spirit-sync.example/?tab=%EB%AC%B5%EC%83%81", url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        await(() -> count(LOGIN) == 1);
        await(() -> shadowOf(web).getReloadInvocations() == 1 && Spirit.signedIn());
    }

    @Test
    public void signInProbesLogsInAndThrottles() throws Exception {
        // The sessions object is replaced with an empty one held by the test, so each new login
        // shows up as a key there.
        JSONObject sessions = Server.get().data("spirit").put("sessions", new JSONObject()).getJSONObject("sessions");
        SpiritApp.SignIn.ensure(c);                                       // 쿠키가 없으니 묻지 않고 로그인
        await(() -> sessions.length() == 1);
        assertEquals(0, count(ME));
        await(() -> Spirit.signedIn() && CookieManager.getInstance().getCookie(Spirit.BASE).contains(sessions.keys().next()));
        SpiritApp.SignIn.ensure(c);                                       // 20초 안: 건너뛴다
        // The sleep gives a skipped call time to show up in the log. The total stays at 1 login
        // and 0 probes.
        Thread.sleep(300);
        assertEquals(1, count(LOGIN) + count(ME));

        // Pointing the cookie at a live session means ensure only probes and must not log in
        // again.
        Spirit.useCookie("pr=" + sessions.keys().next());                 // 살아 있는 세션이면 물어보기만
        unthrottle();
        SpiritApp.SignIn.ensure(c);
        await(() -> count(ME) == 1);
        Thread.sleep(300);
        assertEquals(1, count(LOGIN));

        // Once the session is removed the probe fails, which leads to a second login and a new
        // session.
        sessions.remove(sessions.keys().next());                          // 서버가 세션을 잊었으면 다시 로그인
        unthrottle();
        SpiritApp.SignIn.ensure(c);
        await(() -> count(ME) == 2 && count(LOGIN) == 2 && sessions.length() == 1);
    }
}
