/*
 * Screens and receivers reach the watch link, the sync and the stored watch data through this
 * service. onCreate builds the controllers and features, wires the listeners to the link
 * controller, registers six broadcast receivers, arms three alarms and tries to reconnect a paired
 * watch; onDestroy takes all of this down again. Screens bind in-process through LocalBinder, and
 * receivers get the instance through the ServiceHolder kept in ActionReceiver.sharedService. Watch
 * commands all pass through sendCommand, which writes only while the link is ready. Watch identity
 * and flags are read from the "wearables" preferences and from the SQLCipher database held by
 * DataService.
 */
package com.hp.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CalendarContract;
import android.util.Log;

import app.activity.ActivityDownloadFeature;
import app.activity.ProfileDownloadTask;
import app.activity.ProfileUploadFeature;
import app.activity.TimeSetCommand;
import app.ble.listener.BatteryListener;
import app.ble.listener.BooleanListener;
import app.ble.listener.ConnectionCallback;
import app.ble.listener.EntryListener;
import app.ble.listener.ScanResultListener;
import app.ble.listener.StatusCallback;
import app.ble.scan.BaseBleScanner;
import app.ble.scan.PostBleScanner;
import app.cloud.request.DeleteNodeRequest;
import app.core.calendar.CalendarHelper;
import app.data.DataService;
import app.data.dao.ActivityRecordDao;
import app.data.sql.SqlStatements;
import app.data.store.FilterStore;
import app.decommission.DecommissionController;
import app.device.cmd.AppConfigEntry;
import app.device.cmd.BaseObj;
import app.device.cmd.BatteryInfo;
import app.device.cmd.DfuSwitch;
import app.device.cmd.GoalEntry;
import app.device.cmd.SysConfig;
import app.device.cmd.TimeConfig;
import app.dfu.DfuCheckController;
import app.dfu.MasterDfuController;
import app.model.FilterType;
import app.net.model.NodeIds;
import app.net.model.RegNode;
import app.settings.WatchConfig;
import app.sync.ActionReceiver;
import app.sync.ActivityEntryReader;
import app.sync.ActivityUtility;
import app.sync.BatteryLevelNotificationController;
import app.sync.BeaconScanner;
import app.sync.CalendarSyncHelper;
import app.sync.NodeRegisterHelper;
import app.sync.PreferenceSyncService;
import app.sync.SyncController;
import app.terms.TermsController;
import app.timeset.listener.ConnectionStatusListener;
import app.timeset.listener.ProfileUploaderListener;
import app.timeset.listener.ServiceHolder;
import app.timeset.listener.SetTimeListener;
import app.timeset.listener.SystemEventListener;
import app.timeset.receiver.GattStatusReceiver;
import app.timeset.receiver.PeriodicCheckReceiver;
import app.timeset.receiver.ResetReceiver;
import app.timeset.receiver.SyncReceiver;
import app.timeset.receiver.TimeChangeReceiver;
import app.util.LogHelper;
import calendar.access.CalendarAccess;
import device.command.CommandBuilder;
import device.model.DeviceInfo2;
import dfu.ble.NormalModeController;

import com.hp.wearable_template_app.activity.LegalDocumentsActivity;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.dtos.FavoriteListDto;
import com.hp.wearable.ferrari.R;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The app's one long-lived service. It builds and holds the watch link, the sync, the cloud
 * features, the filters, the firmware update and the alarms, and hands them to the screens and
 * receivers that bind it. Almost every member delegates to the class that does the work.
 */
public class MainService extends Service {

    /**
     * Tag for every Log.e in this class, including those that go through LogHelper.logException.
     */
    private static final String TAG = "MainService";

    /**
     * Sent by SplashActivity and ReBootReceiver with the three foreground notifications.
     */
    public static final String ACTION_START_FOREGROUND = "com.hp.action.startforeground";
    /**
     * Each extra holds a ready-built Notification parcelable that onStartCommand copies into the
     * matching field; any of the three may be missing, and selectForegroundNotification then
     * builds a plain one.
     */
    public static final String EXTRA_NOTIFICATION_CONNECTED = "foreground_service_notification_connected";
    public static final String EXTRA_NOTIFICATION_NOT_CONNECTED = "foreground_service_notification_not_connected";
    public static final String EXTRA_NOTIFICATION_BLUETOOTH_OFF = "foreground_service_notification_bluetooth_off";

    /**
     * The int extra that carries a ServiceEvent ordinal to MessageDialogActivity.
     */
    public static final String ACTION_TYPE_KEY = "ActionType";

    /**
     * 0 and 389 to 391 are taken by the other notifications.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 388;
    /**
     * Channel id for the foreground notification; createWatchChannel creates it at low importance
     * on API 26 and up, and the fallback builder uses it there.
     */
    public static final String CHANNEL_WATCH = "CHANNEL_WATCH";

    /**
     * The three alarm suffixes are appended to the package name to form an action. alarmIntent and
     * registerReceivers both build it the same way, so the PendingIntent and the receiver's filter
     * match; with a package "a.b" the midnight action is "a.b.MidNightAlarm".
     */
    public static final String ACTION_MIDNIGHT_ALARM = ".MidNightAlarm";
    public static final String ACTION_HOURLY_ALARM = ".HourlyAlarm";
    public static final String ACTION_STEPS_ALARM = ".StepsAlarm";
    /**
     * GATT start and stop broadcasts, both routed to GattStatusReceiver by one filter in
     * registerReceivers.
     */
    public static final String ACTION_GATT_STARTED = "com.hp.android.notificationserver.gatt.STARTED";
    public static final String ACTION_GATT_STOPPED = "com.hp.android.notificationserver.gatt.STOPPED";

    /**
     * SyncReceiver refreshes the day's steps this often.
     */
    public static final long STEPS_ALARM_INTERVAL = 15 * 60 * 1000L;
    /**
     * A battery at or below this level, not charging, gets the low-battery notification.
     */
    public static final int BATTERY_WARNING_LEVEL = 20;
    /**
     * scheduleListenerToggle gathers changes for this long before one toggle runs.
     */
    public static final long LISTENER_TOGGLE_DELAY = 2000L;

