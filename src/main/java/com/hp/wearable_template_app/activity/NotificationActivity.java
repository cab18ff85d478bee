/*
 * Shows one row per notification category, each with a switch and an optional edit button, and
 * turns switch changes into filter updates on the bound MainService. onCreate binds MainService,
 * and the rows are built only in onServiceConnected, through bindItem, which reads the stored
 * category filter list to set each switch's starting state. A switch change first stores its work
 * as a Runnable in pendingToggles. If the category needs permissions that are not yet granted, a
 * PermissionQueue is started and onRequestPermissionsResult walks through it, ending in runToggle
 * to run the stored work or in uncheckType to turn the switch back off. The activity finishes
 * itself in onStop.
 */
package com.hp.wearable_template_app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.config.notify.NotificationSourceManager;
import app.data.DataService;
import app.data.DataService2;
import app.data.filter.CalendarNotificationFilter;
import app.data.filter.CategoryNotificationFilter;
import app.data.store.FilterStore;
import app.model.FilterType;
import app.model.NotificationCategory;
import app.permission.Permission;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.sync.FilterManager;
import app.ui.base.LocationPermissionActivity;
import app.permissions.PermissionHelper;
import app.permissions.PermissionQueue;
import app.util.ActivityUtils;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationActivity extends LocationPermissionActivity {

    /**
     * Holds, per category, the switch and the deferred work from that switch's latest change.
     * runToggle and uncheckType read their entries from here, so both depend on the category's
     * switch having changed at least once since the row was bound.
     */
    public Map<NotificationCategory, Pair<SwitchCompat, Runnable>> pendingToggles = new HashMap<>();
    /**
     * Holds the permissions still to request for the category being turned on. It is rebuilt on
     * each turn-on that lacks permissions and set to null by uncheckType, after which
     * onRequestPermissionsResult handles any result as having no pending request.
     */
    public PermissionQueue permissionState;

    /**
     * Set from the NAVIGATION_STRATEGY_HOME extra, defaulting to false. It picks the edit title
     * over the setup title, hides the bottom button, and is passed on to every detail screen
     * opened from this one.
     */
    public boolean fromHome;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect. The toggle Runnables
     * call it directly, so they rely on the connection being up when they run.
     */
    public MainService service;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        // Rows are bound here rather than in onCreate because each row's toggle work calls the
        // service. The favorites row is bound only when WatchConfig supports favorites; otherwise
        // the row and its description are hidden.
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            // Cast the IBinder and get the MainService instance
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            NotificationActivity.this.service = binder.getService();
            // Runs before any row is bound, so it comes before any toggle work can reach the
            // service.
            NotificationActivity.this.service.initSyncState();

            //call manager
            NotificationItem item = new NotificationItem(getString(R.string.notifications_calls_itemtext), null, NotificationCategory.CALL);
            RelativeLayout call_ctn = findViewById(R.id.call_ctn);
            bindItem(call_ctn, item);

            //calendar manager
            item = new NotificationItem(getString(R.string.notifications_calendar_itemtext), NotificationCalendarsActivity.class, NotificationCategory.CALENDAR);
            RelativeLayout calendar_ctn = findViewById(R.id.calendar_ctn);
            bindItem(calendar_ctn, item);

            //messaging manager
            item = new NotificationItem(getString(R.string.notifications_messaging_itemtext), NotificationPickerActivity.class, NotificationCategory.MESSAGING);
            RelativeLayout messaging_ctn = findViewById(R.id.messaging_ctn);
            bindItem(messaging_ctn, item);

            //email manager
            item = new NotificationItem(getString(R.string.notifications_email_itemtext), NotificationPickerActivity.class, NotificationCategory.EMAIL);
            RelativeLayout email_ctn = findViewById(R.id.email_ctn);
            bindItem(email_ctn, item);

            //social manager
            item = new NotificationItem(getString(R.string.notifications_social_itemtext), NotificationPickerActivity.class, NotificationCategory.SOCIAL);
            RelativeLayout social_ctn = findViewById(R.id.social_ctn);
            bindItem(social_ctn, item);

            //others manager
            item = new NotificationItem(getString(R.string.notifications_other_itemtext), NotificationPickerActivity.class, NotificationCategory.OTHERS);
            RelativeLayout other_ctn = findViewById(R.id.other_ctn);
            bindItem(other_ctn, item);

            //favorite contacts manager
            RelativeLayout favoriteContact_ctn = findViewById(R.id.favoriteContact_ctn);
            if (WatchConfig.INSTANCE.supportsFavoriteContact) {
                item = new NotificationItem(getString(R.string.notifications_favorites_itemtext), NotificationFavoriteContactsActivity.class, NotificationCategory.FAVORITES);
                bindItem(favoriteContact_ctn, item);
            } else {
                favoriteContact_ctn.setVisibility(View.GONE);
                FrameLayout description = findViewById(R.id.favorite_contacts_description);
                description.setVisibility(View.GONE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };


    // ************************************************************************************
    // LIFECYCLE
    // ************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading indicator shown here is hidden again in onStart.
        showLoading();

        Intent intent = getIntent();
        fromHome = intent.getBooleanExtra("NAVIGATION_STRATEGY_HOME", false);

        // Set up the layout
        setContentView(R.layout.activity_notification);

        String title;
        if (fromHome) {
            title = getString(R.string.edit_notifications_titletext);
        } else {
            title = getString(R.string.setup_notifications_titletext);
        }
        // The action bar's back action only finishes this screen. fromHome is also passed to the
        // helper.
        ActivityUtils.setupActionBar(this, title, view -> {
            finish();
        }, fromHome);

        RelativeLayout bottomBtnContainer = findViewById(R.id.container_bottom_button);
        bottomBtnContainer.setVisibility(fromHome ? View.GONE : View.VISIBLE);

        Intent intentService = new Intent(this, MainService.class);
        // The binding uses the application context, which is the same context onDestroy unbinds
        // from.
        getApplicationContext().bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);

        DataService ds = new DataService(NotificationActivity.this);
        new CalendarNotificationFilter(this);
        new CategoryNotificationFilter(this);

        // Only ds is kept from the objects created above. When the first run has already been
        // completed, NotificationSourceManager is reset each time this screen is created.
        boolean hasBeenRunBefore = ds.getFirstRunCompleted();
        if (hasBeenRunBefore) {
            NotificationSourceManager.getInstance().reset(this);
        }
    }

    @Override
    public void onDestroy() {
        // The binding made in onCreate is released whether or not the service is connected.
        getApplicationContext().unbindService(serviceConnection);

        super.onDestroy();
    }

    public void onFinishClicked(View view) {
        // Linked to the bottom button, which is shown only in the setup flow (fromHome false). It
        // moves on to the tutorial.
        startActivity(new Intent(this, TutorialActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionState == null || permissions.length == 0) {
            // Without a pending permission request, just uncheck the category
            uncheckType(Permission.fromRequestCode(requestCode));
            return;
        }

        // Only the first permission in the result is considered. Its outcome is logged to
        // analytics whether it was granted or denied.
        Permission requestedPermission = Permission.fromPermissionConstant(permissions[0]);
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            Analytics.instance.logPermissionEvent(this, AnalyticsEvent.PERMISSION_GRANTED, requestedPermission);
        } else {
            Analytics.instance.logPermissionEvent(this, AnalyticsEvent.PERMISSION_DENIED, requestedPermission);
        }

        if (granted) {
            // 8999 is the request code used for the follow-up permissions of the same group
            boolean isSameGroupRequest = requestCode == 8999;
            boolean hasSameGroup = false;
            if (!isSameGroupRequest) {
                // For a fresh grant, the queue checks whether other permissions share the granted
                // permission's group. A true result starts a chain of single requests under code
                // 8999.
                hasSameGroup = permissionState.initSameGroupPermissionList(requestedPermission);
            }
            // For a follow-up result, the chain continues while the same-group list is either
            // unset or still has entries.
            boolean hasSameGroupPermissions = isSameGroupRequest && (permissionState.getSameGroupPermissionList() == null || !permissionState.getSameGroupPermissionList().isEmpty());
            if (hasSameGroup || hasSameGroupPermissions) {
                Permission permission = permissionState.getNextSameGroupPermission();
                // Each same-group permission is requested on its own. Its result returns here and
                // repeats this branch until the list is empty.
                ActivityCompat.requestPermissions(this, new String[]{permission.getPermissionConstant()}, 8999);
                return;
            }
        }

        // Once the same-group list is drained, the request code saved in the queue replaces 8999,
        // so the category can be found from the original request.
        if (permissionState.getSameGroupPermissionList() != null && permissionState.getSameGroupPermissionList().isEmpty()) {
            requestCode = permissionState.getRequestCode();
            permissionState.clearSameGroupPermissions();
        }

        NotificationCategory type = Permission.fromRequestCode(requestCode);

        if (granted) {
            Permission nextPermission;

            // Queued permissions that are already granted are skipped. Example: with the queue X,
            // Y, Z, X just granted and Y already granted, the loop reads Y, passes over it, and
            // requests Z. If Z is also granted, the loop ends on null and the toggle runs.
            do {
                nextPermission = permissionState.next();
            } while (nextPermission != null && Permission.areGranted(this, nextPermission));

            if (nextPermission != null) { //NOTE: If null, it's saying we have all our permissions
                // Declining the explanation prompt unchecks the category's switch.
                PermissionHelper.requestPermission(this, v -> uncheckType(type), nextPermission);
            } else {
                runToggle(type);
            }
        } else {
            // On a denial, uncheckType unchecks the switch and drops the queue.
            uncheckType(type);
        }

        // The helper receives the raw results only after this activity's own handling has
        // finished, including in the same-group and no-queue paths, which return early and never
        // reach it.
        PermissionHelper.handlePermissionResult(this, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        hideLoading();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing in onStop means that leaving for a detail screen closes this one.
        // NotificationCalendarsActivity therefore starts a new NotificationActivity when the user
        // goes back.
        NotificationActivity.this.finish();
    }

    /**
     * Fills one row: its icon, its label, the switch's starting state from the filter store, the
     * edit button when the row has a target activity, and the switch listener that carries out
     * changes.
     */
    public final void bindItem(RelativeLayout ctn, final NotificationItem item) {
        final TextView labelView = ctn.findViewById(R.id.notification_lbl);
        ImageView icon = ctn.findViewById(R.id.notification_img);


        Resources resources = getApplicationContext().getResources();
        int resourceId = resources.getIdentifier("", "drawable", getPackageName());
        // Each category with a case here gets its own drawable. A category with no case, such as
        // FAVORITES, keeps the result of the first lookup, and any id of 0 or less hides the icon.
        switch (item.type) {
            case CALL:
                resourceId = resources.getIdentifier("ic_notifications_calls", "drawable", getPackageName());
                break;
            case CALENDAR:
                resourceId = resources.getIdentifier("ic_notifications_calendar", "drawable", getPackageName());
                break;
            case MESSAGING:
                resourceId = resources.getIdentifier("ic_notifications_messaging", "drawable", getPackageName());
                break;
            case EMAIL:
                resourceId = resources.getIdentifier("ic_notifications_email", "drawable", getPackageName());
                break;
            case OTHERS:
                resourceId = resources.getIdentifier("ic_notifications_other", "drawable", getPackageName());
                break;
            case SOCIAL:
                resourceId = resources.getIdentifier("ic_notifications_social", "drawable", getPackageName());
                break;
        }
        if (resourceId > 0) {
            icon.setImageResource(resourceId);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        final TextView edit = ctn.findViewById(R.id.notificationEdit_btn);
        final SwitchCompat mySwitch = ctn.findViewById(R.id.notification_swt);

        //Init state.
        new DataService2(NotificationActivity.this);
        FilterStore calFilter = new CalendarNotificationFilter(this);
        FilterStore contactFilter = new CategoryNotificationFilter(NotificationActivity.this);
        // The filter type comes from CATEGORY_FILTER's own code. Its ordinal picks the store: 0
        // reads the category store and 1 reads the calendar store.
        FilterType filterType = FilterType.fromCode(FilterType.CATEGORY_FILTER.code);
        List<String> list;
        if (filterType == null) {
            Log.e("DataService", "getFilterList.filterType.null");
            list = new ArrayList<>();
        } else {
            int filterOrdinal = filterType.ordinal();
            list = filterOrdinal != 0 ? filterOrdinal != 1 ? null : calFilter.getFilters() : contactFilter.getFilters();
        }
        // A category whose name is in the filter list is filtered out, so its switch starts off
        // and its edit button starts disabled. For example, a list holding "EMAIL" leaves the
        // email row switched off.
        boolean isChecked = !list.contains(item.type.name());
        mySwitch.setChecked(isChecked);
        edit.setEnabled(isChecked);

        labelView.setText(item.label);
        if (item.targetActivity != null) {
            // The edit button opens the category's detail screen, passing the category name and
            // fromHome.
            edit.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setClass(NotificationActivity.this, item.targetActivity);
                intent.putExtra("KEY_NOTIFICATION_TYPE", item.type.name());
                intent.putExtra("NAVIGATION_STRATEGY_HOME", fromHome);
                startActivity(intent);
            });
        } else {
            edit.setVisibility(View.GONE);
        }

        // Each change replaces the category's entry in pendingToggles before any permission check.
        // A later permission result therefore runs the work captured for this change, with this
        // change's isEnabled value.
        mySwitch.setOnCheckedChangeListener((compoundButton, isEnabled) -> {
            pendingToggles.put(item.type, new Pair<>(mySwitch, () -> {
                edit.setEnabled(isEnabled);
                // The switch stays disabled while the work runs and is re-enabled 300 ms later by
                // the handler below, so taps within that window are ignored.
                mySwitch.setEnabled(false);

                Analytics analytics = Analytics.instance;
                AnalyticsEvent event = null;
                // FAVORITES has no case here, so no analytics event is logged for it.
                switch (item.type) {
                    case CALL:
                        event = AnalyticsEvent.FEATURE_NOTIFICATION_CALLS;
                        break;
                    case CALENDAR:
                        event = AnalyticsEvent.FEATURE_NOTIFICATION_CALENDAR;
                        break;
                    case MESSAGING:
                        event = AnalyticsEvent.FEATURE_NOTIFICATION_MESSAGING;
                        break;
                    case EMAIL:
                        event = AnalyticsEvent.FEATURE_NOTIFICATION_EMAIL;
                        break;
                    case SOCIAL:
                        event = AnalyticsEvent.FEATURE_NOTIFICATION_SOCIAL;
                        break;
                    case OTHERS:
                        event = AnalyticsEvent.FEATURE_NOTIFICATION_OTHER;
                        break;
                }
                if (event != null) {
                    analytics.logFeatureToggle(this, event, isEnabled);
                }

                // Turning a category on resets its filter on the service, and turning it off
                // applies the filter.
                if (isEnabled) {
                    FilterManager.getInstance(NotificationActivity.this).resetCategoryFilterAsync(service, item.type);
                } else {
                    FilterManager.getInstance(NotificationActivity.this).applyCategoryFilterAsync(service, item.type);
                }

                // Turning favorites on while the service holds no favorite contacts applies the
                // category filter once more. Every other case goes through applyFilter, plus the
                // calendar listener toggle for CALENDAR and SMS observation when MESSAGING is
                // turned on.
                if (item.type.equals(NotificationCategory.FAVORITES) && isEnabled && (service.getFavoriteList() == null || service.getFavoriteList().size() == 0)) {
                    FilterManager.getInstance(NotificationActivity.this).applyCategoryFilterAsync(service, item.type);
                } else {
                    FilterManager.getInstance(NotificationActivity.this).applyFilter(service, item.type, isEnabled);
                    if (item.type == NotificationCategory.CALENDAR) {
                        service.scheduleListenerToggle();
                    }
                    if (item.type == NotificationCategory.MESSAGING && isEnabled) {
                        LocalBroadcastManager.getInstance(NotificationActivity.this).sendBroadcast(new Intent("ACTION_START_SMS_OBSERVATION"));
                    }
                }

                // Marks the settings as changed and not yet uploaded, stamped with the current
                // time, before asking the service for node registration.
                AppSettings appSettings = new AppSettings(getApplicationContext());
                appSettings.load();
                appSettings.hasUploaded = false;
                appSettings.lastChangeTime = System.currentTimeMillis();
                appSettings.save();
                service.requestNodeRegistration();
                // Re-enable the switch after a short delay.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    mySwitch.setEnabled(true);
                }, 300);
            }));

            List<Permission> requiredPermissions = Permission.permissionsFor(item.type);

            // If turning on a category whose required permissions are not all granted
            if (isEnabled && !requiredPermissions.isEmpty() && !Permission.areGranted(this, requiredPermissions.toArray(new Permission[0]))) {
                //Init the PermissionQueue at each turn on to ensure that it always starts from the beginning
                permissionState = new PermissionQueue(requiredPermissions.toArray(new Permission[0]));
                Permission nextPermission = permissionState.next();

                if (nextPermission != null) {
                    // The toggle work stays pending in pendingToggles until
                    // onRequestPermissionsResult decides whether to run it or to uncheck the
                    // switch.
                    PermissionHelper.requestPermission(this, view -> uncheckType(item.type), nextPermission);

                    return;
                }
            }

            // The work runs at once when the switch is being turned off, when the category needs
            // no permissions, or when all of them are already granted.
            runToggle(item.type);
        });
    }

    /**
     * Runs the deferred work stored for the category. It throws IllegalStateException if no entry
     * exists, which is the case when that category's switch has never changed.
     */
    public final void runToggle(NotificationCategory category) {
        Pair<SwitchCompat, Runnable> callback = pendingToggles.get(category);
        if (callback == null) throw new IllegalStateException("Callback cannot be null");

        final Runnable runnable = callback.second;
        if (runnable == null) {
            throw new IllegalStateException("Runnable from Callback cannot be null");
        }

        runnable.run();
    }

    /**
     * If the switch is on, setChecked(false) fires its listener again with isEnabled false, which
     * stores and runs the turn-off work. If the switch is already off, nothing further happens.
     */
    public final void uncheckType(NotificationCategory type) {
        permissionState = null;
        pendingToggles.get(type).first.setChecked(false);
    }

    /**
     * Describes one row. A null targetActivity hides the row's edit button.
     */
    public class NotificationItem {
        public String label;
        public Class targetActivity;
        public NotificationCategory type;


        public NotificationItem(String label, Class targetActivity, NotificationCategory type) {
            this.label = label;
            this.targetActivity = targetActivity;
            this.type = type;
        }
    }

}
