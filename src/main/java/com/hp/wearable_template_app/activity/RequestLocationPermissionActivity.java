/*
 * Holds the user on this screen until the location permission is granted. The button asks for the
 * permission only when it is missing. The result is logged to analytics as granted or denied and
 * passed to PermissionHelper, and then the screen closes if location is now granted. onResume,
 * back and the action-bar arrow all use the same check, so without the permission none of them
 * leaves the screen.
 */
package com.hp.wearable_template_app.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.permission.Permission;
import app.permissions.PermissionHelper;
import app.ui.base.BaseActivity;
import app.util.ActivityUtils;

import com.hp.wearable.ferrari.R;

/**
 * Asks the user to grant the location permission required by the app.
 */
public class RequestLocationPermissionActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // Back closes the screen only once location is granted; otherwise the press is ignored.
        finishIfLocationGranted();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_location_permission);

        ActivityUtils.setupActionBar(this, getString(R.string.pairing_navtitle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishIfLocationGranted();
            }
        }, true);

        Button givePermBtn = (Button)findViewById(R.id.give_permission_btn);
        givePermBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code comes from the Permission value and is returned in
                // onRequestPermissionsResult with the result.
                if (!Permission.areGranted(RequestLocationPermissionActivity.this, Permission.LOCATION)) {
                    Permission location = Permission.LOCATION;
                    ActivityCompat.requestPermissions(RequestLocationPermissionActivity.this,
                            new String[]{location.getPermissionConstant()}, location.getRequestCode());
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Happens if permissions array is empty (interaction was cancelled)
        if (0 == permissions.length)
            return;

        // Only the first entry is read, which matches the single-permission request made by the
        // button on this screen.
        Permission permGranted = Permission.fromPermissionConstant(permissions[0]);

        // grantResults[0] is the result for permissions[0]; each case is logged under its own
        // analytics event.
        boolean permGrantedNow = (PackageManager.PERMISSION_GRANTED == grantResults[0]);
        if (permGrantedNow)
            Analytics.instance.logPermissionEvent(this, AnalyticsEvent.PERMISSION_GRANTED, permGranted);
        else
            Analytics.instance.logPermissionEvent(this, AnalyticsEvent.PERMISSION_DENIED, permGranted);

        PermissionHelper.handlePermissionResult(RequestLocationPermissionActivity.this, permissions, grantResults);

        finishIfLocationGranted();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        finishIfLocationGranted();  // leave if the permission is already granted
    }

    /**
     * Finishes the screen if the location permission is granted.
     */
    public final void finishIfLocationGranted() {
        // The permission is checked again here instead of trusting the last callback, so a
        // permission granted outside the app also closes the screen.
        boolean locGranted = Permission.areGranted(this, Permission.LOCATION);
        if (locGranted)
            finish();
    }

}
