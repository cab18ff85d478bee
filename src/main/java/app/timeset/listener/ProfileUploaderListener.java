/*
 * Requests node registration on every progress status except Failure and Completed. onComplete is
 * inherited as a no-op.
 */
package app.timeset.listener;

import app.activity.RetryTask;

import com.hp.controller.MainService;

public class ProfileUploaderListener extends DefaultProfileListener {

    public final MainService service;

    public ProfileUploaderListener(MainService service) {
        listenerName = "ProfileUploaderListener";
        this.service = service;
    }

    @Override
    public void onProgress(String status) {
        // Statuses are compared by their names, and equals is called on status, so it must not be
        // null.
        if (!status.equals(RetryTask.statusName(RetryTask.DownloadStatus.Failure)) && !status.equals(RetryTask.statusName(RetryTask.DownloadStatus.Completed))) {
            service.requestNodeRegistration();
        }
    }
}
