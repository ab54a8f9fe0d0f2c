/*
 * The call-log job: every run goes through Calls.run and then restores dismissed prompts with
 * Calls.repost, on a worker thread. schedulePeriodic keeps one 15-minute job; runSoon queues a
 * one-off run a few seconds after a call ends, so the call log already holds the call.
 */
package app.dradelio.rel;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

// 통화 로그 작업 (JobScheduler).
public class CallJob extends JobService {
    /** 주기 작업 id — 하나만 둔다. */
    static final int JOB_PERIODIC = 7401;
    /** 통화가 끝난 뒤 한 번 도는 작업 id — 새로 넣으면 앞의 것을 바꾼다. */
    static final int JOB_ONCE = 7402;
    /** 통화 로그에 행이 써질 때까지 기다리는 시간. */
    private static final long AFTER_CALL_MS = 5_000;

    /** 15분 주기, 네트워크 필요, 재부팅 후에도 — 이미 있으면 손대지 않는다. */
    static void schedulePeriodic(Context c) {
        try {
            JobScheduler js = c.getSystemService(JobScheduler.class);
            if (js.getPendingJob(JOB_PERIODIC) != null) return;
            js.schedule(new JobInfo.Builder(JOB_PERIODIC, new ComponentName(c, Rel.cls(c, CallJob.class)))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60_000L)
                    .setPersisted(true)
                    .build());
        } catch (Exception ignore) {}
    }

    /** 통화가 끝났다 — 잠시 뒤 한 번 돈다. */
    static void runSoon(Context c) {
        try {
            c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB_ONCE,
                    new ComponentName(c, Rel.cls(c, CallJob.class)))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(AFTER_CALL_MS)
                    .build());
        } catch (Exception ignore) {}
    }

    @Override
    public boolean onStartJob(JobParameters p) {
        Context app = getApplicationContext();
        new Thread(() -> {
            Calls.run(app);
            Calls.repost(app);
            jobFinished(p, false);
        }).start();
        return true;
    }

    // 다음 주기나 다음 통화에 다시 돈다.
    @Override
    public boolean onStopJob(JobParameters p) { return false; }
}
