/*
 * Asks whether to record the meeting MeetReceiver announced. Yes starts a 회의록 recording
 * through RecordStartActivity (which gets the microphone grant) with the event's place and the
 * minutes left until its end, so the end alert comes when the meeting should be over. Every path
 * ends in finish().
 */
package app.dradelio.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

/* 회의록 녹음할까요? */
public class MeetActivity extends Activity {
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Intent in = getIntent();
        getSystemService(NotificationManager.class).cancel(in.getIntExtra("note", 0));
        String title = in.getStringExtra("title");
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage("「" + (title == null ? "" : title) + "」\n회의록으로 녹음할까요?")
                .setPositiveButton("녹음", (d, w) -> { record(in); finish(); })
                .setNegativeButton("아니요", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }

    private void record(Intent in) {
        // 끝까지 남은 분 — 올림해서 마감 알림이 회의 끝에 울리게
        long left = in.getLongExtra("end", 0) - System.currentTimeMillis();
        int minutes = left <= 0 ? 0 : (int) ((left + 59_999) / 60_000);
        startActivity(new Intent(this, Work.cls(this, RecordStartActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra(RecordService.EXTRA_KIND, "회의록")
                .putExtra(RecordService.EXTRA_PLACE, in.getStringExtra("place"))
                .putExtra(RecordService.EXTRA_MINUTES, minutes));
    }
}
