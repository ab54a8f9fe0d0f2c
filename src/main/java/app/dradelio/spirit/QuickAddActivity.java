/*
 * Small sheet that saves one typed spirit record to the spirit server. The request runs on its own
 * thread and reports back on the UI thread: saved closes the sheet, a refused session (401) offers
 * the spirit screen, whose page renews the session, and any other answer keeps the text for a retry.
 */
package app.dradelio.spirit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/** 빠른 영성 기록. 적은 글을 서버에 남긴다. */
public class QuickAddActivity extends Activity {
    private TextView state;
    private EditText text;
    private Button save, open;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.spirit_add);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        state = findViewById(R.id.spiritState);
        text = findViewById(R.id.spiritText);
        save = findViewById(R.id.spiritSave);
        open = findViewById(R.id.spiritOpen);
        save.setOnClickListener(v -> save());
        open.setOnClickListener(v -> {
            startActivity(new Intent(this, Spirit.cls(this, SpiritScreen.class)));
            finish();
        });
    }

    private void save() {
        String t = text.getText().toString().trim();
        if (t.isEmpty()) return;
        save.setEnabled(false);   // 두 번 눌러 두 번 남기지 않게
        show(getString(R.string.spirit_saving));
        new Thread(() -> {
            int code = Spirit.save(t, "quick");
            runOnUiThread(() -> saved(code));
        }).start();
    }

    private void saved(int code) {
        save.setEnabled(true);
        if (code == 200) {
            Toast.makeText(this, R.string.spirit_saved, Toast.LENGTH_SHORT).show();
            finish();
        } else if (code == 401) {
            show(getString(R.string.spirit_need_login));
            open.setVisibility(View.VISIBLE);
        } else {
            show(getString(R.string.spirit_failed, code));
        }
    }

    private void show(String msg) { state.setText(msg); state.setVisibility(View.VISIBLE); }
}
