/*
 * Broadcast receiver that passes each received intent, unchanged and in list order, to every
 * WorldClockListener of the given controller.
 */
package app.worldclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WorldClockReceiver extends BroadcastReceiver {
    public final WorldClockController controller;

    public WorldClockReceiver(WorldClockController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the controller's live list, so listeners added after construction also receive
        // intents.
        for (WorldClockController.WorldClockListener listener : controller.listeners) {
            listener.onIntent(intent);
        }
    }
}
