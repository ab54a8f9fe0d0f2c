/*
 * The quick-add sheet (style WorkQuickAdd): one line of text saved as a task or as an idea. Saving
 * puts the entry into Outbox, which sends it in the background, and redraws the widgets, where it
 * shows as unsent until then. The bell button (tasks only) saves the same way, then asks for a
 * reminder time: Outbox.setRemind puts it on the waiting item, or, once the item has been sent, a
 * PATCH on its real id carries it. The mic button fills the text through SpeechRecognizer, which
 * needs no other screen, and voiceOnOpen() makes it listen as soon as the sheet opens. The photo
 * button opens the work screen's full writing form; its label sits just before it.
 */
package app.dradelio.work;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.ZonedDateTime;
import java.util.ArrayList;

import org.json.JSONObject;

/* 빠른 추가 — 할 일 또는 아이디어 한 줄 */
public class QuickAddActivity extends Activity {
    private static final int REQ_MIC = 1;
    private EditText text;
    private Button task, idea, bell;
    private boolean isIdea;
    private SpeechRecognizer recognizer;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        text = new EditText(this);
        text.setHint("할 일이나 아이디어를 적어요");
        root.addView(text);

        LinearLayout kinds = new LinearLayout(this);
        task = new Button(this); task.setText("할 일"); task.setOnClickListener(v -> kind(false));
        idea = new Button(this); idea.setText("아이디어"); idea.setOnClickListener(v -> kind(true));
        kinds.addView(task); kinds.addView(idea);
        root.addView(kinds);

        LinearLayout tools = new LinearLayout(this);
        Button mic = new Button(this); mic.setText("🎤"); mic.setContentDescription("말로 넣기");
        mic.setOnClickListener(v -> listen());
        TextView photoLabel = new TextView(this); photoLabel.setText("사진은 자세히 쓰기에서");
        Button photo = new Button(this); photo.setText("📷"); photo.setContentDescription("사진 넣기");
        // 사진은 업무 화면의 쓰기 양식에서 붙인다
        photo.setOnClickListener(v -> startActivity(new Intent(this, Work.cls(this, WorkScreen.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("write", true)));
        tools.addView(mic); tools.addView(photoLabel); tools.addView(photo);
        root.addView(tools);

        LinearLayout saves = new LinearLayout(this);
        Button save = new Button(this); save.setText("저장");
        save.setOnClickListener(v -> save());
        bell = new Button(this); bell.setText("🔔"); bell.setContentDescription("저장하고 알림 시각 정하기");
        bell.setOnClickListener(v -> saveWithRemind());
        saves.addView(save); saves.addView(bell);
        root.addView(saves);
        setContentView(root);
        kind(false);
        if (voiceOnOpen()) listen();
    }

    /* 열자마자 말로 받을지 — 잠금 화면용 하위 클래스가 true */
    protected boolean voiceOnOpen() { return false; }

    private void kind(boolean asIdea) {
        isIdea = asIdea;
        task.setSelected(!asIdea); task.setAlpha(asIdea ? 0.5f : 1f);
        idea.setSelected(asIdea); idea.setAlpha(asIdea ? 1f : 0.5f);
        bell.setVisibility(asIdea ? View.GONE : View.VISIBLE);   // 아이디어에는 알림이 없다
    }

    /* 대기열에 넣고 닫는다 — 전송은 Outbox 작업이 한다 */
    private void save() {
        if (queue() != null) finish();
    }

    /* 대기열에 넣고 가짜 id 를 돌려준다. 적은 게 없으면 null */
    private String queue() {
        String t = text.getText().toString().trim();
        if (t.isEmpty()) { Toast.makeText(this, "적을 내용을 넣어 주세요", Toast.LENGTH_SHORT).show(); return null; }
        String tmp = "tmp" + System.currentTimeMillis();
        try {
            Outbox.add(this, new JSONObject().put("tmp", tmp)
                    .put("kind", isIdea ? "idea" : "task").put("text", t).put("place", "")
                    .put("remind", "").put("due", "").toString());
        } catch (Exception ignored) {}
        TaskWidget.notifyChanged(this);   // 보내기 전까지 구름 표시로 보인다
        Toast.makeText(this, isIdea ? "아이디어를 적었어요" : "할 일을 적었어요", Toast.LENGTH_SHORT).show();
        return tmp;
    }

    /* 곧바로 저장하고 알림 시각을 묻는다. 고르든 취소하든 창을 닫는다 — 취소면 알림 없이 남는다 */
    private void saveWithRemind() {
        String tmp = queue();
        if (tmp == null) return;
        ZonedDateTime now = ZonedDateTime.now(CalWidgetService.SEOUL);
        TimePickerDialog d = new TimePickerDialog(this, (v, h, m) -> remind(tmp, h, m),
                now.getHour(), now.getMinute(), true);
        d.setOnDismissListener(x -> finish());
        d.show();
    }

    /* 고른 시각(지났으면 내일)을 알림으로. 아직 대기열에 있으면 POST 가 싣고 가고,
       이미 보냈으면 실제 id 로 PATCH 한 번 — 네트워크는 flush 처럼 백그라운드에서 */
    private void remind(String tmp, int h, int m) {
        ZonedDateTime now = ZonedDateTime.now(CalWidgetService.SEOUL);
        ZonedDateTime at = now.toLocalDate().atTime(h, m).atZone(CalWidgetService.SEOUL);
        if (!at.isAfter(now)) at = at.plusDays(1);
        String remind = at.toOffsetDateTime().toString();
        if (Outbox.setRemind(this, tmp, remind)) return;
        String id = Outbox.realId(this, tmp);
        if (id.isEmpty()) return;
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                Api.request(app, "PATCH", "/api/tasks",
                        new JSONObject().put("id", id).put("remind", remind).toString());
            } catch (Exception ignored) {}
        }).start();
    }

    /* 다른 화면을 띄우지 않는 음성 인식 — 잠금 화면 위에서도 된다 */
    private void listen() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(new Heard());
        }
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR"));
        Toast.makeText(this, "말씀하세요", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        if (req != REQ_MIC) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) listen();
        else Toast.makeText(this, "마이크를 허용하면 말로 적을 수 있어요", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }

    /* 들은 말을 글칸 끝에 붙인다 */
    private final class Heard implements RecognitionListener {
        @Override public void onResults(Bundle b) {
            ArrayList<String> said = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (said == null || said.isEmpty()) return;
            String now = text.getText().toString().trim();
            text.setText(now.isEmpty() ? said.get(0) : now + " " + said.get(0));
            text.setSelection(text.length());
        }
        @Override public void onError(int error) {
            Toast.makeText(QuickAddActivity.this, "잘 듣지 못했어요. 다시 눌러 주세요", Toast.LENGTH_SHORT).show();
        }
        @Override public void onReadyForSpeech(Bundle b) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float db) {}
        @Override public void onBufferReceived(byte[] buf) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onPartialResults(Bundle b) {}
        @Override public void onEvent(int type, Bundle b) {}
    }
}
