/*
 * Holds one lazily created instance whose only job is to remove the disconnected-watch
 * notification, identified by a fixed id, through the system NotificationManager, logging any
 * failure instead of throwing it.
 */
package app.sync;

import android.app.NotificationManager;
import android.content.Context;

import app.util.LogHelper;

public class WatchDisconnectedNotificationController {

    public static WatchDisconnectedNotificationController instance;

    /**
     * Synchronized, so threads calling this at the same time still share one instance.
     */
    public static synchronized WatchDisconnectedNotificationController getInstance() {
        if (instance == null)
            instance = new WatchDisconnectedNotificationController();

        return instance;
    }

    /**
     * Cancel "disconnected device" notification.
     */
    public void cancelNotification(Context context) {
        try {
            final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels only a notification that was posted with this same id and no tag.
            mgr.cancel(391);
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.builder("cancelNotification.Exception = "), "WatchDisconnectedNotificationController");
        }
    }

}
