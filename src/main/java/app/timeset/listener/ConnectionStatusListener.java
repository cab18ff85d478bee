/*
 * Handles bond, connection and error callbacks for MainService. It tracks the connection state,
 * broadcasts changes, and starts the work that follows a connect or disconnect. On a fresh connect
 * it registers commandCallback under key 1, posts reconnectTask as a 5-second fallback, and
 * requests the system status. Whichever runs first removes the callback, and the status path also
 * cancels the fallback. onChanged records each transition. Going up clears the disconnect
 * notification and receiver. Going down registers disconnectReceiver and arms a 24-hour alarm that
 * fires it.
 */
package app.timeset.listener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.ble.listener.BooleanListener;
import app.ble.listener.ConnectionCallback;
import app.ble.listener.SysStsListener;
import app.ble.status.ConnectError;
import app.decommission.DecommissionController;
import app.device.cmd.SysStatus;
import app.settings.AppSettings;
import app.sync.ActivityEntryReader;
import app.sync.ConnectionState;
import app.sync.WatchDisconnectedNotificationController;
import app.timeset.receiver.WatchDisconnectedReceiver;
import com.hp.controller.BroadcastHelper;
import com.hp.controller.MainService;
import device.command.ByteUtils;

import java.util.Calendar;

public class ConnectionStatusListener implements BooleanListener, ConnectionCallback {

    public final MainService service;
    /**
     * Last value passed to onChanged; it is compared with the next one to detect a transition.
     */
    public boolean connected;
    /**
     * True only when the latest onChanged call flipped the connected value. It gates the connect
     * and disconnect broadcasts, the alarm and the reconnect.
     */
    public boolean stateChanged;
    /**
     * Registered while the device is disconnected and unregistered on reconnect. It receives the
     * WatchDisconnectAlarm broadcast.
     */
    public BroadcastReceiver disconnectReceiver = new WatchDisconnectedReceiver();
    /**
     * Last state sent by updateConnectionStatus. It is kept apart from connected so that broadcast
     * goes out once per change.
     */
    public boolean connectionState;
    public Runnable disconnectCheck;
    public Runnable reconnectTask;
    public SysStsListener commandCallback;

    public ConnectionStatusListener(MainService service) {
        this.service = service;
        // Posted 60 seconds after onChanged(true) when the link is not yet up. If auto-connect is
        // on and BLE is still not connected, the device is disconnected. Disconnecting removes the
        // pending check.
        disconnectCheck = () -> {
            String.format("mDisconnectRunnable(isConnected=%s, isConnectionAvailable=%s)", service.isAutoConnectEnabled(), service.isBleConnected());

            if (service.isAutoConnectEnabled() && !service.isBleConnected()) {
                service.disconnectDevice();
            }
        };

        // Fallback used when no system status arrives within 5 seconds. It drops commandCallback
        // and starts a sync only if BLE is still connected.
        reconnectTask = () -> {
            service.removeDeviceListener((byte) 1, commandCallback);
            if (service.isBleConnected()) {
                service.getSyncManager().startSync();
            }
        };

        // Runs on the first system status after a fresh connect. It cancels the fallback and
        // removes itself, so later status reads do not restart a sync.
        commandCallback = new SysStsListener() {
            @Override
            public void onReceive(SysStatus sysStatus) {
                service.mainHandler.removeCallbacks(reconnectTask);
                service.removeDeviceListener((byte) 1, ConnectionStatusListener.this.commandCallback);
                AppSettings settings = new AppSettings(service);
                settings.load();
                // A sync starts when status bit mask 256 is set or the saved settings request a
                // sync to the watch. Otherwise only step monitoring starts.
                if (SysStatus.hasFlag(sysStatus.statusBits, 256) || settings.needSyncToWatch) {
                    service.getSyncManager().startSync();
                } else {
                    service.startStepsMonitoring();
                }
            }
        };
    }