    /**
     * Ordinals travel in ACTION_TYPE_KEY; MessageDialogActivity switches on them, so the order is
     * fixed.
     */
    public enum ServiceEvent {
        /**
         * Ordinals run from 0 here to 7 for GENERAL_SERVER_ERROR_CLOSE_APP; inserting or moving a
         * constant shifts every later ordinal and the code ResponseCode derives from one of them.
         */
        START_SHOW_PROGRESS,
        STEPS_FETCH_START,
        DISMISS_PROGRESS,
        STEPS_FETCH_COMPLETE,
        /**
         * Ordinal 4, which ResponseCode.SET_TIME_CONFIG_ERROR carries as its code.
         */
        COMMAND_ACTION_ERROR,
        WATCH_CONNECT_FAILED,
        SESSION_EXPIRE,
        GENERAL_SERVER_ERROR_CLOSE_APP
    }

    /**
     * A command's failure as passed in ACTION_TYPE_KEY: the code is the ServiceEvent ordinal the
     * dialog shows.
     */
    public enum ResponseCode {
        /**
         * The code is taken from the ordinal when the enum is initialised, so it stays 4 only
         * while COMMAND_ACTION_ERROR keeps its place in ServiceEvent.
         */
        SET_TIME_CONFIG_ERROR(ServiceEvent.COMMAND_ACTION_ERROR.ordinal());

        public final int code;

        ResponseCode(int code) {
            this.code = code;
        }
    }

    /**
     * A client casts the IBinder from onBind to this class, which only works when the client runs
     * in this process; the public field and getService return the same service instance.
     */
    public class LocalBinder extends Binder {
        public MainService mainService = MainService.this;

        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * One binder per service instance; onBind hands the same object to every client.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Runs on the main thread: the debounced calendar push and the node registration result are
     * posted here, and onDestroy removes everything still pending.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onCreate; most members below read through it and so expect onCreate to have run.
     */
    public DataService dataStorage;
    /**
     * The link controller: connection and command listeners, reconnect scheduling, the GATT writer
     * and the protocol that encodes commands.
     */
    public NormalModeController controller;
    public BaseBleScanner bleScanner;
    public BeaconScanner scanController;
    public CalendarHelper calendarHelper;
    /**
     * Created lazily by toggleNotificationListener, so it is null until the first calendar push;
     * removeCalendarListener checks for that.
     */
    public CalendarSyncHelper calendarSyncManager;
    /**
     * Its hourly timer is started by startSyncTask and stopped by flushPendingTasks and onDestroy;
     * startStepsMonitoring asks it for a read.
     */
    public ActivityEntryReader scheduler;
    public ActivityUtility activityUtility;
    public PreferenceSyncService preferenceSyncService;
    public SyncController syncController;
    public TermsController termsController;
    public TimeSetCommand timeSetCommand;
    public ActivityDownloadFeature activityDownloadFeature;
    public ProfileDownloadTask profileDownloadTask;
    public ProfileUploadFeature profileUploadFeature;
    /**
     * Null after disposeDfuController; launchFirmwareUpdate builds a new one when it finds null.
     */
    public MasterDfuController dfuController;
    public DfuCheckController dfuCheckController;
    /**
     * Replaced on each registration that passes the guard in requestNodeRegistration.
     */
    public NodeRegisterHelper nodeRegisterHelper;

    /**
     * Registered with the controller both as a connection status listener and as a
     * create-connection listener, and removed from both in onDestroy.
     */
    public ConnectionStatusListener connectionStatusListener;
    public SystemEventListener systemEventListener;
    public SetTimeListener setTimeListener;
    /**
     * Attached to activityDownloadFeature in onCreate.
     */
    public ProfileUploaderListener profileUploaderListener;

    /**
     * The six receivers are created by registerReceivers and unregistered together by
     * unregisterReceivers.
     */
    public GattStatusReceiver gattStatusReceiver;
    public ResetReceiver resetReceiver;
    public PeriodicCheckReceiver periodicCheckReceiver;
    public SyncReceiver syncReceiver;
    public TimeChangeReceiver timeChangeReceiver;
    public ActionReceiver actionReceiver;

    /**
     * All three stay null until the start action arrives; updateForegroundNotification uses that
     * to tell whether the service is in the foreground yet.
     */
    public Notification connectedNotification;
    public Notification notConnectedNotification;
    public Notification bluetoothOffNotification;

    /**
     * Set while a firmware update or a sync owns the watch; background work then stays away.
     */
    public boolean syncTriggered = false;
    public boolean continuousSync = false;
    /**
     * Guards requestNodeRegistration: set before NodeRegisterHelper starts and cleared either when
     * its result is posted back or at once if startup returns false.
     */
    public boolean registering = false;

    /**
     * Handed to SyncController in onCreate; as a field initializer it already exists when onCreate
     * runs. Only a failed sync is logged, a successful one is silent.
     */
    public SyncController.SyncListener syncListener = success -> {
        if (!success) {
            Log.e(TAG, "syncListener.onSyncFinished(false)");
        }
    };

    /**
     * One shared Runnable, so removeCallbacks in scheduleListenerToggle finds the post it made
     * before; a fresh lambda per call would not match and every call would run.
     */
    public Runnable listenerToggle = this::toggleNotificationListener;

