/*
 * The launcher screen (the 마을): a full-screen WebView on the RPG web page with a "Native"
 * JavaScript bridge, through which the page stores the app token, summary and waiting nickname,
 * lists and opens permission settings, shares the diagnostic report, logs out, opens the module
 * screens and reads Health Connect's state and exercise sessions. On create it arms the nightly
 * report and the 15-minute job, starts the modules' background work and session renewals, and
 * asks for the calendar when the work pack is open; when the page has loaded, SignIn.once fills
 * the page's own token from the app token. An intent with Updater.EXTRA_UPDATE starts the update
 * install.
 */
package app.meldetia;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;

import app.dradelio.fin.FinNoticeSetup;
import app.dradelio.fin.FinPending;
import app.dradelio.health.HcReader;
import app.dradelio.work.Work;

// 마을 화면. 웹 화면을 띄우고, 네이티브 기능은 "Native" 브리지로 건넨다.
public class MainActivity extends Activity {
    static final String HOME = "https://rpg-web.example/";
    /** 웹 화면이 자기 토큰을 두는 localStorage 키와, 앱 토큰을 그것으로 바꾸는 서버 함수. */
    static final String WEB_KEY = "rpg_token", WEB_RPC = "rpg_web_token";

    /** 앞에 떠 있는 동안만 참. UpdateReceiver 가 설치 확인 화면을 바로 열지 정한다. */
    static volatile boolean visible;

    protected WebView web;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Native");
        web.setWebViewClient(new WebViewClient() {
            // 페이지가 준비되면 웹 토큰이 비었을 때 한 번 채운다.
            @Override public void onPageFinished(WebView v, String u) {
                SignIn.once(MainActivity.this, web, WEB_KEY, WEB_RPC);
            }
        });
        web.loadUrl(HOME);
        setContentView(web);

        // 밤 보고 알람과 15분 작업, 각 기능의 백그라운드 일과 세션 갱신.
        Daily.schedule(this);
        Daily.Job.schedule(this);
        Work.start(this);
        renew(this);

