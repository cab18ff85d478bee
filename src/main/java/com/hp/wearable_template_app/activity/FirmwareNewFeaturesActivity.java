/*
 * Shows the firmware-update screen: a version line, a fixed description, and an install button
 * that is enabled only when the battery check or a DFU mode allows an update. Binding MainService
 * in onCreate leads to onServiceConnected, which creates the BatteryInfoReader the rest of the
 * screen depends on. Until then, mainService and batteryMonitor are null. Battery callbacks and
 * the ".SoftwareUpdate" broadcast both end in refreshFeatureView on the UI thread. An install
 * click either goes straight to FirmwareUpdatingActivity in DFU mode, or sets pendingDownload so
 * that the next battery callback decides between the update screen and a low-battery dialog.
 */
package com.hp.wearable_template_app.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.util.ActivityUtils;
import app.sync.BatteryInfoReader;
import app.settings.WatchConfig;
import app.ui.base.LocationPermissionActivity;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;

public class FirmwareNewFeaturesActivity extends LocationPermissionActivity {

    /**
     * Created in onServiceConnected and set to null in onDestroy, so it is null before the service
     * connects and after teardown.
     */
    public BatteryInfoReader batteryMonitor;
    /**
     * Set by an install click so the next battery callback is treated as the answer to that click
     * rather than a plain refresh. It is cleared after that one callback and on each service
     * connect.
     */
    public boolean pendingDownload;

    public TextView descriptionLabel, versionText;
    public ListView featuresList;
    public Button installButton;

