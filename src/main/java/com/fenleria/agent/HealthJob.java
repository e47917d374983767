package com.fenleria.agent;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * The periodic heartbeat that AgentStore.schedule() registers. A failed heartbeat finishes the job
 * asking for a reschedule, so JobScheduler retries it with the job's backoff.
 */
public final class HealthJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        MainActivity.WORK.execute(() -> {
            boolean failed = false;
            try { new AgentStore(this).heartbeat(); }
            catch (Exception error) { failed = true; Log.w("HealthJob", "Heartbeat failed", error); }
            jobFinished(params, failed);
        });
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