    /**
     * Order matters: dataStorage and controller come first, because addDeviceListener and the
     * connection listener calls forward to controller, and the features are configured with this
     * service before listeners are attached to them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        dataStorage = new DataService(this);
        controller = new NormalModeController(this);
        bleScanner = new PostBleScanner(this);
        scanController = new BeaconScanner(this);
        calendarHelper = new CalendarHelper(this);
        scheduler = new ActivityEntryReader(this);
        activityUtility = new ActivityUtility(this);
        preferenceSyncService = new PreferenceSyncService(this);
        termsController = new TermsController(this);

        // Each feature is built empty and only then given this service through setupConfig, before
        // any listener is added or any launch is made.
        timeSetCommand = new TimeSetCommand();
        timeSetCommand.setupConfig(this, "");
        activityDownloadFeature = new ActivityDownloadFeature();
        activityDownloadFeature.setupConfig(this, "");
        profileDownloadTask = new ProfileDownloadTask();
        profileDownloadTask.setupConfig(this, "");
        profileUploadFeature = new ProfileUploadFeature();
        profileUploadFeature.setupConfig(this, "");

        // Built eagerly here; disposeDfuController may drop it later, and launchFirmwareUpdate
        // rebuilds it then.
        dfuController = new MasterDfuController();
        dfuCheckController = new DfuCheckController();
        dfuCheckController.initialize(this);
        // The decommission singleton keeps this service; requestNodeRegistration asks it whether
        // the app is in normal mode.
        DecommissionController.getInstance().setService(this);

        connectionStatusListener = new ConnectionStatusListener(this);
        controller.addConnectionStatusListener(connectionStatusListener);
        controller.addCreateConnectionListener(connectionStatusListener);
        systemEventListener = new SystemEventListener(this);
        // Command listeners are keyed by command byte. Byte 14 is the same command readBatteryInfo
        // sends, so each battery reply, asked for or sent by the watch, reaches batteryWarning.
        addDeviceListener((byte) 2, systemEventListener);
        addDeviceListener((byte) 14, batteryWarning);
        setTimeListener = new SetTimeListener(this);
        profileUploaderListener = new ProfileUploaderListener(this);
        activityDownloadFeature.addListener(profileUploaderListener);
        // Built last of the link objects, after the listeners it may rely on exist; syncListener
        // is already set by its field initializer.
        syncController = new SyncController(this, syncListener);

        // A static holder, so onDestroy clears it; otherwise receivers would keep reaching a
        // destroyed service.
        ActionReceiver.sharedService = new ServiceHolder(this);
        registerReceivers();

        // Arming again on each create replaces any alarm still set, because alarmIntent returns an
        // equal PendingIntent and AlarmManager keeps one alarm per PendingIntent.
        setupMidNightAlarm();
        setupHourlyAlarm();
        setupStepsAlarm();

        // A paired watch is looked for as soon as the service runs (the start's enable branch
        // needs the link to a watch not yet enabled).
        reconnectDevice(false);
    }

    /**
     * The start action must reach the foreground at once, because its senders use
     * startForegroundService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system may restart the service with a null intent; the service
        // then stays in the background until a sender delivers the start action again.
        if (intent != null && ACTION_START_FOREGROUND.equals(intent.getAction())) {
            connectedNotification = intent.getParcelableExtra(EXTRA_NOTIFICATION_CONNECTED);
            notConnectedNotification = intent.getParcelableExtra(EXTRA_NOTIFICATION_NOT_CONNECTED);
            bluetoothOffNotification = intent.getParcelableExtra(EXTRA_NOTIFICATION_BLUETOOTH_OFF);
            // On API 26 and up the channel has to exist before a notification posted on it can be
            // shown, so it is created before startForeground.
            createWatchChannel();
            startForeground(FOREGROUND_NOTIFICATION_ID, selectForegroundNotification());
        }
        // Asks the system to recreate the service after it is killed, with the null intent handled
        // above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Listeners are removed first, then retries stop before the link is dropped and the GATT
        // closed, the same stop-then-act order requestPairing and sendResetMessage use.
        controller.removeConnectionStatusListener(connectionStatusListener);
        controller.removeCreateConnectionListener(connectionStatusListener);
        controller.stopReconnect();
        controller.disconnect();
        controller.closeGatt();
        unregisterReceivers();
        // cancelAlarm builds a PendingIntent equal to the one each alarm was armed with, which is
        // what AlarmManager.cancel matches on.
        cancelAlarm(ACTION_MIDNIGHT_ALARM);
        cancelAlarm(ACTION_HOURLY_ALARM);
        cancelAlarm(ACTION_STEPS_ALARM);
        ActionReceiver.sharedService = null;
        // A null token removes every pending callback and message, including a pending
        // listenerToggle and any registration result not yet run.
        mainHandler.removeCallbacksAndMessages(null);
        scheduler.stopHourlyTimer();
        activityUtility.stopPolling();
        timeSetCommand.releaseDispose();
        activityDownloadFeature.releaseDispose();
        profileDownloadTask.releaseDispose();
        profileUploadFeature.releaseDispose();
        dfuCheckController.dispose();
        // Also nulls dfuController, so a later firmware update starts from a new controller.
        disposeDfuController();
        super.onDestroy();
    }

    //region Receivers and alarms

    public final void registerReceivers() {
        // Every call builds new receiver instances and registers them with their filters.
        gattStatusReceiver = new GattStatusReceiver(this);
        IntentFilter gattFilter = new IntentFilter();
        gattFilter.addAction(ACTION_GATT_STARTED);
        gattFilter.addAction(ACTION_GATT_STOPPED);
        registerReceiver(gattStatusReceiver, gattFilter);

        resetReceiver = new ResetReceiver(this);
        // Each alarm receiver listens for package name plus suffix, the action alarmIntent puts on
        // its PendingIntent.
        registerReceiver(resetReceiver, new IntentFilter(getPackageName() + ACTION_MIDNIGHT_ALARM));
        periodicCheckReceiver = new PeriodicCheckReceiver(this);
        registerReceiver(periodicCheckReceiver, new IntentFilter(getPackageName() + ACTION_HOURLY_ALARM));
        syncReceiver = new SyncReceiver(this);
        registerReceiver(syncReceiver, new IntentFilter(getPackageName() + ACTION_STEPS_ALARM));

        timeChangeReceiver = new TimeChangeReceiver(this);
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeChangeReceiver, timeFilter);

        // Any change of the calendar provider re-pushes the coming events to the watch.
        actionReceiver = new ActionReceiver();
        IntentFilter calendarFilter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
        // A filter with a data scheme matches only intents whose data fits, and the calendar
        // provider's change broadcast carries a content URI; the authority limits it to the
        // calendar provider.
        calendarFilter.addDataScheme("content");
        calendarFilter.addDataAuthority(CalendarContract.AUTHORITY, null);
        registerReceiver(actionReceiver, calendarFilter);
    }

    /**
     * Null receivers are skipped, and the IllegalArgumentException unregisterReceiver throws for a
     * receiver that is not registered is swallowed, so a call before registerReceivers or a second
     * call does not throw.
     */
    public final void unregisterReceivers() {
        Object[] receivers = {gattStatusReceiver, resetReceiver, periodicCheckReceiver, syncReceiver,
                timeChangeReceiver, actionReceiver};
        for (Object receiver : receivers) {
            try {
                if (receiver != null) {
                    unregisterReceiver((android.content.BroadcastReceiver) receiver);
                }
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
    }

    /**
     * The package limits delivery to this app. All three alarms share request code 0 and differ
     * only by action, which PendingIntent equality compares, so each suffix yields its own
     * PendingIntent. FLAG_UPDATE_CURRENT reuses an existing one and FLAG_IMMUTABLE gives the
     * mutability newer platform versions require.
     */
    public final PendingIntent alarmIntent(String suffix) {
        Intent intent = new Intent(getPackageName() + suffix);
        intent.setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels whatever alarm holds the equal PendingIntent; nothing happens if none is armed.
     */
    public final void cancelAlarm(String suffix) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(suffix));
    }

    /**
     * One shot at the next local midnight; ResetReceiver sets the next one.
     */
    public void setupMidNightAlarm() {
        // Adding a day and then zeroing the time gives the next midnight: at 14:37 the day moves
        // on and the time drops to 00:00 of the following day; at 23:59 it is one minute away.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at midnight; set is a single shot, so the next day's alarm
        // has to be armed again.
        alarmManager.set(AlarmManager.RTC_WAKEUP, midnight.getTimeInMillis(), alarmIntent(ACTION_MIDNIGHT_ALARM));
    }

    /**
     * Every hour from the next full hour, for PeriodicCheckReceiver.
     */
    public void setupHourlyAlarm() {
        // Adding an hour and zeroing the minutes gives the next full hour: 14:37 becomes 15:00,
        // and 23:30 rolls over to 00:00 of the next day.
        Calendar nextHour = Calendar.getInstance();
        nextHour.add(Calendar.HOUR_OF_DAY, 1);
        nextHour.set(Calendar.MINUTE, 0);
        nextHour.set(Calendar.SECOND, 0);
        nextHour.set(Calendar.MILLISECOND, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, and the repeat is inexact, so a run may come late while
        // the device sleeps.
        alarmManager.setInexactRepeating(AlarmManager.RTC, nextHour.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR, alarmIntent(ACTION_HOURLY_ALARM));
    }

    /**
     * Every STEPS_ALARM_INTERVAL, for SyncReceiver.
     */
    public void setupStepsAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first run comes one interval from now and then every interval, 15 × 60 × 1000 =
        // 900000 ms.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + STEPS_ALARM_INTERVAL,
                STEPS_ALARM_INTERVAL, alarmIntent(ACTION_STEPS_ALARM));
    }

