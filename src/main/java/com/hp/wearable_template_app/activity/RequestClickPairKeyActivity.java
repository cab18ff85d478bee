/*
 * Shows a pairing video while the watch pairs, then closes itself once a connection is reported.
 * When MainService binds, a connection-status listener is registered and a PairingVideoFragment is
 * added with a direct reference to the service. A successful connection starts a watch sync unless
 * one is already running, and then finishes the screen. Back and the action-bar arrow both drop
 * the pending connection and restart sync tasks before normal back handling, and onDestroy removes
 * the listener and unbinds.
 */
package com.hp.wearable_template_app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ble.listener.ConnectionCallback;
import app.ble.status.ConnectError;
import app.pairing.ui.PairingVideoFragment;
import app.sync.SyncController;
import app.ui.base.LocationPermissionActivity;
import app.util.ActivityUtils;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

/**
 * Shows the pairing video while the watch pairs and finishes once connected.
 */
public class RequestClickPairKeyActivity extends LocationPermissionActivity {

    public MainService service;
    public PairingVideoFragment pairKeyFragment;
    public ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MainService.LocalBinder b = (MainService.LocalBinder)binder;
            service = b.getService();
            if (service!=null){
                // The listener is registered before the fragment is built, so a connection
                // reported during fragment setup is still received.
                service.addBleCreateConnectionStatusListener(pairListener);

                // add a new pairing video fragment
                pairKeyFragment = new PairingVideoFragment();
                // The fragment shares this service reference; onServiceDisconnected clears it
                // there as well so the fragment does not keep a stale service.
                pairKeyFragment.mainService = service;

                FragmentManager fragManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragManager.beginTransaction();
                // The fragment is added only after binding succeeds, so the video area stays empty
                // until the service is available.
                transaction.add(R.id.frame_pairing_fragment, pairKeyFragment);
                transaction.commit();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name){
            service = null;
            if (pairKeyFragment != null) {
                pairKeyFragment.mainService = null;
            }
        }
    };

    public ConnectionCallback pairListener = new ConnectionCallback() {
        @Override
        public void onConnected(boolean bonded) {
            if (service!=null) {
                // Skipping the call when a sync is already running avoids starting a second one;
                // startWatchSync is posted to the sync controller's own handler, so it runs on
                // that thread.
                if (!service.getIsSyncing()) {
                    //trigger sync
                    SyncController syncController = service.getSyncManager();
                    syncController.handler.post(() -> syncController.startWatchSync());
                }
            }

            //finish this screen on the UI thread
            runOnUiThread(() -> RequestClickPairKeyActivity.this.finishActivity());
        }

        @Override
        public void onDisconnected() {
            // A disconnect only shows the loading indicator; the screen stays open and waits for
            // another connection.
            showLoading();
        }

        @Override
        public void onError(ConnectError error, int status) {}

        @Override
        public void onBondChanged(boolean bonded) {
        }
    };

    @Override
    public void onBackPressed() {

        // Steps run in this order: drop the pending connection, disconnect the device, then
        // restart background sync tasks. The back dispatch below runs even when no service is
        // bound.
        if (service!=null){
            service.clearConnection();
            service.disconnectDevice();
            service.startSyncTasks();
        }

        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_click_pair_key);

        // The action-bar arrow goes through onBackPressed, so it gets the same connection cleanup
        // as the system back button.
        ActivityUtils.setupActionBar(this, getString(R.string.pairing_navtitle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }, true);

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, MainService.class);
        getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Listener removal happens only if binding delivered a service; the unbind always. This
        // runs before super.onDestroy.
        if (service != null) {
            service.removeBleCreateConnectionStatusListener(pairListener);
        }
        getApplicationContext().unbindService(serviceConnection);
        super.onDestroy();
    }

    public void finishActivity(){

        finish();
    }
}
