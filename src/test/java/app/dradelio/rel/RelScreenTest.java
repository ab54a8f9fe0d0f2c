/*
 * Tests RelScreen through RelApp.Screen and its JavaScript bridge registered as "Native", against
 * the RelFakes providers and a seeded standin Server. setUp seeds user u with token R and two
 * people, stores that token, opens the screen and waits for its first sync. Tests call bridge
 * methods by name through js and check results in the WebView's last evaluated JavaScript, the
 * Server data and the Store.
 */
package app.dradelio.rel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.meldetia.RelApp;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class RelScreenTest {
    Application app;
    RelScreen screen;
    ShadowWebView web;
    /**
     * The object the activity registered under "Native"; its methods are reached only through
     * reflection.
     */
    Object nat;
    org.robolectric.android.controller.ActivityController<RelApp.Screen> ctl;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RelFakes.install();
        // Token R belongs to user u, who owns p1 and p2 with one phone each; rel_phones answers
        // with these numbers.
        Server.get().seed("{\"rel\":{\"users\":{\"u\":{\"token\":\"R\"}},\"people\":["
                + "{\"id\":\"p1\",\"owner\":\"u\",\"name\":\"김철수\",\"phones\":[\"01011112222\"]},"
                + "{\"id\":\"p2\",\"owner\":\"u\",\"name\":\"이영희\",\"phones\":[\"01022223333\"]}]}}");
        // The stored token matches the seeded one, so bridge RPCs start authorized.
        Store.get(app).setToken("R");
        open(new Intent(app, RelApp.Screen.class));
    }

    void open(Intent i) throws Exception {
        ctl = Robolectric.buildActivity(RelApp.Screen.class, i).setup();
        screen = ctl.get();
        web = shadowOf(screen.web);
        nat = web.getJavascriptInterface("Native");
        // Waits for the sync the screen runs on resume.
        await("window.onNative && onNative('synced')");   // onResume 의 동기화
    }

    /**
     * Returns the bridge method's result as a String, or null for void methods.
     */
    String js(String m, Object... a) throws Exception { return (String) RelFakes.call(nat, m, a); }

    /**
     * Waits for an exact match of the last evaluated script, then evaluates "-" so the next await
     * for the same script needs a fresh evaluation instead of matching this one again.
     */
    void await(String script) throws Exception {
        RelFakes.until(() -> script.equals(web.getLastEvaluatedJavascript()));
        screen.web.evaluateJavascript("-", null);
    }

    @Test public void bridgeTokenRpcPendingAnswerAndRefuse() throws Exception {
        assertEquals("R", js("token"));
        assertEquals("1.162", js("version"));
        js("rpc", "rel_phones", "{\"p_token\":\"R\"}", "c1");
        // RPC answers arrive asynchronously as a __rpc(id, status, body) script; c1 with a valid
        // token expects 200 and a body holding p2's phone.
        RelFakes.until(() -> web.getLastEvaluatedJavascript().startsWith("__rpc(\"c1\",200,"));
        assertTrue(web.getLastEvaluatedJavascript().contains("01022223333"));

        Store s = Store.get(app);
        // Two pending numbers; only the first carries a call, with key k9, direction and duration.
        s.addPending("01033334444", "영희", new JSONObject().put("key", "k9").put("dir", "in").put("dur", 5));
        s.addPending("01055556666", "", new JSONObject().put("key", "k8"));
        JSONObject p = new JSONArray(js("pending")).getJSONObject(0);
        assertEquals("01033334444 영희 k9", p.getString("phone") + " " + p.getString("name") + " "
                + p.getJSONArray("calls").getJSONObject(0).getString("key"));
        // The number is passed with dashes, while the checks below read it back as digits only.
        js("answered", "010-3333-4444", "p2", "이영희");   // 페이지는 (번호, 인물 id, 이름) 순서로 넘긴다
        await("window.onNative && onNative('synced')");
        // Answering links the pending call k9 to person p2, and the next sync uploads it.
        JSONObject sent = Server.get().data("rel").getJSONArray("calls").getJSONObject(0);
        assertEquals("k9 p2", sent.getString("key") + " " + sent.getString("person_id"));
        assertEquals("이영희", s.people().getJSONObject("01033334444").getString("name"));
        // Rejecting the other number leaves nothing pending.
        js("notPerson", "010-5555-6666");
        assertEquals("[]", js("pending"));

        // A wrong token gets 401, which marks the Store as expired.
        js("rpc", "rel_phones", "{\"p_token\":\"nope\"}", "c2");
        RelFakes.until(() -> web.getLastEvaluatedJavascript().startsWith("__rpc(\"c2\",401,"));
        assertTrue(s.expired());
    }

    @Test public void bridgeExcludedImportAndPerms() throws Exception {
        // "114" is expected to be left out, the dashed number kept as digits only, and the list
        // returned in sorted order.
        js("exclude", "114");
        js("exclude", "010-9999-0000");
        js("exclude", "01011110000");
        assertEquals("[\"01011110000\",\"01099990000\"]", js("excluded"));
        js("unexclude", "01099990000");
        assertEquals("[\"01011110000\"]", js("excluded"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        RelFakes.contacts.put("01011110000", new String[]{"1", "가"});
        RelFakes.contacts.put("010-1234-0000", new String[]{"2", "나"});
        // The two contacts are read from the fake provider; afterwards the excluded list holds
        // both as digits only, with 01011110000 listed once.
        js("importContacts");
        await("window.onNative && onNative('contacts',2,1)");
        assertEquals("[\"01011110000\",\"01012340000\"]", js("excluded"));

        // Only READ_CALL_LOG and READ_CONTACTS are granted here, so contacts reads false until
        // WRITE_CONTACTS is granted too.
        JSONObject perms = new JSONObject(js("perms"));
        assertTrue(perms.getBoolean("callLog"));
        assertFalse(perms.getBoolean("phoneState"));
        assertFalse(perms.getBoolean("contacts"));   // 쓰기 권한이 선언돼 있으니 함께 본다
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        assertTrue(new JSONObject(js("perms")).getBoolean("contacts"));
    }

    @Test public void namesFollowPicksAndPushes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // These contact names differ from the server's, so the sync raises two name questions.
        RelFakes.contacts.put("01011112222", new String[]{"7", "철수"});
        RelFakes.contacts.put("01022223333", new String[]{"8", "영희"});
        js("syncNow");
        await("window.onNative && onNative('synced')");
        assertEquals(2, new JSONArray(js("nameAsks")).length());
        // "c" adopts the contact name 철수 on the server, while "s" keeps the server name 이영희.
        js("namePick", "01011112222", "c");
        js("namePick", "01022223333", "s");
        js("syncNow");
        await("window.onNative && onNative('synced')");
        JSONArray people = Server.get().data("rel").getJSONArray("people");
        assertEquals("철수", people.getJSONObject(0).getString("name"));
        assertEquals("이영희", people.getJSONObject(1).getString("name"));
        assertEquals("[]", js("nameAsks"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Renames p2 on the server directly; after nameSaved, the next sync writes 박영희 into the
        // contact through the provider's update.
        people.getJSONObject(1).put("name", "박영희");   // 페이지가 rel_rename 으로 바꿨다
        js("nameSaved", "01022223333");
        js("syncNow");
        await("window.onNative && onNative('synced')");
        assertEquals("박영희", RelFakes.contacts.get("01022223333")[1]);
        // Each change is logged with from, to and where; the first went to the server, the second
        // to the contact.
        JSONArray logs = new JSONArray(js("nameLogs"));
        assertEquals("김철수>철수@server", logs.getJSONObject(0).getString("from") + ">"
                + logs.getJSONObject(0).getString("to") + "@" + logs.getJSONObject(0).getString("where"));
        assertEquals("영희>박영희@contact", logs.getJSONObject(1).getString("from") + ">"
                + logs.getJSONObject(1).getString("to") + "@" + logs.getJSONObject(1).getString("where"));
    }

    @Test public void pageDefinesItsFunctionsAndUsesEveryBridgeMethod() throws Exception {
        assertEquals("file:///android_asset/rel/index.html", web.getLastLoadedUrl());
        String page;
        try (InputStream in = app.getAssets().open("rel/index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page must define each function that native code evaluates, and call every
        // @JavascriptInterface method of the bridge.
        for (String f : new String[]{"onNative", "openRegister", "__rpc", "appBack", "toast"})
            assertTrue(f, page.contains("function " + f + "("));
        for (Method m : nat.getClass().getDeclaredMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) assertTrue(m.getName(), page.contains("Native." + m.getName() + "("));
        assertTrue(page.contains("Native.answered(phone, r.body.id, r.body.name)"));

        // A register intent carries a phone and a name; once the page has loaded, the screen
        // evaluates openRegister with both.
        ctl.newIntent(new Intent(RelScreen.ACTION_REGISTER).putExtra("phone", "01033334444").putExtra("name", "영희"));
        web.performSuccessfulPageLoadClientCallbacks();   // 페이지가 다 뜨면 등록 폼을 연다
        screen.web.loadUrl(web.getLastLoadedUrl());
        RelFakes.until(() -> web.getLastEvaluatedJavascript().contains("openRegister"));
        assertEquals("window.openRegister && openRegister(\"01033334444\",\"영희\")", web.getLastEvaluatedJavascript());
        // Back asks the page first: "true" means the page handled it and the activity stays,
        // "false" lets it finish.
        screen.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");   // 페이지가 뒤로 가기를 처리했다
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(screen.isFinishing());
    }
}
