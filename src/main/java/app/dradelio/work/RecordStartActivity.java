/*
 * Starts a recording without showing a screen: it asks for the microphone first when needed and
 * then starts RecordService with ACTION_START, handing on the kind, place and minutes extras it
 * was given (none from the widget buttons, so the service's default kind applies). A refused
 * permission only shows a short notice. Every path ends in finish().
 */
package app.dradelio.work;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

/* 녹음 시작 — 마이크 허락을 받은 뒤 녹음 서비스를 띄운다 */
public class RecordStartActivity extends Activity {
    private static final int REQ_MIC = 1;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            start();
            finish();
        } else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) start();
        else Toast.makeText(this, "마이크를 허용해야 녹음할 수 있어요", Toast.LENGTH_LONG).show();
        finish();
    }

    private void start() {
        Intent in = getIntent();
        Intent svc = new Intent(this, Work.cls(this, RecordService.class)).setAction(RecordService.ACTION_START)
                .putExtra(RecordService.EXTRA_MINUTES, in.getIntExtra(RecordService.EXTRA_MINUTES, 0));
        if (in.hasExtra(RecordService.EXTRA_KIND)) svc.putExtra(RecordService.EXTRA_KIND, in.getStringExtra(RecordService.EXTRA_KIND));
        if (in.hasExtra(RecordService.EXTRA_PLACE)) svc.putExtra(RecordService.EXTRA_PLACE, in.getStringExtra(RecordService.EXTRA_PLACE));
        startForegroundService(svc);
    }
}
