/*
 * Tracks the notification server's GATT STARTED and STOPPED broadcasts and acts only on a change
 * of state. A change to STARTED makes the normal-mode controller drop its connection, if it exists
 * and auto-connect and the watch are enabled. The controller is left with auto-retry on. A change
 * to STOPPED cancels registration. Repeated broadcasts of the current state do nothing.
 */
package app.timeset.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dfu.ble.NormalModeController;

import com.hp.controller.MainService;

public class GattStatusReceiver extends BroadcastReceiver {

    public MainService service;
    /**
     * Starts as STOPPED, so the first STARTED broadcast counts as a transition.
     */
    public String gattState = "com.hp.android.notificationserver.gatt.STOPPED";

    public GattStatusReceiver(MainService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action would make the switch throw, so such intents are ignored.
        if (intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "com.hp.android.notificationserver.gatt.STARTED":
                if (gattState.equals("com.hp.android.notificationserver.gatt.STOPPED")) {
                    if (service.controller != null && service.isAutoConnectEnabled() && service.isWatchEnabled()) {
                        NormalModeController controller = service.controller;
                        controller.autoRetryEnabled = true;
                        controller.disconnect();
                        controller.closeGatt();
                    }
                }
                // Set on every STARTED broadcast, whether or not the controller was reset.
                gattState = "com.hp.android.notificationserver.gatt.STARTED";
                break;
            case "com.hp.android.notificationserver.gatt.STOPPED":
                // Registration is cancelled only when leaving STARTED, so a repeated STOPPED
                // broadcast does nothing.
                if (gattState.equals("com.hp.android.notificationserver.gatt.STARTED")) {
                    service.cancelRegister();
                    gattState = "com.hp.android.notificationserver.gatt.STOPPED";
                }
                break;
        }
    }
}