    //endregion

    //region Foreground notification and battery

    public final void createWatchChannel() {
        // Notification channels exist only from API 26; on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only when absent, so a second start action reuses the channel.
            if (manager.getNotificationChannel(CHANNEL_WATCH) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_WATCH,
                        getString(R.string.notification_category_watch), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    /**
     * Bluetooth off wins, then the link state. A notification the start intent did not carry is
     * replaced by a plain one, so startForeground always has one.
     */
    public final Notification selectForegroundNotification() {
        Notification notification;
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing BluetoothManager or adapter counts as Bluetooth off. With Bluetooth on,
        // isBleConnected picks between the connected and not-connected notifications from the
        // start intent.
        if (adapter == null || !adapter.isEnabled()) {
            notification = bluetoothOffNotification;
        } else if (isBleConnected()) {
            notification = connectedNotification;
        } else {
            notification = notConnectedNotification;
        }
        // The fallback uses the channel on API 26 and up, the plain builder below, with text that
        // follows the link state.
        if (notification == null) {
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CHANNEL_WATCH) : new Notification.Builder(this);
            notification = builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle(getString(R.string.foreground_service_notification_title))
                    .setContentText(getString(isBleConnected() ? R.string.foreground_service_notification_connected
                            : R.string.foreground_service_notification_not_connected))
                    .build();
        }
        return notification;
    }

    /**
     * Re-posts the foreground notification that fits the link. Nothing is posted before the
     * start action has brought the service to the foreground.
     */
    public void updateForegroundNotification() {
        // All three null means the start action never ran and the service is not in the
        // foreground, so there is no notification to replace.
        if (connectedNotification == null && notConnectedNotification == null && bluetoothOffNotification == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the foreground id replaces the notification the service started with.
        manager.notify(FOREGROUND_NOTIFICATION_ID, selectForegroundNotification());
    }

    /**
     * Judges every battery reading (the sync's, the watch's battery event's): a low battery that is
     * not charging, or a full one on the charger, is announced to BatteryLevelNotificationReceiver;
     * otherwise its notification is removed.
     */
    public final BatteryListener batteryWarning = new BatteryListener() {
        @Override
        public void onReceive(BatteryInfo info) {
            // A failed reading is dropped and leaves any shown notification in place.
            if (!info.success) {
                return;
            }
            // Traced: level 20 with status 0 is low and broadcast; level 21 with status 0 cancels;
            // level 100 with status 1 is broadcast; level 100 with status 0 cancels.
            boolean low = info.status == 0 && info.level <= BATTERY_WARNING_LEVEL;
            boolean charged = info.status == 1 && info.level >= 100;
            if (low || charged) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getPackageName(),
                        "com.hp.wearable_template_app.receivers.BatteryLevelNotificationReceiver"));
                // The receiver is named by component, as BroadcastHelper does for its receiver,
                // and gets the level as an int extra under "BatteryLevel".
                intent.putExtra("BatteryLevel", (int) info.level);
                sendBroadcast(intent);
            } else {
                // Any reading that is neither low nor full on the charger removes the battery
                // notification.
                BatteryLevelNotificationController.getInstance().cancelNotification(MainService.this);
            }
        }
    };

    /** Reads the battery once; batteryWarning judges the reading. */
    public void updateBatteryWarning() {
        readBatteryInfo();
    }

    //endregion

    //region Watch link

    public boolean isBleConnected() {
        // False before onCreate has built the controller and whenever the controller reports it is
        // not ready.
        return controller != null && controller.isReady();
    }

    public void addBleConnectionStatusListener(BooleanListener listener) {
        controller.addConnectionStatusListener(listener);
    }

    public void removeBleConnectionStatusListener(BooleanListener listener) {
        controller.removeConnectionStatusListener(listener);
    }

    public void addBleCreateConnectionStatusListener(ConnectionCallback listener) {
        controller.addCreateConnectionListener(listener);
    }

    public void removeBleCreateConnectionStatusListener(ConnectionCallback listener) {
        controller.removeCreateConnectionListener(listener);
    }

    /**
     * Listeners are kept per command byte; onCreate uses 2 for system events and 14 for battery
     * replies.
     */
    public void addDeviceListener(byte command, EntryListener listener) {
        controller.addCommandListener(command, listener);
    }

    public void removeDeviceListener(byte command, EntryListener listener) {
        controller.removeCommandListener(command, listener);
    }

    /**
     * calendarSyncManager is created lazily, so a listener removed before the first calendar push
     * is a no-op.
     */
    public void removeCalendarListener(CalendarSyncHelper.SyncListener listener) {
        if (calendarSyncManager != null) {
            calendarSyncManager.removeListener(listener);
        }
    }

