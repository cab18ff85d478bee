/*
 * Home screen for a paired watch: it binds to MainService, then shows the Bluetooth connection
 * state, the watch battery level, whether a firmware update is pending and a list of feature
 * tiles. onCreate looks up the views, creates the battery reader, registers three package-prefixed
 * broadcast receivers and binds the service. The rest of the setup waits for onServiceConnected,
 * which reports analytics properties, builds the tile list, starts battery polling, starts a
 * RefreshController and runs the cloud login check. Connection, battery and refresh callbacks post
 * their view updates with runOnUiThread. mainService is null before binding and after a
 * disconnect, so many entry points check it first, and onDestroy undoes the receivers, listener,
 * cache flag and binding set up along the way.
 */
package com.hp.wearable_template_app.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.ble.listener.BooleanListener;
import app.ble.listener.StatusCallback;
import app.ble.status.ResultCode;
import app.cloud.auth.SupportContactService;
import app.cloud.auth.task.ValidationTask;
import app.net.model.NodeIds;
import app.device.cmd.CityZone;
import app.settings.WatchConfig;
import app.timeout.ResourceResolver;
import app.sync.BatteryInfoReader;
import app.sync.LongListener;
import app.sync.NodeRegisterHelper;
import app.sync.TokenCallbackRelay;
import app.decommission.DecommissionController;
import app.dfu.RefreshController;
import app.ui.HomeLoginCallback;
import app.ui.base.LocationPermissionActivity;
import app.ui.dialog.AlertPopup;
import app.ui.dialog.ContentDialog;
import app.notifications.ui.HomeAdapter;
import app.home.tiles.HomeTile;
import app.ui.views.DividerItemDecoration;
import app.ui.views.SupportDialogView;

import app.util.ActivityUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.DeviceInfo;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * Handles the install-firmware button click itself and receives tile taps from HomeAdapter through
 * onItemSelected.
 */
public class HomeActivity extends LocationPermissionActivity implements View.OnClickListener, HomeAdapter.HomeItemListener {

    /*
    * fields
    */

    public MainService mainService;

    /**
     * These views are looked up in onCreate, and findViewById gives null for an id the layout
     * lacks, which is why the status methods test them before use.
     */
    public TextView connectionStatusLabel;
    public TextView connectionHelpLabel;
    public LinearLayout batteryBluetoothStatusContainer;
    public TextView batteryStatusLabel;
    public ImageView batteryChargingImage;
    public ProgressBar batteryProgressBar;
    public LinearLayout watchImageContainer;
    public ImageView watchImage;

    /**
     * Created in onCreate, started once the service is bound, and stopped and cleared in
     * onDestroy. Its readiness flag decides whether the firmware install button or the plain
     * notice is shown.
     */
    public BatteryInfoReader batteryMonitor;

    public RelativeLayout firmwareUpdateButtonContainer;
    public RelativeLayout firmwareUpdateContainer;
    /**
     * Built anew in each onServiceConnected and set back to null when a refresh completes or the
     * activity is destroyed, so every use checks it for null.
     */
    public RefreshController refreshController;

    /**
     * Holds the alert from showAlertDialog until its OK button clears it. runLoginWorkflow treats
     * a non-null value as an alert already on screen and does not open another.
     */
    public AlertPopup dialog;
    /**
     * Ignores every value. It is added as a notification observer when the service connects and
     * removed in onDestroy.
     */
    public LongListener noOpListener = value -> {
    };

    /**
     * Replaced on each setupMenuList call. The delayed row-height pass in
     * refreshFirmwareUpdateAvailable reads its item list, column count and RecyclerView.
     */
    public HomeAdapter homeAdapter;

    /**
     * The extra is read back from the intent just created, which has no extras yet, so getIntExtra
     * returns its default and the dialog is always started with 7.
     */
    public static void showMessageDialog(HomeActivity activity) {
        Intent intent = new Intent(activity, MessageDialogActivity.class);
        intent.putExtra(MainService.ACTION_TYPE_KEY,
                intent.getIntExtra(MainService.ACTION_TYPE_KEY, 7));
        activity.startActivity(intent);
    }

