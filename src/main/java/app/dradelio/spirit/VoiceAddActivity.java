/*
 * Voice sheet that saves one spoken spirit record. It listens with SpeechRecognizer inside the
 * sheet (no activity launch, so it also works over the lock screen), shows partial results in the
 * text box and saves the final one; the text can be corrected and saved again by hand. A refused
 * session (401) offers the spirit screen, unless onLock says the device is locked, in which case
 * only the unlock hint is shown.
 */
package app.dradelio.spirit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** 음성 영성 기록. 열자마자 듣고, 알아들은 말을 서버에 남긴다. */
public class VoiceAddActivity extends Activity {
    private TextView state;
    private EditText text;
    private Button save, open;
    private SpeechRecognizer recognizer;

    /** 잠금 화면 위라서 다른 화면을 띄울 수 없으면 true — 잠금 화면용 하위 클래스가 채운다. */
    protected boolean onLock() { return false; }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.spirit_add);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        state = findViewById(R.id.spiritState);
        text = findViewById(R.id.spiritText);
        save = findViewById(R.id.spiritSave);
        open = findViewById(R.id.spiritOpen);
        save.setOnClickListener(v -> save());
        state.setOnClickListener(v -> listen());   // 상태 줄을 누르면 다시 듣는다
        open.setOnClickListener(v -> {
            startActivity(new Intent(this, Spirit.cls(this, SpiritScreen.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) listen();
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) listen();
        else show(getString(R.string.spirit_no_mic));
    }

    private void listen() {
        try {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this);
                recognizer.setRecognitionListener(new Heard());
            }
            recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
            show(getString(R.string.spirit_listen));
        } catch (Exception e) {
            show(getString(R.string.spirit_heard_nothing));
        }
    }

    private final class Heard implements RecognitionListener {
        @Override public void onPartialResults(Bundle b) {
            String t = first(b);
            if (t != null) text.setText(t);
        }
        @Override public void onResults(Bundle b) {
            String t = first(b);
            if (t == null) { show(getString(R.string.spirit_heard_nothing)); return; }
            text.setText(t);
            save();
        }
        @Override public void onError(int error) { show(getString(R.string.spirit_heard_nothing)); }
        @Override public void onReadyForSpeech(Bundle b) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float db) {}
        @Override public void onBufferReceived(byte[] buf) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int type, Bundle b) {}
    }

    private static String first(Bundle b) {
        ArrayList<String> r = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return r == null || r.isEmpty() || r.get(0).trim().isEmpty() ? null : r.get(0).trim();
    }

    private void save() {
        String t = text.getText().toString().trim();
        if (t.isEmpty()) return;
        save.setEnabled(false);
        show(getString(R.string.spirit_saving));
        new Thread(() -> {
            int code = Spirit.save(t, "voice");
            runOnUiThread(() -> saved(code));
        }).start();
    }

    private void saved(int code) {
        save.setEnabled(true);
        if (code == 200) {
            Toast.makeText(this, R.string.spirit_saved, Toast.LENGTH_SHORT).show();
            finish();
        } else if (code == 401) {
            // 잠겨 있으면 화면을 열 수 없으니 안내만 한다
            boolean locked = onLock();
            show(getString(locked ? R.string.spirit_need_unlock : R.string.spirit_need_login));
            open.setVisibility(locked ? View.GONE : View.VISIBLE);
        } else {
            show(getString(R.string.spirit_failed, code));
        }
    }

    private void show(String msg) { state.setText(msg); state.setVisibility(View.VISIBLE); }

    @Override protected void onDestroy() {
        if (recognizer != null) {
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
        super.onDestroy();
    }
}
