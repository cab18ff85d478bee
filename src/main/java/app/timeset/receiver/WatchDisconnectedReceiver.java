/*
 * Receives the WatchDisconnectAlarm that ConnectionStatusListener arms for 24 hours after a
 * disconnect. It clears any current disconnect notification, then broadcasts
 * WatchDisconnectedNotification.
 */
package app.timeset.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sync.WatchDisconnectedNotificationController;
import app.util.ActivityUtils;
import device.command.ByteUtils;

import java.util.Calendar;

public class WatchDisconnectedReceiver extends BroadcastReceiver {

    /**
     * No-argument constructor, used by ConnectionStatusListener's field initializer. It needs no
     * service because the Context comes with each broadcast.
     */
    public WatchDisconnectedReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ByteUtils.formatTime(Calendar.getInstance().getTimeInMillis());

        // The existing notification is cleared before the new broadcast goes out.
        WatchDisconnectedNotificationController.getInstance().cancelNotification(context);

        Intent disconnectedIntent = new Intent(context.getApplicationContext().getPackageName() + ".WatchDisconnectedNotification");
        // The notification broadcast goes out both as a system broadcast and through ActivityUtils.sendExplicitBroadcast.
        context.getApplicationContext().sendBroadcast(disconnectedIntent);
        ActivityUtils.sendExplicitBroadcast(context, disconnectedIntent);
    }
}
