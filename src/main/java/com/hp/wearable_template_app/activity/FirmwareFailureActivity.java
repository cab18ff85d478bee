/*
 * A failure screen after a watch firmware update, with a retry action that opens
 * FirmwareUpdatingActivity and finishes itself, so back does not return to the failure screen.
 */
package com.hp.wearable_template_app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ui.base.LocationPermissionActivity;

import app.util.ActivityUtils;

import com.hp.wearable.ferrari.R;

public class FirmwareFailureActivity extends LocationPermissionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update_failure);

        ActivityUtils.setupActionBar(this, getString(R.string.error_updating_watch), null, true);
    }

    public void onRetryClick(View v) {
        Intent intent = new Intent();
        intent.setClass(this, FirmwareUpdatingActivity.class);
        startActivity(intent);
        finish();
    }

}
