/*
 * Configures notifications for one category, chosen by the KEY_NOTIFICATION_TYPE extra: EMAIL,
 * SOCIAL, MESSAGING or OTHERS. onCreate sets the title and subtitle and collects the installed
 * packages for that category. When MainService connects, a PackageFilterAdapter is built over that
 * list. For OTHERS, the list is instead filled at connect time with unclassified packages sorted
 * by label. A text toggle shows whether vibration is high, based on the first package's priority.
 * Clicking it writes priority 3 or 1 for the whole source group and requests node registration.
 */
package com.hp.wearable_template_app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ListView;
import android.widget.TextView;

import app.util.ActivityUtils;
import app.config.notify.NotificationSourceManager;
import app.model.NotificationCategory;
import app.notifications.ui.PackageFilterAdapter;
import app.sync.FilterManager;
import app.sync.SourceGroup;
import app.timeout.KeyValue;
import app.ui.base.LocationPermissionActivity;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class NotificationPickerActivity extends LocationPermissionActivity {
    public MainService mainService;

    /**
     * Holds the name of a NotificationCategory constant, compared by name in onCreate and in the
     * service connection.
     */
    public String notificationType;
    /**
     * The source group whose priority the vibration toggle writes.
     */
    public SourceGroup notificationSetting;
    public ListView listView;
    /**
     * Starts empty, and stays empty for OTHERS when the adapter is built.
     */
    public ArrayList<String> applicationList;
    public PackageFilterAdapter adapter;
    public boolean navigateHome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications_setup_base);

        navigateHome = getIntent().getBooleanExtra("NAVIGATION_STRATEGY_HOME", false);

        this.applicationList = new ArrayList<>();

        // Both stay empty if the type matches none of the four categories.
        String title = "";
        String type = "";

        this.notificationType = getIntent().getStringExtra("KEY_NOTIFICATION_TYPE");
        if (this.notificationType.equals(NotificationCategory.EMAIL.name())) {
            this.notificationSetting = SourceGroup.Email;
            title = getString(R.string.notifications_email_titletext);
            type = getString(R.string.notifications_email_desctext);
            NotificationSourceManager sourceMgr = NotificationSourceManager.getInstance();
            Set<String> installedPackages = sourceMgr.getInstalledPackageNames(this);
            Set<String> emailPackages = sourceMgr.intersectEmail(installedPackages);
            // Only email packages that are actually installed are listed.
            applicationList = new ArrayList<>(emailPackages);
        } else if (notificationType.equals(NotificationCategory.SOCIAL.name())) {
            this.notificationSetting = SourceGroup.Social;
            title = getString(R.string.notifications_social_titletext);
            type = getString(R.string.notifications_social_desctext);
            NotificationSourceManager sourceMgr = NotificationSourceManager.getInstance();
            Set<String> installedPackages = sourceMgr.getInstalledPackageNames(this);
            Set<String> socialPackages = sourceMgr.intersectSocial(installedPackages);
            applicationList = new ArrayList<>(socialPackages);
        }
        else if (notificationType.equals(NotificationCategory.MESSAGING.name())) {
            this.notificationSetting = SourceGroup.Messaging;
            title = getString(R.string.notifications_messaging_titletext);
            type = getString(R.string.notifications_messaging_desctext);

            // Always add SMS
            NotificationSourceManager sourceMgr = NotificationSourceManager.getInstance();
            // The SMS keys come first, then the installed messaging packages are added to the same
            // set, so a key found in both appears only once.
            Set<String> allKeys = sourceMgr.getSmsKeys();

            Set<String> installedPackages = sourceMgr.getInstalledPackageNames(this);

            Set<String> messagingPackages = sourceMgr.intersectMessenger(installedPackages);
            allKeys.addAll(messagingPackages);

            applicationList = new ArrayList<>(allKeys);
        }
        else if (notificationType.equals(NotificationCategory.OTHERS.name())) {
            // No list is built here; OTHERS packages are collected after the service connects.
            this.notificationSetting = SourceGroup.Others;
            title = getString(R.string.notifications_other_titletext);
            type = getString(R.string.notifications_other_desctext);
        }

        ActivityUtils.setupActionBar(this, title,
                (v) -> {
                    Intent intent = new Intent(this, NotificationActivity.class);
                    intent.putExtra("NAVIGATION_STRATEGY_HOME", navigateHome);
                    startActivity(intent);
                    finish();
                }, true);

        TextView vibrationTextView = (TextView) findViewById(R.id.textview_vibration_high);
        vibrationTextView.setOnClickListener((v) -> {
            TextView btnVibration = (TextView) v;

            CharSequence text = btnVibration.getText();
            // The current state is taken from the label's text, not from the stored priority, so
            // the label must match the priority.
            boolean vibrationHigh = text != null && text.equals(getString(R.string.notifications_vibrationstyle_high_itemtext));

            if (!vibrationHigh) {
                FilterManager.getInstance(this).applyPriorityAsync(notificationSetting, 3); // High
                btnVibration.setText(getString(R.string.notifications_vibrationstyle_high_itemtext));
            } else {
                FilterManager.getInstance(this).applyPriorityAsync(notificationSetting, 1); // Low
                btnVibration.setText(getString(R.string.notifications_vibrationstyle_low_itemtext));
            }

            mainService.requestNodeRegistration();
        });

        this.listView = (ListView) findViewById(R.id.listview_applications);
        TextView mTextViewSubTitle = (TextView) findViewById(R.id.textview_subtitle);
        mTextViewSubTitle.setText(type);

        // Bind to the main service
        Intent intent = new Intent(this, MainService.class);
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Uses the first package as the sample for the whole list. An empty list, or any failure while
     * looking up the priority, leaves the default of 3.
     */
    public final void updateVibrationText(ArrayList<String> packageNameList) {
        TextView vibrationTextView = (TextView) findViewById(R.id.textview_vibration_high);
        int currentPriority = 3; // high by default
        try {
            currentPriority = FilterManager.getInstance(this).getPriority(packageNameList.get(0));
        } catch (Exception e) {
            // Leave default as high
        }
        // This maps priority to high only when (p - 1) / 2 is above 0.5. For example, p = 3 gives
        // 1.0 and shows high, p = 2 gives exactly 0.5 and shows low, and p = 1 gives 0 and shows
        // low.
        int aggregatedPriority = (double) (currentPriority - 1) / 2 > 0.5 ? 100 : 0;
        if (aggregatedPriority > 0)
            vibrationTextView.setText(getString(R.string.notifications_vibrationstyle_high_itemtext));
        else
            vibrationTextView.setText(getString(R.string.notifications_vibrationstyle_low_itemtext));
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mainService = ((MainService.LocalBinder) binder).getService();
            // For OTHERS, applicationList is empty here and the adapter's packageNames are filled
            // below instead.
            adapter = new PackageFilterAdapter(NotificationPickerActivity.this, mainService, applicationList);
            listView.setAdapter(adapter);
            if (notificationType.equals(NotificationCategory.OTHERS.name())) {
                NotificationPickerActivity activity = NotificationPickerActivity.this;

                NotificationSourceManager sourceMgr = NotificationSourceManager.getInstance();
                ArrayList<String> allUnclassifiedPackages = new ArrayList<>(sourceMgr.findUnclassifiedPackages(activity, sourceMgr.getInstalledPackageNames(activity)));
                // Exclude calendar apps from the "Other" group
                allUnclassifiedPackages.remove("com.google.android.calendar");
                allUnclassifiedPackages.remove("com.android.calendar");
                // Runs before sorting, so the sample priority comes from the first package in
                // unsorted order.
                activity.updateVibrationText(allUnclassifiedPackages);
                ArrayList<KeyValue> connectedApps = new ArrayList<>();
                for (String packageName : allUnclassifiedPackages) {
                    String label = NotificationSourceManager.getInstance().getSourceLabel(activity, packageName);
                    // Each entry pairs the display label as key with the package name as value, so
                    // the sort below orders entries by label.
                    connectedApps.add(new KeyValue(label, packageName));
                }

                // Sorting a copy only when there are at least two entries; a single entry is
                // already in order.
                if (connectedApps.size() >= 2) {
                    ArrayList<KeyValue> sortedApps = new ArrayList<>();
                    sortedApps.addAll(connectedApps);
                    Collections.sort(sortedApps, ActivityUtils::compareByKey);
                    connectedApps = sortedApps;
                }

                for (KeyValue kv : connectedApps) {
                    PackageFilterAdapter adapter = activity.adapter;
                    String packageName = kv.value;

                    // Entries without a package name are skipped.
                    if (packageName != null && !packageName.isEmpty()) {
                        adapter.packageNames.add(packageName);
                    }
                }

                // Packages were added directly to the adapter's list, so it must be told to redraw
                // once at the end.
                activity.adapter.notifyDataSetChanged();
            } else {
                // The other categories use the list built in onCreate to choose the vibration
                // label.
                updateVibrationText(applicationList);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the service reference is cleared; the adapter keeps its list.
            mainService = null;
        }
    };
}
