/*
 * Leads from a connect request to the notification screen. connect() stores a callback and calls
 * startConnection(). If the watch is not yet enabled, that registers deviceListener, sends a
 * config command and arms a 20-second connectTimeout on the main-thread handler. A successful
 * reply cancels the timeout, moves statusListener onto the current sync controller and starts a
 * sync. When that sync finishes, either the system notification-access settings or the
 * notification screen opens. A failed reply or the timeout resets the service and sends the user
 * to the connect screen.
 */
package app.watch.notify;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import app.config.notify.NotificationSourceManager;
import app.ble.listener.EntryListener;
import app.device.cmd.BaseObj;
import app.sync.SyncController;

import com.hp.android.notificationsdk.listener.ListenerService;
import com.hp.controller.MainService;
import com.hp.wearable_template_app.activity.ConnectYourWatchActivity;
import com.hp.wearable_template_app.activity.NotificationActivity;

/**
 * Notification setup helper for the watch
 */
public class WatchNotificationSetup {
    public Activity activity;
    /**
     * Built on the activity's main looper, so connectTimeout runs on the UI thread.
     */
    public Handler handler;
    /**
     * While this is null, connect() and resume() return false.
     */
    public MainService service;
    /**
     * Set by connect() and cleared by disconnect(); resume() continues only while it is true.
     */
    public boolean pending;
    public Runnable onConnected;

    //Listen for the sync status
    public SyncController.SyncListener statusListener = new SyncController.SyncListener() {
        @Override
        public void onSyncFinished(boolean success) {
            // The sync result is not checked; each finished sync goes on to the access check.
            ComponentName cn = new ComponentName(activity, ListenerService.class);
            String flat = Settings.Secure.getString(activity.getContentResolver(),
                    "enabled_notification_listeners");
            // The secure setting lists the flattened component names of enabled listeners; a
            // substring match on this service's name counts as enabled.
            final boolean enabled = flat != null && flat.contains(cn.flattenToString());
            // Check if notification access is enabled for this app
            // Display the settings screen to enable it
            if (!enabled) {
                NotificationSourceManager.getInstance();
                activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            } else {
                showNotifications();
            }
        }
    };

    public EntryListener deviceListener = new EntryListener() {
        @Override
        public void onReceive(final BaseObj obj) {
            // Cancel timeout calls
            handler.removeCallbacks(connectTimeout);
            if (obj.success) {
                if (service != null) {
                    SyncController syncController = service.getSyncManager();
                    // statusListener leaves the current controller before updateSyncState. The
                    // controller is fetched again afterwards and the listener added only if
                    // absent, so it ends up registered once on whatever getSyncManager now
                    // returns.
                    if (syncController.listeners.contains(statusListener)) {
                        syncController.listeners.remove(statusListener);
                    }
                    // The reply is handled once; later messages on this key no longer reach this
                    // listener.
                    service.removeDeviceListener((byte) 15, deviceListener);
                    service.updateSyncState(true);
                    SyncController newSyncController = service.getSyncManager();
                    if (!newSyncController.listeners.contains(statusListener)) {
                        newSyncController.listeners.add(statusListener);
                    }
                    //Sync the configuration to the watch
                    service.getSyncManager().startSync();
                }
            } else {
                // A failed reply takes the timeout path at once rather than waiting out the 20
                // seconds.
                connectTimeout.run();
            }
        }
    };

    //Runs when the watch does not answer in time
    public Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // With no service this does nothing, and the current screen stays.
            if (service != null) {
                service.sendResetMessage();
                service.clearPreferences();
                if (onConnected != null) {
                    onConnected.run();
                }
                Intent intent = new Intent(activity, ConnectYourWatchActivity.class);
                // NEW_TASK with CLEAR_TASK starts the connect screen in a fresh task, dropping the
                // back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
        }
    };

    /**
     * Default constructor
     * @param activity      The launching activity
     */
    public WatchNotificationSetup(Activity activity) {
        this.activity = activity;
        handler = new Handler(activity.getMainLooper());
        service = null;
        pending = false;
    }

    /**
     * Connect the watch and show notifications when ready
     * @param onConnected       Callback
     * @return      Whether the process can continue
     */
    public boolean connect(Runnable onConnected) {
        // Returns false without storing the callback when no service is set.
        if (service == null) {
            return false;
        }
        this.onConnected = onConnected;
        pending = true;
        startConnection();
        return true;
    }

    public final void startConnection() {
        // Callers check service first, since it is used here unchecked. An already enabled watch
        // skips the handshake and goes straight to notifications.
        if (!service.isWatchEnabled()) {
            // Removing before adding keeps a repeat call, such as from resume(), from registering
            // deviceListener twice.
            service.removeDeviceListener((byte) 15, deviceListener);
            service.addDeviceListener((byte) 15, deviceListener);
            service.setSystemConfig((byte) 4, (byte) 1);
            // 20000 ms gives the watch 20 seconds to reply before connectTimeout runs.
            handler.postDelayed(connectTimeout, 20000L);
        } else {
            showNotifications();
        }
    }

    /**
     * Disconnect all listeners when exiting
     */
    public void disconnect() {
        // Cancel timeout calls
        handler.removeCallbacks(connectTimeout);
        // After this, resume() returns false until connect() is called again.
        pending = false;
        if (service != null) {
            service.removeDeviceListener((byte) 15,deviceListener);
            SyncController syncController = service.getSyncManager();
            // Only unregisters here; the sync controller itself is left running.
            if (syncController.listeners.contains(statusListener)) {
                syncController.listeners.remove(statusListener);
            }
        }
    }

    public final void showNotifications() {
        // The same callback connectTimeout runs, so it fires on either outcome before the next
        // screen starts.
        if (onConnected != null) {
            onConnected.run();
        }
        Intent intent = new Intent(activity, NotificationActivity.class);
        // The notification screen replaces the whole back stack.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Continue a pending connection
     * @return      Whether this request can continue
     */
    public boolean resume() {
        // Retries only a connect() that was not followed by disconnect(), and only once a service
        // exists.
        if (!pending) {
            return false;
        }
        if (service == null) {
            return false;
        }
        startConnection();
        return true;
    }
}
