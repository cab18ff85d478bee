/*
 * Holds one lazily created shared instance whose cancelNotification removes the notification with
 * id 390 through the system NotificationManager. Any exception during cancellation is logged, not
 * rethrown.
 */
package app.sync;

import android.app.NotificationManager;
import android.content.Context;

import app.util.LogHelper;

public final class BatteryLevelNotificationController
{
    private static final int NOTIFICATION_ID = 390;
    public boolean enabled = true;

    public static BatteryLevelNotificationController instance = null;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized BatteryLevelNotificationController getInstance()
    {
        if (instance == null)
        {
            instance = new BatteryLevelNotificationController();
        }

        return instance;
    }

    public void cancelNotification(Context aContext)
    {
        try
        {
            NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(BatteryLevelNotificationController.NOTIFICATION_ID);
        }
        catch (Exception ex)
        {
            LogHelper.logException(ex, LogHelper.newBuilder("cancelNotification.Exception = "), "BatteryLevelNotificationController");
        }
    }

}
