package com.hp.wearable_template_app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hp.android.notificationsdk.listener.ListenerService;

/**
 * Keeps ListenerService bound while the user allows it to read notifications. On every start, and
 * whenever the listener announces NOT_RUNNING, it asks the system to bind the listener again if it
 * is not running. Sticky, so the check runs again when the system restarts the process.
 */
public class NotificationListenerMonitorService extends Service {

    public BroadcastReceiver listenerStoppedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ensureListenerBound();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(listenerStoppedReceiver,
                new IntentFilter("com.hp.android.notificationserver.listener.NOT_RUNNING"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureListenerBound();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listenerStoppedReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing while the listener runs or while notification access is not granted (the
     * system would not bind it then). Before API 24 there is no rebind request, so the component
     * is switched off and on, which makes the system bind it again.
     */
    public final void ensureListenerBound() {
        if (ListenerService.running
                || !NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
            return;
        }
        ComponentName listener = new ComponentName(this, ListenerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationListenerService.requestRebind(listener);
        } else {
            PackageManager packageManager = getPackageManager();
            packageManager.setComponentEnabledSetting(listener,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(listener,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
