package app.meldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.dradelio.work.Api;
import app.dradelio.work.W;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class WorkAppTest {
    @Test
    public void signInProbesThenLogsInWithRpgTokenAtMostEvery20s() throws Exception {
        W.seed();
        Api.setCookie(W.app(), "hs=gone");
        Store.get(W.app()).setToken("rpg-1");
        // last is static on SignIn, so it outlives any one screen; zeroing it keeps an attempt
        // from an earlier test from counting toward the 20-second limit.
        ReflectionHelpers.setStaticField(WorkApp.SignIn.class, "last", 0L);
        WorkApp.Screen s = Robolectric.buildActivity(WorkApp.Screen.class,
                WorkApp.screen(W.app(), true)).setup().get();
        WebView web = (WebView) W.find(s.getWindow().getDecorView(), WebView.class, null);
        // Robolectric's WebView loads no page, so the client's onPageFinished is called by hand to
        // start the sign-in.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://tasks.example/?assign=1");
        // 거절된 세션 → RPG 토큰으로 로그인, 서버가 낸 새 세션 쿠키를 받아 화면을 다시 연다.
        W.waitFor(() -> W.work().optJSONObject("sessions").length() == 3);
        // The reload drops the ?assign=1 query; the cookie read defaults to hs=gone, so a missing
        // cookie also keeps the wait going.
        W.waitFor(() -> shadowOf(web).getLastLoadedUrl().equals("https://tasks.example/") && !W.app()
                .getSharedPreferences("todohub", 0).getString("cookie", "hs=gone").equals("hs=gone"));
        // substring(3) drops the hs= prefix, so a stored cookie hs=abc must name session abc.
        assertTrue(W.work().optJSONObject("sessions").has(W.app().getSharedPreferences("todohub", 0)
                .getString("cookie", "").substring(3)));
        List<String> log = Server.get().log();
        assertTrue(log.indexOf("tasks-backend.example GET /api/me") < log.indexOf("tasks.example POST /api/login?rpg=1"));

        // 20초 안에는 다시 시도하지 않는다
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://tasks.example/");
        // Nothing signals that no request was sent, so a short sleep gives a stray probe time to
        // reach the log before the count.
        Thread.sleep(300);
        assertEquals(1, Server.get().log().stream().filter(l -> l.contains("/api/me")).count());
    }

    @Test
    public void lockQuickListensAtOnceAndOpensNoOtherScreenWhileLocked() throws Exception {
        W.seed();
        shadowOf(W.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(W.app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        WorkApp.LockQuick a = Robolectric.buildActivity(WorkApp.LockQuick.class).setup().get();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getAction());
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("우유 사기")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        View photo = W.find(a.getWindow().getDecorView(), Button.class, "📷");
        assertEquals(View.GONE, photo.getVisibility());
        // performClick still runs the handler of a GONE view, so this checks that the handler
        // itself refuses while locked, not only that the button is hidden.
        photo.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("잠금을 풀고 업무 기록에서 해 주세요", ShadowToast.getTextOfLatestToast());
        assertEquals("우유 사기", ((EditText) W.find(a.getWindow().getDecorView(), EditText.class, null)).getText().toString());
        W.find(a.getWindow().getDecorView(), Button.class, "저장").performClick();
        assertTrue(W.app().getSharedPreferences("todohub-outbox", 0).getString("items", "").contains("우유 사기"));
    }
}
