/*
 * Shows a full-screen splash while it starts the main service in the foreground and binds to it,
 * then chooses the next screen from the service's state. The start Intent carries three prebuilt
 * notifications as extras and is reused for the bind. Navigation waits on two flags that can be
 * set in either order: serviceReady, set by the decommission check callback after binding, and
 * delayElapsed, set by a 2000 ms task posted in onStart. Whichever flag is set second calls
 * proceedToNextScreen. That method opens an activity and finishes, or hands control to the terms
 * loader or the watch notification setup helper.
 */
package com.hp.wearable_template_app.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.util.ActivityUtils;
import app.decommission.DecommissionController;
import app.ui.base.BaseActivity;
import app.permissions.NotificationChannels;
import app.watch.notify.WatchNotificationSetup;

import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.NotificationListenerMonitorService;
import com.hp.wearable_template_app.activity.login.LoginWithSocialActivity;

/**
 * Full-screen splash screen.
 *
 * Starts the main service in the foreground, binds to it and moves on to the next screen once
 * the service is ready and the minimum splash exposure time has elapsed.
 */
public class SplashActivity extends BaseActivity {

    // Bound main service, null while disconnected
    public MainService service;

    /**
     * Created in onCreate. It receives the bound service in onServiceConnected and loses it in
     * onServiceDisconnected, and is driven from onResume, onDestroy and the watch-setup branch of
     * proceedToNextScreen.
     */
    public WatchNotificationSetup startupHelper;

    // Set once the service is bound and the startup check callback has run
    public boolean serviceReady;

    // Indicates that minimum splash screen exposure time has elapsed
    public boolean delayElapsed;

    /**
     * Replaced with a new Handler on each onStart and null before the first one, which is why
     * onBackPressed and onStop check it before removing timeoutTask.
     */
    public Handler handler;

    /**
     * Bound through the application context in onCreate and unbound in onDestroy. The binder is
     * cast to MainService.LocalBinder, so it expects the in-process binder.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            MainService.LocalBinder binder = (MainService.LocalBinder)iBinder;
            service = binder.getService();
            startupHelper.service = service;

            // Readiness is marked only when the decommission check reports back, not on bind
            // itself. If the 2000 ms delay has already run, navigation happens here; otherwise
            // timeoutTask triggers it later.
            DecommissionController.getInstance().checkDecommission(() -> {
                serviceReady = true;
                if (delayElapsed) {
                    proceedToNextScreen();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            startupHelper.service = null;
        }
    };

    /**
     * Second half of the two-flag gate: it marks the minimum delay as done and navigates only if
     * the service side is already ready.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            delayElapsed = true;
            if (serviceReady) {
                proceedToNextScreen();
            }
        }
    };

    /**
     * Notifications built here post to CHANNEL_WATCH and reopen this activity when tapped.
     * onCreate uses this for the connected and not-connected texts handed to MainService.
     */
    public final Notification createNotification(String contentTitle, String contentText) {
        Intent notificationIntent = new Intent(this, SplashActivity.class);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_WATCH")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0));
        return builder.build();
    }

    @Override
    public void onBackPressed() {
        // Cancels the pending delay so that backing out cannot trigger navigation afterwards.
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full-screen window without a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The title and full-screen window settings are applied before super.onCreate and
        // setContentView, because a window feature has to be requested before content is added.
        super.onCreate(savedInstanceState);
        startService(new Intent(this, NotificationListenerMonitorService.class));

        // Notification channels exist only from API 26. They are created before the notifications
        // that name CHANNEL_WATCH are built below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.createNotificationChannel(this, "CHANNEL_UPDATES", 3);
            NotificationChannels.createNotificationChannel(this, "CHANNEL_WATCH", 2);
            NotificationChannels.createNotificationChannel(this, "CHANNEL_ACTIVITY", 3);
            NotificationChannels.createNotificationChannel(this, "dfu", 3);
        }
        setContentView(R.layout.activity_splash);
        // Both gates start false on every creation, so a new instance waits for both the bind and
        // the delay again.
        serviceReady = false;
        delayElapsed = false;
        startupHelper = new WatchNotificationSetup(this);

        // Request the watch connection service on
        Intent mainServiceIntent = new Intent(this, MainService.class);
        // The action and the three notification extras below are for MainService, and the same
        // Intent is then used both to start it and to bind to it.
        mainServiceIntent.setAction("com.hp.action.startforeground");

        Notification foregroundServiceNotificationConnected = createNotification(
                getApplicationContext().getString(R.string.foreground_service_notification_title),
                getApplicationContext().getString(
                        R.string.foreground_service_notification_connected));
        Notification foregroundServiceNotificationNotConnected = createNotification(
                getApplicationContext().getString(R.string.foreground_service_notification_title),
                getApplicationContext().getString(
                        R.string.foreground_service_notification_not_connected));