        // 위젯의 「캘린더 보기를 허용해 주세요」 줄이 약속한 허용 창.
        if (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                && Widget.packOpen(this, "work")) {
            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 1);
        }
        take(getIntent());
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        take(i);
    }

    // 업데이트 알림을 눌러 들어왔으면 설치를 시작한다.
    private void take(Intent i) {
        if (i == null || !i.getBooleanExtra(Updater.EXTRA_UPDATE, false)) return;
        i.removeExtra(Updater.EXTRA_UPDATE);
        Context app = getApplicationContext();
        new Thread(() -> Updater.install(app)).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // 허용됐으면 위젯 목록에 일정이 들어오게 다시 그린다.
        Widget.draw(this);
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    // 관계·업무·영성 세션을 앱 토큰으로 (필요하면) 새로 받는다. 모두 백그라운드에서 돈다.
    private static void renew(Context c) {
        RelApp.start(c);
        WorkApp.SignIn.ensure(c);
        SpiritApp.SignIn.ensure(c);
    }

    private boolean locked() {
        KeyguardManager km = getSystemService(KeyguardManager.class);
        return km != null && km.isKeyguardLocked();
    }

    // 브리지 호출은 웹뷰의 백그라운드 스레드로 오므로 화면 열기는 UI 스레드로 넘긴다.
    private void open(Intent it) {
        runOnUiThread(() -> {
            try { startActivity(it); } catch (Exception ignored) {}
        });
    }

    /** 웹 화면에서 Native.이름(...) 으로 부른다. */
    final class Bridge {
        @JavascriptInterface public String token() { return Store.get(MainActivity.this).token(); }

        // 로그인·로그아웃한 토큰. 위젯을 다시 그리고, 토큰이 있으면 각 기능의 세션도 새로 받는다.
        @JavascriptInterface public void setToken(String t) {
            Context app = getApplicationContext();
            Store.get(app).setToken(t);
            Widget.draw(app);
            if (t != null && !t.isEmpty()) renew(app);
        }

        // 가입 신청 뒤 기다리는 별명. 15분 작업이 승인 여부를 확인한다.
        @JavascriptInterface public void setWait(String nick) { Store.get(MainActivity.this).setWait(nick); }

        // 서버 요약(rpg_me 꼴: owner, packs ...). 위젯이 열린 묶음을 여기서 읽는다.
        @JavascriptInterface public void setSummary(String json) {
            Store.get(MainActivity.this).setSummary(json);
            Widget.draw(getApplicationContext());
        }

        // packs: 쉼표로 구분한 묶음 이름들
        @JavascriptInterface public String perms(String packs) { return Perms.json(MainActivity.this, packs); }

        // 설정 화면을 열고, 거기서 할 일을 토스트로 남긴다.
        @JavascriptInterface public void openPerm(String id) {
            if (id == null) return;
            open(Perms.intent(MainActivity.this, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), Perms.hint(id),
                    Toast.LENGTH_LONG).show());
        }

        // 진단 보고서를 글로 공유한다. logcat 을 읽으므로 백그라운드에서 모은다.
        @JavascriptInterface public void report() {
            Context app = getApplicationContext();
            new Thread(() -> {
                String text = Diag.report(app);
                open(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "라이프 RPG 진단")
                        .putExtra(Intent.EXTRA_TEXT, text), "진단 보내기"));
            }).start();
        }

        // 로그아웃: 저장값과 웹 세션을 지우고 첫 화면을 다시 부른다. outbox 가 참이면 못 보낸 기록도 지운다.
        @JavascriptInterface public void logout(boolean outbox) {
            Context app = getApplicationContext();
            Store.wipePrefs(app, outbox);
            Store.wipeWeb(app);
            runOnUiThread(() -> { if (web != null) web.loadUrl(HOME); });
        }

        @JavascriptInterface public void work(boolean assign) { open(WorkApp.screen(MainActivity.this, assign)); }

        // 잠금 화면 위에서는 잠금용 빠른 추가를 연다.
        @JavascriptInterface public void quick() {
            open(locked() ? WorkApp.lockQuick(MainActivity.this) : WorkApp.quick(MainActivity.this));
        }

        @JavascriptInterface public void spirit(String tab) { open(SpiritApp.screen(MainActivity.this, tab)); }

        @JavascriptInterface public void voice() { open(SpiritApp.voice(MainActivity.this, locked())); }

        @JavascriptInterface public void rel() { open(RelApp.screen(MainActivity.this)); }

        @JavascriptInterface public void finSetup() { runOnUiThread(() -> FinNoticeSetup.show(MainActivity.this)); }

        // 기록을 기다리는 은행·카드 알림들(JSON 배열)
        @JavascriptInterface public String finPending() { return FinPending.listJson(MainActivity.this); }

        // 건강(Health Connect). HcReader 는 스레드를 막으므로 브리지 스레드에서 그대로 부른다.
        @JavascriptInterface public boolean hcAvailable() { return HcReader.available(MainActivity.this); }

        @JavascriptInterface public boolean hcGranted() { return HcReader.granted(MainActivity.this); }

        @JavascriptInterface public boolean hcBackground() { return HcReader.backgroundSupported(MainActivity.this); }

        // 권한 허용 창. 돌아온 뒤 페이지가 상태를 다시 묻는다.
        @JavascriptInterface public void hcAsk() {
            runOnUiThread(() -> {
                try { startActivityForResult(HcReader.permissionIntent(MainActivity.this), 2); } catch (Exception ignored) {}
            });
        }

        // 건강 권한 설정: 후보 중 열리는 첫 화면.
        @JavascriptInterface public void hcSettings() {
            for (Intent it : HcReader.settingsIntents(MainActivity.this)) {
                if (it.resolveActivity(getPackageManager()) != null) { open(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
            }
        }

        // since 뒤에 끝난 운동 세션 [[endMs, 활동명, 분], …]. Health Connect 가 없거나 권한이 없으면 빈 목록.
        @JavascriptInterface public String hcSessions(long since) {
            JSONArray out = new JSONArray();
            try {
                for (String[] s : HcReader.sessionsSince(MainActivity.this, since)) out.put(new JSONArray(s));
            } catch (Exception ignored) {}
            return out.toString();
        }
    }
}
