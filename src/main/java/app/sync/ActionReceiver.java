/*
 * Whenever any broadcast arrives, asks the service in the static sharedService holder to toggle
 * its notification listener; nothing happens while the holder is null, and any exception from the
 * toggle is printed and swallowed.
 */
package app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.timeset.listener.ServiceHolder;

public class ActionReceiver extends BroadcastReceiver {
    public static ServiceHolder sharedService;

    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceHolder holder = sharedService;
        if (holder != null) {
            try {
                String.format("(%s)", new Object[]{intent});
                holder.service.toggleNotificationListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