    public MainService mainService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_firmware_new_features);
        ActivityUtils.setupActionBar(this, getString(R.string.firmware_update),null,true);

        this.versionText = findViewById(R.id.tvUpdateVersion);
        this.descriptionLabel = findViewById(R.id.updateDescription_lbl);
        this.featuresList = findViewById(R.id.newFeaturesListView);
        this.installButton = findViewById(R.id.btnDownloadInstall);

        // The service is not bound yet, so this first pass leaves downloadReady false and the
        // install button disabled. onServiceConnected refreshes again once the service and monitor
        // exist.
        runOnUiThread(this::refreshFeatureView);

        try {
            // Only broadcasts whose action is the package name followed by ".SoftwareUpdate" reach
            // updateReceiver. A registration failure is only logged.
            registerReceiver(this.updateReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".SoftwareUpdate"));
        } catch (Exception e) {
            Log.e("FRW010(WhatsNew)", "onCreate.registerReceiver.Exception = " + e.getMessage());
        }

        // bind MainService
        Intent service = new Intent(this, MainService.class);
        // Bound through the application context, so onDestroy unbinds through the same context.
        getApplicationContext().bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        try {
            // The teardown steps share one try block and run in this order. Any exception is
            // logged, and super.onDestroy still runs after the catch.
            unregisterReceiver(this.updateReceiver);
            //Stop updating the battery monitor and destroy it
            if (this.batteryMonitor != null) {
                this.batteryMonitor.stopPolling();
            }
            this.batteryMonitor = null;
            // Unbind service
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            Log.e("FRW010(WhatsNew)", "onDestroy.Exception = " + e.getMessage());
        }
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////

    public void onDownloadUpdateClick(View v) {
        try {
            // if DFU mode, we can skip battery level check
            if (this.mainService.isMcuDfuModeOn() || this.mainService.isRadioDfuModeOn()) {
                moveToFirmwareUpdate();
            } else {
                // Outside DFU mode the decision is deferred: the flag makes the next
                // batteryListener callback check isReadyForFirmwareUpdate instead of only
                // refreshing the view.
                this.pendingDownload = true;
                this.batteryMonitor.schedulePoll();
            }
        } catch (Exception e) {
            Log.e("FRW010(WhatsNew)", "onDownloadUpdateClick.Exception = " + e.getMessage());
        }
    }

    /**
     * Handed to the BatteryInfoReader in onServiceConnected. With pendingDownload set, one
     * callback either moves to the update screen or shows the low-battery dialog on the UI thread.
     * Without it, every callback just refreshes the view.
     */
    public BatteryInfoReader.BatteryStateListener batteryListener = new BatteryInfoReader.BatteryStateListener() {
        @Override
        public void onStateChanged(final BatteryInfoReader.BatteryState state, final int level, final long voltage) {
            String.format("mBatteryInfoListener.onUpdate(%s, %d, %d)", state, level, voltage);
            if (pendingDownload) {
                if (batteryMonitor.isReadyForFirmwareUpdate()) {
                    moveToFirmwareUpdate();
                } else {
                    runOnUiThread(() -> {
                        ActivityUtils.showErrorDialog(FirmwareNewFeaturesActivity.this, getString(R.string.firmware_battery_too_low_message), getString(R.string.firmware_battery_too_low_title), null);
                    });
                }
                // Cleared in both branches, so after a low-battery result the user must click
                // again before another check is made.
                pendingDownload = false;
            } else {
                refreshView(FirmwareNewFeaturesActivity.this);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the service is not yet connected. In that case onServiceConnected starts
        // the monitor itself.
        if(this.batteryMonitor != null) {
            this.batteryMonitor.schedulePoll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling is cancelled while the screen is paused and scheduled again in onResume.
        if(this.batteryMonitor != null) {
            this.batteryMonitor.cancelPoll();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView(FirmwareNewFeaturesActivity.this);
        }
    };

    /**
     * Static helper used from callbacks; the view work is always posted to the UI thread.
     */
    public static void refreshView(final FirmwareNewFeaturesActivity activity) {
        activity.runOnUiThread(() -> activity.refreshFeatureView());
    }

    public void refreshFeatureView() {
        // Stays false while either the service or the battery monitor is missing, which keeps the
        // install button disabled until both exist.
        boolean downloadReady = false;
        ArrayList<String> changeList = new ArrayList<>();

        try {
            if (this.mainService != null && this.batteryMonitor != null) {
                downloadReady = this.batteryMonitor.isReadyForFirmwareUpdate() || this.mainService.isMcuDfuModeOn() || this.mainService.isRadioDfuModeOn();
            }
        } catch (Exception e) {
            Log.e("FRW010(WhatsNew)", "refreshFirmwareNewFeatureView.Exception : " + e.getMessage());
        }

        try {
            String firmwareUpdateVersionText;
            // Example: firmware "1.2" with hardware "1.2" shows the label followed by "1.2", while
            // firmware "1.2" with hardware "B" shows "1.2/B". A null hardwareVersion throws here,
            // and the catch leaves every view and the button unchanged.
            if(WatchConfig.INSTANCE.hardwareVersion.equals(WatchConfig.INSTANCE.firmwareVersion)) {
                firmwareUpdateVersionText = String.format("%s %s", getString(R.string.firmware_new_feature_version_text), WatchConfig.INSTANCE.firmwareVersion);
            } else {
                firmwareUpdateVersionText = String.format("%s %s", getString(R.string.firmware_new_feature_version_text), WatchConfig.INSTANCE.firmwareVersion + "/" + WatchConfig.INSTANCE.hardwareVersion);
            }
            this.versionText.setText(firmwareUpdateVersionText);

            String message = getString(R.string.firmware_top_message) + "\n\n" + getString(R.string.firmware_bottom_message);
            this.descriptionLabel.setVisibility(View.VISIBLE);
            this.descriptionLabel.setText(message);
            // The features list is always hidden; only the combined top and bottom messages are
            // shown.
            this.featuresList.setVisibility(View.GONE);

            this.installButton.setEnabled(downloadReady);
        } catch(Exception e) {
            Log.e("FRW010(WhatsNew)", "refreshFirmwareNewFeatureView.Exception : " + e.getMessage());
        }
    }

    /**
     * Called from both the click handler and batteryListener. It clears pending service work,
     * opens FirmwareUpdatingActivity and finishes this screen. With no service, the exception is
     * logged and no navigation happens.
     */
    public final void moveToFirmwareUpdate() {
        try {
            this.mainService.flushPendingTasks();
            this.mainService.cancelRegister();
            startActivity(new Intent(FirmwareNewFeaturesActivity.this, FirmwareUpdatingActivity.class));
            finish();
        } catch (Exception e) {
            Log.e("FRW010(WhatsNew)", "moveToFirmwareUpdatePage.Exception = " + e.getMessage());
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            mainService = binder.getService();
            batteryMonitor = new BatteryInfoReader(batteryListener);
            // The four numeric arguments are passed as they stand, before start hands the monitor
            // the service.
            batteryMonitor.setArguments(1000, 600000, 30000, 10);
            batteryMonitor.start(mainService);
            // Reset so that a new connection does not act on a click made before it.
            pendingDownload = false;

            refreshView(FirmwareNewFeaturesActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the service reference is cleared; batteryMonitor stays until onDestroy, and the
            // next refreshFeatureView then disables the install button.
            mainService = null;
        }
    };

}