    /**
     * Connects to the given address at once; the outcome arrives through the ConnectionCallbacks.
     */
    public void requestPairing(String address) {
        // Pending retries are stopped first, then a forced reconnect to the given address is
        // scheduled, so a retry to the old address cannot win.
        controller.stopReconnect();
        controller.scheduleReconnect(true, address);
    }

    public void reconnectDevice(boolean force) {
        String address = getBtAddress();
        // An empty address means no watch is paired and nothing is scheduled; onCreate calls this
        // without force.
        if (!address.isEmpty()) {
            controller.scheduleReconnect(force, address);
        }
    }

    public void disconnectDevice() {
        controller.disconnect();
    }

    /**
     * Drops the retries and the link locally; nothing is sent to the watch.
     */
    public void sendResetMessage() {
        controller.stopReconnect();
        controller.resetConnection();
    }

    public void setConnectionAllowed(boolean allowed) {
        // Only the flag on the controller changes; a link or retry under way is left as it is.
        controller.autoRetryEnabled = allowed;
    }

    public boolean isAutoConnectEnabled() {
        return controller.autoRetryEnabled;
    }

    public void addScanResultListener(ScanResultListener listener) {
        bleScanner.addScanResultListener(listener);
    }

    public void removeScanResultListener(ScanResultListener listener) {
        bleScanner.removeScanResultListener(listener);
    }

    public void stopBleScan() {
        // Passing false, false to prepareAdapter is how this service stops the scan.
        bleScanner.prepareAdapter(false, false);
    }

    //endregion

    //region Watch commands

    /**
     * Builds the command and writes it when the link is ready; otherwise it is logged and
     * dropped, and the caller's listener hears nothing.
     */
    public final void sendCommand(byte command, BaseObj payload, String name) {
        // The command is encoded only while connected; otherwise the log line is the caller's name
        // plus ".NotConnected", for example "setTimeConfig.NotConnected".
        if (isBleConnected()) {
            // The cast assumes the controller's protocol is a CommandBuilder.
            byte[] data = ((CommandBuilder) controller.protocol).createCommand(command, payload);
            controller.gattController.sendCommand(data);
        } else {
            Log.e(TAG, name + ".NotConnected");
        }
    }

    public void readSystemStatus() {
        sendCommand((byte) 1, null, "readSystemStatus");
    }

    public void setTimeConfig(Calendar calendar, TimeZone timeZone) {
        sendCommand((byte) 3, new TimeConfig(calendar, timeZone), "setTimeConfig");
    }

    /**
     * Index 2 of the app configuration is activity tracking.
     */
    public void enableActivityTracking(boolean enabled) {
        sendCommand((byte) 4, new AppConfigEntry((byte) 2, enabled), "enableActivityTracking");
    }

    /**
     * Its reply arrives as command 14, which onCreate routes to batteryWarning.
     */
    public void readBatteryInfo() {
        sendCommand((byte) 14, null, "readBatteryInfo");
    }

    public void setSystemConfig(byte field, byte value) {
        sendCommand((byte) 15, new SysConfig(field, value), "setSystemConfig");
    }

    /**
     * Field 1 carries the start and end as minutes of the day.
     */
    public void setDoNotDisturb(byte state, int startHour, int startMinute, int endHour, int endMinute) {
        SysConfig config = new SysConfig((byte) 1, state);
        // Traced: 22:30 gives 22 × 60 + 30 = 1350 and 07:00 gives 420; the values are sent as they
        // are, even when the end falls before the start.
        config.startTime = startHour * 60 + startMinute;
        config.endTime = endHour * 60 + endMinute;
        sendCommand((byte) 15, config, "setDoNotDisturb");
    }

    /**
     * Command 18 writes the daily goal and command 19 reads it back; startStepsMonitoring issues
     * the read.
     */
    public void setDailyGoalStep(long steps) {
        sendCommand((byte) 18, new GoalEntry(steps), "setDailyGoalStep");
    }

    public void readGoalEntry() {
        sendCommand((byte) 19, null, "readGoalEntry");
    }

    /**
     * Mode 1 switches to the radio (BLE) loader, 2 to the MCU loader.
     */
    public void switchDfuMode(byte mode) {
        sendCommand((byte) 112, new DfuSwitch(mode), "switchDfuMode");
    }

    /**
     * Command 35 makes the watch forget this phone; callers wait for its reply themselves.
     */
    public void clearConnection() {
        sendCommand((byte) 35, null, "clearConnection");
    }

    //endregion

    //region Watch identity and state

    public final SharedPreferences preferences() {
        // Private to the app; each call looks up the preferences by name.
        return getSharedPreferences("wearables", Context.MODE_PRIVATE);
    }

