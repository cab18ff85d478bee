package app.timeset.listener;

import android.content.Intent;

import app.activity.RetryTask;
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
        // One-shot: the listener removes itself on the first status, so later updates never reach
        // it.
        service.getMotionSensor().removeProfileListener(this);

        // Only ordinal 5 counts as success, so this depends on the declaration order of
        // DownloadStatus.
        if (RetryTask.toStatus(status).ordinal() != 5) {
            // command failure
            int responseCode = MainService.ResponseCode.SET_TIME_CONFIG_ERROR.code;
            Intent intent = new Intent(service.getApplicationContext().getPackageName() + ".CommandResponseAction");
            intent.putExtra(MainService.EXTRA_COMMAND_RESPONSE, responseCode);
            service.getApplicationContext().sendBroadcast(intent);
        } else {
            // command success
            if (service.isWatchEnabled() && service.isDataLogging() && !service.syncTriggered) {
                if (service.isBleConnected()) {
                    if (WatchConfig.INSTANCE.getSupportsWorldClock()) {
                        WorldClockController.getInstance(service).requestSyncFromStore();
                    }
                }
            }

            // Runs on every success, whatever the connection or sync state.
            service.toggleNotificationListener();
        }
    }
}
