/*
 * Lets a host pass the progress model and new step counts to progress fragments.
 */
package app.progress.fragments;

import app.sync.ActivityUtility;

public interface StepDataListener {

    void setSteps(long steps);
    void setProgressModel(ActivityUtility progressModel);

}
