/*
 * Runs one sync pass on a worker thread: flush the outbox, sync the inbox, redraw the widget, then
 * call the `afterSync` hook. `jobFinished` is always called with false, because `Outbox.flush`
 * schedules its own retry when items remain.
 */
package app.dradelio.work;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

// 아웃박스 전송과 수신함 동기화를 하는 JobScheduler 작업.
public class SyncJob extends JobService {
  @Override public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      Outbox.flush(getApplicationContext());
      Notifier.syncNow(getApplicationContext());
      // 위젯이 새 데이터로 다시 그려지도록.
      TaskWidget.notifyChanged(getApplicationContext());
      afterSync(getApplicationContext());
      jobFinished(params, false);
    }).start();
    return true;
  }

  // 동기화를 마친 뒤 불리는 훅이에요 (기본은 아무것도 안 함).
  protected void afterSync(Context c) {}

  @Override public boolean onStopJob(JobParameters params) { return true; }  // 동기화 작업은 재시작해도 안전해요.
}
