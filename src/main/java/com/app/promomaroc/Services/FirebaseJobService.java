/*
 * Job service that only logs when a job starts and returns false, telling the dispatcher that no
 * work is still running; onStopJob also returns false, so the job is not retried.
 */
package com.app.promomaroc.Services;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class FirebaseJobService extends JobService {
    private static final String TAG = "MyFCMJobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");

        return false; //finished on main thread
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
