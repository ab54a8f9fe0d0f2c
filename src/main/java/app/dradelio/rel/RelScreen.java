/*
 * Hosts a full-screen WebView that loads a bundled HTML page and exposes a "Native" JavaScript
 * bridge. Through that bridge the page reads stored state, starts syncs, routes server calls and
 * asks for permissions or system screens. All traffic from native code to the page goes through
 * js(), which moves to the UI thread and calls window functions such as onNative, openRegister and
 * __rpc. Slow work therefore runs on new threads and reports back by script. A register intent
 * stores a phone and name that are replayed once onPageFinished sets loaded. Contact-picker and
 * permission results come back through the activity callbacks and are passed on to the page.
 */
package app.dradelio.rel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 랠 화면. 웹 화면(assets/rel/index.html)을 띄우고, 네이티브 기능은 "Native" 브리지로 건넨다.
 */
public class RelScreen extends Activity {

    /**
     * Intent action whose "phone" and "name" extras open the page's register form; take() ignores
     * intents with any other action.
     */
    static final String ACTION_REGISTER = "app.relrecord.REGISTER";
    /**
     * Written only by onResume and onPause; being static and volatile, a read from any thread sees
     * the latest foreground state.
     */
    public static volatile boolean visible = false;

    /**
     * Set to null when the renderer dies; js() and reloadScreen copy it to a local and check for
     * null, because background threads reach it at any time.
     */
    protected WebView web;
    /**
     * True only after onPageFinished; it gates intent replay, the resume event and back handling,
     * so no script runs against a page that has not loaded.
     */
    private boolean loaded;
    private String openPhone, openName;   // 페이지가 준비되기 전 들어온 인텐트는 기억해뒀다가 준비된 뒤 연다