    /**
     * Posts to the UI thread so listeners on any thread can call it. A null label is skipped.
     */
    public static void hideBatteryStatus(HomeActivity activity) {
        activity.runOnUiThread(() -> {
            TextView statusLabel = activity.batteryStatusLabel;
            if (statusLabel != null) {
                statusLabel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Acts only outside normal mode and only with a bound service. Invalidating the menu makes
     * onPrepareOptionsMenu re-evaluate the settings item, and rebuilding the list drops the world
     * clock tile and may add a settings tile. In normal mode nothing changes.
     */
    public static void refreshOptionsMenu(HomeActivity activity) {
        if (!DecommissionController.getInstance().isNormalMode()) {
            if (activity.mainService == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                activity.invalidateOptionsMenu();
                activity.setupMenuList(activity.findViewById(R.id.homeScreen_ctn));
            });
        }
    }

    /*
    * methods
    */

    public BooleanListener connectionListener = new BooleanListener() {
        // The boolean argument is ignored. The current state is read from the service on the UI
        // thread, so the view follows the live connection rather than the value passed in.
        @Override
        public void onChanged(boolean value) {
            runOnUiThread(() -> {
                if (mainService.isBleConnected()) {
                    mainService.syncConfigIfAppUpdated();
                    showConnectedStatus(HomeActivity.this);
                } else {
                    hideBatteryStatus(HomeActivity.this);
                    showNotConnected();
                }
            });
        }
    };

    public BatteryInfoReader.BatteryStateListener batteryInfoListener = new BatteryInfoReader.BatteryStateListener() {
        @Override
        public void onStateChanged(BatteryInfoReader.BatteryState state, int percent, long timestamp) {

            String.format("mBatteryInfoListener.onUpdate(%s, %d, %d)", state, percent, timestamp);

            // Cases follow the declaration order of BatteryState.
            switch (state.ordinal()) {
                // Hides the percentage and then posts showBatteryUnavailable, which shows the
                // unavailable text only while BLE is connected.
                case 0:
                    hideBatteryStatus(HomeActivity.this);
                    runOnUiThread(HomeActivity.this::showBatteryUnavailable);
                    break;

                // Resets the row to the connected look, with the progress bar shown and no
                // percentage.
                case 1:
                case 5:
                    mainService.syncConfigIfAppUpdated();
                    showConnectedStatus(HomeActivity.this);
                    break;

                // Both posts go to the same UI queue in order, so the label is hidden first and
                // then shown with the new percentage, here without the charging icon.
                case 2:
                case 4:
                    hideBatteryStatus(HomeActivity.this);
                    updateBatteryStatus(HomeActivity.this, percent, false);
                    break;

                // Same as the previous pair but with the charging icon visible.
                case 3:
                    hideBatteryStatus(HomeActivity.this);
                    updateBatteryStatus(HomeActivity.this, percent, true);
                    break;
            }
            // Runs after every state, including ones no case matches, because the battery reader's
            // readiness decides which firmware view refreshFirmwareUpdateAvailable shows.
            refreshFirmwareStatus(HomeActivity.this);
        }
    };

    public StatusCallback dfuRefreshListener = new StatusCallback() {

        @Override
        public void onResult(ResultCode ignored) {
            // The controller is nulled by handleRefreshComplete and onDestroy, so a late result
            // can find none and is only logged.
            if (refreshController == null) {
                Log.e("HOM010(MainHome)", "mDfuRefreshListener.onResult.mRefreshController.null");
                return;
            }

            // Cases follow the declaration order of the controller's mode.
            switch (refreshController.mode.ordinal()) {
                // Modes with ordinal 2 or 3 end the refresh and open the firmware features screen.
                // Any other mode ends it without navigation. Both paths dispose the controller, so
                // onResume will not launch it again.
                case 2:
                case 3:
                    runOnUiThread(() -> handleRefreshComplete(true));
                    break;

                default:
                    runOnUiThread(() -> handleRefreshComplete(false));
            }
        }

        @Override
        public void onProgress(int progress) {
        }
    };

    /**
     * Registered in onCreate for the package-prefixed SoftwareUpdate action. Any exception from
     * the refresh is logged rather than thrown out of onReceive.
     */
    public BroadcastReceiver softwareUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refreshFirmwareStatus(HomeActivity.this);
            } catch (Exception ex) {
                Log.e("HOM010(MainHome)", "mFirmwareUpdateReceiver.onReceive.Exception = " + ex.getMessage());
            }
        }
    };

