/*
 * Runs microphone recording as a foreground service, driven by start and stop intents. `begin`
 * starts the foreground notification and the `MediaRecorder`, sets the shared static state read by
 * the receiver and widget, and optionally arms `RecordReceiver`'s deadline alarm.
 * `finishRecording` clears that state and cancels the alarm. If the recorder stopped cleanly,
 * `queue` writes a JSON sidecar next to the audio and schedules `RecordUploadJob`, which uploads
 * every sidecar it finds.
 */
package app.dradelio.work;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

// 작업 탭 마이크 녹음 포그라운드 서비스. 녹음이 끝나면 메타데이터를 쓰고
// 업로드 작업을 예약해요.
public class RecordService extends Service {
  static final String ACTION_START = "app.todohub.RECORD_START";
  static final String ACTION_STOP = "app.todohub.RECORD_STOP";
  static final String EXTRA_KIND = "kind";
  static final String EXTRA_PLACE = "place";    // 장소 — 녹음 JSON으로 같이 가요
  static final int NOTE_ON = 1701;
  static final int NOTE_END = 1702;
  static final String CH_ON = "record_on";
  static final String EXTRA_MINUTES = "minutes";
  static final String CH_END = "record_end";

  // 녹음 상태 — 같은 패키지의 다른 클래스가 그냥 읽어요.
  static volatile boolean running;
  static volatile String kind = "";
  // 녹음 시작 시각 (elapsedRealtime) — 경과 시간 계산용.
  static volatile long startedAt;

  private MediaRecorder recorder;
  private File file;
  private long wallStart;                // 파일명·서버 시각용 벽시계 시각
  private String place = "";

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(action)) { finishRecording(); return START_NOT_STICKY; }
    // A start intent that arrives while already recording is ignored, so one recorder runs at a
    // time.
    if (ACTION_START.equals(action) && !running) {
      String p = intent.getStringExtra(EXTRA_PLACE);
      place = p == null ? "" : p;
      begin(intent.getStringExtra(EXTRA_KIND), intent.getIntExtra(EXTRA_MINUTES, 0));
    }
    // START_NOT_STICKY — 죽은 녹음 서비스는 되살리지 않아요.
    return START_NOT_STICKY;
  }

  private void begin(String k, int minutes) {
    // A missing kind falls back to the default label shown in both notifications.
    kind = k == null ? "회의록" : k;
    channels(this);
    // 종료 버튼이 달린 진행 중 알림으로 포그라운드를 시작해요.
    startForeground(NOTE_ON, new Notification.Builder(this, CH_ON)
        .setSmallIcon(R.drawable.work_ic_notify)
        .setContentTitle(kind + " 녹음 중")
        .setUsesChronometer(true)
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "종료", stopIntent(this)).build())
        .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);

    try {
      wallStart = System.currentTimeMillis();
      // The file is named by wall-clock milliseconds, so `metaOf` later maps it to a matching
      // .json name.
      file = new File(RecordUploadJob.dir(this), wallStart + ".m4a");
      recorder = new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setAudioChannels(1);
      recorder.setAudioSamplingRate(16000);     // 음성용
      // 32,000 bits/s is 4,000 bytes/s, which gives the 240 KB per minute noted here.
      recorder.setAudioEncodingBitRate(32000);  // 녹음 중 ~240KB/분
      recorder.setOutputFile(file.getPath());
      recorder.prepare();
      recorder.start();
    } catch (Exception e) {
      if (recorder != null) recorder.release();  // 실패하면 녹음기를 풀어 줘요
      recorder = null;
      Toast.makeText(this, "녹음을 시작하지 못했어요.", Toast.LENGTH_LONG).show();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return;
    }
    // Set only after `start` succeeds, so a failed start never shows as running.
    running = true;
    startedAt = SystemClock.elapsedRealtime();
    // A value of 0 or less means no deadline alarm is armed.
    if (minutes > 0) RecordReceiver.schedule(this, minutes);
    TaskWidget.refreshAll(this);   // 위젯을 다시 그려요
  }

  private void finishRecording() {
    // Cleared first, so an alert already on its way sees the recording as ended.
    running = false;
    RecordReceiver.cancel(this);
    // Integer seconds from the elapsed clock; for example, 95,400 ms gives 95.
    long duration = (SystemClock.elapsedRealtime() - startedAt) / 1000;
    boolean ok = false;
    if (recorder != null) {
      try { recorder.stop(); ok = true; } catch (Exception ignored) {}  // 너무 짧은 녹음은 stop()에서 예외가 나요
      recorder.release();
      recorder = null;
    }
    // Only a clean stop produces a sidecar; without one the upload job never sees the audio.
    if (ok) queue(duration); else {
      // stop 실패 — 쓸모없는 파일은 지워요.
      if (file != null) file.delete();
    }
    TaskWidget.refreshAll(this);   // 위젯을 다시 그려요
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  // 닫힌 녹음의 메타데이터를 쓰고 전송 작업을 예약해요 — 작업은 시스템이 기억하니
  // 이 서비스가 사라져도 살아남아요.
  private void queue(long duration) {
    try {
      Date start = new Date(wallStart);
      JSONObject meta = new JSONObject()
          .put("kind", kind)
          .put("place", place)
          .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(start))
          .put("time", new SimpleDateFormat("HH:mm", Locale.KOREA).format(start))
          .put("seconds", duration);
      // Writing the .json is what hands the recording to the upload job, which lists only .json
      // files.
      Files.write(RecordUploadJob.metaOf(file).toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
      Toast.makeText(this, "녹음을 올려서 전사할게요.", Toast.LENGTH_SHORT).show();
      RecordUploadJob.schedule(this);
    } catch (Exception e) {
      Toast.makeText(this, "녹음 저장에 문제가 생겼어요.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Called from every entry point that posts a notification, because Android treats re-creating an
   * existing channel as harmless.
   */
  static void channels(Context c) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CH_ON, "녹음 중", NotificationManager.IMPORTANCE_LOW));
    nm.createNotificationChannel(new NotificationChannel(CH_END, "녹음 마침 시간", NotificationManager.IMPORTANCE_HIGH));
  }

  static PendingIntent stopIntent(Context c) {
    return PendingIntent.getService(c, 40, new Intent(c, Work.cls(c, RecordService.class))
        .setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static AlarmManager alarms(Context c) { return c.getSystemService(AlarmManager.class); }

  @Override public IBinder onBind(Intent intent) { return null; }
}
