/*
 * Tests adding records by voice, by voice from the lock screen, by quick text entry and from the
 * record widget's buttons, checking what reaches the seeded standin Server. Each test starts
 * signed out: the server knows token t1 for 민지 and session s1 bound to t1, and cookies are
 * cleared; a test signs in with Spirit.useCookie("pr=s1"). Speech results and errors go through
 * Robolectric's latest speech recognizer shadow, and await polls while idling the main looper.
 */
package app.dradelio.spirit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import app.meldetia.SpiritApp;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class SpiritAddTest {
    private final Application c = RuntimeEnvironment.getApplication();

    @Before
    public void signedOut() {
        Server.get().seed("{\"spirit\":{\"tokens\":{\"t1\":\"민지\"},\"sessions\":{\"s1\":\"t1\"}}}");
        // Clears cookies so no session carries over from another test.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Checks first, then up to 100 rounds of a 50 ms sleep plus a looper idle, about five seconds
     * in all, before asserting the condition.
     */
    private static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    /**
     * Returns an empty array while the server has no records key yet, so a length of 0 can be
     * checked before any save.
     */
    private static JSONArray records() {
        JSONArray r = Server.get().data("spirit").optJSONArray("records");
        return r == null ? new JSONArray() : r;
    }

    /**
     * Delivers a single recognition result to the most recent recognizer.
     */
    private static void hear(String said) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(said)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
    }

    @Test
    public void voiceAddSavesWhatWasHeard() throws Exception {
        Spirit.useCookie("pr=s1");
        shadowOf(c).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity a = Robolectric.buildActivity(SpiritApp.Voice.class).setup().get();
        // Recognition is asked to run in Korean.
        assertEquals("ko-KR", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        TextView state = a.findViewById(R.id.spiritState);
        // A no-match error shows the heard-nothing text; tapping the state text starts listening
        // again.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(a.getString(R.string.spirit_heard_nothing), state.getText().toString());
        state.performClick();   // 다시 듣기
        assertEquals(a.getString(R.string.spirit_listen), state.getText().toString());
        hear("오늘도 감사");
        // Saving finishes the activity; the record keeps the heard text, via "voice", and the name
        // bound to session s1's token.
        await(a::isFinishing);
        assertEquals(1, records().length());
        assertEquals("오늘도 감사", records().getJSONObject(0).getString("text"));
        assertEquals("voice", records().getJSONObject(0).getString("via"));
        assertEquals("민지", records().getJSONObject(0).getString("name"));
    }

    @Test
    public void lockVoiceOpensNoScreenWhileLocked() throws Exception {
        // While the keyguard is locked, the heard text is not saved: the state asks to unlock, the
        // open button stays GONE, and tapping it starts nothing.
        shadowOf(c.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        shadowOf(c).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity a = Robolectric.buildActivity(SpiritApp.LockVoice.class).setup().get();
        hear("잠금 화면 기도");
        TextView state = a.findViewById(R.id.spiritState);
        await(() -> state.getText().toString().equals(a.getString(R.string.spirit_need_unlock)));
        View open = a.findViewById(R.id.spiritOpen);
        assertEquals(View.GONE, open.getVisibility());
        open.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, records().length());
    }

    @Test
    public void quickAddAsksForTheScreenWhenRefusedThenSaves() throws Exception {
        // Without a cookie the save is refused: the open button appears, nothing is stored, and
        // tapping it opens SpiritApp.Screen.
        Activity a = Robolectric.buildActivity(SpiritApp.Quick.class).setup().get();
        ((EditText) a.findViewById(R.id.spiritText)).setText("  짧은 묵상  ");
        View open = a.findViewById(R.id.spiritOpen);
        a.findViewById(R.id.spiritSave).performClick();
        await(() -> open.getVisibility() == View.VISIBLE);
        assertEquals(0, records().length());
        open.performClick();
        assertEquals(SpiritApp.Screen.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a = Robolectric.buildActivity(SpiritApp.Quick.class).setup().get();
        // The cookie is set after the activity starts but before the save, and the save then
        // succeeds with via "quick".
        Spirit.useCookie("pr=s1");
        ((EditText) a.findViewById(R.id.spiritText)).setText("짧은 묵상");
        a.findViewById(R.id.spiritSave).performClick();
        await(a::isFinishing);
        assertEquals("quick", records().getJSONObject(0).getString("via"));
        assertEquals(a.getString(R.string.spirit_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordWidgetButtonsStartTimerVoiceAndQuick() {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // Renders the widget from its layout; the timer button schedules one alarm and shows a
        // toast, and the other two start the voice and quick activities.
        View w = shadowOf(m).getViewFor(shadowOf(m).createWidget(SpiritApp.Widget.class, R.layout.spirit_record_widget));
        w.findViewById(R.id.spiritTimer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(c.getString(R.string.spirit_timer_started), ShadowToast.getTextOfLatestToast());
        w.findViewById(R.id.spiritVoice).performClick();
        assertEquals(SpiritApp.Voice.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        w.findViewById(R.id.spiritQuick).performClick();
        assertEquals(SpiritApp.Quick.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }
}
