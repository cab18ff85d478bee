/*
 * Decides where the user goes next once MainService is bound: login, this location prompt again,
 * watch pairing, reconnect, the permission presenter, or home. routeToNextScreen does nothing
 * until the service connects. It is run from onResume and from a receiver for location provider
 * changes, which is registered on the service at connect time. onClickEnable opens the system
 * location settings, and coming back resumes the activity and runs the routing again. The
 * WatchNotificationSetup presenter gets the service reference and is resumed and disconnected
 * along with the activity.
 */
package com.hp.wearable_template_app.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;

import app.timeout.RetryCounter;
import app.ui.base.BaseActivity;
import app.watch.notify.WatchNotificationSetup;

import app.util.ActivityUtils;

import com.hp.controller.MainService;
import com.hp.controller.MainService.LocalBinder;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.login.LoginWithSocialActivity;

public class LocationPermissionRequestActivity extends BaseActivity {

    public MainService mainService;
    public WatchNotificationSetup permissionPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_permission_request);
        ActivityUtils.setupActionBar(LocationPermissionRequestActivity.this, getString(R.string.permission_request), null, true);

        permissionPresenter = new WatchNotificationSetup(this);

        Intent mainServiceIntent = new Intent(this, MainService.class);
        this.getApplicationContext().bindService(mainServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the service has not connected yet this returns without acting. onServiceConnected
        // does not route, so routing waits for a later resume or a provider change.
        routeToNextScreen();
        permissionPresenter.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Registered only once the service has bound.
        if (mainService != null) {
            mainService.unregisterReceiver(providerReceiver);
        }
        this.getApplicationContext().unbindService(serviceConnection);
        permissionPresenter.disconnect();
    }

    public void onClickEnable(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void recheckState(LocationPermissionRequestActivity activity) {
        activity.routeToNextScreen();
    }

    /**
     * Checks run in order and the first failing one picks the target. Authenticated means a token
     * object with a non-null token string, and paired means a non-null, non-empty address.
     * Example: token present, location on, empty address leads to ConnectYourWatchActivity.
     */
    public final void routeToNextScreen() {
        if (mainService == null) {
            return;
        }
        boolean authenticated = false;
        AccessToken accessToken = mainService.getAccessToken();
        String address = mainService.getBtAddress();
        boolean paired = address != null && !address.isEmpty();
        if (accessToken != null &&  accessToken.getAccessToken() != null){
            authenticated = true;
        }
        Intent startIntent = new Intent();
        if (!authenticated){
            startIntent.setClass(LocationPermissionRequestActivity.this, LoginWithSocialActivity.class);
        } else if (!ActivityUtils.isLocationEnabled(getContentResolver())){
            // This activity relaunches itself with CLEAR_TOP when the ActivityUtils.isLocationEnabled check fails.
            startIntent.setClass(this, LocationPermissionRequestActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (!paired) {
            startIntent.setClass(this, ConnectYourWatchActivity.class);
        } else if (mainService.isForgetWatchPending()) {
            startIntent.setClass(this, ReconnectWatchActivity.class);
        } else if (!mainService.isWatchEnabled() || !mainService.isDataLogging()) {
            // Starts no activity here. This screen finishes only when the presenter runs the
            // callback.
            permissionPresenter.connect(() -> {
                finish();
            });
            return;
        } else {
            startIntent.setClass(this, HomeActivity.class);
        }
        // Every other branch starts its target and closes this screen.
        startActivity(startIntent);
        finish();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder mLocalBinder = (LocalBinder) service;
            mainService = mLocalBinder.getService();
            // Provider changes arrive only while the service is connected, since the receiver is
            // registered on it here.
            mainService.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            permissionPresenter.service = mainService;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainService = null;
            permissionPresenter.service = null;
        }
    };

    public BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rechecks only while the RetryCounter singleton reports it is not done.
            if (!RetryCounter.getInstance().isDone()) {
                recheckState(LocationPermissionRequestActivity.this);
            }
        }
    };
}
