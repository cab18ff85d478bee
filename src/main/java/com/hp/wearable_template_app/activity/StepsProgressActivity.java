/*
 * Displays today's step count and week and month history in swappable fragments, along with the
 * progress or failure of an activity download from the watch. Once bound to MainService, it
 * registers listeners for BLE connection changes, download progress and step values. It also loads
 * settings into stepTracker, builds the fragment for the selected tab and sets up the first
 * download if the service reports one. Step polling runs at a 10000 ms interval while the activity
 * is resumed and bound; pause, a disconnect broadcast, midnight and destroy stop it. Callbacks
 * reach views through the static OnUiThread helpers. invalidate recomputes whether refresh and the
 * goal button are enabled, and switches to the download panel while the download status is
 * unknown.
 */
package com.hp.wearable_template_app.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.ActivityUtils;
import app.ble.listener.BooleanListener;
import app.sync.PreferenceSyncService;
import app.sync.ActivityUtility;
import app.sync.LongListener;
import app.sync.SyncListener;
import app.decommission.DecommissionController;
import app.activity.ActivityDownloadFeature;
import app.activity.ProgressListener;
import app.settings.AppSettings;
import app.ui.base.LocationPermissionActivity;
import app.ui.dialog.DailyGoalDialogFragment;
import app.progress.fragments.DayProgressFragment;
import app.progress.fragments.MonthProgressFragment;
import app.progress.fragments.StepDataListener;
import app.progress.fragments.WeekProgressFragment;
import app.timeout.LocaleHelper;

