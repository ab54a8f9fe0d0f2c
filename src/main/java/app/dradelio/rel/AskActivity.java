/*
 * The ask card: a small dialog over whatever is on screen, about one number that called. "기록"
 * opens the people screen's register form for the number, "아님" drops its pending calls like the
 * notification's action, and "나중에" only closes the card (the notification stays). A card for a
 * number that is no longer pending closes at once.
 */
package app.dradelio.rel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

// 통화 뒤 "다시 연락할 사람인가요?" 카드.
public class AskActivity extends Activity {

    /** 카드를 띄운다 — 오버레이 권한이 있을 때 Calls.scan 이 부른다. */
    static void open(Context c, String phone, String name, JSONObject call) {
        try {
            c.startActivity(new Intent(c, Rel.cls(c, AskActivity.class))
                    .putExtra("phone", phone)
                    .putExtra("name", name == null ? "" : name)
                    .putExtra("call", call == null ? "" : call.toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (Exception ignore) {}
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        final String phone = in.getStringExtra("phone");
        final String name = in.getStringExtra("name");
        // 이미 답한 번호면 물을 게 없다
        if (phone == null || !Store.get(this).pending().has(phone)) { finish(); return; }
        setContentView(R.layout.rel_ask);
        ((TextView) findViewById(R.id.relAskTitle)).setText("다시 연락할 사람인가요?");
        String who = (name != null && !name.isEmpty()) ? name + " · " + Calls.pretty(phone) : Calls.pretty(phone);
        ((TextView) findViewById(R.id.relAskWho)).setText(who);
        String line = "";
        try {
            String call = in.getStringExtra("call");
            if (call != null && !call.isEmpty()) line = Calls.callLine(new JSONObject(call));
        } catch (Exception ignore) {}
        ((TextView) findViewById(R.id.relAskLine)).setText(line);

        // 기록 → 관계 화면의 등록 폼으로
        findViewById(R.id.relAskRecord).setOnClickListener(v -> {
            startActivity(new Intent(this, Rel.cls(this, RelScreen.class))
                    .setAction(RelScreen.ACTION_REGISTER)
                    .putExtra("phone", phone)
                    .putExtra("name", name == null ? "" : name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        // 아님 → 대기 폐기 + 알림 제거
        findViewById(R.id.relAskNot).setOnClickListener(v -> {
            Calls.notPerson(getApplicationContext(), phone);
            finish();
        });
        findViewById(R.id.relAskLater).setOnClickListener(v -> finish());
    }
}
