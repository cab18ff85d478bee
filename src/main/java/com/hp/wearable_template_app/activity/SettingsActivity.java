/*
 * Shows the watch settings screen and passes each change the user makes to the watch through the
 * bound service's preference sync helper. On creation it inflates the layout and hides rows whose
 * feature id is not in the watch config. It then fills the controls from AppSettings and binds
 * MainService. Once bound, it registers connection, entry and sync listeners and enables the
 * controls only while BLE is connected. Each control handler reloads AppSettings, changes one
 * field and hands the new values to a PreferenceSyncService sync method. Sign-out and watch
 * removal share the pendingAction field: dialogs set it, executePendingAction performs the steps,
 * and confirmPendingAction shows the closing dialog and restarts into login or watch pairing.
 */
package com.hp.wearable_template_app.activity;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import dfu.ble.NormalModeController;
import app.ble.controller.DeviceController;
import app.ble.listener.ConnectionCallback;
import app.ble.listener.EntryListener;
import app.ble.status.ConnectError;
import app.config.notify.NotificationSourceManager;
import app.device.cmd.BaseObj;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.sync.PreferenceSyncService;
import app.sync.SyncListener;
import app.decommission.DecommissionController;
import app.timeout.LocaleHelper;
import app.ui.base.LocationPermissionActivity;
import app.ui.dialog.AlertPopup;
import app.util.ActivityUtils;
import app.ui.dialog.DailyGoalDialogFragment;

import com.facebook.login.LoginManager;
import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.login.LoginWithSocialActivity;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Receives the chosen step goal from DailyGoalDialogFragment through onGoalSet. It is also told by
 * the step tracker through onSyncComplete when a sync finishes.
 */
public class SettingsActivity extends LocationPermissionActivity implements DailyGoalDialogFragment.GoalSetListener, SyncListener {
    /**
     * Main-looper handler used to show dialogs, schedule the release timeout and reset
     * pendingAction, so those steps run on the UI thread even when the triggering callback arrives
     * elsewhere.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; handlers that need
     * the service check for null and do nothing without it.
     */
    public MainService mainService;

    public RelativeLayout silencePeriodContainer;
    public SwitchCompat silencePeriodSwitch;
    public TextView silencePeriodText;
    public RelativeLayout startTimeContainer;
    public Button silenceStartButton;
    public RelativeLayout endTimeContainer;
    public Button silenceEndButton;

    public RelativeLayout activityTrackingContainer;
    public SwitchCompat activityTrackingSwitch;
    public TextView activityTrackingText;
    public RelativeLayout activityGoalContainer;
    public Button setGoalButton;
    public TextView silenceStartText;
    public TextView silenceEndText;
    public TextView setGoalText;

    public RelativeLayout selectDateFormatContainer;
    public TextView dateFormatText;
    public Button dateFormatButton;
    public RelativeLayout brightnessContainer;
    public Button brightnessButton;
    public TextView brightnessText;

