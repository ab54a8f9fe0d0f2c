/*
 * Uploads finished recordings found in the recordings directory, using each .json sidecar as the
 * work list and its state record. For each unsent sidecar it asks the API for an upload slot,
 * stores the returned id, PUTs the audio to the returned URL, and calls finish before marking the
 * sidecar sent. Sent recordings stay for seven days and are then deleted. Runs are serialized by a
 * static lock, and any failure reschedules the job with exponential backoff.
 */
package app.dradelio.work;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

// 녹음 파일 + 그걸 설명하는 JSON 사이드카 -> 업로드 슬롯 요청 -> PUT 업로드 -> 완료 알림.
public class RecordUploadJob extends JobService {
  private static final int JOB_ID = 7302;
  /**
   * 7 × 24 × 3600 × 1000 = 604,800,000 ms.
   */
  private static final long KEEP_MS = 7L * 24 * 3600 * 1000;  // 보낸 녹음을 이 기간 보관한 뒤 지워요

  static File dir(Context c) { File d = new File(c.getFilesDir(), "recordings"); d.mkdirs(); return d; }

  /**
   * Replaces only a trailing .m4a.
   */
  static File metaOf(File audio) { return new File(audio.getPath().replaceAll("\\.m4a$", ".json")); }

  static void schedule(Context c) {
    c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB_ID,
        new ComponentName(c, Work.cls(c, RecordUploadJob.class)))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPersisted(true)                                 // 재부팅 후에도 — 닫힌 녹음은 유실되면 안 돼요
        .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .build());
  }

  @Override public boolean onStartJob(JobParameters params) {
    // `sendAll` returns true when everything succeeded, so the negation requests a retry only on
    // failure.
    new Thread(() -> jobFinished(params, !sendAll())).start();  // 메인 스레드를 붙잡지 않게 워커 스레드에서 돌아요
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) { return true; }  // 다시 예약해요 — 파일은 디스크에 남아 있어요

  // sendAllLocked를 한 자물쇠로 줄 세워요: 동시에 돌던 두 작업이 같은 '못 보낸' JSON을
  // 함께 주우면 같은 녹음이 중복으로 올라가요.
  private static final Object LOCK = new Object();
  private boolean sendAll() {
    synchronized (LOCK) { return sendAllLocked(); }
  }

  // 메타데이터가 보낸 기록이 되기 전엔 오디오를 절대 건드리지 않아요.
  private boolean sendAllLocked() {
    File[] metas = dir(this).listFiles((d, n) -> n.endsWith(".json"));
    // `listFiles` returns null if the directory cannot be read, and that case is treated as
    // nothing to do.
    if (metas == null) return true;
    boolean done = true;
    for (File meta : metas) {
      File audio = new File(meta.getPath().replaceAll("\\.json$", ".m4a"));
      try {
        JSONObject info = new JSONObject(new String(Files.readAllBytes(meta.toPath()),
            StandardCharsets.UTF_8));
        if (info.optBoolean("sent")) {
          // 이미 보냈어요 — 보관 기간이 지나면 지워요.
          if (System.currentTimeMillis() - meta.lastModified() > KEEP_MS) {
            audio.delete();
            meta.delete();
          }
          continue;
        }
        // A failure here marks the run as failed, but the loop still tries the remaining
        // recordings.
        send(info, audio, meta);
      } catch (Exception e) { done = false; }  // 실패 — 다음 작업에서 다시 시도해요
    }
    return done;
  }

  private void send(JSONObject info, File audio, File meta) throws Exception {
    Api.Result start = Api.post(this, "/api/recording?action=start", info.toString());
    if (start.status != 200) throw new Exception("start " + start.status);
    JSONObject ticket = new JSONObject(start.body);
    info.put("id", ticket.getString("id"));
    // The id is written to the sidecar before the upload is attempted.
    Files.write(meta.toPath(), info.toString().getBytes(StandardCharsets.UTF_8));  // 받은 id를 사이드카에 저장해요

    HttpURLConnection up = (HttpURLConnection) new URL(ticket.getString("uploadUrl")).openConnection();
    try {
      up.setRequestMethod("PUT");
      up.setDoOutput(true);
      up.setConnectTimeout(15000);
      up.setReadTimeout(120_000);
      // Streams with the exact file length instead of buffering the whole recording in memory.
      up.setFixedLengthStreamingMode(audio.length());
      up.setRequestProperty("Content-Type", "audio/mp4");
      up.setRequestProperty("x-upsert", "true");
      try (OutputStream out = up.getOutputStream(); FileInputStream in = new FileInputStream(audio)) {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      }
      // Any status of 300 or more counts as a failed upload.
      if (up.getResponseCode() >= 300) throw new Exception("upload " + up.getResponseCode());
    } finally {
      up.disconnect();
    }

    Api.Result finish = Api.post(this, "/api/recording?action=finish", info.toString());
    if (finish.status != 200) throw new Exception("finish " + finish.status);
    // "sent" is set only after finish returns 200, so a failure at any step leaves the sidecar to
    // be sent again.
    info.put("sent", true);
    Files.write(meta.toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
  }
}
