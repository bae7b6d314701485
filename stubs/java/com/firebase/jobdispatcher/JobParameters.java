// Stand-in for the firebase-jobdispatcher library, which is not served here: only what the app uses.
package com.firebase.jobdispatcher;

/** The job being run, named by its tag. */
public interface JobParameters {
    String getTag();
}