    /**
     * Shown when either the brightness row (feature 0) or the date format row (feature 1) is
     * shown.
     */
    public LinearLayout traleeSettingsContainer;
    /**
     * Handlers call load() before reading or changing fields, so each change starts from the
     * stored values rather than from whatever this instance held earlier.
     */
    public AppSettings settings;
    // true once the UI reflects the stored settings, so switch changes come from the user
    public boolean suppressListeners;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);

        ActivityUtils.setupActionBar(this, getString(R.string.settings_title), null, true);

        this.silencePeriodContainer = (RelativeLayout) findViewById(R.id.container_silence_period);
        this.silencePeriodSwitch = (SwitchCompat) findViewById(R.id.switch_silence_period);
        // The listener is attached before refreshUi calls setChecked; the suppressListeners flag,
        // false during refreshUi, is what keeps that programmatic change from being synced back.
        this.silencePeriodSwitch.setOnCheckedChangeListener(this.silenceCheckListener);
        this.silencePeriodText = (TextView) findViewById(R.id.textview_silence_period);
        this.startTimeContainer = (RelativeLayout) findViewById(R.id.container_start_time);
        this.silenceStartButton = (Button) findViewById(R.id.button_silence_start);
        this.endTimeContainer = (RelativeLayout) findViewById(R.id.container_end_time);
        this.silenceEndButton = (Button) findViewById(R.id.button_silence_end);

        this.activityTrackingContainer = (RelativeLayout) findViewById(R.id.container_activity_tracking);
        this.activityTrackingSwitch = (SwitchCompat) findViewById(R.id.switch_activity_tracking);
        this.activityTrackingSwitch.setOnCheckedChangeListener(this.activityCheckListener);
        this.activityTrackingText = (TextView) findViewById(R.id.textview_activity_tracking);
        this.activityGoalContainer = (RelativeLayout) findViewById(R.id.container_activity_goal);
        this.setGoalButton = (Button) findViewById(R.id.button_set_goal);

        this.silenceStartText = (TextView) findViewById(R.id.textview_silence_start);
        this.silenceEndText = (TextView) findViewById(R.id.textview_silence_end);
        this.setGoalText = (TextView) findViewById(R.id.setGoalTextView);

        this.selectDateFormatContainer = (RelativeLayout) findViewById(R.id.container_select_date_format);
        this.dateFormatText = (TextView) findViewById(R.id.textview_select_date_format);
        this.dateFormatButton = (Button) findViewById(R.id.button_select_date_format);
        this.brightnessContainer = (RelativeLayout) findViewById(R.id.container_select_brightness);
        this.brightnessText = (TextView) findViewById(R.id.textview_select_brightness);
        this.brightnessButton = (Button) findViewById(R.id.button_select_brightness);

        this.traleeSettingsContainer = (LinearLayout) findViewById(R.id.container_tralee_settings);

        this.settings = new AppSettings(getApplicationContext());

        // Feature ids map to rows as follows: 1 is date format, 2 is the silence period with its
        // start and end rows, 3 is the activity tracking switch, 4 is the daily goal and 0 is
        // brightness.
        boolean hasFeature = hasFeature(1);
        this.selectDateFormatContainer.setVisibility(hasFeature ? View.VISIBLE : View.GONE);
        boolean hasFeature2 = hasFeature(2);
        this.silencePeriodContainer.setVisibility(hasFeature2 ? View.VISIBLE : View.GONE);
        this.startTimeContainer.setVisibility(hasFeature2 ? View.VISIBLE : View.GONE);
        this.endTimeContainer.setVisibility(hasFeature2 ? View.VISIBLE : View.GONE);
        boolean hasFeature3 = hasFeature(3);
        this.activityTrackingContainer.setVisibility(hasFeature3 ? View.VISIBLE : View.GONE);
        boolean hasFeature4 = hasFeature(4);
        this.activityGoalContainer.setVisibility(hasFeature4 ? View.VISIBLE : View.GONE);
        boolean hasFeature5 = hasFeature(0);
        this.brightnessContainer.setVisibility(hasFeature5 ? View.VISIBLE : View.GONE);
        this.traleeSettingsContainer.setVisibility((hasFeature5 || hasFeature) ? View.VISIBLE : View.GONE);

        // Runs before the service is bound, so the values shown come from stored settings only.
        refreshUi();

        // Binding on the application context with BIND_AUTO_CREATE creates MainService if needed;
        // listener registration waits for onServiceConnected.
        getApplicationContext().bindService(new Intent(this, MainService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        // Registered here and unregistered in onDestroy on every path, so the two calls stay
        // paired.
        registerReceiver(this.decommissionReceiver3, new IntentFilter(getApplicationContext().getPackageName() + ".DecommissionOfflineState"));
    }


    @Override
    public void onDestroy() {
        unregisterReceiver(this.decommissionReceiver3);
        // The service listeners and the connection receiver are registered only in
        // onServiceConnected, so they are removed only when a service reference exists.
        if (this.mainService != null) {
            this.mainService.removeDeviceListener((byte) 35, this.dataChangeListener);
            this.mainService.removeBleCreateConnectionStatusListener(this.connectStatusListener);
            PreferenceSyncService stepService = this.mainService.getStepTracker();
            // Removal is posted to the sync service's handler, the same handler the sync calls go
            // through.
            stepService.handler.post(() -> stepService.removeListener(this));
            getApplicationContext().unregisterReceiver(this.connectionStatusReceiver);
        }
        getApplicationContext().unbindService(this.serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Re-applies the enabled state on return, because the connection may change while paused;
        // before binding completes, onServiceConnected does this instead.
        super.onResume();
        MainService mainService2 = this.mainService;
        if (mainService2 != null) {
            setControlsEnabled(mainService2.isBleConnected());
        }
    }

    /**
     * Reloads settings and syncs only when the requested value differs from the stored one. For
     * example, stored true with enable false sets false and posts syncActivityTracking(false),
     * while stored true with enable true sends nothing. Both branches post the same call with the
     * new value.
     */
    public static void setActivityTracking(SettingsActivity settingsActivity, boolean enable) {
        if (settingsActivity.mainService != null) {
            settingsActivity.settings.load();
            if (settingsActivity.settings.activityTrackingEnabled != enable) {
                settingsActivity.settings.activityTrackingEnabled = enable;
                if (!enable) {
                    PreferenceSyncService stepService = settingsActivity.mainService.getStepTracker();
                    boolean z = settingsActivity.settings.activityTrackingEnabled;
                    stepService.handler.post(() -> stepService.syncActivityTracking(z));
                } else {
                    PreferenceSyncService stepService2 = settingsActivity.mainService.getStepTracker();
                    boolean z2 = settingsActivity.settings.activityTrackingEnabled;
                    stepService2.handler.post(() -> stepService2.syncActivityTracking(z2));
                }
            }
        }
    }

    /**
     * Releases the watch. When BLE is connected, it calls clearConnection and leaves refreshDevice
     * and confirmPendingAction to either a type-35 entry in dataChangeListener or timeoutRunnable
     * after 10 seconds. When not connected, it runs those two steps at once.
     */
    public final void removeWatch() {
        Analytics.instance.logEvent(this, AnalyticsEvent.WATCH_REMOVED);
        if (this.mainService != null && this.mainService.isBleConnected()) {
            this.mainService.clearConnection();
            // The 10000 ms delay is a fallback; dataChangeListener removes this callback when the
            // entry arrives first.
            this.mainHandler.postDelayed(this.timeoutRunnable, 10000);
            return;
        }
        refreshDevice();
        confirmPendingAction();
    }

    /**
     * The message depends on the connection state. The left button runs the current pendingAction
     * unchanged, while OK upgrades it: OnlySignOut becomes SignOutAndRelease and anything else
     * becomes OnlyRelease.
     */
    public final void showForgetDeviceDialog() {
        String content;
        String leftText;
        if (this.mainService != null && this.mainService.isBleConnected()) {
            content = getResources().getString(R.string.preferences_release_watch_connected);
        } else {
            content = getResources().getString(R.string.preferences_release_watch_disconnected);
        }

        // When reached from sign-out the left button reads Skip, meaning sign out without
        // releasing. From Remove watch it reads Cancel, and running pendingAction None ends in
        // clearPendingAction.
        if (pendingAction == PendingAction.OnlySignOut) {
            leftText = getString(R.string.btn_skip);
        } else {
            leftText = getString(R.string.btn_cancel);
        }

        String finalLeftText = leftText;
        mainHandler.post(() -> {
            AlertPopup mInstance = new AlertPopup(SettingsActivity.this);
            mInstance.setTitle(SettingsActivity.this.getString(R.string.forget_device_title));
            mInstance.setContent(content);
            mInstance.setButtons(finalLeftText, view -> {
                SettingsActivity.this.executePendingAction();
                mInstance.dialog.dismiss();
            }, SettingsActivity.this.getString(R.string.btn_OK), view -> {
                if (SettingsActivity.this.pendingAction == PendingAction.OnlySignOut) {
                    SettingsActivity.this.pendingAction = PendingAction.SignOutAndRelease;
                } else {
                    SettingsActivity.this.pendingAction = PendingAction.OnlyRelease;
                }
                SettingsActivity.this.executePendingAction();
                mInstance.dialog.dismiss();
            });
            mInstance.show();
        });
    }

    public final void clearPendingAction() {
        // Posted to the main handler, so the reset runs on the UI thread after any work already
        // queued there.
        this.mainHandler.post(() -> this.pendingAction = PendingAction.None);
    }

    /**
     * Dispatches on the PendingAction ordinal: 0 None, 1 OnlyRelease, 2 OnlySignOut, 3
     * SignOutAndRelease. Reordering the enum constants would change which branch runs.
     */
    public final void executePendingAction() {
        switch (this.pendingAction.ordinal()) {
            case 0:
                confirmPendingAction();
                return;
            // OnlyRelease unregisters the node account and then releases the watch; the
            // confirmation dialog comes later, from removeWatch.
            case 1:
                showLoading();
                if (this.mainService != null) {
                    this.mainService.unregisterNodeAccount();
                }
                removeWatch();
                return;
            // OnlySignOut stops the node service and clears the account, the Facebook session,
            // step data, the wrist sensor stop, standalone mode and accepted terms. It then
            // confirms at once without touching the watch connection.
            case 2:
                showLoading();
                if (this.mainService != null) {
                    this.mainService.startNodeService(false);
                    this.mainService.unregisterNodeAccount();
                    LoginManager.getInstance().logOut();
                    MainService mainService2 = this.mainService;
                    if (mainService2 != null) {
                        mainService2.markStepsDataReset();
                    }
                    this.mainService.getWristSensor().cancelStop();
                    DecommissionController.getInstance().disableStandAloneMode();
                    this.mainService.getTermsController().clearTerms();
                    confirmPendingAction();
                    Analytics.instance.logEvent(this, AnalyticsEvent.LOGIN_SIGN_OUT);
                    return;
                }
                return;
            // SignOutAndRelease does the same sign-out steps as case 2 but ends with removeWatch,
            // so confirmation waits for the release to finish.
            case 3:
                showLoading();
                if (this.mainService != null) {
                    this.mainService.startNodeService(false);
                    this.mainService.unregisterNodeAccount();
                    LoginManager.getInstance().logOut();
                    MainService mainService3 = this.mainService;
                    if (mainService3 != null) {
                        mainService3.markStepsDataReset();
                    }
                    this.mainService.getWristSensor().cancelStop();
                    DecommissionController.getInstance().disableStandAloneMode();
                    this.mainService.getTermsController().clearTerms();
                    Analytics.instance.logEvent(this, AnalyticsEvent.LOGIN_SIGN_OUT);
                    removeWatch();
                    return;
                }
                return;
            default:
                confirmPendingAction();
                return;
        }
    }

    /**
     * Scans the whole configured id list and returns true if the id appears at least once; an
     * empty list gives false.
     */
    public final boolean hasFeature(int id) {
        boolean hasFeature = false;
        for (Integer num : WatchConfig.INSTANCE.preferenceFeatureIds) {
            if (num.intValue() == id) {
                hasFeature = true;
            }
        }

        return hasFeature;
    }

    /**
     * NEW_TASK with CLEAR_TASK replaces the existing task, and finish() closes this screen. Id 1
     * opens login, 2 opens watch pairing and any other value reopens settings.
     */
    public final void openActivity(int activityID) {
        String.format("openActivity(%d)", new Object[]{activityID});
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        switch (activityID) {
            case 1:
                intent.setClass(this, LoginWithSocialActivity.class);
                break;
            case 2:
                intent.setClass(this, ConnectYourWatchActivity.class);
                break;
            default:
                intent.setClass(this, SettingsActivity.class);
                break;
        }
        startActivity(intent);
        finish();
    }

    /**
     * Stops reconnect attempts by posting stopReconnect to the controller's own handler; the cast
     * requires the controller to be a NormalModeController. It then sends the reset message and
     * clears preferences.
     */
    public final void refreshDevice() {
        MainService mainService2 = this.mainService;
        if (mainService2 != null) {
            DeviceController deviceController = mainService2.controller;
            if (deviceController != null) {
                NormalModeController nmController = (NormalModeController) deviceController;
                nmController.mainHandler.post(() -> nmController.stopReconnect());
            }
            this.mainService.sendResetMessage();
            this.mainService.clearPreferences();
        }
    }

    /**
     * Hides the loading indicator and shows the closing dialog. OK restarts into watch pairing for
     * OnlyRelease, or into login for either sign-out case; None and any other value just clear
     * pendingAction.
     */
    public final void confirmPendingAction() {
        hideLoading();
        switch (this.pendingAction.ordinal()) {
            case 1:
                showConfirmDialog(getString(R.string.forget_device_title_forget), () -> SettingsActivity.this.openActivity(2));
                return;
            case 2:
            case 3:
                showConfirmDialog(getString(R.string.forget_device_title_sign_out), () -> SettingsActivity.this.openActivity(1));
                return;
            default:
                clearPendingAction();
                return;
        }
    }

    /**
     * Builds today's date at the given hour and minute and formats it through LocaleHelper with
     * the stored 24-hour flag. For example, 22 and 0 with the flag true passes 22:00 and true to
     * formatTime; the text goes on the button and is returned.
     */
    public final String setSilenceTimeText(Button button, int hourOfDay, int minute) {
        this.settings.load();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        String time = LocaleHelper.getInstance().formatTime(cal.getTime(), this.settings.clockFormat24H);
        button.setText(time);

        return time;
    }

    /**
     * Acts only when feature 2 is present. With DND on, the summary shows start and end through
     * the format resource and the time rows are shown; with DND off, generic text replaces it and
     * the rows are hidden.
     */
    public final void updateSilencePeriodUi() {
        if (hasFeature(2)) {
            if (this.settings.dndEnabled) {
                // setSilenceTimeText also sets each button's text, so building this summary
                // refreshes both time buttons too.
                String times = String.format(
                        getString(R.string.settings_silence_period_concrete_item),
                        setSilenceTimeText(this.silenceStartButton, this.settings.dndStartHour, this.settings.dndStartMinute),
                        setSilenceTimeText(this.silenceEndButton, this.settings.dndEndHour, this.settings.dndEndMinute)
                );
                this.silencePeriodText.setText(times);
                this.startTimeContainer.setVisibility(View.VISIBLE);
                this.endTimeContainer.setVisibility(View.VISIBLE);
                return;
            }
            this.silencePeriodText.setText(getString(R.string.settings_silence_period_specific_item));
            this.startTimeContainer.setVisibility(View.GONE);
            this.endTimeContainer.setVisibility(View.GONE);
        }
    }

    public final void refreshUi() {
        // Wrapped in runOnUiThread because it is also called from service and sync callbacks.
        runOnUiThread(() -> {
            SettingsActivity.this.settings.load();
            // Keeps the switch listeners from syncing while setChecked below mirrors stored state;
            // set back to true at the end of this block.
            SettingsActivity.this.suppressListeners = false;
            SettingsActivity.this.silencePeriodSwitch.setChecked(SettingsActivity.this.settings.dndEnabled);
            SettingsActivity.this.updateSilencePeriodUi();
            SettingsActivity.this.activityTrackingSwitch.setChecked(SettingsActivity.this.settings.activityTrackingEnabled);
            // The goal row follows the tracking flag only when feature 4 exists; otherwise it
            // stays hidden from onCreate.
            if (hasFeature(4)) {
                if (SettingsActivity.this.settings.activityTrackingEnabled) {
                    SettingsActivity.this.activityGoalContainer.setVisibility(View.VISIBLE);
                } else {
                    SettingsActivity.this.activityGoalContainer.setVisibility(View.GONE);
                }
            }

            // US number formatting adds grouping: a goal of 10000 shows as 10,000 followed by the
            // steps label.
            SettingsActivity.this.setGoalButton.setText(
                    String.format(
                            "%s %s",
                            NumberFormat.getNumberInstance(Locale.US).format(SettingsActivity.this.settings.dailyGoalStep),
                            SettingsActivity.this.getString(R.string.settings_label_steps_text)
                    )
            );
            SettingsActivity.this.dateFormatButton.setText(SettingsActivity.this.getString(!SettingsActivity.this.settings.clockFormat24H ? R.string.settings_label_12h_text : R.string.settings_label_24h_text));

            // Only the exact brightnessMax value reads as high; any other stored value shows as
            // low.
            if (SettingsActivity.this.settings.brightness == WatchConfig.INSTANCE.brightnessMax) {
                SettingsActivity.this.brightnessButton.setText(SettingsActivity.this.getString(R.string.notifications_vibrationstyle_high_itemtext));
            } else {
                SettingsActivity.this.brightnessButton.setText(SettingsActivity.this.getString(R.string.notifications_vibrationstyle_low_itemtext));
            }

            SettingsActivity.this.suppressListeners = true;
        });
    }

    @Override
    public void onSyncComplete(boolean isOK) {
        refreshUi();
    }

    /**
     * Switches the label and control of each settings row together; callers pass the current BLE
     * connection state.
     */
    public final void setControlsEnabled(boolean enable) {
        this.dateFormatText.setEnabled(enable);
        this.dateFormatButton.setEnabled(enable);
        this.silencePeriodSwitch.setEnabled(enable);
        this.silencePeriodText.setEnabled(enable);
        this.silenceStartButton.setEnabled(enable);
        this.silenceEndButton.setEnabled(enable);
        this.activityTrackingSwitch.setEnabled(enable);
        this.activityTrackingText.setEnabled(enable);
        this.setGoalButton.setEnabled(enable);
        this.silenceStartText.setEnabled(enable);
        this.silenceEndText.setEnabled(enable);
        this.setGoalText.setEnabled(enable);
        this.dateFormatText.setEnabled(enable);
        this.dateFormatButton.setEnabled(enable);
        this.brightnessText.setEnabled(enable);
        this.brightnessButton.setEnabled(enable);
    }

    @Override
    public void onGoalSet(int goal) {
        if (this.mainService != null) {
            this.settings.load();
            this.settings.dailyGoalStep = (long) goal;
            PreferenceSyncService stepService = this.mainService.getStepTracker();
            long dailyGoalStep = this.settings.dailyGoalStep;
            stepService.handler.post(() -> stepService.syncActivityGoal(dailyGoalStep));
        }
    }

    /**
     * Single-button dialog with a shared description; OK cancels the dialog before running the
     * callback, and the whole dialog is built on the main handler.
     */
    public void showConfirmDialog(String title, Runnable onBtnClicked) {
         mainHandler.post(() -> {
            AlertPopup mInstance = new AlertPopup(SettingsActivity.this);
            mInstance.setTitle(title);
            mInstance.setContent(SettingsActivity.this.getString(R.string.forget_device_description));
            mInstance.setButtons(SettingsActivity.this.getString(R.string.btn_OK),v1 -> {
                mInstance.dialog.cancel();
                onBtnClicked.run();
            }, null, null);
            mInstance.show();
        });
    }

    /**
     * Static wrapper called from the connection callback inside runOnUiThread.
     */
    public static void applyConnectionState(SettingsActivity settingsActivity, boolean connected) {
        settingsActivity.setControlsEnabled(connected);
    }

    /**
     * The picker is built with the current time, then updateTime moves it to the stored start. On
     * set, it reloads settings, changes the start fields and sends the enabled flag, start and end
     * together.
     */
    public void onClickSilenceStart(View view) {
        this.settings.load();
        final TimePickerDialog dialog = new TimePickerDialog(this, (timePicker, hourOfDay, minute) -> {
            if (SettingsActivity.this.mainService != null) {
                SettingsActivity.this.settings.load();
                SettingsActivity.this.settings.dndStartHour = hourOfDay;
                SettingsActivity.this.settings.dndStartMinute = minute;
                PreferenceSyncService stepService = SettingsActivity.this.mainService.getStepTracker();
                boolean z = SettingsActivity.this.settings.dndEnabled;
                int i = SettingsActivity.this.settings.dndStartHour;
                int i2 = SettingsActivity.this.settings.dndStartMinute;
                int i3 = SettingsActivity.this.settings.dndEndHour;
                int i4 = SettingsActivity.this.settings.dndEndMinute;
                    stepService.syncDoNotDisturb(z, i, i2, i3, i4);
            }
        }, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), this.settings.clockFormat24H);
        dialog.updateTime(this.settings.dndStartHour, this.settings.dndStartMinute);
        dialog.show();
    }

    /**
     * Mirrors the start picker but edits the end hour and minute; the full DND tuple is still
     * sent.
     */
    public void onClickSilenceEnd(View view) {
        this.settings.load();
        TimePickerDialog dialog = new TimePickerDialog(this, (timePicker, hourOfDay, minute) -> {
            if (SettingsActivity.this.mainService != null) {
                SettingsActivity.this.settings.load();
                SettingsActivity.this.settings.dndEndHour = hourOfDay;
                SettingsActivity.this.settings.dndEndMinute = minute;
                PreferenceSyncService stepService = SettingsActivity.this.mainService.getStepTracker();
                boolean z = SettingsActivity.this.settings.dndEnabled;
                int i = SettingsActivity.this.settings.dndStartHour;
                int i2 = SettingsActivity.this.settings.dndStartMinute;
                int i3 = SettingsActivity.this.settings.dndEndHour;
                int i4 = SettingsActivity.this.settings.dndEndMinute;
                    stepService.syncDoNotDisturb(z, i, i2, i3, i4);
            }
        }, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), this.settings.clockFormat24H);
        dialog.updateTime(this.settings.dndEndHour, this.settings.dndEndMinute);
        dialog.show();
    }

    /**
     * Flips the 12/24-hour flag, updates the label, posts syncClockFormat, then redraws the
     * silence times in the new format.
     */
    public void onClickTimeFormat(View view) {
        if (this.mainService != null) {
            this.settings.load();
            if (this.settings.clockFormat24H) {
                this.settings.clockFormat24H = false;
                this.dateFormatButton.setText(getString(R.string.settings_label_12h_text));
            } else {
                this.settings.clockFormat24H = true;
                this.dateFormatButton.setText(getString(R.string.settings_label_24h_text));
            }
            PreferenceSyncService stepService = this.mainService.getStepTracker();
            boolean z = this.settings.clockFormat24H;
            stepService.handler.post(() -> stepService.syncClockFormat(z));
            updateSilencePeriodUi();
        }
    }

    /**
     * The long goal is cast to int and passed as Current_Goal; the chosen value comes back through
     * onGoalSet.
     */
    public void onClickSetGoalStep(View view) {
        this.settings.load();
        int dailyGoal = (int) this.settings.dailyGoalStep;
        DailyGoalDialogFragment newInstance = new DailyGoalDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("Current_Goal", dailyGoal);
        newInstance.setArguments(bundle);
        newInstance.show(getSupportFragmentManager(), "GoalTracker_fragment");
    }

    public void onClickRemoveWatch(View view) {
        showForgetDeviceDialog();
    }

    /**
     * OK clears stored legal-document acceptance (empty version and date, accepted false), sets
     * OnlySignOut and moves on to the forget-device dialog, where the user may also release the
     * watch. Cancel clears the pending action.
     */
    public void onClickSignOut(View view) {
        mainHandler.post(() -> {
            AlertPopup alertPopup = new AlertPopup(SettingsActivity.this);
            alertPopup.setTitle(getString(R.string.preferences_sign_out));
            alertPopup.setContent(getString(R.string.preferences_log_dialog_content));
            alertPopup.setButtons(getString(R.string.btn_cancel), view1 -> {
                SettingsActivity.this.clearPendingAction();
                alertPopup.dialog.dismiss();
            }, getString(R.string.btn_OK), view12 -> {
                Boolean b = false;
                getSharedPreferences("legal_docs_preferences", MODE_PRIVATE).edit().putString("legal_docs_version", "").putString("legal_docs_date", "").putBoolean("legal_docs_accepted", b).apply();
                pendingAction = PendingAction.OnlySignOut;
                SettingsActivity.this.showForgetDeviceDialog();
                alertPopup.dialog.dismiss();
            });
            alertPopup.show();
        });
    }

    /**
     * Toggles between the two limits: at brightnessMax it goes to brightnessMin, and any other
     * value goes to max. The label is updated and the value is posted to syncBrightness.
     */
    public void onClickBrightness(View view) {
        if(mainService == null){
            return;
        }
        settings.load();
        if(settings.brightness == WatchConfig.INSTANCE.brightnessMax) {
            settings.brightness = WatchConfig.INSTANCE.brightnessMin;
            SettingsActivity.this.brightnessButton.setText(getString(R.string.notifications_vibrationstyle_low_itemtext));
        }else{
            settings.brightness = WatchConfig.INSTANCE.brightnessMax;
            SettingsActivity.this.brightnessButton.setText(getString(R.string.notifications_vibrationstyle_high_itemtext));
        }
        PreferenceSyncService preferenceSyncService = mainService.getStepTracker();
        int brightness = settings.brightness;
        preferenceSyncService.handler.post(() -> preferenceSyncService.syncBrightness(brightness));
    }

    public void onClickHelp(View view) {
        startActivity(new Intent(this, HelpActivity.class));
        Analytics.instance.logEvent(this, AnalyticsEvent.SCREEN_HELP);
    }

    public void onClickEditNotification(View view) {
        NotificationSourceManager.getInstance();
        // Opens the system notification listener settings screen.
        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connect it registers the connection status listener, the ConnectionStatusChange
            // receiver, the type-35 entry listener and this sync listener, then sets control
            // enablement; onDestroy removes each of them.
            SettingsActivity.this.mainService = ((MainService.LocalBinder) iBinder).getService();
            if (SettingsActivity.this.mainService != null) {
                SettingsActivity.this.mainService.addBleCreateConnectionStatusListener(SettingsActivity.this.connectStatusListener);
                SettingsActivity.this.getApplication().registerReceiver(SettingsActivity.this.connectionStatusReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".ConnectionStatusChange"));
                SettingsActivity.this.mainService.addDeviceListener((byte) 35, SettingsActivity.this.dataChangeListener);
                SettingsActivity.this.mainService.getStepTracker().addListener(SettingsActivity.this);
                SettingsActivity.this.setControlsEnabled(SettingsActivity.this.mainService.isBleConnected());
                return;
            }
            Log.e("PRF010(Preference)", "ServiceConnection.onServiceConnected.NullController");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            SettingsActivity.this.mainService = null;
        }
    };
    public CompoundButton.OnCheckedChangeListener silenceCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            String.format("(%s)@%s", new Object[]{Boolean.valueOf(isChecked), Boolean.valueOf(SettingsActivity.this.suppressListeners)});
            // Acts only on user changes (flag true) with a bound service, and sends the whole DND
            // tuple with the new enabled flag and the stored times.
            if (SettingsActivity.this.suppressListeners && SettingsActivity.this.mainService != null) {
                Analytics.instance.logEvent(SettingsActivity.this, AnalyticsEvent.FEATURE_SILENCE_WATCH, isChecked);
                SettingsActivity.this.settings.load();
                SettingsActivity.this.settings.dndEnabled = isChecked;
                PreferenceSyncService stepService = SettingsActivity.this.mainService.getStepTracker();
                boolean z = SettingsActivity.this.settings.dndEnabled;
                int i = SettingsActivity.this.settings.dndStartHour;
                int i2 = SettingsActivity.this.settings.dndStartMinute;
                int i3 = SettingsActivity.this.settings.dndEndHour;
                int i4 = SettingsActivity.this.settings.dndEndMinute;
                    stepService.syncDoNotDisturb(z, i, i2, i3, i4);
            }
        }
    };
    public CompoundButton.OnCheckedChangeListener activityCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            String.format("mActivityTrackingCheckChangeListener.onCheckedChanged(%s)@%s", new Object[]{Boolean.valueOf(isChecked), Boolean.valueOf(SettingsActivity.this.suppressListeners)});
            // Hands off to setActivityTracking, which checks for the service itself and skips
            // unchanged values.
            if (SettingsActivity.this.suppressListeners) {
                Analytics.instance.logEvent(SettingsActivity.this, AnalyticsEvent.FEATURE_ACTIVITY, isChecked);
                if (isChecked) {
                    SettingsActivity.setActivityTracking(SettingsActivity.this, true);
                } else {
                    SettingsActivity.setActivityTracking(SettingsActivity.this, false);
                }
            }
        }
    };
    public BroadcastReceiver connectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String.format("mConnectionStatusChangeReceiver.onReceive(%s)", new Object[]{Boolean.valueOf(intent.getBooleanExtra("ConnectionStatusChange", false))});
            // Ignores the broadcast's extra and asks the service for the current BLE state; with
            // no service the controls are disabled.
            boolean isConnected = false;
            if (SettingsActivity.this.mainService != null) {
                isConnected = SettingsActivity.this.mainService.isBleConnected();
            }
            SettingsActivity.this.setControlsEnabled(isConnected);
        }
    };
    public ConnectionCallback connectStatusListener = new ConnectionCallback() {
        @Override
        public void onDisconnected() {
        }

        @Override
        public void onBondChanged(boolean isOnline) {
        }

        @Override
        public void onConnected(boolean isSuccess) {
            // Uses the live isBleConnected value rather than isSuccess, applies enablement on the
            // UI thread, then reloads and redraws the values.
            boolean isConnected = false;
            if (SettingsActivity.this.mainService != null) {
                isConnected = SettingsActivity.this.mainService.isBleConnected();
            }
            boolean connected = isConnected;
            SettingsActivity.this.runOnUiThread(() -> SettingsActivity.applyConnectionState(SettingsActivity.this, connected));
            SettingsActivity.this.refreshUi();
        }

        @Override
        public void onError(ConnectError connectError, int errorCode) {
            String.format("mCreateConnectStatusListener.onCreateConnectionFailed: %s", new Object[]{connectError});
        }
    };
    public EntryListener dataChangeListener = new EntryListener() {
        @Override
        public void onReceive(BaseObj entry) {
            // A type-35 entry marks the release as done: on the main thread it cancels the pending
            // timeout, resets device state and confirms.
            SettingsActivity.this.mainHandler.post(() -> {
                SettingsActivity.this.mainHandler.removeCallbacks(SettingsActivity.this.timeoutRunnable);
                SettingsActivity.this.refreshDevice();
                SettingsActivity.this.confirmPendingAction();
            });
        }
    };
    /**
     * Fallback posted by removeWatch; it runs if no type-35 entry has removed it within 10
     * seconds.
     */
    public Runnable timeoutRunnable = () -> {
        refreshDevice();
        confirmPendingAction();
    };

    /**
     * Set by the sign-out and forget-device dialogs, read by executePendingAction and
     * confirmPendingAction, and reset to None by clearPendingAction.
     */
    public PendingAction pendingAction = PendingAction.None;
    public BroadcastReceiver decommissionReceiver3 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SettingsActivity.hideSignOutButton(SettingsActivity.this);

        }
    };

    /**
     * Hides the sign-out button and its delimiter on the UI thread, only when offline mode is on;
     * otherwise it does nothing.
     */
    public static void hideSignOutButton(SettingsActivity settingsActivity) {
        if (DecommissionController.getInstance().isOfflineModeOn()) {
            settingsActivity.runOnUiThread(() -> {
                TextView signOutButton = (TextView) settingsActivity.findViewById(R.id.signout_btn);
                View view1 = settingsActivity.findViewById(R.id.view_delimiter_two);
                signOutButton.setVisibility(View.GONE);
                view1.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Constant order matters, because executePendingAction and confirmPendingAction switch on
     * ordinals.
     */
    public enum PendingAction {
        None,
        OnlyRelease,
        OnlySignOut,
        SignOutAndRelease
    }
}