import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.ProfileConstant;
import com.hp.ringpiechart.RingPieChart;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.views.ProgressTabsView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class StepsProgressActivity extends LocationPermissionActivity implements ProgressTabsView.OnTabCheckedListener, DailyGoalDialogFragment.GoalSetListener {

    /**
     * View references found in onCreate after the partial layout has been added to the content
     * container. The three containers are shown one at a time by showProgressContent,
     * showDownloadFailed and the download-progress paths.
     */
    public TextView lastUpdatedText;
    public LinearLayout downloadProgressContainer;
    public RelativeLayout progressContainer;
    public LinearLayout downloadFailedContainer;
    public RingPieChart pieChart;
    public ProgressTabsView progressTabs;

    /**
     * Today's count as last seen. It is set by stepCountListener and reloaded from the helper in
     * onTabChecked and onServiceConnected. It is zeroed at midnight or when the helper's saved
     * time is not from today.
     */
    public long dailySteps = 0;
    /**
     * True between onResume and onPause. The bind callback, the connection receiver and the
     * midnight restart start polling only while it is true.
     */
    public boolean resumed = false;
    /**
     * Read by onPrepareOptionsMenu. Each change is followed by invalidateOptionsMenu so the
     * refresh item picks it up.
     */
    public boolean refreshEnabled = true;

    public MainService service;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Everything below runs inside one try, so a failure at any step is only logged and
            // the later steps, including the first fragment build, are skipped.
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder)binder;
                service = localBinder.getService();
                service.addBleConnectionStatusListener(connectionListener);

                service.getWristSensor().addListener(syncStatusListener);

                service.getNotificationHelper().addObserver(stepCountListener);
                // onResume cannot start polling while service is still null, so when the resume
                // came first, polling starts here.
                if (resumed) {
                    service.getNotificationHelper().startPolling(10000); //10 second polling
                }
                // stepTracker exists only from this point on. stepCountListener, profileListener,
                // invalidate and onBtnActivityGoalClick all read it.
                stepTracker = new AppSettings(getApplicationContext());
                stepTracker.load();
                //re render the fragment
                onTabChecked(progressTabs, progressTabs.getSelectedTab());
                dailySteps = service.getNotificationHelper().loadDailySteps();
                fetchStepData();
                refreshOnUiThread(StepsProgressActivity.this);
            } catch (Exception e) {
                Log.e("ProgressActivity", "ServiceConnection.Exception = " + e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Registered on the wrist sensor download feature. onProgress mirrors its progress field into
     * the pie chart, and onComplete swaps the visible panel.
     */
    public ProgressListener syncStatusListener = new ProgressListener() {
        @Override
        public void onComplete(String status) {
            // The download's outcome (RetryTask.sendComplete). Any status other than Failure or
            // Success shows the content at once. In every case the pie is reset to 0.
            switch (status) {
                case "Failure":
                    showDownloadFailedOnUiThread(StepsProgressActivity.this);
                    setPieValueOnUiThread(StepsProgressActivity.this, 0);
                    break;
                case "Success":
                    //Adding delay so that user can view 100% process value
                    handler.postDelayed(() -> {
                        showProgressContentOnUiThread(StepsProgressActivity.this);
                        setPieValueOnUiThread(StepsProgressActivity.this, 0);
                    }, 500);
                    break;
                default:
                    showProgressContentOnUiThread(StepsProgressActivity.this);
                    setPieValueOnUiThread(StepsProgressActivity.this, 0);
            }
            // This refresh is queued right away; for Success, the panel switch follows 500 ms
            // later.
            refreshOnUiThread(StepsProgressActivity.this);
        }

        @Override
        public void onProgress(String status) {
            // Only the SentWait status updates the pie, reading progress from the download
            // feature. Other statuses are ignored.
            if(status.equals("SentWait")) {
                setPieValueOnUiThread(StepsProgressActivity.this, service.getWristSensor().progress);
            }
        }
    };

    public BroadcastReceiver connectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so such a broadcast stops polling. Nothing happens
            // unless the activity is resumed and bound.
            boolean connected = intent.getBooleanExtra("ConnectionStatusChange", false);
            if (resumed && service != null) {
                if (connected) {
                    service.getNotificationHelper().startPolling(10000); //10 second polling
                }
                else {
                    service.getNotificationHelper().stopPolling();
                }
                refreshOnUiThread(StepsProgressActivity.this);
            }
        }
    };

    public BroadcastReceiver activityDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the cached dailySteps rather than anything in the Intent, and writes to
            // whichever fragment progressView currently points to.
            runOnUiThread(() -> {
                if (progressView != null) {
                    progressView.setSteps(dailySteps);
                }
            });
        }
    };

    public BroadcastReceiver midnightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Polling stops at once even when the activity is paused. The delayed restart checks
            // resumed and service again because either may have changed during the wait.
            if (service != null) {
                service.getNotificationHelper().stopPolling();
            }

            // The count is cleared before the refresh so the new day shows 0. Polling restarts
            // 10000 ms later if the activity is still resumed.
            dailySteps = 0;
            handler.postDelayed(() -> {
                if (resumed && service != null) {
                    service.getNotificationHelper().startPolling(10000);
                }
            }, 10000);
            runOnUiThread(() -> refreshOnUiThread(StepsProgressActivity.this));
        }
    };

    public LongListener stepCountListener = new LongListener() {
        @Override
        public void onValue(long value) {
            // The value is always shown, but it is saved through the helper only while tracking is
            // enabled and the watch is connected. updateLastUpdatedText may then set dailySteps
            // back to 0 if the helper's saved time is not from today.
            dailySteps = value;
            if(stepTracker.activityTrackingEnabled && service.isBleConnected()) {
                service.getNotificationHelper().saveDailySteps(value);
            }
            updateLastUpdatedText();
            runOnUiThread(() -> refreshOnUiThread(StepsProgressActivity.this));
        }
    };

    public SyncListener profileListener = new SyncListener() {
        @Override
        public void onSyncComplete(boolean successful) {
            if(service != null) {
                service.getStepTracker().postRemoveListener(profileListener);
            }
            stepTracker.load();
            runOnUiThread(() -> {
                String goalText = NumberFormat.getNumberInstance(Locale.US).format((int)stepTracker.dailyGoalStep);
                Button goalButton = dayProgressFragment.goalButton;
                if (goalButton != null) {
                    goalButton.setText(goalText);
                }

                dayProgressFragment.setSteps(dayProgressFragment.steps); //force an update
            });
        }
    };

    public BooleanListener connectionListener = new BooleanListener() {
        // The goal button accepts clicks only while the service reports the BLE connection as up.
        // The change is applied on the UI thread.
        @Override
        public void onChanged(boolean value) {
            runOnUiThread(() -> {
                Button goalButton = dayProgressFragment.goalButton;
                if (goalButton != null) {
                    goalButton.setClickable(value);
                }
            });
        }
    };

    /**
     * The fragment most recently created by onTabChecked. Receivers and invalidate push dailySteps
     * into it.
     */
    public StepDataListener progressView;
    public AppSettings stepTracker;

    //Shared fragments
    public DayProgressFragment dayProgressFragment;
    /**
     * Kept after leaving the month tab. The previous-month and next-month handlers act on it
     * whenever it is non-null.
     */
    public MonthProgressFragment monthProgressFragment;

    /**
     * Created with the activity, which Android constructs on the main thread, so delayed tasks run
     * there. It is also handed to the goal dialog.
     */
    public final Handler handler = new Handler();

    @Override
    public void onTabChecked(View tabView, ProgressTabsView.Tab tab) {
        // Does nothing until the service is bound, because the new fragment takes the service's
        // notification helper as its model.
        if (service == null){
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // Each tab change builds a new fragment that replaces the container contents and carries
        // the freshly loaded count under DAILY_STEPS. Only the day and month fragments are kept in
        // fields.
        FragmentTransaction ft = fm.beginTransaction();

        Bundle bundle = new Bundle();
        if (service != null) {
            dailySteps = service.getNotificationHelper().loadDailySteps();
        }
        bundle.putLong("DAILY_STEPS", dailySteps);

        switch (tab) {
            case DAY:
                DayProgressFragment dayFrag = dayProgressFragment = new DayProgressFragment();
                dayFrag.setArguments(bundle);
                ft.replace(R.id.container_progress_content, dayFrag);
                progressView = dayFrag;
                break;
            case WEEK:
                WeekProgressFragment weekFrag = new WeekProgressFragment();
                weekFrag.setArguments(bundle);
                ft.replace(R.id.container_progress_content, weekFrag);
                progressView = weekFrag;
                break;
            case MONTH:
                MonthProgressFragment monthFrag = monthProgressFragment = new MonthProgressFragment();
                monthFrag.setArguments(bundle);
                ft.replace(R.id.container_progress_content, monthFrag);
                progressView = monthFrag;
                break;
        }
        // The model is attached after the switch and before commit, to whichever fragment the
        // matching case assigned.
        progressView.setProgressModel(service.getNotificationHelper());
        ft.commit();
    }

    @Override
    public void onGoalSet(int gaol) {

        // Ignored while unbound. The button text changes at once. profileListener is added before
        // the sync is posted to the step tracker's handler, so the sync's completion reloads the
        // saved goal.
        if (service != null){
            runOnUiThread(() -> {
                // Update the goal here
                String goalText = NumberFormat.getNumberInstance(Locale.US).format(gaol);
                Button goalButton = dayProgressFragment.goalButton;
                if (goalButton != null) {
                    goalButton.setText(goalText);
                }
                dayProgressFragment.setSteps(dayProgressFragment.steps);
                service.getStepTracker().addListener(profileListener);
                PreferenceSyncService goalFeature = service.getStepTracker();
                goalFeature.handler.post(() -> goalFeature.syncActivityGoal(gaol));
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steps_progress);

        // Initialize UI
        ActivityUtils.setupActionBar(this, getString(R.string.activity_screens_titletext), null, true);
        LinearLayout contentView = (LinearLayout)findViewById(R.id.container_activity_content_view);
        View partialView = getLayoutInflater().inflate(R.layout.partial_steps_progress, null);
        contentView.addView(partialView);
        lastUpdatedText = (TextView)findViewById(R.id.text_view_last_updated_time);
        progressContainer = (RelativeLayout)findViewById(R.id.container_activity_progress);
        downloadProgressContainer = (LinearLayout)findViewById(R.id.container_download_progress);
        downloadFailedContainer = (LinearLayout)findViewById(R.id.container_download_failed);
        pieChart = (RingPieChart)findViewById(R.id.pie_chart_progress);

        progressTabs = (ProgressTabsView) findViewById(R.id.progress_tabs);

        // Bind to the main service
        Intent intent = new Intent(this, MainService.class);
        // The bind and the three receivers use the application context, matching the unbind and
        // unregister calls in onDestroy.
        getApplicationContext()
                .bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Each action is the app's package name followed by a suffix, so only broadcasts with
        // these exact names are received.
        getApplicationContext().registerReceiver(connectionStatusReceiver,
                new IntentFilter(getApplicationContext().getPackageName() + ".ConnectionStatusChange"));
        getApplicationContext().registerReceiver(activityDataReceiver,
                new IntentFilter(getApplicationContext().getPackageName() + ".ActivityDataAvailable"));
        getApplicationContext().registerReceiver(midnightReceiver,
                new IntentFilter(getApplicationContext().getPackageName() + ".MidNightAlarm"));

        // Registered last, after the views exist. onTabChecked still returns early until the
        // service is bound.
        progressTabs.setOnProgressTabCheckeChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_steps_progress, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // A failure at any step is logged and skips the rest of the cleanup, but super.onDestroy
        // still runs afterward.
        try {
            if (service != null) {
                service.removeBleConnectionStatusListener(connectionListener);
                service.getStepTracker().postRemoveListener(profileListener);
                service.getNotificationHelper().stopPolling();
                service.getNotificationHelper().removeObserver(stepCountListener);
                service.getWristSensor().removeListener(syncStatusListener);
            }
            getApplicationContext().unbindService(serviceConnection);

            getApplicationContext().unregisterReceiver(connectionStatusReceiver);
            getApplicationContext().unregisterReceiver(activityDataReceiver);
            getApplicationContext().unregisterReceiver(midnightReceiver);

        } catch (Exception e) {
            Log.e("ProgressActivity", "onDestroy.Exception = " + e.toString());
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_refresh:
                // Polling is stopped and started again with the 10000 ms interval, then invalidate
                // runs on the UI thread to refresh the controls.
                service.getNotificationHelper().stopPolling();
                service.getNotificationHelper().startPolling(10000); //10 second polling
                runOnUiThread(this::invalidate);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Cleared before polling stops, so callbacks that check resumed do not restart polling
        // while the activity is paused.
        resumed = false;
        if (service != null) {
            service.getNotificationHelper().stopPolling();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemRefresh = menu.findItem(R.id.action_refresh);
        itemRefresh.setEnabled(refreshEnabled);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Runs only when already bound; otherwise onServiceConnected starts polling because
        // resumed is now true.
        if (service != null) {
            service.getNotificationHelper().startPolling(10000); //10 second polling
        }
    }

    public void onBtnActivityGoalClick(View view){
        stepTracker.load();
        // The dialog opens only while tracking is enabled and the watch is connected, seeded with
        // the saved goal truncated to int. Otherwise the timestamp is refreshed and the refresh
        // item is disabled.
        if (stepTracker.activityTrackingEnabled && service.isBleConnected()){

            stepTracker.load();

            int activityGoal = (int)stepTracker.dailyGoalStep;
            DailyGoalDialogFragment dialogFragment = new DailyGoalDialogFragment();


            Bundle args = new Bundle();
            args.putInt("Current_Goal", activityGoal);
            dialogFragment.setArguments(args);
            dialogFragment.handler = handler;
            dialogFragment.show(getSupportFragmentManager(), "GoalTracker_fragment");
        }
        else if (service != null){
            updateLastUpdatedText();

            refreshEnabled = false;
            invalidateOptionsMenu();
        }
    }

    public void onClickPreviousMonth(View view) {
        if(monthProgressFragment != null){
            // Wrap to December of the previous year
            if (--monthProgressFragment.currentMonth < 1) {
                monthProgressFragment.currentMonth = 12;
                monthProgressFragment.currentYear--;
            }
            monthProgressFragment.refreshMonth();
        }
    }

    public void onClickNextMonth(View view) {
        if(monthProgressFragment != null){
            // Wrap to January of the next year
            if (++monthProgressFragment.currentMonth > 12) {
                monthProgressFragment.currentMonth = 1;
                monthProgressFragment.currentYear++;
            }
            monthProgressFragment.refreshMonth();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an attached day fragment can be stored with putFragment; it goes under the key
        // mProgressDayFragment.
        if (dayProgressFragment != null && dayProgressFragment.isAdded()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.putFragment(outState,"mProgressDayFragment", dayProgressFragment);
        }
    }

    public void invalidate() {
        // The whole body is in one try, so any exception is logged and the rest of the refresh is
        // skipped.
        try{
            stepTracker.load();
            // Controls stay enabled only when tracking is enabled and the watch is connected. In
            // every other case the goal button is disabled and, if the activity is bound, refresh
            // is disabled too.
            boolean controls_enabled = true;
            if (stepTracker.activityTrackingEnabled && service.isBleConnected()){
                refreshEnabled = true;
                invalidateOptionsMenu();
            }
            else {
                if (service != null) {
                    updateLastUpdatedText();

                    refreshEnabled = false;
                    invalidateOptionsMenu();
                }
                controls_enabled = false;
            }

            //Update the fragment with current values ...
            progressView.setSteps(dailySteps);
            if (dayProgressFragment != null && dayProgressFragment.goalButton != null) {
                dayProgressFragment.goalButton.setEnabled(controls_enabled);
            }

            // The download check below needs the service, so an unbound activity stops here, after
            // updating steps and the goal button.
            if (service == null){
                return;
            }

            ActivityDownloadFeature downloader = service.getWristSensor();
            // An unknown status is treated as a download in progress: the download panel is shown
            // and refresh is disabled until syncStatusListener reports completion.
            boolean inProgress = downloader.isUnknownStatus();
            if (inProgress){
                runOnUiThread(() -> {
                    progressContainer.setVisibility(View.GONE);
                    downloadProgressContainer.setVisibility(View.VISIBLE);
                    downloadFailedContainer.setVisibility(View.GONE);
                    refreshEnabled = false;
                    invalidateOptionsMenu();
                });
            }

        }
        catch (Exception e){
            Log.e("ProgressActivity", "invalidate.Exception = " + e.toString());
        }
    }

    /**
     * After each of these two methods exactly one of the three containers is visible. The content
     * panel enables refresh and the failure panel disables it.
     */
    public void showProgressContent() {
        progressContainer.setVisibility(View.VISIBLE);
        downloadProgressContainer.setVisibility(View.GONE);
        downloadFailedContainer.setVisibility(View.GONE);
        refreshEnabled = true;
        invalidateOptionsMenu();
    }

    public void showDownloadFailed() {
        progressContainer.setVisibility(View.GONE);
        downloadProgressContainer.setVisibility(View.GONE);
        downloadFailedContainer.setVisibility(View.VISIBLE);
        refreshEnabled = false;
        invalidateOptionsMenu();
    }

    /**
     * Redraws the ring after setting its value. Callers off the UI thread go through
     * setPieValueOnUiThread.
     */
    public void setPieChartValue(int progress) {
        pieChart.setCurrentValue(progress);
        pieChart.invalidate();
    }

    public void onRetryClick(View view) {
        // Retrying repeats fetchStepData, which acts only in normal mode, when bound, and when the
        // service reports a first download.
        fetchStepData();
    }

    public final void fetchStepData() {
        if (DecommissionController.getInstance().isNormalMode()) {
            if (service != null) {
                ActivityDownloadFeature downloader = service.getWristSensor();

                // If needed, restore the progress of an interrupted initial download.
                if (downloader.isFirstDownload()) {

                    // The pie starts from the stored progress, and the download panel replaces the
                    // content with refresh disabled.
                    int progress = service.getWristSensor().progress;
                    runOnUiThread(() -> setPieChartValue(progress));
                    runOnUiThread(() -> {
                        progressContainer.setVisibility(View.GONE);
                        downloadProgressContainer.setVisibility(View.VISIBLE);
                        downloadFailedContainer.setVisibility(View.GONE);
                        refreshEnabled = false;
                        invalidateOptionsMenu();
                    });

                    // After 250 ms the service is read again, and the download is launched only if
                    // its status is no longer unknown; invalidate treats an unknown status as a
                    // download in progress.
                    handler.postDelayed(() -> {
                        ActivityDownloadFeature wristSensor = service.getWristSensor();
                        ProfileConstant.DataScope scope = ProfileConstant.DataScope.ActivityStep;
                        if (!wristSensor.isUnknownStatus()) {
                            wristSensor.setCredentials(null, ProfileConstant.parseDataScope(scope), null);
                            wristSensor.launchStart("", 0L);
                        }
                    }, 250);
                }
            }
        }
    }

    public final void updateLastUpdatedText(){
        ActivityUtility helper = service.getNotificationHelper();

        // loadDailySteps runs before dailyStepsUpdatedTime is read. Its return value is not used
        // here.
        helper.loadDailySteps();
        long savedTime = helper.dailyStepsUpdatedTime;
        Calendar calendar = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        calendar.setTimeInMillis( savedTime );

        String timestamp;
        LocaleHelper formatter = LocaleHelper.getInstance();
        // A saved time with the same year, month and day as now shows a time of day formatted per
        // the 24-hour setting. A time from any other day shows month and day instead and zeroes
        // both the activity's and the helper's counts.
        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                calendar.get(Calendar.DATE) == today.get(Calendar.DATE)
                ){

            timestamp = formatter.formatTime(calendar.getTime(), stepTracker.clockFormat24H);
        }
        else {
            //not today date, show month and date instead
            timestamp = new SimpleDateFormat("MMM dd").format(calendar.getTime());

            dailySteps = 0;
            service.getNotificationHelper().dailySteps = 0;
        }

        String finalTimestamp = timestamp;
        runOnUiThread(() -> lastUpdatedText.setText(String.format("%s %s", getString(R.string.activity_label_last_updated_text), finalTimestamp)));
    }

    /**
     * These static helpers let listener and receiver callbacks, which may run off the main thread,
     * post view updates to the UI thread.
     */
    public static void showProgressContentOnUiThread(StepsProgressActivity activity) {
        activity.runOnUiThread(() -> activity.showProgressContent());
    }

    public static void refreshOnUiThread(StepsProgressActivity activity) {
        activity.runOnUiThread(() -> activity.invalidate());
    }

    public static void showDownloadFailedOnUiThread(StepsProgressActivity activity) {
        activity.runOnUiThread(() -> activity.showDownloadFailed());
    }

    public static void setPieValueOnUiThread(StepsProgressActivity activity, int progress) {
        activity.runOnUiThread(() -> activity.setPieChartValue(progress));
    }
}
