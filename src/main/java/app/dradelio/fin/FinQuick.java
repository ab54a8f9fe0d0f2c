/*
 * The money quick sheet. Opened with the long extra pending (from a FinAsk notification or the
 * widget), it shows that waiting entry's kind, amount and name, lets the user correct them, and
 * records it; on success FinAsk.done drops the row, its notification and refreshes the widget.
 * Without the extra (or when the row is already gone) it records a hand entry. The library can't
 * reach the app's server, so the save step is the subclass's: FinAsk finds it by the name
 * QuickActivity in the app's package, and save runs off the main thread.
 */
package app.dradelio.fin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 은행·카드 알림 한 건(또는 손으로 적은 한 건)을 기록하는 창. */
public abstract class FinQuick extends Activity {

    /** 기록할 예비 항목 id, 손으로 적으면 0. */
    private long pending;
    private long when;
    private boolean card;
    private RadioGroup kind;
    private EditText amount, name;
    private TextView msg;
    private Button save;

    /**
     * 앱 서버에 한 건을 기록합니다(백그라운드 스레드에서 불림). entry: kind(수입/지출), amount(원),
     * name, t(ms), card. 기록했으면 null, 못 했으면 보여 줄 문구를 돌려줘요. 연결 실패는 예외로.
     */
    protected abstract String save(JSONObject entry) throws Exception;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.fin_quick);
        kind = findViewById(R.id.finKind);
        amount = findViewById(R.id.finAmount);
        name = findViewById(R.id.finName);
        msg = findViewById(R.id.finMsg);
        save = findViewById(R.id.finSave);
        JSONObject p = find(getIntent().getLongExtra("pending", 0));
        pending = p == null ? 0 : p.optLong("id");
        when = p == null ? System.currentTimeMillis() : p.optLong("t", System.currentTimeMillis());
        card = p != null && p.optBoolean("card");
        ((TextView) findViewById(R.id.finHead)).setText(p == null ? "직접 기록" : "알림에서 온 기록");
        kind.check(p != null && "수입".equals(p.optString("kind")) ? R.id.finIn : R.id.finOut);
        if (p != null) {
            amount.setText(String.valueOf(p.optLong("amount")));
            name.setText(p.optString("name", ""));
        }
        save.setOnClickListener(v -> record());
    }

    /** 예비 목록에서 id 항목을 찾아요. 없으면(이미 처리됨) null. */
    private JSONObject find(long id) {
        if (id == 0) return null;
        try {
            JSONArray list = new JSONArray(FinPending.listJson(this));
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getLong("id") == id) return list.getJSONObject(i);
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void record() {
        long won;
        try {
            won = Long.parseLong(amount.getText().toString().replace(",", "").trim());
        } catch (NumberFormatException e) {
            won = 0;
        }
        if (won <= 0) {
            msg.setText("금액을 적어 주세요");
            return;
        }
        final JSONObject entry;
        try {
            entry = new JSONObject()
                    .put("kind", kind.getCheckedRadioButtonId() == R.id.finIn ? "수입" : "지출")
                    .put("amount", won).put("name", name.getText().toString().trim())
                    .put("t", when).put("card", card);
        } catch (Exception e) {
            return;
        }
        // 두 번 눌러 두 번 기록되지 않도록 끝날 때까지 버튼을 막아요.
        save.setEnabled(false);
        msg.setText("");
        new Thread(() -> {
            String err;
            try {
                err = save(entry);
            } catch (Exception e) {
                err = "인터넷을 확인해 주세요";
            }
            String out = err;
            runOnUiThread(() -> saved(out));
        }).start();
    }

    private void saved(String err) {
        if (err != null) {
            msg.setText(err);
            save.setEnabled(true);
            return;
        }
        if (pending != 0) FinAsk.done(this, pending);
        Toast.makeText(getApplicationContext(), "기록했어요", Toast.LENGTH_SHORT).show();
        finish();
    }
}
