/*
 * Receives a RetryTask's progress and completion texts on the task's handler thread.
 */
package app.activity;

public interface ProgressListener {
    void onProgress(String status);
    void onComplete(String result);
}