    /**
     * The value read from the watch as SystemAttributeReader stored it, or "" when there is none.
     */
    public String getSystemAttribute(int id) {
        String value = "";
        // Without an open database the method returns "" at once, as it does for a missing row.
        SQLiteDatabase db = dataStorage.storage.systemAttributeDao.database;
        if (db == null) {
            Log.e(TAG, "getSystemAttribute.db.null");
            return value;
        }
        Cursor cursor = null;
        try {
            // A bound parameter carries the id; only the first row is used, and a NULL value also
            // gives "".
            cursor = db.rawQuery("SELECT system_attribute_value FROM system_attributes_table WHERE system_attribute_id = ?",
                    new String[]{String.valueOf(id)});
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                value = cursor.getString(0);
            }
        } catch (SQLException e) {
            // A database error is logged and the method returns "", so callers cannot tell an
            // error from a missing value.
            LogHelper.logException(e, LogHelper.newBuilder("getSystemAttribute.Exception = "), TAG);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    public String getSerialNumber() {
        // Each getter reads one attribute id, 1 to 5; any id without a stored value returns "".
        return getSystemAttribute(1);
    }

    public String getDeviceIdentifier() {
        return getSystemAttribute(2);
    }

    public String getMcuVersion() {
        return getSystemAttribute(3);
    }

    public String getBleVersion() {
        return getSystemAttribute(4);
    }

    public String getServiceData() {
        return getSystemAttribute(5);
    }

    /**
     * "" means no watch is paired.
     */
    public String getBtAddress() {
        return preferences().getString("btAddress", "");
    }

    public short getPairedWatchModelId() {
        try {
            // A missing key parses the default "0" to 0; a stored text that is not a number, or
            // lies outside the short range such as "40000", throws and also yields 0.
            return Short.parseShort(preferences().getString("pairedWatchModelId", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setWatchModelId(short modelId) {
        dataStorage.setPairedWatchModelId(String.valueOf(modelId));
    }

    public long getWatchEnableTime() {
        return dataStorage.getWatchEnableTime();
    }

    /**
     * Always returns true; no write result is checked.
     */
    public boolean updateWatchEnableTime(long time) {
        dataStorage.setWatchEnableTime(time);
        return true;
    }

    public boolean isWatchEnabled() {
        return preferences().getBoolean("isWatchEnable", false);
    }

    /**
     * Runs once the watch has acknowledged DeviceEnable; the first enable also stamps the enable
     * time that the first-run upload reports.
     */
    public void updateSyncState(boolean enabled) {
        dataStorage.setWatchEnabled(enabled);
        // Only the first enable stamps the time: a stored value above 0 is kept, and disabling
        // leaves it as it is.
        if (enabled && getWatchEnableTime() <= 0) {
            dataStorage.setWatchEnableTime(System.currentTimeMillis());
        }
    }

    /**
     * True once the setup (pairing, notifications, tutorial) has finished.
     */
    public boolean isDataLogging() {
        // Reads the first-run flag that finishSetup sets.
        return dataStorage.getFirstRunCompleted();
    }

    public void finishSetup() {
        dataStorage.setFirstRunCompleted(true);
    }

    public void setIsTutorialDone(boolean done) {
        preferences().edit().putBoolean("isTutorialDone", done).apply();
    }

    public boolean isForgetWatchPending() {
        return preferences().getBoolean("forgetWatchPending", false);
    }

    public void setForgetWatch(boolean pending) {
        preferences().edit().putBoolean("forgetWatchPending", pending).apply();
    }

    public void setStandAloneModeOn(boolean on) {
        preferences().edit().putBoolean("standAloneModeOn", on).apply();
    }

    public boolean isMcuDfuModeOn() {
        return preferences().getBoolean("mcuDfuModeOn", false);
    }

    public boolean isRadioDfuModeOn() {
        return preferences().getBoolean("radioDfuModeOn", false);
    }

    public void setMcuDfuModeStatus(boolean on) {
        preferences().edit().putBoolean("mcuDfuModeOn", on).apply();
    }

    public void setRadioDfuModeStatus(boolean on) {
        preferences().edit().putBoolean("radioDfuModeOn", on).apply();
    }

    /**
     * Forgets the watch: its address, model, enabled state, enable time, attributes and node
     * reference.
     */
    public void clearPreferences() {
        // clearPreferences sets the address to "", which getBtAddress treats as no watch paired.
        dataStorage.setBtAddress("");
        dataStorage.setPairedWatchModelId("0");
        dataStorage.setWatchEnabled(false);
        dataStorage.setWatchEnableTime(0L);
        dataStorage.setSmartWatchNodeReference("");
        dataStorage.deleteAllSystemAttributes();
    }

    /**
     * Wipes the previous account's data: steps, profiles, favourites and the download marks.
     */
    public void resetDataStorage() {
        ActivityRecordDao recordDao = dataStorage.storage.activityRecordDao;
        // Raw deletes empty the activity and profile tables; the download marks go back to 0 and
        // resetSteps runs last.
        recordDao.executeCommand("DELETE FROM activity_record_table;");
        dataStorage.storage.userProfileDao.executeCommand("DELETE FROM user_profile_table;");
        dataStorage.clearFavoriteList();
        dataStorage.setLastActivityDownloadTime(0L);
        dataStorage.setLastProfileDownloadTime(0L);
        dataStorage.setFirstRunInfoUploaded(false);
        resetSteps();
    }

    /**
     * On sign-out or a refused login: the session ends and the step counts are cleared.
     */
    public void markStepsDataReset() {
        // Pending reads and uploads are stopped before the token rows are deleted.
        flushPendingTasks();
        dataStorage.storage.accessTokenDao.executeCommand(SqlStatements.DELETE_ALL);
        resetSteps();
    }

    public final void resetSteps() {
        // Both the in-memory counters and the stored counts are cleared; last day's steps is set
        // to -1, the same value getLastDaySteps uses when none is stored.
        activityUtility.dailySteps = 0L;
        activityUtility.peakDailySteps = 0L;
        dataStorage.storage.setDailySteps(0L, System.currentTimeMillis());
        dataStorage.storage.setLastDaySteps(-1L);
    }

    public AccessToken getAccessToken() {
        return dataStorage.getAccessToken();
    }

    //endregion

    //region Sync

    public SyncController getSyncManager() {
        return syncController;
    }

    /**
     * Starts the background tasks and, when asked, looks for the watch or syncs it.
     */
    public void startSyncAll(boolean reconnect, boolean syncWatch) {
        // The alarms are re-armed on every call. Connected with syncWatch starts a sync;
        // disconnected with reconnect and an enabled watch schedules a reconnect; otherwise
        // nothing more happens.
        startSyncTasks();
        if (isBleConnected()) {
            if (syncWatch) {
                syncController.startSync();
            }
        } else if (reconnect && isWatchEnabled()) {
            reconnectDevice(false);
        }
    }

    /**
     * A new app version pushes the whole configuration again; SyncController stores the version
     * when a sync completes.
     */
    public void syncConfigIfAppUpdated() {
        int versionCode = 0;
        try {
            // If the package lookup fails, 0 is compared, so a stored non-zero version starts a
            // sync.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "MainService.getPackageInfo.GetFailed.UseDefault");
        }
        if (dataStorage.getAppVersionCode() != versionCode) {
            syncController.startSync();
        }
    }

    public boolean getIsSyncing() {
        // Any state other than Idle counts as syncing.
        return syncController.state != SyncController.SyncState.Idle;
    }

    public void initSyncState() {
        syncController.reset();
    }

    /**
     * On connect: the hourly activity read and the upload to the activity server.
     */
    public void startSyncTask() {
        scheduler.startHourlyTimer();
        requestNodeRegistration();
    }

    /**
     * Re-arms the periodic alarms.
     */
    public void startSyncTasks() {
        // Re-arming replaces the alarms already set rather than adding to them.
        setupHourlyAlarm();
        setupStepsAlarm();
    }

    /**
     * Stops the watch reads and the uploads that are under way.
     */
    public void flushPendingTasks() {
        scheduler.stopHourlyTimer();
        timeSetCommand.cancelStop();
        profileUploadFeature.cancelStop();
    }

    public PreferenceSyncService getStepTracker() {
        return preferenceSyncService;
    }

    public TimeSetCommand getMotionSensor() {
        return timeSetCommand;
    }

    public ActivityDownloadFeature getWristSensor() {
        return activityDownloadFeature;
    }

    public ProfileDownloadTask getCadenceSensor() {
        return profileDownloadTask;
    }

    public ActivityUtility getNotificationHelper() {
        return activityUtility;
    }

    public long getLastDaySteps() {
        // -1 when no value is stored.
        return preferences().getLong("lastDaySteps", -1L);
    }

    /**
     * Reads the day's steps and the new activity entries from the watch, and sets its time; the
     * time reply is answered by setTimeListener.
     */
    public void startStepsMonitoring() {
        // Nothing is sent without a ready link.
        if (!isBleConnected()) {
            return;
        }
        timeSetCommand.addListener(setTimeListener);
        timeSetCommand.launchStart("", 500L);
        readGoalEntry();
        scheduler.requestRead();
    }

    //endregion

    //region Filters, calendars and favourites

    public final FilterStore filterStore(int type) {
        // The type code maps to one of two stores; any other code is logged and gives null, which
        // each caller below checks.
        FilterType filterType = FilterType.fromCode(type);
        if (filterType == FilterType.CATEGORY_FILTER) {
            return dataStorage.recentFilterStore;
        } else if (filterType == FilterType.CALENDAR_FILTER) {
            return dataStorage.favoriteListStore;
        }
        Log.e(TAG, "filterStore.InvalidType = " + type);
        return null;
    }

    public void addFilter(int type, long value) {
        FilterStore store = filterStore(type);
        if (store != null) {
            store.addFilter(value);
        }
    }

    public void removeFilter(int type, long value) {
        FilterStore store = filterStore(type);
        if (store != null) {
            store.removeFilter(value);
        }
    }

    public void clearFilter(int type) {
        FilterStore store = filterStore(type);
        if (store != null) {
            store.clearFilters();
        }
    }

    /**
     * Only this method calls save on a store.
     */
    public void applyFilterChanges(int type) {
        FilterStore store = filterStore(type);
        if (store != null) {
            store.save();
        }
    }

    /**
     * Reads through dataStorage, not filterStore, so an unknown type is not logged here.
     */
    public List<String> getFilterValues(int type) {
        return dataStorage.getFilterList(type);
    }

    /**
     * Pushes the coming calendar events to the watch again; the notification switches on the
     * watch and calendar changes come here.
     */
    public void toggleNotificationListener() {
        // With calendar support off in WatchConfig nothing is created or read.
        if (!WatchConfig.INSTANCE.supportsCalendar) {
            return;
        }
        if (calendarSyncManager == null) {
            calendarSyncManager = new CalendarSyncHelper(this);
        }
        CalendarSyncHelper manager = calendarSyncManager;
        // The read is posted to the helper's own handler rather than run on the calling thread.
        manager.handler.post(() -> manager.readCalendar(false));
    }

    /**
     * A debounce: each call drops the pending toggle and starts the delay again, so calls at 0,
     * 500 and 1500 ms give one push at 3500 ms.
     */
    public void scheduleListenerToggle() {
        mainHandler.removeCallbacks(listenerToggle);
        mainHandler.postDelayed(listenerToggle, LISTENER_TOGGLE_DELAY);
    }

    /**
     * timestamp carries the calendar id, version its name and name its account.
     */
    public final List<DeviceInfo2> queryCalendars(String selection, String[] args) {
        List<DeviceInfo2> calendars = new ArrayList<>();
        CalendarAccess access = calendarHelper.calendarAccess;
        // Without the calendar access, its resolver or the READ_CALENDAR permission the list comes
        // back empty rather than failing.
        if (access == null || access.resolver == null
                || checkSelfPermission("android.permission.READ_CALENDAR") != PackageManager.PERMISSION_GRANTED) {
            return calendars;
        }
        Cursor cursor = null;
        try {
            // Rows come sorted by account_name; the column indexes follow
            // CalendarAccess.calendarProjection, so changing that projection changes what lands in
            // each field.
            cursor = access.resolver.query(CalendarContract.Calendars.CONTENT_URI, CalendarAccess.calendarProjection,
                    selection, args, "account_name ASC");
            while (cursor != null && cursor.moveToNext()) {
                DeviceInfo2 info = new DeviceInfo2();
                info.timestamp = cursor.getLong(0);
                info.name = cursor.getString(1);
                info.version = cursor.getString(3);
                // connected false marks a calendar row; getGroupedCalendars marks its account
                // header rows true.
                info.connected = false;
                info.enabled = cursor.getInt(5) != 0;
                calendars.add(info);
            }
        } catch (Exception e) {
            // Any failure during the query is logged and the rows read so far are returned.
            LogHelper.logException(e, LogHelper.newBuilder("queryCalendars.Exception = "), TAG);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return calendars;
    }

    public List<DeviceInfo2> getAllCalendars() {
        return queryCalendars(null, null);
    }

    public List<DeviceInfo2> getCalendarsByAccount(String account) {
        // The account is passed as a bound argument, not put into the selection text.
        return queryCalendars("account_name = ?", new String[]{account});
    }

    /**
     * One header row (connected = true) per account.
     */
    public List<DeviceInfo2> getGroupedCalendars() {
        // The set keeps first-seen order and drops repeats; since the query sorts by account,
        // accounts a, a, b give two headers, a then b.
        Set<String> accounts = new LinkedHashSet<>();
        for (DeviceInfo2 calendar : getAllCalendars()) {
            accounts.add(calendar.name);
        }
        List<DeviceInfo2> groups = new ArrayList<>();
        for (String account : accounts) {
            DeviceInfo2 header = new DeviceInfo2();
            header.name = account;
            header.connected = true;
            header.enabled = true;
            groups.add(header);
        }
        return groups;
    }

    public List<FavoriteListDto> getFavoriteList() {
        List<FavoriteListDto> favorites = new ArrayList<>();
        SQLiteDatabase db = dataStorage.storage.favoriteDao.database;
        if (db == null) {
            Log.e(TAG, "getFavoriteList.db.null");
            return favorites;
        }
        Cursor cursor = null;
        try {
            // Every row is read; a null column reaches FavoriteListDto as null.
            cursor = db.rawQuery("SELECT favorite_list_caller_id, favorite_list_name FROM favorite_list", null);
            while (cursor != null && cursor.moveToNext()) {
                favorites.add(new FavoriteListDto(cursor.getString(0), cursor.getString(1)));
            }
        } catch (SQLException e) {
            LogHelper.logException(e, LogHelper.newBuilder("getFavoriteList.Exception = "), TAG);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return favorites;
    }

    public boolean insertIntoFavoriteList(ArrayList<FavoriteListDto> favorites) {
        SQLiteDatabase db = dataStorage.storage.favoriteDao.database;
        if (db == null) {
            Log.e(TAG, "insertIntoFavoriteList.db.null");
            return false;
        }
        try {
            // Each row is its own statement with no transaction, so a failure partway leaves the
            // earlier rows stored and returns false; an empty list returns true.
            for (FavoriteListDto favorite : favorites) {
                db.execSQL("INSERT INTO favorite_list (favorite_list_caller_id, favorite_list_name) VALUES (?, ?)",
                        new Object[]{favorite.getCallerID(), favorite.getName()});
            }
            return true;
        } catch (SQLException e) {
            LogHelper.logException(e, LogHelper.newBuilder("insertIntoFavoriteList.Exception = "), TAG);
            return false;
        }
    }

    public boolean deleteFavorite(FavoriteListDto favorite) {
        SQLiteDatabase db = dataStorage.storage.favoriteDao.database;
        if (db == null) {
            Log.e(TAG, "deleteFavorite.db.null");
            return false;
        }
        try {
            // Deletes every row with that caller id; the name is not compared.
            db.execSQL("DELETE FROM favorite_list WHERE favorite_list_caller_id = ?", new Object[]{favorite.getCallerID()});
            return true;
        } catch (SQLException e) {
            LogHelper.logException(e, LogHelper.newBuilder("deleteFavorite.Exception = "), TAG);
            return false;
        }
    }

    //endregion

    //region Cloud, nodes and legal documents

    /**
     * Registers the phone and the watch with the cloud and, once they are known, uploads the
     * profile data waiting on this phone. A call while one runs is dropped.
     */
    public void requestNodeRegistration() {
        // A second call while one runs, or a call outside normal mode, returns at once.
        if (registering || !DecommissionController.getInstance().isNormalMode()) {
            return;
        }
        registering = true;
        nodeRegisterHelper = new NodeRegisterHelper();
        // The result is posted to the main thread, so registering and the node references change
        // there; the profile upload starts only after a successful registration.
        if (!nodeRegisterHelper.startup(this, this, (success, phone, watch) -> mainHandler.post(() -> {
            registering = false;
            updateNodeInfo(success, phone, watch);
            if (success) {
                profileUploadFeature.launchStart("", 1000L);
            }
        }), 60000, 3)) {
            // startup returning false means no result will be posted, so the flag is cleared here.
            registering = false;
        }
    }

    /**
     * Saves the node references a registration returned.
     */
    public void updateNodeInfo(boolean success, RegNode phone, RegNode watch) {
        if (!success) {
            return;
        }
        // A null or empty reference is skipped and the stored one is kept; a failed registration
        // changes nothing.
        if (phone != null && phone.ref != null && !phone.ref.isEmpty()) {
            dataStorage.setPhoneNodeReference(phone.ref);
        }
        if (watch != null && watch.ref != null && !watch.ref.isEmpty()) {
            dataStorage.setSmartWatchNodeReference(watch.ref);
        }
    }

    public void registerNode(NodeRegisterHelper.RegisterCallback callback, boolean success, RegNode phone, RegNode watch) {
        // The references are saved before the caller's callback runs, so the callback already sees
        // them stored.
        updateNodeInfo(success, phone, watch);
        callback.onResult(success, phone, watch);
    }

    /**
     * Node registration and the firmware check, a few seconds after a connection.
     */
    public void scheduleRegister() {
        dfuCheckController.launchRefreshCheck(true, true);
    }

    public void cancelRegister() {
        dfuCheckController.stopCoreRunnable();
    }

    /**
     * false stops the node work in the background: the registration check and the uploads.
     */
    public void startNodeService(boolean start) {
        if (start) {
            scheduleRegister();
        } else {
            // Stopping also cancels the profile upload and the activity download under way.
            cancelRegister();
            profileUploadFeature.cancelStop();
            activityDownloadFeature.cancelStop();
        }
    }

    /**
     * Asks the cloud to delete this phone's node, then forgets the references.
     */
    public void unregisterNodeAccount() {
        AccessToken token = getAccessToken();
        String nodeId = NodeIds.makeNodeId(this, WatchConfig.INSTANCE);
        // The delete request goes out only with a valid token, and the same node id fills both id
        // arguments.
        if (AccessToken.isValidToken(token)) {
            DeleteNodeRequest request = new DeleteNodeRequest(token.getAccessToken(), nodeId, nodeId, token.getSecret());
            request.execute(WatchConfig.INSTANCE.apiUrl3);
        }
        // The references are cleared whether or not a request was sent.
        dataStorage.setPhoneNodeReference("");
        dataStorage.setSmartWatchNodeReference("");
    }

    public TermsController getTermsController() {
        return termsController;
    }

    public boolean isLegalDocsAccepted() {
        // Accepted is read as the terms controller being idle.
        return termsController.isIdle();
    }

    /**
     * The terms of this version are not accepted yet, as LegalDocumentsActivity checks them.
     */
    public boolean isLegalDocsUpdateRequired() {
        return !LegalDocumentsActivity.isAccepted(this);
    }

    /**
     * Opens the legal documents through NewTermsAndConditionsAvailableReceiver when they loaded.
     */
    public void onLegalDocsChecked(boolean loaded) {
        // Nothing is sent when the documents did not load.
        if (loaded) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(),
                    "com.hp.wearable_template_app.receivers.NewTermsAndConditionsAvailableReceiver"));
            sendBroadcast(intent);
        }
    }

    //endregion

    //region Firmware update

    public void launchFirmwareUpdate(StatusCallback listener, Activity activity) {
        // A controller dropped by disposeDfuController is replaced here.
        if (dfuController == null) {
            dfuController = new MasterDfuController();
        }
        dfuController.setMainService(this);
        dfuController.setListener(listener);
        dfuController.setActivity(activity);
        dfuController.setAddress(getBtAddress());
        // The service, listener, activity and paired address are set before setupInit, and the
        // update runs only if setupInit returns true.
        if (dfuController.setupInit()) {
            dfuController.launchRun();
        }
    }

    public void disposeDfuController() {
        // Safe to call twice: the second call finds null and does nothing.
        if (dfuController != null) {
            dfuController.disposeThreadHandler();
            dfuController = null;
        }
    }

    //endregion
}
