package app.timeset.listener;

import android.content.Intent;

import app.activity.RetryTask;
import app.util.ActivityUtils;
import app.settings.WatchConfig;
import app.worldclock.WorldClockController;

import com.hp.controller.MainService;

public class SetTimeListener extends DefaultProfileListener {

    public MainService service;

    public SetTimeListener(MainService service) {
        listenerName = "SetTimeListener";
        this.service = service;
    }

    @Override
    public void onProgress(String status) {
        // SentWait only says the time went out; the outcome follows as a later status.
        if (RetryTask.statusFromName(status) == RetryTask.DownloadStatus.SentWait) {
            return;
        }
        // One-shot: the listener removes itself on the first outcome, so later updates never
        // reach it.
        service.getMotionSensor().removeListener(this);

        // Only ordinal 5 counts as success, so this depends on the declaration order of
        // DownloadStatus.
        if (RetryTask.statusFromName(status).ordinal() != 5) {
            // command failure
            int responseCode = MainService.ResponseCode.SET_TIME_CONFIG_ERROR.code;
            Intent intent = new Intent(service.getApplicationContext().getPackageName() + ".CommandResponseAction");
            intent.putExtra(MainService.ACTION_TYPE_KEY, responseCode);
            service.getApplicationContext().sendBroadcast(intent);
            // Its receiver is declared in the manifest, which an implicit broadcast does not reach.
            ActivityUtils.sendExplicitBroadcast(service.getApplicationContext(), intent);
        } else {
            // command success
            if (service.isWatchEnabled() && service.isDataLogging() && !service.syncTriggered) {
                if (service.isBleConnected()) {
                    if (WatchConfig.INSTANCE.supportsWorldClock) {
                        WorldClockController.getInstance(service).requestSyncFromStore();
                    }
                }
            }

            // Runs on every success, whatever the connection or sync state.
            service.toggleNotificationListener();
        }
    }

    /**
     * The acknowledged time arrives here as Success.
     */
    @Override
    public void onComplete(String status) {
        onProgress(status);
    }
}
