package app.dradelio.rel;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

public class CallJob extends JobService {
    static void schedulePeriodic(Context c) {}

    @Override
    public boolean onStartJob(JobParameters p) { return false; }

    @Override
    public boolean onStopJob(JobParameters p) { return false; }
}
