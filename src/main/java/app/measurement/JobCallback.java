package app.measurement;

import android.app.job.JobParameters;
import android.content.Intent;

/**
 * Callbacks for stopping a job, reporting its completion and handling an incoming intent.
 */
public interface JobCallback {

    boolean onStopJob(int intentMsg);

    /**
     * @param arguments parameters of the job
     * @param reschedule whether the job should be rescheduled
     */
    void jobCompleted(JobParameters arguments, boolean reschedule);

    void handleIntent(Intent intent);
}
