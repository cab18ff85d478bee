/*
 * A debug screen that binds to MainService and, once connected, shows two node ids built from the
 * app context, the device identifier and the service data. Each id can be copied to the clipboard.
 * The binding lives from onCreate until onDestroy.
 */
package com.hp.wearable_template_app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import app.net.model.NodeIds;
import app.settings.WatchConfig;
import app.ui.base.BaseActivity;

import app.util.ActivityUtils;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

public class DebugActivity extends BaseActivity {

    public TextView deviceNodeIdView;
    public TextView watchNodeIdView;

    public ServiceConnection serviceConnection;
    public MainService mainService;

    /**
     * The connection is created in the constructor. The views it writes to are looked up in
     * onCreate before bindService is called, so they are set before any callback arrives.
     */
    public DebugActivity() {
        this.serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                MainService.LocalBinder baseBinder = (MainService.LocalBinder) binder;
                mainService = baseBinder.getService();

                // Both ids are computed once, at connection time. A later reconnect recomputes
                // them.
                deviceNodeIdView.setText(NodeIds.makeNodeId(mainService.getApplicationContext(), WatchConfig.INSTANCE));
                watchNodeIdView.setText(NodeIds.makeWatchNodeId(mainService.getDeviceIdentifier(), mainService.getServiceData(), WatchConfig.INSTANCE));
            }

            public void onServiceDisconnected(ComponentName arg0) {
                mainService = null;
            }
        };
    }

    /**
     * Copies whatever text is currently shown, which is the layout's text until the service
     * connects.
     */
    public void onCopyDeviceNodeIdClick(View v) {
        String text = deviceNodeIdView.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        ActivityUtils.showToast(getApplicationContext(), "Copied to clipboard");
    }

    public void onCopyWatchNodeIdClick(View v) {
        String text = watchNodeIdView.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        ActivityUtils.showToast(getApplicationContext(), "Copied to clipboard");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        ActivityUtils.setupActionBar(this, "DEBUG", null, true);

        deviceNodeIdView = (TextView) findViewById(R.id.device_nodeid);
        watchNodeIdView = (TextView) findViewById(R.id.watch_nodeid);

        Intent intent = new Intent(this, MainService.class);
        // The application context is used to bind, so the unbind in onDestroy must use it too,
        // with the same connection object.
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The binding made in onCreate is released whether or not the service is connected.
        // mainService becomes null after a disconnect, but the binding remains.
        Context context = getApplicationContext();
        context.unbindService(serviceConnection);
        mainService = null;

        super.onDestroy();
    }
}