    /**
     * Broadcasts RequestPairKey when the bond is lost while a device address is known and data
     * logging is on. A null or empty address broadcasts nothing.
     */
    @Override
    public void onBondChanged(boolean isBond) {

        String mac = service.getBtAddress();
        boolean addrAvailable = mac != null && !mac.isEmpty();
        if (addrAvailable && !isBond && service.isDataLogging()) {
            Intent intent = new Intent(service.getApplicationContext().getPackageName() + ".RequestPairKey");
            service.getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Synchronized so that concurrent callers cannot both see the old value. Repeated calls with
     * the same value broadcast nothing. For example, the sequence true, true, false sends two
     * broadcasts.
     */
    public final synchronized void updateConnectionStatus(boolean connected) {
        if (connectionState != connected) {
            connectionState = connected;
            sendConnectionStatusBroadcast(connected);
        }
    }

    public final void sendConnectionStatusBroadcast(boolean connectionState) {
        Intent intent = new Intent(service.getApplicationContext().getPackageName() + ".ConnectionStatusChange");
        intent.putExtra("ConnectionStatusChange", connectionState);
        service.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onConnected(boolean reconnecting) {
        //to prevent sending connected status broadcast more than once
        if (stateChanged) {
            BroadcastHelper.sendConnectedStatus(service, ConnectionState.CONNECTED);
        }

        service.updateForegroundNotification();
        // All post-connect work needs the watch enabled, data logging on, and no sync already
        // triggered.
        if (service.isWatchEnabled() && service.isDataLogging()) {
            if (!service.syncTriggered) {
                // A reconnect skips the status handshake, fallback and registration, but still
                // refreshes the battery warning, reads entries, and starts the sync task.
                if (!reconnecting) {
                    service.addDeviceListener((byte) 1, commandCallback);
                    // 5000 ms is how long commandCallback gets before reconnectTask takes over.
                    service.mainHandler.postDelayed(reconnectTask, 5000);
                    service.readSystemStatus();
                    service.scheduleRegister();
                }
                service.updateBatteryWarning();
                ActivityEntryReader scheduler = service.scheduler;
                // requestRead runs on the scheduler's own handler rather than the callback thread.
                scheduler.handler.post(() -> scheduler.requestRead());
                //register with the activity server
                service.startSyncTask();
                if (!DecommissionController.getInstance().isNormalMode()) {
                    DecommissionController.getInstance().syncOfflineState();
                }
            }
        }
    }

    @Override
    public void onChanged(boolean connected) {
        // Computed before connected is overwritten, because the comparison needs the previous
        // value.
        stateChanged = this.connected != connected;
        this.connected = connected;
        service.updateForegroundNotification();

        if (connected) {
            ByteUtils.formatTime(Calendar.getInstance().getTimeInMillis());
            WatchDisconnectedNotificationController.getInstance().cancelNotification(service);
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // That is expected after the first connect or a repeated connect.
                service.unregisterReceiver(disconnectReceiver);
            } catch (IllegalArgumentException ex) {
                // receiver was not registered
            }
            // schedule the disconnect check
            if (!service.isBleConnected()) {
                // 60 * 1000 ms gives the link one minute to come up before disconnectCheck acts.
                service.mainHandler.postDelayed(disconnectCheck, 60 * 1000);
            }
        } else {
            // Only a real transition to disconnected arms the alarm and broadcasts DISCONNECTED.
            // Repeated false calls skip this block.
            if (stateChanged) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    long alarmTime = calendar.getTimeInMillis() + 24 * 60 * 60 * 1000; // set for next 24hours

                    // register the receiver
                    service.registerReceiver(disconnectReceiver, new IntentFilter(service.getPackageName() + ".WatchDisconnectAlarm"));

                    AlarmManager alarmMgr = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(service.getPackageName() + ".WatchDisconnectAlarm");
                    // FLAG_CANCEL_CURRENT replaces any pending intent with request code 7, so each
                    // new disconnect restarts the 24-hour timer instead of adding a second alarm.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(service, 7, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);

                    ByteUtils.formatTime(calendar.getTimeInMillis());
                } catch (Exception ex) {
                    String log = "enableWatchDisconnectedAlarm.Exception = " + ex.getMessage();
                    Log.e("ConnStatusListener", log, ex);
                }

                BroadcastHelper.sendConnectedStatus(service, ConnectionState.DISCONNECTED);
                // A pending disconnect check is dropped once the disconnect has been recorded.
                service.mainHandler.removeCallbacks(disconnectCheck);
            }

            // These calls run on every disconnected callback, whether or not the state changed.
            service.flushPendingTasks();
            service.cancelRegister();

            service.startSyncTasks();

            // With the watch disabled, preferences are cleared and a reset message is sent. With
            // it enabled, a reconnect is requested only on a real transition.
            if (!service.syncTriggered) {
                if (service.isWatchEnabled()) {
                    if (stateChanged) {
                        service.reconnectDevice(false);
                    }
                } else {
                    service.clearPreferences();
                    service.sendResetMessage();
                }
            }
        }

        // Runs last, after the branch above, and broadcasts ConnectionStatusChange only when the
        // value differs from the last one sent.
        updateConnectionStatus(connected);
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Every error refreshes the foreground notification. Only code 133 also broadcasts the
     * ERROR_133 state.
     */
    @Override
    public void onError(ConnectError connectError, int errorCode) {
        service.updateForegroundNotification();

        // if error 133, then update the value and send a broadcast
        if (errorCode == 133) {
            BroadcastHelper.sendConnectedStatus(service, ConnectionState.ERROR_133);
        }
    }
}
