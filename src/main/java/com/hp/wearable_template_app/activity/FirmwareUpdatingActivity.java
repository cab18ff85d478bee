/*
 * Runs the firmware update screen: a ring chart and percentage label show progress, and every
 * failure path opens FirmwareFailureActivity and finishes. onCreate arms a TimeOutHelper watchdog
 * and a Bluetooth state monitor, builds the views, then binds MainService. The update itself is
 * launched only in onServiceConnected, with dfuListener receiving progress and the final result.
 * Each progress report calls increaseTime on the watchdog. Success cancels the watchdog and shows
 * the done button. A watchdog callback, Bluetooth turning off, a null service or a non-success
 * result all call showFailureScreen.
 */
package com.hp.wearable_template_app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ActivityUtils;
import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import dfu.ble.BluetoothStateMonitor;
import app.ble.listener.StatusCallback;
import app.ble.status.ResultCode;
import app.timeout.TimeOutHelper;
import app.ui.base.LocationPermissionActivity;

import com.hp.controller.MainService;
import com.hp.ringpiechart.RingPieChart;
import com.hp.wearable.ferrari.R;

public class FirmwareUpdatingActivity extends LocationPermissionActivity {

    public RingPieChart progressChart;
    public TextView progressLabel;
    public TextView descriptionView;
    public LinearLayout doneContainer;
    /**
     * Invoked by the watchdog; it always ends on the failure screen.
     */
    public TimeOutHelper.Listener watchdogCallback = () -> showFailureScreen();

    public BluetoothStateMonitor connectionWaiter;
    /**
     * Only a change to disabled matters; Bluetooth being enabled is ignored.
     */
    public BluetoothStateMonitor.BluetoothStateListener connectionCallback = enabled -> {
        if(!enabled) {
            showFailureScreen();
        }
    };