    /**
     * The watch lost its bond and asks for its pair key (ConnectionStatusListener): the pairing
     * prompt opens over the app until the watch connects again.
     */
    public BroadcastReceiver pairKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // FLAG_ACTIVITY_SINGLE_TOP keeps repeated broadcasts from stacking copies of the
            // prompt while it is already on top.
            startActivity(new Intent(HomeActivity.this, RequestClickPairKeyActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    };

    public ServiceConnection mainServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast to MainService.LocalBinder means this only works for the in-process bind
            // made in onCreate.
            mainService = ((MainService.LocalBinder) binder).getService();

            if (mainService == null) {
                return;
            }

            // Raw model id as a signed short. It feeds the analytics property below and, read
            // again, the image lookup.
            short wristModel = mainService.getPairedWatchModelId();

            // The serial number becomes the Firebase user id. Without one an error event is logged
            // instead, and the serial property below receives the same null.
            if (mainService.getSerialNumber() != null) {
                String userId = mainService.getSerialNumber();
                FirebaseAnalytics.getInstance(HomeActivity.this).setUserId(userId);
            } else {
                Analytics.Companion.logEvent(HomeActivity.this, AnalyticsEvent
                        .ERROR_SERIAL_NUMBER);
            }
            // Masking with 0xFFFF turns the signed short into its unsigned 16-bit value before hex
            // formatting, so a model of -1 becomes "FFFF" and 42 becomes "002A".
            Analytics.Companion.setUserProperty(HomeActivity.this, AnalyticsEvent
                    .USER_PROPERTY_WATCH_MODEL, String.format("%04X", wristModel & 0xFFFF));
            Analytics.Companion.setUserProperty(HomeActivity.this, AnalyticsEvent
                    .USER_PROPERTY_WATCH_MCU_VERSION, mainService.getMcuVersion());
            Analytics.Companion.setUserProperty(HomeActivity.this, AnalyticsEvent
                    .USER_PROPERTY_WATCH_DFU_VERSION, mainService.getBleVersion());
            Analytics.Companion.setUserProperty(HomeActivity.this, AnalyticsEvent
                    .USER_PROPERTY_WATCH_SERIAL, mainService.getSerialNumber());
            Analytics.Companion.setUserProperty(HomeActivity.this, AnalyticsEvent
                    .USER_PROPERTY_WATCH_IDENTIFIER, mainService.getDeviceIdentifier());

            //show image by wrist model
            if (WatchConfig.INSTANCE.isLocalized) {
                // The drawable is looked up by suffix and by the model's index in
                // ResourceResolver. Only a positive id counts as found; otherwise the image
                // container is hidden.
                wristModel = mainService.getPairedWatchModelId();
                ResourceResolver resolver = ResourceResolver.getInstance();
                int resourceId = resolver.getDrawableId("_background_home", resolver.indexOf(wristModel), getPackageName());
                if (resourceId > 0) {
                    watchImageContainer.setVisibility(View.VISIBLE);
                    watchImage.setImageResource(resourceId);
                } else {
                    watchImageContainer.setVisibility(View.GONE);
                }
            } else {
                watchImageContainer.setVisibility(View.GONE);
            }

            // Built here rather than in onCreate because tile filtering reads the paired model id
            // from the service.
            RecyclerView recyclerView = findViewById(R.id.homeScreen_ctn);
            setupMenuList(recyclerView);

            //Add noOpListener to enable cache
            mainService.getNotificationHelper().addObserver(noOpListener);
            String.format("setEnableCache(%s) ", true);
            // Turned back off, with the monthly cache cleared, in onDestroy.
            mainService.getNotificationHelper().cacheEnabled = true;

            // Covers a watch that was already connected at bind time. Later changes arrive through
            // connectionListener, which is added at the end of this method.
            if (mainService.isBleConnected()) {
                mainService.syncConfigIfAppUpdated();
                showConnectedStatus(HomeActivity.this);
            }

            // Requires the reader created in onCreate. Its callbacks drive the battery label and
            // the firmware views.
            batteryMonitor.start(mainService);

            // The listener is set before setupInit and launchRun so that a result from the first
            // run reaches dfuRefreshListener.
            refreshController = new RefreshController();
            refreshController.configRetry(30000, 4);
            refreshController.setActivity(HomeActivity.this);
            refreshController.setMainService(mainService);
            refreshController.setListener(dfuRefreshListener);
            refreshController.setupInit();
            if (refreshController != null)
                refreshController.launchRun();

            // Needs mainService to be set, since it reads the access token and watch attributes
            // from it.
            runLoginWorkflow(HomeActivity.this);

            mainService.startSyncAll(true, true);
            // Registered after the initial status check above and removed in onDestroy.
            mainService.addBleConnectionStatusListener(connectionListener);
            mainService.setupStepsAlarm();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the reference is dropped. Callbacks that check mainService for null stop
            // touching the service after this.
            mainService = null;
        }
    };

    /**
     * Does nothing outside normal mode. Without a network it shows one reload alert. Otherwise it
     * describes the watch and the phone as DeviceInfo records and validates the stored access
     * token against the phone's node id.
     */
    private static void runLoginWorkflow(HomeActivity activity) {
        if (!DecommissionController.getInstance().isNormalMode()) {
            return;
        }
        if (!ActivityUtils.isNetworkAvailable(activity)) {
            Log.e("HOM010(MainHome)", "runLoginWorkflow.NetworkNotAvailable");
            String title = activity.getString(R.string.internet_error_title);
            String message = activity.getString(R.string.reload_data_message);
            // A still-open alert blocks a second one, so repeated calls while offline leave a
            // single dialog on screen.
            if (activity.dialog == null) {
                activity.runOnUiThread(() -> activity.showAlertDialog(title, message));
            }
        } else {
            NodeRegisterHelper nodeRegisterHelper = new NodeRegisterHelper();
            MainService service = activity.mainService;
            HomeLoginCallback loginCallback = new HomeLoginCallback(activity);
            nodeRegisterHelper.mainService = service;
            AccessToken token = service.getAccessToken();
            ArrayList<DeviceInfo> deviceInfos = new ArrayList<>();

            DeviceInfo watchInfo = new DeviceInfo();
            WatchConfig config = WatchConfig.INSTANCE;
            watchInfo.mDeviceType = config.fileName;
            // The hardware platform is the CityZone name for the paired model code.
            watchInfo.mHwPlatform = CityZone.fromCode(nodeRegisterHelper.mainService.getPairedWatchModelId()).toString();
            watchInfo.mHwRevision = nodeRegisterHelper.mainService.getSystemAttribute(7);
            watchInfo.mSerial = nodeRegisterHelper.mainService.getSerialNumber();
            // The software revision is filled only when ActivityUtils.hasSoftwareRevision accepts the paired model. Otherwise it
            // keeps its default.
            if (ActivityUtils.hasSoftwareRevision(nodeRegisterHelper.mainService.getPairedWatchModelId())) {
                watchInfo.mSfwRevision = nodeRegisterHelper.mainService.getMcuVersion();
            }
            watchInfo.mCommRevision = nodeRegisterHelper.mainService.getBleVersion();
            // The watch node id combines its device identifier, its service data and the app
            // configuration through NodeIds.
            watchInfo.mNodeId = NodeIds.makeWatchNodeId(nodeRegisterHelper.mainService.getDeviceIdentifier(),
                    nodeRegisterHelper.mainService.getServiceData(), WatchConfig.INSTANCE);
            deviceInfos.add(watchInfo);

            DeviceInfo phoneInfo = new DeviceInfo();
            phoneInfo.mDeviceType = WatchConfig.INSTANCE.entryPoint;
            phoneInfo.mHwPlatform = Build.MANUFACTURER + " " + Build.MODEL;
            phoneInfo.mHwRevision = Build.MODEL;
            // The Settings.Secure "android_id" value is the per-device ANDROID_ID, used here as
            // the phone's serial.
            phoneInfo.mSerial = Settings.Secure.getString(nodeRegisterHelper.mainService.getApplicationContext().getContentResolver(),
                    "android_id");
            phoneInfo.mSfwRevision = Build.VERSION.RELEASE;
            // This phone node id is the one passed to ValidationTask below.
            phoneInfo.mNodeId = NodeIds.makeNodeId(nodeRegisterHelper.mainService.getApplicationContext(), WatchConfig.INSTANCE);
            deviceInfos.add(phoneInfo);

            Context applicationContext = nodeRegisterHelper.mainService.getApplicationContext();
            String nodeId = phoneInfo.mNodeId;
            TokenCallbackRelay callbackRelay = new TokenCallbackRelay(nodeRegisterHelper, loginCallback);
            // The outcome goes through TokenCallbackRelay, which is given both nodeRegisterHelper
            // and the HomeLoginCallback built above.
            new ValidationTask(token, nodeId, applicationContext, callbackRelay).validate();
        }
    }

    /**
     * Fires on the package-prefixed DecommissionOfflineState action and rebuilds the menu if the
     * app has left normal mode.
     */
    public BroadcastReceiver decommissionReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshOptionsMenu(HomeActivity.this);
        }
    };

    /**
     * Returns until both the service and the battery reader exist. On the UI thread it picks the
     * target versions, compares them with the watch, toggles the two firmware containers and then
     * stretches the tile rows.
     */
    public final void refreshFirmwareUpdateAvailable() {

        if (mainService == null || batteryMonitor == null) {
            return;
        }
        runOnUiThread(() -> {

            boolean isUpdateAvailable;
            try {
                // For one configured countryCode, the target firmware, hardware and patch versions
                // are chosen per watch zone before the comparison.
                if (WatchConfig.INSTANCE.countryCode.equals("Movado")) {

                    short modelCode = mainService.getPairedWatchModelId();

                    CityZone zone = CityZone.fromCode(modelCode);

                    // Cases follow the declaration order of CityZone.
                    switch (zone.ordinal()) {
                        // CityZone ordinals 1, 2 and 4 select the primary, secondary and tertiary
                        // version sets. Any other zone keeps whatever values were last assigned.
                        case 1:
                            WatchConfig.INSTANCE.firmwareVersion = WatchConfig.INSTANCE.firmwareVersionPrimary;
                            WatchConfig.INSTANCE.hardwareVersion = WatchConfig.INSTANCE.hardwareVersionPrimary;
                            WatchConfig.INSTANCE.patchVersions = WatchConfig.INSTANCE.patchVersionsPrimary;
                            break;
                        case 2:
                            WatchConfig.INSTANCE.firmwareVersion = WatchConfig.INSTANCE.firmwareVersionSecondary;
                            WatchConfig.INSTANCE.hardwareVersion = WatchConfig.INSTANCE.hardwareVersionSecondary;
                            WatchConfig.INSTANCE.patchVersions = WatchConfig.INSTANCE.patchVersionsSecondary;
                            break;
                        case 4:
                            WatchConfig.INSTANCE.firmwareVersion = WatchConfig.INSTANCE.firmwareVersionTertiary;
                            WatchConfig.INSTANCE.hardwareVersion = WatchConfig.INSTANCE.hardwareVersionTertiary;
                            WatchConfig.INSTANCE.patchVersions = WatchConfig.INSTANCE.patchVersionsTertiary;
                            break;
                    }

                }


                // An update counts as available when either the watch MCU version or
                // ActivityUtils.radioVersion differs from its target. A null version throws here
                // and is logged by the catch below.
                String firmwareVersion = mainService.getMcuVersion();
                String hardwareVersion = ActivityUtils.radioVersion;
                isUpdateAvailable = !firmwareVersion.equals(WatchConfig.INSTANCE.firmwareVersion)
                        || !hardwareVersion.equals(WatchConfig.INSTANCE.hardwareVersion);
                boolean showButton = batteryMonitor.isReadyForFirmwareUpdate();

                String.format("refreshFirmwareUpdateAvailable@(%s && %s)", isUpdateAvailable, showButton);

                // Three outcomes: an update with the battery ready shows the install button, an
                // update without readiness shows the notice container, and no update hides both.
                if (isUpdateAvailable) {
                    if (showButton) {
                        firmwareUpdateContainer.setVisibility(View.GONE);
                        firmwareUpdateButtonContainer.setVisibility(View.VISIBLE);
                    } else {
                        firmwareUpdateButtonContainer.setVisibility(View.GONE);
                        firmwareUpdateContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    firmwareUpdateButtonContainer.setVisibility(View.GONE);
                    firmwareUpdateContainer.setVisibility(View.GONE);
                }

                // Stretch the menu items so that their rows fill the list height.
                new Handler().postDelayed(() -> {
                    // Runs 100 ms later on this thread's looper, the main one, giving the list
                    // time to lay out so its height and view holders can be read. Rows are items
                    // divided by columns in padded grid mode, else one per item. With integer
                    // division, 5 items in 2 columns give 2 rows.
                    HomeAdapter adapter = homeAdapter;
                    int rows;
                    if (adapter.addBlankPadding) {
                        rows = adapter.homeItems.size() / adapter.columns;
                    } else {
                        rows = adapter.homeItems.size();
                    }
                    // Guards the division below when the list is empty or has fewer items than
                    // columns.
                    if (rows == 0) {
                        return;
                    }
                    // Example: a 600-pixel list with 4 rows gives 150 per row. rows then becomes
                    // 5, so each item gets a minimum height of 145.
                    int rowHeight = adapter.recyclerView.getHeight() / rows;
                    rows++;
                    int minimumHeight = rowHeight - rows;
                    // Only holders currently laid out are found. Positions without one are
                    // skipped.
                    for (int position = 0; position < adapter.getItemCount(); position++) {
                        RecyclerView.ViewHolder holder = adapter.recyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            holder.itemView.setMinimumHeight(minimumHeight);
                        }
                    }
                }, 100);

            } catch (Exception ex) {
                Log.e("HOM010(MainHome)", "refreshFirmwareUpdateAvailable.Exception = " + ex.getMessage());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The install screen opens when the battery reader is ready or either DFU mode is already
        // on, and both service and reader must exist. Otherwise a low-battery popup appears.
        if (view.getId() == R.id.installFw_btn) {
            if (mainService != null && batteryMonitor != null &&
                    (batteryMonitor.isReadyForFirmwareUpdate() || mainService.isMcuDfuModeOn() || mainService.isRadioDfuModeOn())) {
                Intent intent = new Intent(HomeActivity.this, FirmwareNewFeaturesActivity.class);
                startActivity(intent);
            } else {
                final AlertPopup dialog = new AlertPopup(HomeActivity.this);
                dialog.setTitle(getString(R.string.firmware_battery_too_low_title));
                dialog.setContent(getString(R.string.firmware_battery_too_low_message));
                // The OK button both hides and cancels the popup. The popup is local, so the
                // dialog field is left alone.
                dialog.setButtons(getString(R.string.btn_OK), view1 -> {
                    dialog.dialog.hide();
                    dialog.dialog.cancel();
                }, null, null);
                dialog.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views come first, then the initial not-connected state, then the battery reader and
        // receivers, and bindService last so its callback finds them ready.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        connectionStatusLabel = findViewById(R.id.connectionStatus_lbl);
        connectionHelpLabel = findViewById(R.id.connectionHelp_lbl);
        batteryBluetoothStatusContainer = findViewById(R.id.container_battery_bluetooth_status);
        batteryStatusLabel = findViewById(R.id.batteryStatus_lbl);
        batteryChargingImage = findViewById(R.id.batteryCharging_img);
        batteryProgressBar = findViewById(R.id.loading_battery_status);
        watchImageContainer = findViewById(R.id.container_watch_image);
        watchImage = findViewById(R.id.watch_image);

        // Starts in the not-connected state. onServiceConnected or connectionListener switches it
        // once the watch link is known.
        runOnUiThread(this::showNotConnected);

        firmwareUpdateButtonContainer = findViewById(R.id.container_firmware_update_button);
        firmwareUpdateContainer = findViewById(R.id.fwUpdate_ctn);
        Button installButton = findViewById(R.id.installFw_btn);

        // Must exist before bindService, because onServiceConnected calls start on it.
        batteryMonitor = new BatteryInfoReader(batteryInfoListener);
        batteryMonitor.setArguments(1000, 600000, 30000, 10);

        // The actions carry the package-name prefix. The receivers are unregistered in onDestroy.
        registerReceiver(decommissionReceiver2, new IntentFilter(getApplicationContext().getPackageName() + ".DecommissionOfflineState"));
        registerReceiver(pairKeyReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".RequestPairKey"));

        try {
            // A registration failure is only logged. onDestroy's unregister of this receiver would
            // then throw and be caught there.
            registerReceiver(softwareUpdateReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".SoftwareUpdate"));
        } catch (Exception ex) {
            Log.e("HOM010(MainHome)", "launchCheckFirmwareUpdate.Exception = " + ex.getMessage());
        }
        // mainService is still null at this point, so this returns at once. The battery listener
        // and onResume call it again once the service is bound.
        refreshFirmwareUpdateAvailable();

        // BIND_AUTO_CREATE starts MainService if needed. onServiceConnected then runs on the main
        // thread.
        bindService(new Intent(this, MainService.class), mainServiceConnection, BIND_AUTO_CREATE);

        installButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The overflow menu is inflated only when Settings is not configured as a home tile. The
        // method returns true either way.
        if (!WatchConfig.INSTANCE.homeScreenFeatures.contains("Settings")) {
            getMenuInflater().inflate(R.menu.menu_home, menu);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // One try covers all three calls. An exception from one skips the calls after it and
            // is logged.
            unregisterReceiver(decommissionReceiver2);
            unregisterReceiver(pairKeyReceiver);
            unregisterReceiver(softwareUpdateReceiver);
        } catch (Exception ex) {
            Log.e("HOM010(MainHome)", "cancelCheckFirmwareUpdate.Exception = " + ex.getMessage());
        }

        // Disposing the thread handler and clearing the field stops later results and onResume
        // from using it.
        if (refreshController != null) {
            refreshController.disposeThreadHandler();
            refreshController = null;
        }

        if (batteryMonitor != null) {
            batteryMonitor.stopPolling();
            batteryMonitor = null;
        }

        // Mirrors onServiceConnected: the connection listener, cache flag and placeholder observer
        // are removed, and the cached monthly data is cleared.
        if (mainService != null) {
            mainService.removeBleConnectionStatusListener(connectionListener);
            String.format("setEnableCache(%s) ", false);
            mainService.getNotificationHelper().cacheEnabled = false;
            mainService.getNotificationHelper().monthlyCache.clear();
            mainService.getNotificationHelper().removeObserver(noOpListener);
        }
        // Paired with the bindService call in onCreate, which always runs before this.
        unbindService(mainServiceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the settings item is handled here. Other items go to the superclass.
        if (id == R.id.pref_btn) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Polling is paused while the screen is hidden. onResume reschedules the battery poll.
        super.onPause();
        if (mainService != null) {
            mainService.getNotificationHelper().stopPolling();
        }
        if (batteryMonitor != null) {
            batteryMonitor.cancelPoll();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.pref_btn);
        // No menu is inflated while Settings is a tile.
        if (item == null) {
            return true;
        }
        // In grid layout outside normal mode, setupMenuList appends a Settings tile, so the menu
        // item is hidden there. In every other case it is shown.
        if (WatchConfig.INSTANCE.isGridLayout && !DecommissionController.getInstance().isNormalMode()) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller still exists only if its refresh has not completed, so launchRun here
        // starts an unfinished refresh again on return to the screen. The battery poll is
        // rescheduled even before the service is bound.
        if (mainService != null) {
            if (refreshController != null) {
                refreshController.launchRun();
            }
            refreshFirmwareUpdateAvailable();
        }
        if (batteryMonitor != null) {
            batteryMonitor.schedulePoll();
        }
    }

    /**
     * Reads mainService without a null check; the battery listener calls it only after binding.
     * The unavailable text is shown only while BLE is connected, but the charging icon is hidden
     * either way.
     */
    public void showBatteryUnavailable() {
        if (mainService.isBleConnected()) {
            if (batteryStatusLabel != null) {
                batteryStatusLabel.setTextColor(getApplicationContext().getResources()
                        .getColor(R.color.font_secondary_type));
                batteryStatusLabel.setVisibility(View.VISIBLE);
                batteryStatusLabel.setGravity(Gravity.END);
                batteryStatusLabel.setText(R.string.home_battery_status_unavailable);
                if (batteryProgressBar != null) {
                    batteryProgressBar.setVisibility(View.GONE);
                }
            }
        }

        if (batteryChargingImage != null) {
            batteryChargingImage.setVisibility(View.GONE);
        }
    }

    /**
     * The help label and the status container are touched only when the status label exists.
     * Tapping the container then opens the support dialog through helpClickListener. The battery
     * label is cleared and hidden with its spinner and charging icon.
     */
    public void showNotConnected() {
        if (connectionStatusLabel != null) {
            connectionStatusLabel.setVisibility(View.VISIBLE);
            connectionStatusLabel.setText(R.string.home_not_connected_label);

            connectionHelpLabel.setVisibility(View.VISIBLE);
            connectionHelpLabel.setText(R.string.tap_for_help_reconnecting);

            batteryBluetoothStatusContainer.setOnClickListener(helpClickListener);
        }

        if (batteryStatusLabel != null) {
            batteryStatusLabel.setVisibility(View.GONE);
            batteryStatusLabel.setText("");
            if (batteryProgressBar != null) {
                batteryProgressBar.setVisibility(View.GONE);
            }
        }

        if (batteryChargingImage != null) {
            batteryChargingImage.setVisibility(View.GONE);
        }
    }

    /**
     * Disposes the controller first so onResume cannot launch a finished refresh again, then opens
     * the features screen when asked.
     */
    public void handleRefreshComplete(boolean shouldLaunchUpdateActivity) {
        if (refreshController != null) {
            refreshController.disposeThreadHandler();
            refreshController = null;
        }

        if (shouldLaunchUpdateActivity) {
            Intent intent = new Intent(this, FirmwareNewFeaturesActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Grid layout means two columns with sortedMenu passed as true. Otherwise the list is a single
     * vertical column. Scrolling is disabled in both, and tile heights are later stretched to fill
     * the list.
     */
    public final void setupMenuList(RecyclerView recyclerView) {

        int spanCount = 1;
        int orientation = LinearLayoutManager.VERTICAL;
        boolean sortedMenu = false;

        if (WatchConfig.INSTANCE.isGridLayout) {
            int numberOfColumns = 2;
            spanCount = numberOfColumns;
            sortedMenu = true;
            @SuppressWarnings("Convert2Diamond") GridLayoutManager layoutManager = new GridLayoutManager(this, numberOfColumns) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            recyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                    3);
            // The decoration is added only when the list has none, so repeated calls from
            // refreshOptionsMenu do not stack dividers.
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(dividerItemDecoration);
            }
        } else {
            @SuppressWarnings("Convert2Diamond") LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };

            recyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                    orientation);
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(dividerItemDecoration);
            }
        }

        // Keep only the configured tiles that the paired watch model supports
        ArrayList<String> homeMenuItems = WatchConfig.INSTANCE.homeScreenFeatures;
        // The capacity matches the configured names. The result can be shorter after filtering.
        ArrayList<HomeTile> menuList = new ArrayList<>(homeMenuItems.size());
        for (int i = 0; i < homeMenuItems.size(); i++) {

            // Each configured name is mapped to a HomeTile. The filter below reads mainService,
            // and both callers in this file reach this point only with a bound service.
            HomeTile tile = HomeTile.fromName(homeMenuItems.get(i));

            // ActivityUtils.matches on the paired model chooses which list a tile must appear in. Tiles not in that
            // list are dropped. Order follows homeMenuItems, and duplicate names are kept.
            if (!ActivityUtils.matches(mainService.getPairedWatchModelId())) {
                if (HomeTile.allTiles.indexOf(tile) != -1)
                    menuList.add(tile);
            } else {
                if (HomeTile.tilesWithoutClock.indexOf(tile) != -1) {
                    menuList.add(tile);
                }
            }

        }

        // Reset home menu when it is in offline mode
        if (!DecommissionController.getInstance().isNormalMode()) {
            // List.remove drops only the first WORLD_CLOCK entry.
            menuList.remove(HomeTile.WORLD_CLOCK);
            // A Settings tile is appended only in grid layout, where onPrepareOptionsMenu hides
            // the matching menu item. It is added only if absent, so it is not doubled.
            if (sortedMenu && !menuList.contains(HomeTile.SETTINGS)) {
                menuList.add(HomeTile.SETTINGS);
            }
            // Both firmware containers are hidden in this mode.
            firmwareUpdateContainer.setVisibility(View.GONE);
            firmwareUpdateButtonContainer.setVisibility(View.GONE);
        }

        // Each call creates a new adapter, replacing the one the row-stretch pass reads.
        homeAdapter = new HomeAdapter(recyclerView, menuList, spanCount, this, sortedMenu);
        recyclerView.setAdapter(homeAdapter);
    }

    @Override
    public void onItemSelected(HomeTile type) {

        // Cases follow the declaration order of HomeTile.
        switch (type.ordinal()) {
            // Ordinals 0 to 4 map to the shop page, steps progress, notifications, world clock and
            // settings. Any other tile does nothing.
            case 0:
                openShopWebSite();
                break;

            case 1:
                openActivity();
                break;

            case 2:
                openNotification();
                break;

            case 3:
                openWorldClock();
                break;

            case 4:
                openSettingsScreen();
                break;
        }
    }

    private void openWorldClock() {
        // Each of these open helpers starts its screen and then logs the matching analytics screen
        // event.
        Intent intent = new Intent(HomeActivity.this, WorldClockListActivity.class);
        startActivity(intent);
        Analytics.Companion.logEvent(this, AnalyticsEvent.SCREEN_WORLD_CLOCK);
    }

    private void openSettingsScreen() {
        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
        startActivity(intent);
        Analytics.Companion.logEvent(this, AnalyticsEvent.SCREEN_SETTINGS);
    }

    private void openShopWebSite() {
        // For one configured countryCode no URL is opened. A dialog with brand-specific text is
        // shown instead.
        if (WatchConfig.INSTANCE.countryCode.equals("Juicy Couture")) {
            runOnUiThread(() -> ActivityUtils.showErrorDialog(HomeActivity.this,
                    getString(R.string.juicy_shop_url_dialog_message),
                    getString(R.string.juicy_shop_url_dialog_title),
                    null));
        } else {
            // A saved store_url in the store_preferences file overrides the configured hostUrl.
            // Mode 0 is MODE_PRIVATE.
            String url = getSharedPreferences("store_preferences", 0).getString("store_url", WatchConfig.INSTANCE.hostUrl);
            @SuppressWarnings("Convert2Diamond") Intent intent =
                    new Intent("android.intent.action.VIEW", Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK opens the page in the handler's own task. setPackage(null)
            // leaves the choice of handler open.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(null);
            try {
                startActivity(intent);
                // Logged only after startActivity succeeds. With no app able to view the URL, a
                // toast is shown and no event is logged.
                Analytics.Companion.logEvent(this,
                        AnalyticsEvent.SCREEN_SHOP);
            } catch (ActivityNotFoundException ex) {
                ActivityUtils.showToast(getApplicationContext(),
                        getApplicationContext().getString(
                                R.string.no_browser_configured));
            }
        }
    }

    private void openNotification() {
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("NAVIGATION_STRATEGY_HOME", true);
        startActivity(intent);
        Analytics.Companion.logEvent(this, AnalyticsEvent.SCREEN_NOTIFICATION);
    }

    private void openActivity() {
        Intent intent = new Intent(this, StepsProgressActivity.class);
        startActivity(intent);
        Analytics.Companion.logEvent(this, AnalyticsEvent.SCREEN_ACTIVITY);
    }

    public void showAlertDialog(String title, String message) {
        // Kept in the field until OK clears it, which lets runLoginWorkflow show a new alert
        // later.
        dialog = new AlertPopup(this);
        dialog.setTitle(title);
        dialog.setContent(message);
        dialog.setButtons(getString(R.string.btn_OK), view -> {
            dialog.dialog.cancel();
            dialog.dialog.dismiss();
            dialog = null;
        }, null, null);
        dialog.show();
    }

    public View.OnClickListener helpClickListener = v -> {

        // With a service, the spinner is shown while contacts load, and the dialog lists the watch
        // serial number (held in modelId) and versions. Without one, the dialog shows contacts
        // only. Both callbacks return Unit.INSTANCE because they implement a Kotlin function type.
        if (mainService != null) {
            showLoading();
            SupportContactService.loadSupportContacts(this, contacts -> {
                hideLoading();

                String title = getString(R.string.customer_support_help_label);
                String modelId = mainService.getSerialNumber();
                // The DFU version is shown only when ActivityUtils.hasSoftwareRevision accepts the paired model. Otherwise null
                // is passed.
                String dfuVersion = ActivityUtils.hasSoftwareRevision(mainService
                        .getPairedWatchModelId()) ? mainService.getMcuVersion() : null;
                String modemVersion = mainService.getBleVersion();
                SupportDialogView supportView = new SupportDialogView(this, contacts, modelId,
                        dfuVersion, modemVersion);

                new ContentDialog(this, title, supportView).dialog.show();
                return Unit.INSTANCE;
            });
        } else {
            SupportContactService.loadSupportContacts(this, (contacts) -> {
                hideLoading();
                ContentDialog dialog = new ContentDialog(this, getString(R.string.customer_support_help_label),
                        new SupportDialogView(this, contacts));
                dialog.dialog.show();
                return Unit.INSTANCE;
            });
        }
    };

    public static void updateBatteryStatus(HomeActivity activity, int remainingPercent, boolean isCharging) {
        // The text is built on the calling thread, and only the view changes are posted. It is the
        // percentage followed by the localized battery suffix.
        String batteryLabel = String.valueOf(remainingPercent) + activity.getString(R.string.home_menu_battery_label);
        activity.runOnUiThread(() -> {
            TextView batteryStatusLabel = activity.batteryStatusLabel;
            if (batteryStatusLabel != null) {
                batteryStatusLabel.setVisibility(View.VISIBLE);
                batteryStatusLabel.setGravity(Gravity.END);
                batteryStatusLabel.setText(batteryLabel);
                // Values above 10 use the normal colour, so 11 is normal and 10 or lower uses the
                // low-battery colour.
                if (remainingPercent > 10) {
                    batteryStatusLabel.setTextColor(activity.getApplicationContext().getResources()
                            .getColor(R.color.font_secondary_type));

                } else {
                    batteryStatusLabel.setTextColor(activity.getApplicationContext().getResources()
                            .getColor(R.color.font_low_battery));
                }
                if (activity.batteryProgressBar != null) {
                    activity.batteryProgressBar.setVisibility(View.GONE);
                }
            }
            if (activity.batteryChargingImage != null) {
                // The charging icon follows isCharging on every update.
                activity.batteryChargingImage.setVisibility(isCharging ? View.VISIBLE :
                        View.GONE);
            }
        });
    }

    /**
     * Static entry point used by the battery listener and the software-update receiver. It only
     * forwards.
     */
    public static void refreshFirmwareStatus(HomeActivity activity) {
        activity.refreshFirmwareUpdateAvailable();
    }

    /**
     * Marks the link as connected: the help label goes away and the status row stops opening the
     * support dialog. The battery label and charging icon are hidden, and the spinner stays
     * visible until updateBatteryStatus hides it on the next reading.
     */
    public static void showConnectedStatus(HomeActivity activity) {
        activity.runOnUiThread(() -> {
            if (activity.connectionStatusLabel != null) {
                activity.connectionStatusLabel.setVisibility(View.VISIBLE);
                activity.connectionStatusLabel.setText(R.string.home_connected_label);
                activity.connectionHelpLabel.setVisibility(View.GONE);
                activity.batteryBluetoothStatusContainer.setOnClickListener(null);
            }
            if (activity.batteryStatusLabel != null) {
                activity.batteryStatusLabel.setVisibility(View.GONE);
            }
            if (activity.batteryChargingImage != null) {
                activity.batteryChargingImage.setVisibility(View.GONE);
            }
            if (activity.batteryProgressBar != null) {
                activity.batteryProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