    /**
     * The page loads asynchronously, so take() at the end always runs before onPageFinished, which
     * then picks up the stored values.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // One light color is used for the bars, the WebView and the root, so no contrasting strip
        // shows while loading or inside the inset padding.
        final int bg = Color.parseColor("#f6f5f1");
        getWindow().setStatusBarColor(bg); getWindow().setNavigationBarColor(bg);
        // Light-bar flags draw dark icons so they stay visible on the light background.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        web = new WebView(this);
        web.setBackgroundColor(bg);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setAllowFileAccess(true);
        ws.setTextZoom(100);   // 시스템 글씨 크기에 휘둘리지 않게
        // Each public @JavascriptInterface method of Bridge becomes callable as Native.name(...)
        // from page script; those calls arrive on a WebView background thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "Native");
        web.setWebViewClient(new WebViewClient() {
            // loaded is set first so later onNewIntent calls open the form directly; this also
            // fires after reloadScreen, but openFromIntent has cleared its values by then.
            @Override public void onPageFinished(WebView v, String u) { loaded = true; openFromIntent(); onPageReady(); }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // 렌더러가 죽어도 앱이 같이 죽진 않게 한다 — 화면을 새로 만든다
                try {
                    // Detaching and destroying the dead view is only attempted; failures are
                    // ignored because the view may already be unusable.
                    ViewGroup p = (ViewGroup) v.getParent(); if (p != null) p.removeView(v); v.destroy();
                } catch (Exception ignored) {}
                // Clearing web turns pending js() and reloadScreen calls into no-ops until
                // recreate() builds a new WebView; returning true tells the system the crash was
                // handled, so the app process is not killed.
                web = null; loaded = false; recreate(); return true;
            }
            // Returning true cancels every navigation the page starts, so the WebView stays on the
            // bundled page.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return true; }
        });
        web.loadUrl("file:///android_asset/rel/index.html");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(bg); root.addView(web);
        setContentView(root);

        // 시스템 바만큼 안쪽으로 패딩을 준다. 아래는 내비 띠와 키보드 중 큰 쪽을 쓴다.
        if (Build.VERSION.SDK_INT >= 30) {
            // Drawing edge to edge from API 30 means the listener below must supply all the
            // padding itself.
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                android.graphics.Insets sb = insets.getInsets(WindowInsets.Type.systemBars());
                android.graphics.Insets im = insets.getInsets(WindowInsets.Type.ime());
                // Example: a 48 px navigation bar and a 900 px keyboard give a bottom padding of
                // 900; with the keyboard closed im.bottom is 0 and 48 is used.
                v.setPadding(sb.left, sb.top, sb.right, Math.max(sb.bottom, im.bottom));
                // Consuming the insets keeps them from reaching the WebView, so it is not padded a
                // second time.
                return WindowInsets.CONSUMED;
            });
        } else {
            // Below API 30 the platform pads the root for the system bars instead.
            root.setFitsSystemWindows(true);
        }

        take(getIntent());
        // Runs on every onCreate, including each recreate() after a renderer crash.
        CallJob.schedulePeriodic(this);
    }

    /** 페이지가 준비됐을 때의 훅 — 하위 클래스가 채운다. */
    protected void onPageReady() {}

    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); take(i); if (loaded) openFromIntent(); }

    /**
     * A newer register intent overwrites an unopened one, so only the latest phone and name are
     * kept; without a phone extra openPhone stays null and nothing opens.
     */
    private void take(Intent i) {
        if (i != null && ACTION_REGISTER.equals(i.getAction())) {
            openPhone = i.getStringExtra("phone"); openName = i.getStringExtra("name");
        }
    }

    // 기억해둔 번호·이름으로 웹의 등록 폼을 연다
    private void openFromIntent() {
        // Nothing to open when no register intent was taken or it was already used.
        if (openPhone == null) return;
        String phone = openPhone, name = openName;
        // Cleared before the script runs, so a later onPageFinished does not open the form a
        // second time.
        openPhone = null; openName = null;
        // JSONObject.quote makes safe JS string literals; the window.openRegister guard makes this
        // a no-op when the page lacks the function, and a null name is sent as "".
        js("window.openRegister && openRegister(" + JSONObject.quote(phone) + "," + JSONObject.quote(name == null ? "" : name) + ")");
    }

    @Override protected void onResume() {
        super.onResume(); visible = true;
        // On the first resume the page is usually still loading, so this event normally reaches
        // only later resumes.
        if (loaded) js("window.onNative && onNative('resume')");
        final Context app = getApplicationContext();
        // Runs on every resume with the application context, so the thread does not hold this
        // activity; its 'synced' event goes through js(), which drops it if the WebView is gone.
        new Thread(() -> { Calls.run(app); Calls.repost(app); js("window.onNative && onNative('synced')"); }).start();
        checkUpdate();
    }

    /** 업데이트 검사 훅 — 하위 클래스가 채운다. */
    protected void checkUpdate() {}

    /** 웹 화면을 다시 불러온다. */
    protected void reloadScreen() {
        // Callable from any thread; the null check covers the gap after a renderer crash.
        runOnUiThread(() -> {
            WebView w = web;
            if (w != null) w.reload();
        });
    }

    @Override protected void onPause() { visible = false; super.onPause(); }

    @Override public void onBackPressed() {
        // Before the page loads there is no web handler, so the default back behaviour applies.
        if (!loaded) { super.onBackPressed(); return; }
        // The callback value is JSON-encoded, so a handled back is exactly "true"; false, a
        // missing appBack or any other value closes the activity.
        web.evaluateJavascript("window.appBack ? appBack() : false", v -> {
            if (!"true".equals(v)) finish();           // 웹이 뒤로 가기를 처리하지 않았으면 닫는다
        });
    }

    // 요청 코드 10 = 연락처 고르기, 11 = 새 연락처 저장. 결과의 이름·번호를 웹에 넘긴다.
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or a result without a content URI sends no 'contact' event at all.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri u = data.getData();
        // Resolver queries run off the UI thread; name and phone start empty so the page always
        // gets two strings.
        new Thread(() -> {
            String name = "", phone = "";
            try {
                if (req == 10) {   // 연락처에서 하나 고름 — 이름과 번호를 돌려보낸다
                    // The picker was opened on Phone.CONTENT_URI, so the returned URI is a single
                    // phone row and both columns come from it.
                    try (Cursor c = getContentResolver().query(u,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null, null, null)) {
                        if (c != null && c.moveToFirst()) { name = c.getString(0); phone = c.getString(1); }
                    }
                } else if (req == 11) {   // 새 연락처 저장 — 저장된 연락처의 첫 번호를 찾는다
                    // -1 marks that no contact row was found, which skips the number lookup.
                    long id = -1;
                    try (Cursor c = getContentResolver().query(u,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
                        if (c != null && c.moveToFirst()) { id = c.getLong(0); name = c.getString(1); }
                    }
                    // Phone rows are matched by CONTACT_ID with no sort order, so the first row
                    // returned is used; a contact saved without a number leaves phone empty.
                    if (id >= 0) try (Cursor p = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null)) {
                        if (p != null && p.moveToFirst()) phone = p.getString(0);
                    }
                }
            } catch (Exception ignored) {}
            // Sent even after a failed query, so every accepted result produces exactly one event;
            // null cursor values become empty strings.
            js("window.onNative && onNative('contact'," + JSONObject.quote(name == null ? "" : name) + "," + JSONObject.quote(phone == null ? "" : phone) + ")");
        }).start();
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Code 2 comes from Bridge.importContacts; the import runs whether or not access was
        // granted, and importContacts then reports -1 if it was refused.
        if (req == 2) { importContacts(); }
        // Sent after every request, including code 1 from askPerms, so the page re-reads the
        // permission state.
        js("window.onNative && onNative('perms')");
    }

    /** 연락처 번호를 제외 목록에 넣고, 화면에는 연락처 수와 새로 제외된 수를 돌려준다. */
    private void importContacts() {
        final Context app = getApplicationContext();
        new Thread(() -> {
            // Its size is the count sent to the page when READ_CONTACTS is granted.
            java.util.Set<String> s = Calls.contactPhones(app);
            // The value excludeAll returns is passed to the page unchanged as the second number.
            int removed = Store.get(app).excludeAll(s);
            boolean granted = app.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;
            // count -1 = 연락처 권한이 없어 못 들였다 (0과 구분)
            js("window.onNative && onNative('contacts'," + (granted ? s.size() : -1) + "," + removed + ")");
        }).start();
    }

    /** 웹 화면에서 스크립트를 실행한다(메인 스레드). */
    private void js(String script) { runOnUiThread(() ->
    { WebView w = web; if (w != null) w.evaluateJavascript(script, null); }); }

    /**
     * Runtime check of the current grant, used by perms(), askPerms-related checks and the contact
     * import.
     */
    private boolean granted(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** 매니페스트에 선언된 권한인지 본다 */
    private boolean declared(String perm) {
        // Reads the requested permissions from the package's own manifest, so WRITE_CONTACTS is
        // checked and asked for only when the build requests it; any lookup failure counts as not
        // declared.
        try {
            String[] req = getPackageManager()
                .getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (req != null) for (String p : req) if (perm.equals(p)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Bridge methods call this off the UI thread, so the start is posted; if the intent cannot be
     * started, general settings open instead, and if that also fails nothing happens.
     */
    private void open(Intent it) {
        runOnUiThread(() -> {
        try { startActivity(it); }
        catch (Exception e) {
            // 열 수 없으면 설정 화면으로 대신 간다
            try { startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
            catch (Exception ignored) {}
        }
        });
    }

    /**
     * Methods that touch the UI post with runOnUiThread, and sync or server work starts a new
     * Thread and answers through js(); String-returning methods hand the page JSON text or plain
     * values synchronously.
     */
    private class Bridge {

        @JavascriptInterface public String token() { return Store.get(RelScreen.this).token(); }

        // 토큰이 들어오면 로그인 알림을 거두고 곧장 동기화한다
        @JavascriptInterface public void setToken(String t) {
            // The token is stored even when null or empty; only a non-empty token clears the login
            // notice and starts a sync.
            Store.get(RelScreen.this).setToken(t);
            if (t != null && !t.isEmpty()) Calls.cancelLoginNotice(getApplicationContext());
            if (t != null && !t.isEmpty()) new Thread(() -> {
                Calls.run(getApplicationContext());
                js("window.onNative && onNative('synced')");
            }).start();
        }

        @JavascriptInterface public String version() { return Rel.version(RelScreen.this); }

        // 서버 호출을 네이티브에서 대신하고, 결과를 __rpc(cbId, status, body)로 돌려준다
        @JavascriptInterface public void rpc(String fn, String argsJson, String cbId) {
            // The bridge call returns at once; the page matches the later __rpc callback by cbId.
            new Thread(() -> {
                int status; String body;
                try {
                    Net.Result out = Net.rpc(fn, argsJson);
                    status = out.status; body = out.body;
                    // When Net.authFailed judges the result an auth failure, the stored session is
                    // expired as well as reported.
                    if (Net.authFailed(out)) Store.get(RelScreen.this).expire();
                } catch (Exception e) { status = 0; body = ""; }
                js("__rpc(" + JSONObject.quote(cbId) + "," + status + "," + JSONObject.quote(body) + ")");
            }).start();
        }

        // 대기 중인 번호별 이름과 통화 목록
        @JavascriptInterface public String pending() {
            // Turns the stored object keyed by phone into an array of {phone, name, calls}; an
            // entry that is not an object is skipped, and a missing calls array leaves the key out
            // because put with null removes it.
            JSONObject p = Store.get(RelScreen.this).pending();
            JSONArray o = new JSONArray();
            for (String ph : Store.keys(p)) try {
                JSONObject e = p.getJSONObject(ph);
                o.put(new JSONObject().put("phone", ph).put("name", e.optString("name"))
                    .put("calls", e.optJSONArray("calls")));
            } catch (Exception ignored) {}
            return o.toString();
        }

        @JavascriptInterface public void answered(String phone, String personId, String name) {
            final Context app = getApplicationContext();
            // The answer is recorded synchronously with a normalized phone; only the send and
            // 'synced' event run on a new thread.
            Calls.answered(app, Calls.norm(phone), personId, name);
            new Thread(() -> {
                Calls.send(app);
                js("window.onNative && onNative('synced')");
            }).start();
        }

        @JavascriptInterface public void nameSaved(String phone) {
            // Null or empty phones are ignored.
            if (phone != null && !phone.isEmpty()) Store.get(RelScreen.this).addNamePush(phone);
        }

        @JavascriptInterface public String nameAsks() { return Store.get(RelScreen.this).nameAsks(); }

        // 고른 쪽은 "s" 또는 "c"만 받는다
        @JavascriptInterface public void namePick(String phone, String pick) {
            if (phone != null && !phone.isEmpty() && ("s".equals(pick) || "c".equals(pick))) {
                Store.get(RelScreen.this).namePick(phone, pick);
            }
        }

        @JavascriptInterface public String nameLogs() { return Store.get(RelScreen.this).nameLogs(); }

        @JavascriptInterface public void setAreas(String areas) { Store.get(RelScreen.this).setAreas(areas); }

        @JavascriptInterface public void openOverlay() {
            // Goes through open(), so an unavailable overlay screen falls back to general
            // settings.
            open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                android.net.Uri.parse("package:" + getPackageName())));
        }

        // ── '아니에요' — 사람이 아닌 번호 ──
        @JavascriptInterface public void notPerson(String phone) { Calls.notPerson(getApplicationContext(), Calls.norm(phone)); }

        // ── 제외 번호 ──
        @JavascriptInterface public String excluded() {
            // A sorted copy gives the page a stable order whatever the store's own order.
            java.util.List<String> l = new java.util.ArrayList<>(Store.get(RelScreen.this).excluded());
            java.util.Collections.sort(l);
            return new JSONArray(l).toString();
        }
        @JavascriptInterface public void exclude(String phone) {
            String ph = Calls.norm(phone);
            // 7자리 미만은 받지 않는다
            if (ph.length() < 7) return;
            Store.get(RelScreen.this).exclude(ph);
        }
        /**
         * Unlike exclude, the phone is stored-form as given, with no norm; values from excluded()
         * already match.
         */
        @JavascriptInterface public void unexclude(String phone) { Store.get(RelScreen.this).unexclude(phone); }
        @JavascriptInterface public String norm(String phone) { return Calls.norm(phone); }

        // ── 권한들의 실제 상태 + 오버레이 + 배터리 예외 ──
        @JavascriptInterface public String perms() {
            // A null PowerManager makes battery read as exempt.
            android.os.PowerManager pm = getSystemService(android.os.PowerManager.class);
            try {
                // Notifications count as granted below API 33, where they need no runtime grant; a
                // JSON error returns "{}".
                return new JSONObject()
                    .put("callLog", granted(Manifest.permission.READ_CALL_LOG))
                    .put("phoneState", granted(Manifest.permission.READ_PHONE_STATE))
                    .put("notif", Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS))
                    // 쓰기 권한은 선언돼 있을 때만 함께 본다
                    .put("contacts", granted(Manifest.permission.READ_CONTACTS)
                        && (!declared(Manifest.permission.WRITE_CONTACTS) || granted(Manifest.permission.WRITE_CONTACTS)))
                    .put("overlay", Settings.canDrawOverlays(RelScreen.this))
                    .put("battery", pm == null || pm.isIgnoringBatteryOptimizations(getPackageName()))
                    .toString();
            } catch (Exception e) { return "{}"; }
        }

        // 필요한 권한을 한 번에 묻는다
        @JavascriptInterface public void askPerms() {
            // Posted because bridge calls arrive off the UI thread; request code 1 leads only to
            // the 'perms' event in onRequestPermissionsResult.
            runOnUiThread(() -> {
                java.util.List<String> need = new java.util.ArrayList<>();
                need.add(Manifest.permission.READ_CALL_LOG);
                need.add(Manifest.permission.READ_PHONE_STATE);
                need.add(Manifest.permission.READ_CONTACTS);
                if (declared(Manifest.permission.WRITE_CONTACTS)) need.add(Manifest.permission.WRITE_CONTACTS);   // 선언됐을 때만 묻는다
                if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
                requestPermissions(need.toArray(new String[0]), 1);
            });
        }

        // 권한이 있으면 바로 들이고, 없으면 받고 나서 들인다
        @JavascriptInterface public void importContacts() {
            runOnUiThread(() -> {
                // RelScreen.this is required because this bridge method shares the name
                // importContacts.
                if (granted(Manifest.permission.READ_CONTACTS)) RelScreen.this.importContacts();
                else requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
            });
        }
        @JavascriptInterface public void openBattery() {
            open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:" + getPackageName())));
        }
        @JavascriptInterface public void openAppSettings() {
            open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + getPackageName())));
        }

        // ── 지금 동기화 ──
        @JavascriptInterface public void syncNow() {
            // Same sync as setToken but without a token check; the page hears 'synced' when it
            // ends.
            new Thread(() -> {
                Calls.run(getApplicationContext());
                js("window.onNative && onNative('synced')");
            }).start();
        }

        // ── 클립보드 첫 항목을 텍스트로 돌려준다 ──
        @JavascriptInterface public String clip() {
            try {
                android.content.ClipboardManager cb = (android.content.ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
                // A missing service or empty clip returns "" rather than null.
                android.content.ClipData d = cb == null ? null : cb.getPrimaryClip();
                if (d == null || d.getItemCount() == 0) return "";
                // coerceToText also turns URI and intent items into text, not only plain-text
                // ones.
                CharSequence s = d.getItemAt(0).coerceToText(RelScreen.this);
                return s == null ? "" : s.toString();
            } catch (Exception e) { return ""; }
        }
        // ── 클립보드를 쓴 시각(epoch ms), 없으면 0 ──
        @JavascriptInterface public double clipTime() {
            try {
                android.content.ClipboardManager cb = (android.content.ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipDescription d = cb == null ? null : cb.getPrimaryClipDescription();
                // A double lets JavaScript receive the millisecond value as a number; no
                // description gives 0.
                return d == null ? 0 : d.getTimestamp();
            } catch (Exception e) { return 0; }
        }

        // ── 익시오 앱 열기 ──
        @JavascriptInterface public boolean openIxio() {
            // Returns true only when a matching launch intent was started; NEW_TASK is added
            // before starting.
            Intent it = ixio();
            if (it == null) return false;
            try { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
            catch (Exception e) { return false; }
        }
        @JavascriptInterface public boolean hasIxio() { return ixio() != null; }

        // 런처 앱 중 라벨이나 패키지 이름으로 익시오를 찾는다
        private Intent ixio() {
            try {
                PackageManager pm = getPackageManager();
                // Scans every launcher activity; label and package are lowercased so the substring
                // tests ignore case, and the first match with a launch intent wins.
                for (ResolveInfo ri : pm.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                    String label = String.valueOf(ri.loadLabel(pm)).toLowerCase();
                    String pkg = ri.activityInfo.packageName.toLowerCase();
                    if (label.contains("익시오") || label.contains("ixi") || pkg.contains("ixi")) {
                        Intent li = pm.getLaunchIntentForPackage(ri.activityInfo.packageName);
                        if (li != null) return li;
                    }
                }
            } catch (Exception ignored) {}
            return null;
        }

        /**
         * finish is posted because the bridge call arrives off the UI thread.
         */
        @JavascriptInterface public void close() { runOnUiThread(RelScreen.this::finish); }

        // ── 연락처 고르기 / 새 연락처 저장 — 결과는 onActivityResult가 웹에 넘긴다 ──
        @JavascriptInterface public void pickContact() {
            runOnUiThread(() -> {
                try {
                    // A phone-row URI comes back, which the request 10 branch of onActivityResult
                    // reads directly.
                    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(i, 10);
                } catch (Exception e) { js("toast('연락처를 열 수 없어요')"); }
            });
        }
        @JavascriptInterface public void newContact(String name, String phone) {
            runOnUiThread(() -> {
                try {
                    // The extras prefill the insert form; nulls become empty strings.
                    Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                        .putExtra("name", name == null ? "" : name)
                        .putExtra("phone", phone == null ? "" : phone)
                        // 저장이 끝나면 곧장 돌아온다
                        .putExtra("finishActivityOnSaveCompleted", true);
                    // Request code 11 makes onActivityResult look up the saved contact and then
                    // its first number.
                    startActivityForResult(i, 11);
                } catch (Exception e) { js("toast('연락처 앱을 열 수 없어요')"); }
            });
        }
    }
}
