/*
 * Handles a tap on a widget task row. A title tap (the open extra) goes straight to WorkScreen
 * with the task id as "chat". A checkbox tap asks for confirmation and, if accepted, broadcasts
 * the DONE action with the id to TaskWidget. Every path ends in finish().
 */
package app.dradelio.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 위젯 체크박스 → 완료 확인창.
 * 제목 탭(open)으로 들어오면 확인 없이 해당 할 일 채팅을 연다.
 */
public class ConfirmDoneActivity extends Activity {
    static final String EXTRA_TITLE = "title", EXTRA_MINE = "mine", EXTRA_OPEN = "open";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        final String id = getIntent().getStringExtra("id");
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // When the extra is absent, mine defaults to true and the dialog uses the own-task
        // wording.
        boolean mine = getIntent().getBooleanExtra(EXTRA_MINE, true);
        // Without an id there is nothing to open or complete.
        if (id == null) { finish(); return; }

        // 제목 탭 = 해당 할 일 채팅 열기
        if (getIntent().getBooleanExtra(EXTRA_OPEN, false)) {
            startActivity(new Intent(this, Work.cls(this, WorkScreen.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("chat", id));
            finish();
            return;
        }

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(new StringBuilder().append('\u300C')
                        .append(title == null ? "" : title).append("\u300D ")
                        .append(mine ? "완료할까요?" : "다 했어요?\n맡긴 사람에게 알림이 가요.").toString())
                .setNegativeButton(mine ? "완료" : "다 했어요", (d, w) -> {
                    startBroadcast(this, id);
                    finish();
                })
                .setPositiveButton("아니요", (d, w) -> finish())
                // 바깥 탭 등으로 취소하면 아니요와 같다
                .setOnCancelListener(d -> finish())
                .show();
    }

    private static void startBroadcast(Context c, String id) {
        // An explicit broadcast addressed to the class that Work.cls returns for TaskWidget.
        c.sendBroadcast(new Intent(c, Work.cls(c, TaskWidget.class))
                .setAction("app.todohub.DONE").putExtra("id", id));
    }
}