        mainServiceIntent.putExtra(
                "foreground_service_notification_connected",
                foregroundServiceNotificationConnected);
        mainServiceIntent.putExtra(
                "foreground_service_notification_not_connected",
                foregroundServiceNotificationNotConnected);

        String title = getApplicationContext().getString(R.string.foreground_service_notification_title);
        String text = getApplicationContext().getString(R.string.foreground_service_notification_bluetooth_off);
        // Unlike the other two, this notification opens the system Bluetooth settings when tapped,
        // so it is built inline instead of through createNotification.
        Intent notificationIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_WATCH")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0));
        Notification btOffNotification = builder.build();

        mainServiceIntent.putExtra(
                "foreground_service_notification_bluetooth_off", btOffNotification);

        // Starting the service before binding keeps it running after this activity unbinds in
        // onDestroy. The bind goes through the application context to match that unbind.
        ContextCompat.startForegroundService(this, mainServiceIntent);
        getApplicationContext()
                .bindService(mainServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        startupHelper.disconnect();
        // The connection was registered by bindService in onCreate, so it is unbound here even
        // if the service has not connected yet.
        getApplicationContext().unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        startupHelper.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Minimum splash exposure before moving on
        handler = new Handler();
        // Posted on each onStart and removed in onStop, so returning to the screen restarts the
        // full 2000 ms wait. serviceReady is kept, so the timeout alone then navigates.
        handler.postDelayed(timeoutTask, 2000);
    }

    @Override
    public void onStop() {
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
        super.onStop();
    }

    /**
     * Fills the destination Intent and starts it based on the state of the bound service.
     */
    public final void proceedToNextScreen() {
        // Reached only after serviceReady is true, that is after onServiceConnected has set
        // service, so service is read without a null check.
        AccessToken token = service.getAccessToken();
        final String address = service.getBtAddress();
        // Registered needs a token object with a non-null token value. Paired needs a non-empty
        // Bluetooth address, so an empty string counts as not paired.
        boolean isRegistered = token != null && token.getAccessToken() != null;
        boolean isPaired = address != null && !address.isEmpty();
        Intent nextIntent = null;

        // Stand-alone or offline mode with a paired, set-up watch goes straight to home.
        if (isPaired && service.isWatchEnabled() && service.isDataLogging() && !DecommissionController.getInstance().isNormalMode()) {
            // This early exit comes before the terms, login and location checks. In non-normal
            // mode, a paired watch that is enabled and logging goes home even if those checks
            // would otherwise redirect.
            nextIntent = new Intent();
            nextIntent.setClass(SplashActivity.this, HomeActivity.class);
            startActivity(nextIntent);
            finish();
            return;
        }

        // The remaining branches are tried in order and the first match wins. In this one
        // nextIntent stays null, so nothing is started or finished here, and the loaded terms go
        // to the service's onLegalDocsChecked.
        if (isRegistered && service.isLegalDocsUpdateRequired()) {
            final MainService svc = service;
            svc.getTermsController().loadTerms(result -> svc.onLegalDocsChecked(result));
        } else if (!isRegistered && DecommissionController.getInstance().isNormalMode()) {
            nextIntent = new Intent();
            nextIntent.setClass(SplashActivity.this, LoginWithSocialActivity.class);
        } else if (!ActivityUtils.isLocationEnabled(getContentResolver())) {
            nextIntent = new Intent();
            nextIntent.setClass(SplashActivity.this, LocationPermissionRequestActivity.class);
        } else if (!isPaired) {
            // An unpaired watch in normal mode goes to watch connection. Otherwise the terms are
            // loaded first, and LegalDocumentsActivity opens from the callback, which also
            // finishes this activity.
            if (DecommissionController.getInstance().isNormalMode()) {
                nextIntent = new Intent();
                nextIntent.setClass(SplashActivity.this, ConnectYourWatchActivity.class);
            } else {
                service.getTermsController().loadTerms((result) -> {
                    Intent legalDocsIntent = new Intent();
                    legalDocsIntent.setClass(SplashActivity.this, LegalDocumentsActivity.class);
                    startActivity(legalDocsIntent);
                    finish();
                });
                return; //early return, resumed asynchronously by the callback
            }
        } else if (service.isForgetWatchPending()) {
            // A pending forget-watch request takes precedence over the enabled and logging checks
            // below.
            nextIntent = new Intent();
            nextIntent.setClass(SplashActivity.this, ReconnectWatchActivity.class);
        } else if (!service.isWatchEnabled() || !service.isDataLogging()) {
            // A paired watch that is disabled or not logging is handed to the setup helper, whose
            // callback finishes this activity. Nothing is started here.
            startupHelper.connect(() -> finish());
            return;
        } else {
            nextIntent = new Intent();
            nextIntent.setClass(SplashActivity.this, HomeActivity.class);
        }

        // nextIntent is still null only after the legal-docs branch, which leaves this activity
        // open.
        if (nextIntent != null) {
            startActivity(nextIntent);
            finish();
        }
    }
}
