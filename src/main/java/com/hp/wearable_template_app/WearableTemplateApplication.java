/*
 * Application start-up: loads the app settings and feeds them to the locale and resource helpers,
 * then starts Firebase, Facebook and the security provider. It binds to MainService for as long as
 * the process runs. Once the service connects, it is handed to the decommission controller and a
 * brand-URL request is sent. A lifecycle listener rebinds whenever an activity is created while
 * the service is unbound. It also counts activity starts and stops, tracks whether a login screen
 * is showing, and relaunches the static pendingIntent on ordinary screens.
 */
package com.hp.wearable_template_app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import app.brand.AppContextHolder;
import app.brand.BrandUrlCallback;
import app.brand.BrandUrlService;
import app.timeout.LocaleHelper;
import app.timeout.ResourceResolver;
import app.timeout.RetryCounter;
import app.decommission.DecommissionController;
import app.settings.WatchConfig;

import com.facebook.FacebookSdk;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.hp.controller.MainService;
import com.hp.wearable_template_app.activity.LegalDocumentsActivity;
import com.hp.wearable_template_app.activity.SplashActivity;
import com.hp.wearable_template_app.activity.login.LoginWithEmailActivity;
import com.hp.wearable_template_app.activity.login.LoginWithSocialActivity;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WearableTemplateApplication extends MultiDexApplication {
    /**
     * Set on every activity start, and true only when that activity is one of the two login
     * screens.
     */
    public static boolean onLoginScreen = false;
    /**
     * Volatile because the connection callbacks write it and lifecycle callbacks read it to decide
     * whether to bind again.
     */
    public volatile boolean serviceBound = false;

    /**
     * An intent to replay; onActivityStarted launches it whenever a screen other than splash,
     * login or legal starts.
     */
    public static Intent pendingIntent = null;

    /**
     * The debug builds' crash handler: logs an uncaught exception, then hands it to the handler
     * that was in place before.
     */
    public Thread.UncaughtExceptionHandler crashHandler = null;

    @Override public void onCreate() {
        super.onCreate();
        // the app's settings (assets/settings.properties): the cloud's addresses, the watch's UUIDs
        WatchConfig.INSTANCE.loadSettings(this);
        // the cloud requests' location header and the localized help pages read these
        LocaleHelper.getInstance().context = this;
        LocaleHelper.getInstance().locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // each watch model of the settings, named m<id>, finds its own videos and images
        // (<file>_<id>) or the no-model ones
        ResourceResolver resolver = ResourceResolver.getInstance();
        resolver.context = this;
        resolver.codes = WatchConfig.INSTANCE.modelIds;
        resolver.names = new String[resolver.codes.length];
        // Each model id becomes a name prefixed with "m", so ids {3, 7} give names {"m3", "m7"},
        // index-aligned with codes.
        for (int i = 0; i < resolver.codes.length; i++) {
            resolver.names[i] = "m" + resolver.codes[i];
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseApp.initializeApp(this);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // 300000 ms, a five-minute analytics session timeout.
        firebaseAnalytics.setSessionTimeoutDuration(300000L);
        FacebookSdk.sdkInitialize(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleListener());

        // onCreate fails if the crash handler is already set. It is assigned just below, and only
        // for debuggable builds.
        if (crashHandler != null) {
            throw new IllegalStateException("install already called");
        }
        // the crash handler is only installed for debuggable builds
        Context applicationContext = getApplicationContext();
        PackageManager packageManager = applicationContext.getPackageManager();
        boolean debuggable = false;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(), 0);
            // If the package lookup fails, the build is treated as not debuggable and no handler
            // is installed.
            debuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (PackageManager.NameNotFoundException e) {
            debuggable = false;
        }
        if (debuggable) {
            // The earlier default handler is captured so the new one can log first and then pass
            // the crash on, keeping whatever behaviour that handler provided.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            crashHandler = (thread, throwable) -> {
                Log.e(getLogTag(), "uncaught exception in " + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        ProviderInstaller.installIfNeededAsync(this, new AppContextHolder(this));

        // BIND_AUTO_CREATE starts MainService if needed. The callbacks arrive later on
        // serviceConnection.
        bindService(new Intent(this, MainService.class),
                serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate() {
        // Releases the binding made in onCreate through the same connection object.
        unbindService(serviceConnection);

        super.onTerminate();
    }

    public static String getLogTag() {
        return "WearableApplication";
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes MainService returns its LocalBinder, meaning the binding is to the
            // in-process service.
            MainService.LocalBinder service = (MainService.LocalBinder) binder;
            getLogTag();
            String message = "application service connected: " + name;
            serviceBound = true;
            MainService mainService = service.getService();
            //connect decommission controller with service
            DecommissionController.getInstance().setService(mainService);

            // Runs on every (re)connection, so each reconnect issues a fresh brand-URL request.
            configureBrand(mainService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            getLogTag();
            String message = "application service DISconnected: " + name;
            serviceBound = false;
        }
    };

    /**
     * Builds a Retrofit client for the configured base URL with Gson parsing. It queues the
     * brand-URL call asynchronously, and the response goes to BrandUrlCallback along with this
     * application and the connected service.
     */
    private void configureBrand(final MainService mainService) {
        // the host of the brand-URL list (settings.properties)
        final String BASE_URL = WatchConfig.INSTANCE.brandBaseUrl;

        //Call service to get brand url
        BrandUrlService brandUrlService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build()
                .create(BrandUrlService.class);

        brandUrlService.getBrandUrls().enqueue(new BrandUrlCallback(this, mainService));
    }

    public class ActivityLifecycleListener implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Restores the binding after a disconnect, using the same connection object, so
            // onServiceConnected runs again and resets serviceBound.
            if (!serviceBound) {
                //connect to service if needed
                WearableTemplateApplication.this.bindService(new Intent(WearableTemplateApplication.this, MainService.class),
                        serviceConnection, BIND_AUTO_CREATE);

            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Paired with recordCompletion in onActivityStopped, so each visible activity adds one
            // start and one completion.
            RetryCounter.getInstance().recordStart();

            onLoginScreen = activity.getClass().equals(LoginWithEmailActivity.class) || activity.getClass().equals(LoginWithSocialActivity.class);

            // pendingIntent is not reset here, so it is launched again on each qualifying start
            // until other code sets it back to null.
            if (pendingIntent != null &&
                    !activity.getClass().equals(SplashActivity.class) &&
                    !activity.getClass().equals(LoginWithEmailActivity.class) &&
                    !activity.getClass().equals(LoginWithSocialActivity.class) &&
                    !activity.getClass().equals(LegalDocumentsActivity.class)) {
                startActivity(pendingIntent);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            RetryCounter.getInstance().recordCompletion();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            getLogTag();
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity outState, Bundle outPersistentState) {

        }
    }
}
