/*
 * Keeps the user on a reconnect screen, bound to MainService, until the watch answers or the user
 * chooses to forget it. When the service binds, a device listener is registered. Any reply through
 * that listener clears the loading indicator and the pending timeout, then opens
 * ConnectYourWatchActivity. The forget button asks the service to drop a live BLE connection and
 * arms a 10 second timeout. If that timeout fires, or no link was up to begin with, the device is
 * disconnected, reset and its preferences are cleared, and a dialog then leads to the connect
 * screen. The fields `service`, `handler` and `timeoutTask` are shared by these paths, and every
 * use of `service` first checks it for null because binding is asynchronous.
 */
package com.hp.wearable_template_app.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import app.timeout.ResourceResolver;
import app.ui.base.LocationPermissionActivity;
import app.ui.dialog.AlertPopup;
import app.ble.listener.EntryListener;
import app.device.cmd.BaseObj;
import app.util.ActivityUtils;
import dfu.ble.NormalModeController;
import app.ble.controller.DeviceController;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

public class ReconnectWatchActivity extends LocationPermissionActivity {

    /**
     * Set when the binding delivers the service and reset to null on disconnect, so it is null
     * until onServiceConnected runs.
     */
    public MainService service;
    /**
     * Created in onCreate before binding starts, so it already exists when the forget flow posts
     * `timeoutTask` and when the listener cancels it.
     */
    public Handler handler;

    public ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder){

            MainService.LocalBinder b = (MainService.LocalBinder)binder;
            service = b.getService();
            if (service!=null) {
                // Registered under byte key 35; onDestroy removes it with the same key, and the
                // two must stay equal or the listener outlives the screen.
                service.addDeviceListener((byte) 35, connectionListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
        }

    };
    public EntryListener connectionListener = new EntryListener() {
        @Override
        public void onReceive(BaseObj data) {
            // Cancelling `timeoutTask` here stops the forget dialog from appearing after a reply
            // has already arrived within the 10 second window.
            runOnUiThread(() -> {

                hideLoading();
                handler.removeCallbacks(timeoutTask);
            });
            leaveToConnect(ReconnectWatchActivity.this);
        }
    };
    /**
     * Runs only if no listener reply cancelled it first; it does the same cleanup as the
     * not-connected branch of onForgetDeviceClick, then asks the user to confirm.
     */
    public Runnable timeoutTask = () -> {
        cleanupService();
        hideLoading();

        showForgetDialog();
    };

    public static void leaveToConnect(ReconnectWatchActivity package_target){
        package_target.openConnectYourWatch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconnect_watch);

        ImageView ivWatchPicture = findViewById(R.id.imageview_watch);


        ActivityUtils.setupActionBar(this, getString(R.string.pairing_navtitle), null, false);


        handler = new Handler();
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, MainService.class);
        getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        //set watch picture
        ResourceResolver rr = ResourceResolver.getInstance();
        // A result of 0 is not a valid resource id, so the layout's own picture is kept in that
        // case.
        int imageResId = rr.getDrawableId("_background", rr.index, getPackageName());
        if (imageResId != 0) {
            ivWatchPicture.setImageResource(imageResId);
        }
    }

    @Override
    public void onDestroy(){

        super.onDestroy();
        // The listener is removed and the timeout cancelled only if a service was delivered, but
        // the unbind below always runs.
        if (service!=null){
            if (handler!=null) {
                handler.removeCallbacks(timeoutTask);
            }
            service.removeDeviceListener((byte) 35, connectionListener);
        }
        //unbind
        getApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed(){
        //back navigation is disabled on this screen
    }

    /**
     * If the service is not bound yet, the tap does nothing. With a live link the screen shows
     * loading, clears the connection and waits 10000 ms; a reply within that time navigates away,
     * and otherwise `timeoutTask` runs. Without a link, cleanup and the dialog happen at once.
     */
    public void onForgetDeviceClick(View v){
        if(service!=null){
            if (service.isBleConnected()) {
                showLoading();
                service.clearConnection();
                handler.postDelayed(timeoutTask, 10000);
            }else{
                cleanupService();

                //show popup
                showForgetDialog();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // A null adapter means the device has no Bluetooth; both that case and a disabled adapter
        // open BluetoothOffActivity without finishing this screen, so the check repeats on return.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null){
            if(!adapter.isEnabled()) {

                Intent goToBtOffIntent = new Intent();
                goToBtOffIntent.setClass(this, BluetoothOffActivity.class);
                startActivity(goToBtOffIntent);
            }
        }else/* bluetooth not supported*/{

            Intent goToBtOffIntent = new Intent();
            goToBtOffIntent.setClass(this, BluetoothOffActivity.class);
            startActivity(goToBtOffIntent);
        }
    }

    /**
     * Clean up:preferences and services
     */
    public final void cleanupService(){
        //disconnect and stop ble communication
        if(service != null){
            DeviceController devController = service.controller;
            if (devController!=null){
                // The cast requires the service's controller to be a NormalModeController; the
                // disconnect is posted to its mainHandler so it runs on that handler's thread.
                NormalModeController controller = (NormalModeController) devController;
                controller.mainHandler.post(() -> controller.disconnect());
            }
            service.sendResetMessage();

            //remove preferences
            service.clearPreferences();
        }
    }

    /**
     * Clears the forget flag on the service before navigating, then finishes so this screen is not
     * left beneath the connect screen.
     */
    public final void openConnectYourWatch(){

        if (service!=null){
            service.setForgetWatch(false);
        }
        Intent connectYourWatch = new Intent();
        connectYourWatch.setClass(this, ConnectYourWatchActivity.class);
        startActivity(connectYourWatch);
        finish();
    }

    //Show alert dialog for forget device notification
    public final void showForgetDialog(){

        //show popup
        final AlertPopup popup = new AlertPopup(this);
        popup.setTitle(getString(R.string.forget_device_title));
        popup.setContent(getString(R.string.forget_device_description));
        final String okStr = getString(R.string.btn_OK);
        popup.setButtons(okStr, view -> {

            popup.dialog.cancel();

            openConnectYourWatch();

        }, null, null);
        popup.show();
    }
}