    public MainService mainService;
    public TimeOutHelper watchdog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_firmware_updating);
        ActivityUtils.setupActionBar(this, getString(R.string.updating_your_watch), null, true);

        this.watchdog = new TimeOutHelper();
        // Started here, before the service is bound. It is cancelled in onResult on success and in
        // onDestroy otherwise.
        this.watchdog.launch(20000, 120000, watchdogCallback);

        this.connectionWaiter = new BluetoothStateMonitor();
        this.connectionWaiter.register(this, this.connectionCallback);
        // The listener reports later changes; this check covers Bluetooth that is already off at
        // start. Setup continues after this call, but the bound service then starts no update.
        if(!this.connectionWaiter.isBluetoothEnabled()) {
            showFailureScreen();
        }

        this.progressChart = findViewById(R.id.progressPieChart);
        // A goal of 100 lets the progress values act as percentages, matching the "%" label.
        this.progressChart.setGoal(100);
        this.progressLabel = findViewById(R.id.progress_lbl);

        this.descriptionView = findViewById(R.id.firmwareUpdatingDescriptionTextView);

        this.doneContainer = findViewById(R.id.container_done_button);
        // INVISIBLE rather than GONE keeps the done button's layout space reserved. Only
        // showDoneButton reveals it, after a successful result.
        this.doneContainer.setVisibility(View.INVISIBLE);

        // Starts the display at 0%, which also calls increaseTime on the watchdog created above.
        applyProgress(0);

        // bind MainService : we will start update in onServiceConnected()
        Intent service = new Intent(this, MainService.class);
        getApplicationContext().bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if(this.connectionWaiter != null) {
            this.connectionWaiter.unregister();
            this.connectionWaiter = null;
        }
        if(this.watchdog != null) {
            this.watchdog.cancel();
            this.watchdog = null;
        }
        // Runs only if the service is connected. The flags are reset first, then the DFU controller
        // is disposed, then the device is reconnected; the binding is released either way.
        if(this.mainService != null) {
            this.mainService.syncTriggered = false;
            this.mainService.setConnectionAllowed(true);
            // dispose the DFU controller after all conditions are set back
            this.mainService.disposeDfuController();

            // trigger a reconnect
            mainService.reconnectDevice(false);
        }
        // unbind service connection
        getApplicationContext().unbindService(serviceConnection);
            super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////

    public void showDoneButton() {
        // Reached only through runOnUiThread in dfuListener. The description is hidden and the
        // done container shown in its place.
        if(this.descriptionView != null){
            this.descriptionView.setVisibility(View.INVISIBLE);
        }
        if(this.doneContainer != null) {
            this.doneContainer.setVisibility(View.VISIBLE);
        }
    }

    public void onDoneClick(View view) {
        // Finishing leads to onDestroy, which disposes the DFU controller and asks the service to
        // reconnect the device.
        finish();
    }

    ////////////////////////////////////////////////////////////////////////////////////

    public static void onDfuFailed(final FirmwareUpdatingActivity activity) {
        // Static entry used by dfuListener for every result other than SuccessComplete.
        activity.showFailureScreen();
    }

    /**
     * Passed to launchFirmwareUpdate. View changes from its callbacks are posted with
     * runOnUiThread, so the callbacks need not arrive on the UI thread.
     */
    public StatusCallback dfuListener = new StatusCallback() {
        @Override
        public void onProgress(int value) {
            updateProgress(FirmwareUpdatingActivity.this, value);
        }

        @Override
        public void onResult(ResultCode result) {
            if (result == ResultCode.SuccessComplete) {
                // Forces the display to 100% even if the last progress report was lower.
                updateProgress(FirmwareUpdatingActivity.this,100);
                // Cancelling and clearing the watchdog keeps its callback from opening the failure
                // screen after success, and makes later applyProgress calls skip it.
                if(watchdog != null) {
                    watchdog.cancel();
                    watchdog = null;
                }
                // show done button
                runOnUiThread(() -> showDoneButton());

            } else {
                onDfuFailed(FirmwareUpdatingActivity.this);
            }
        }
    };

    public static void updateProgress(final FirmwareUpdatingActivity activity, final int value) {
        activity.applyProgress(value);
    }

    /**
     * The watchdog call runs on the caller's thread, while the chart and label changes are posted
     * to the UI thread. Example: a value of 42 sets the ring to 42 of its goal of 100 and the
     * label to "42%".
     */
    public final void applyProgress(final int value) {
        // reset watchdog
        if(this.watchdog != null) {
            this.watchdog.increaseTime();
        }
        runOnUiThread(() -> {
            if(FirmwareUpdatingActivity.this.progressChart != null) {
                FirmwareUpdatingActivity.this.progressChart.setCurrentValue(value);
                FirmwareUpdatingActivity.this.progressChart.invalidate();
            }
            if(FirmwareUpdatingActivity.this.progressLabel != null) {
                String progressText = "" + value + "%";
                FirmwareUpdatingActivity.this.progressLabel.setText(progressText);
            }
        });
    }

    public final void showFailureScreen() {
        // Logs the failure event before leaving. finish then triggers onDestroy, which stops the
        // watchdog and Bluetooth monitor and, if the service is bound, restores its connection
        // state.
        Analytics.instance.logEvent(this, AnalyticsEvent.WATCH_FIRMWARE_UPDATE_FAILURE);
        startActivity(new Intent(FirmwareUpdatingActivity.this, FirmwareFailureActivity.class));
        finish();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A screen that has already failed (Bluetooth off at start) starts no update.
            if(isFinishing()) {
                return;
            }
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            mainService = binder.getService();

            // A null service from the binder is treated as a failed update.
            if(mainService == null) {
                showFailureScreen();
                return;
            }
            // Set before the update is launched; onDestroy sets it back to false.
            mainService.syncTriggered = true;
            mainService.launchFirmwareUpdate(dfuListener, FirmwareUpdatingActivity.this);
            // The start event is logged only after launchFirmwareUpdate returns.
            Analytics.instance.logEvent(FirmwareUpdatingActivity.this, AnalyticsEvent.WATCH_FIRMWARE_UPDATE_START);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mainService = null;
        }
    };
}
