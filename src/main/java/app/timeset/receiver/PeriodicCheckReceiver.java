/*
 * On each periodic broadcast, starts step monitoring and runs the decommission check. Nothing is
 * done if data logging is off or a sync is triggered.
 */
package app.timeset.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.decommission.DecommissionController;
import device.command.ByteUtils;

import com.hp.controller.MainService;

public class PeriodicCheckReceiver extends BroadcastReceiver {

    public MainService service;

    public PeriodicCheckReceiver(MainService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ByteUtils.formatTime(System.currentTimeMillis());

        if (!service.isDataLogging()) {
            return;
        }

        if (service.syncTriggered) {
            return;
        }

        service.startStepsMonitoring();
        //check for decommissioning
        DecommissionController.getInstance().checkDecommission(() -> {
            if (service.isLegalDocsAccepted()) {
                service.requestNodeRegistration();
            }
        });
    }
}
