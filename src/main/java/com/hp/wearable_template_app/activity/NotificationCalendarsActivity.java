/*
 * Lists the calendars available for notification filtering once MainService connects. For each
 * group from getGroupedCalendars, it adds the group entry followed by that group's calendars from
 * getCalendarsByAccount, then hands the flat list to CalendarFilterAdapter. The screen closes at
 * once when calendar permission is missing. Both back paths start a new NotificationActivity
 * carrying fromHome.
 */
package com.hp.wearable_template_app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ListView;

import device.model.DeviceInfo2;
import app.permission.Permission;
import app.ui.base.LocationPermissionActivity;
import app.notifications.ui.CalendarFilterAdapter;
import app.util.ActivityUtils;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import java.util.LinkedList;
import java.util.List;

public class NotificationCalendarsActivity extends LocationPermissionActivity {

    public boolean fromHome;

    public MainService service;
    /**
     * Records that bindService was called, so that onDestroy unbinds only in that case.
     */
    private boolean bound;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        // When the service returns no groups, the list view is left without an adapter.
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            // Cast the IBinder and get the MainService instance
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            NotificationCalendarsActivity.this.service = binder.getService();


            final List<DeviceInfo2> calendars = new LinkedList<>();
            List<DeviceInfo2> groupedCalendars = NotificationCalendarsActivity.this.service.getGroupedCalendars();
            if (groupedCalendars == null) {
                return;
            }

            // Each group entry is placed before its own calendars. For example, group G1 holding
            // calendars a and b, followed by group G2, gives G1, a, b, G2 and then G2's calendars.
            for (final DeviceInfo2 calendar : groupedCalendars) {
                String groupName = calendar.name;
                calendars.add(calendar);

                List<DeviceInfo2> accounts = NotificationCalendarsActivity.this.service.getCalendarsByAccount(groupName);
                calendars.addAll(accounts);
            }

            CalendarFilterAdapter adapter = new CalendarFilterAdapter(NotificationCalendarsActivity.this, calendars,
                    NotificationCalendarsActivity.this.service);
            ListView list = findViewById(R.id.list_view_calendars);
            list.setAdapter(adapter);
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

        setContentView(R.layout.activity_notification_calendars);

        Intent intent = getIntent();
        fromHome = intent.getBooleanExtra("NAVIGATION_STRATEGY_HOME", false);

        // Without calendar permission the screen closes before binding, so nothing is bound and
        // onDestroy skips unbinding.
        if (!Permission.areGranted(this, Permission.CALENDAR)) {
            finish();
            return;
        }
        String title = getString(R.string.notifications_calendar_titletext);
        ActivityUtils.setupActionBar(this, title, v -> {
            // The action bar's back action matches onBackPressed: it opens a fresh
            // NotificationActivity with fromHome, because that screen finished itself in onStop
            // when this one opened.
            Intent in = new Intent(this,  NotificationActivity.class);
            in.putExtra("NAVIGATION_STRATEGY_HOME", fromHome);
            startActivity(in);
            finish();
        }, true);

        Intent intentService = new Intent(this, MainService.class);
        getApplicationContext().bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    @Override
    public void onDestroy() {
        if (bound) {
            bound = false;
            getApplicationContext().unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("NAVIGATION_STRATEGY_HOME", fromHome);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
