/*
 * Runs the watch pairing flow on top of a bound MainService. It shows a search screen, takes the
 * watch that the search fragment reports and asks the service to pair with that watch's address.
 * It then registers phone and watch nodes and, on success, writes a default notification setup
 * before showing a result screen. Control moves through chained callbacks: connectionCallback
 * starts watchSearcher, whose searchResultCallback starts nodeRegisterHelper, whose
 * nodeRegisterCallback ends in configureNotificationFilters. The stage field records which screen
 * should be up, and wasPaused holds back fragment changes until onResume rebuilds the screen for
 * that stage. isRegistering decides whether onDestroy drops the service's connection.
 */
package com.hp.wearable_template_app.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.ActivityUtils;
import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import dfu.ble.BluetoothStateMonitor;
import app.ble.listener.ConnectionCallback;
import app.ble.status.ConnectError;
import app.config.notify.NotificationKeys;
import app.config.notify.NotificationSourceManager;
import app.filter.mode.ListMode;
import app.filter.mode.StrictnessMode;
import app.filter.rule.FilterKind;
import app.filter.rule.OverrideKind;
import app.data.SharedPreferencesHelper;
import app.net.model.RegNode;
import app.net.model.RegistrationStatus;
import app.timeout.LocaleHelper;
import app.timeout.ResourceResolver;
import app.model.FilterType;
import app.model.NotificationCategory;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.sync.FilterManager;
import app.sync.NodeRegisterHelper;
import app.sync.ScanResult2;
import app.sync.SourceGroup;
import app.sync.SystemAttributeReader;
import app.activity.ProfileDownloadTask;
import app.activity.ProgressListener;
import app.ui.base.LocationPermissionActivity;
import app.pairing.ui.PairingVideoFragment;
import app.pairing.ui.WatchResultFragment;
import app.pairing.ui.WatchSearchFragment;
import app.watch.notify.WatchNotificationSetup;
import app.util.LogHelper;

import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.ProfileConstant;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.login.LoginWithSocialActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ConnectYourWatchActivity extends LocationPermissionActivity implements WatchSearchFragment.SearchCallbacks, WatchResultFragment.ResultCallbacks {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. The show methods,
     * cancelSearch and the request handlers return early while it is null, so nothing is shown
     * before the bind completes.
     */
    public MainService mainService;
    public SystemAttributeReader watchSearcher;
    public NodeRegisterHelper nodeRegisterHelper;
    public BluetoothStateMonitor bluetoothStateHelper;
    public WatchNotificationSetup connectionHelper;
    /**
     * Last scan result passed to onWatchFound. onPairRequested and onRetryRequested read its model
     * short and device address, so a watch must have been found before either runs.
     */
    public ScanResult2 watchInfo;
    public WatchSearchFragment searchFragment;
    public PairingVideoFragment pairingFragment;
    /**
     * Names the screen that should be up. The show methods and configureNotificationFilters set it
     * even while paused, and onResume and cancelSearch switch on it.
     */
    public PairingStage stage = PairingStage.SEARCHING;
    /**
     * Set to true on connection and on accepted registration, and false on every failure path.
     * onDestroy keeps the service connection only while it is true, and in RESULT onResume uses it
     * to choose between the success screen and the failure path.
     */
    public boolean isRegistering = false;
    /**
     * Set when the connection drops during pairing. showSearchScreen and
     * configureNotificationFilters clear it, so it only affects a showPairingScreen that runs in
     * between.
     */
    public boolean pairingPending = false;
    /**
     * Model short from the scan result. It is passed to the service, to WatchConfig and to the
     * result fragment, and ActivityUtils.matches tests it when filters are built.
     */
    public short pairedModelId;
    /**
     * Comes from the SEARCH_ATTEMPTS extra, with 1 when the extra is absent, and is handed to each
     * new search fragment under the same key.
     */
    public int maxSearchAttempts;
    /**
     * Set in onPause and cleared only by onResume when it rebuilds a screen. While it is set, the
     * show methods and configureNotificationFilters update stage but change no fragments, and
     * profileListener skips the result screen.
     */
    public boolean wasPaused = false;
    /**
     * Registered anew on each onResume. When Bluetooth turns off it runs cancelSearch for the
     * current stage and then opens BluetoothOffActivity.
     */
    public BluetoothStateMonitor.BluetoothStateListener bluetoothListener =
            enabled -> {
                if (!enabled) {
                    cancelSearch();
                    startActivity(
                            new Intent(ConnectYourWatchActivity.this, BluetoothOffActivity.class));
                }
            };
    /**
     * Completion of watchSearcher, which connectionCallback.onConnected starts. On success it
     * starts node registration, passing 5000 and 3 as the helper's numeric arguments. If the
     * service or helper is null at that point, it only logs and the flow goes no further.
     */
    public SystemAttributeReader.ResultCallback searchResultCallback =
            new SystemAttributeReader.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        if (mainService != null && nodeRegisterHelper != null) {
                            nodeRegisterHelper.startup(
                                    mainService, ConnectYourWatchActivity.this, nodeRegisterCallback, 5000, 3);
                            return;
                        }
                        Log.e(
                                "ConnectYourWatchAct",
                                "registerWatchToServer.mMainService|mNodeRegHelper.null");
                    } else {
                        if (mainService != null) {
                            // Same three-step reset as the registration failure paths: drop the
                            // connection, send the reset message, then reinitialise the sync
                            // state.
                            mainService.clearConnection();
                            mainService.sendResetMessage();
                            mainService.initSyncState();
                        }
                        isRegistering = false;
                        // With the service still bound and the activity not paused, this shows the
                        // failure result screen, in view mode 1 or 2 depending on
                        // unsupportedModel.
                        configureNotificationFilters(false);
                    }
                }
            };
    /**
     * Picks one of three outcomes from the two node statuses. A watch status of Accepted or
     * AcceptedUpd is success. UnsuccessfulInternet on both nodes gives a network error dialog.
     * Anything else resets the service, then either logs out to the login screen or shows the
     * failure result. A null node is written as Rejected in the message text.
     */
    public NodeRegisterHelper.RegisterCallback nodeRegisterCallback =
            new NodeRegisterHelper.RegisterCallback() {
                @Override
                public void onResult(boolean success, RegNode phoneNodeReg, RegNode watchNodeReg) {
                    String msg = String.format("NodeRegisterHelper.RegisterNodeCallBack.onResult(PhoneNodeStatus=%s,WatchNodeStatus=%s)", new Object[]{phoneNodeReg != null ? phoneNodeReg.status : RegistrationStatus.Rejected, watchNodeReg != null ? watchNodeReg.status : RegistrationStatus.Rejected});

                    if (watchNodeReg != null
                            && (watchNodeReg.status.equals(RegistrationStatus.Accepted)
                            || watchNodeReg.status.equals(RegistrationStatus.AcceptedUpd))) {
                        // mainService is used here without a null check, so the service must still
                        // be bound when registration answers.
                        mainService.dataStorage.setSmartWatchNodeReference(watchNodeReg.ref);
                        isRegistering = true; // keeps the connection alive in onDestroy
                        configureNotificationFilters(true);

                    } else if (phoneNodeReg != null && watchNodeReg != null
                            && phoneNodeReg.status.equals(RegistrationStatus.UnsuccessfulInternet)
                            && watchNodeReg.status.equals(RegistrationStatus.UnsuccessfulInternet)) {
                        mainService.clearConnection();
                        mainService.sendResetMessage();
                        mainService.initSyncState();

                        isRegistering = false;
                        // The dialog's action goes back to the search screen instead of showing a
                        // result, which also sets stage back to SEARCHING.
                        ActivityUtils.showErrorDialog(
                                ConnectYourWatchActivity.this,
                                getString(R.string.login_webview_network_no_available),
                                getString(R.string.internet_error_title),
                                v -> ConnectYourWatchActivity.openSearchScreen(ConnectYourWatchActivity.this));

                    } else {
                        mainService.clearConnection();
                        mainService.sendResetMessage();
                        mainService.initSyncState();
                        isRegistering = false;
                        // Example: a watch status of None logs out of Facebook, marks step data
                        // for reset and restarts at LoginWithSocialActivity. Rejected, or a null
                        // watch node, shows the failure result instead.
                        if (watchNodeReg != null
                                && watchNodeReg.status.equals(RegistrationStatus.None)) {
                            com.facebook.login.LoginManager.getInstance().logOut();
                            mainService.markStepsDataReset();
                            Intent intent = new Intent();
                            // NEW_TASK together with CLEAR_TASK removes this activity and the rest
                            // of its task, so Back cannot return to pairing.
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.setClass(ConnectYourWatchActivity.this, LoginWithSocialActivity.class);
                            ConnectYourWatchActivity.this.startActivity(intent);

                        } else {
                            configureNotificationFilters(false);
                        }
                    }
                }
            };
    /**
     * Added to the profile download task only on the success path of configureNotificationFilters.
     * Each progress report that arrives while not paused brings up the success result screen, and
     * onComplete does nothing.
     */
    public ProgressListener profileListener =
            new ProgressListener() {
                @Override
                public void onProgress(String status) {
                    if (!wasPaused) {
                        ConnectYourWatchActivity.showResult(ConnectYourWatchActivity.this, true);
                    }
                }

                @Override
                public void onComplete(String status) {
                }
            };
    /**
     * Registered on the service for location provider changes in onServiceConnected and
     * unregistered in onDestroy. When location is off it opens the permission screen, which also
     * finishes this activity.
     */
    public BroadcastReceiver locationReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!ActivityUtils.isLocationEnabled(getContentResolver())) {
                        ConnectYourWatchActivity.openLocationPermission(
                                ConnectYourWatchActivity.this, context);
                    }
                }
            };
    public ServiceConnection mainServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The cast to MainService.LocalBinder requires the binder to come from
                    // MainService in this process.
                    mainService = ((MainService.LocalBinder) binder).mainService;
                    // The service is reset and its preferences cleared before the search screen is
                    // shown.
                    mainService.sendResetMessage();
                    mainService.clearPreferences();


                    mainService.registerReceiver(
                            locationReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
                    // Location must be on before searching. Otherwise this activity hands over to
                    // the permission screen and finishes, and no search screen is built.
                    if (!ActivityUtils.isLocationEnabled(getContentResolver())) {
                        ConnectYourWatchActivity.openLocationPermission(
                                ConnectYourWatchActivity.this, ConnectYourWatchActivity.this);
                    } else {
                        showSearchScreen();
                    }
                    // connectionHelper receives the service only after the bind, so it has none
                    // between onCreate and this point.
                    connectionHelper.service = mainService;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Removes the service from the fragments and from the notification setup so
                    // they stop holding the unbound instance.
                    mainService = null;
                    if (searchFragment != null) {
                        searchFragment.mainService = null;
                    }
                    if (pairingFragment != null) {
                        pairingFragment.mainService = null;
                    }
                    connectionHelper.service = null;
                }
            };
    /**
     * Added to the service by onPairRequested and removed in onDestroy. onBondChanged,
     * onDisconnected and onError post their work to the UI thread. onConnected starts
     * watchSearcher directly, passing 10000 and 5 as its numeric arguments.
     */
    public ConnectionCallback connectionCallback =
            new ConnectionCallback() {
                @Override
                public void onConnected(boolean success) {
                    isRegistering = true;
                    watchSearcher.start(mainService, searchResultCallback, 10000, 5);
                }

                @Override
                public void onBondChanged(boolean success) {
                    ConnectYourWatchActivity.this.runOnUiThread(
                            () -> ConnectYourWatchActivity.openPairingScreen(ConnectYourWatchActivity.this));
                }

                @Override
                public void onDisconnected() {
                    ConnectYourWatchActivity.this.runOnUiThread(
                            () -> {
                                // The flag stays set until the search or result screen is shown,
                                // so showLoading here and a later pairing screen work together.
                                pairingPending = true;
                                showLoading();
                            });
                }

                @Override
                public void onError(ConnectError err, int errCode) {
                    isRegistering = false;
                    // finishRegistration(false) leads to configureNotificationFilters(false),
                    // which shows the failure result.
                    runOnUiThread(() -> ConnectYourWatchActivity.finishRegistration(ConnectYourWatchActivity.this, false));
                }
            };
    public boolean unsupportedModel = false;

    /**
     * Static forwarders used from lambdas and anonymous classes; each one calls the matching
     * instance method on the given activity.
     */
    public static void openPairingScreen(ConnectYourWatchActivity activity) {
        activity.showPairingScreen();
    }

    public static void openSearchScreen(ConnectYourWatchActivity activity) {
        activity.showSearchScreen();
    }

    /**
     * A null activity raises NullPointerException before anything starts. NEW_TASK lets context be
     * a non-Activity context, and CLEAR_TOP removes activities above an existing permission screen
     * in the task. This activity is finished in every case.
     */
    public static void openLocationPermission(ConnectYourWatchActivity activity, Context context) {
        if (activity == null) {
            throw null;
        }
        Intent intent = new Intent(context, LocationPermissionRequestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        activity.finish();
    }

    public static void showResult(ConnectYourWatchActivity ctx, boolean success) {
        ctx.showResultScreen(success);
    }

    public static void finishRegistration(ConnectYourWatchActivity ctx, boolean success) {
        ctx.configureNotificationFilters(success);
    }

    /**
     * The helpers are built before the bind, so the connection callback can give connectionHelper
     * the service. The bind goes through the application context, and onDestroy unbinds through
     * the same context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_your_watch);
        ActivityUtils.setupActionBar(this, getString(R.string.pairing_navtitle), null, true);
        this.watchSearcher = new SystemAttributeReader();
        this.nodeRegisterHelper = new NodeRegisterHelper();
        this.connectionHelper = new WatchNotificationSetup(this);
        this.maxSearchAttempts = getIntent().getIntExtra("SEARCH_ATTEMPTS", 1);

        getApplicationContext().bindService(
                new Intent(this, MainService.class),
                this.mainServiceConnection,
                BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Runs first, even when the service never bound.
        this.connectionHelper.disconnect();
        // Listener removal happens only if the service connected. The connection is
        // dropped only when no registration is in progress and the watch is not yet enabled.
        if (this.mainService != null) {
            if (!isRegistering && !this.mainService.isWatchEnabled()) {
                this.mainService.clearConnection();
                this.mainService.sendResetMessage();
            }

            // Detaches every listener and receiver this activity placed on the service, so the
            // service stops calling into the destroyed activity.
            this.mainService.getCadenceSensor().removeListener(this.profileListener);
            this.mainService.unregisterReceiver(this.locationReceiver);
            this.mainService.removeBleCreateConnectionStatusListener(this.connectionCallback);
        }
        // Unbinds through the application context, matching the bind in onCreate.
        getApplicationContext().unbindService(this.mainServiceConnection);

        // Each helper is stopped and then set to null, and the null checks skip any helper already
        // released or never created.
        if (this.watchSearcher != null) {
            this.watchSearcher.stop();
            this.watchSearcher = null;
        }

        if (this.bluetoothStateHelper != null) {
            this.bluetoothStateHelper.unregister();
            this.bluetoothStateHelper = null;
        }

        if (this.nodeRegisterHelper != null) {
            this.nodeRegisterHelper.release();
            this.nodeRegisterHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The flag is not cleared again until onResume rebuilds a screen.
        this.wasPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering the earlier monitor first means only one Bluetooth listener is active
        // after repeated resumes.
        if (this.bluetoothStateHelper != null) {
            this.bluetoothStateHelper.unregister();
        }
        this.bluetoothStateHelper = new BluetoothStateMonitor();
        this.bluetoothStateHelper.register(this, this.bluetoothListener);
        // With Bluetooth off, wasPaused stays set, so the screen is rebuilt on a later resume once
        // Bluetooth is on.
        if (!this.bluetoothStateHelper.isBluetoothEnabled()) {
            startActivity(new Intent(this, BluetoothOffActivity.class));
        } else if (!this.connectionHelper.resume() && this.wasPaused) {
            this.wasPaused = false;
            // wasPaused is cleared before the switch because each show method does nothing while
            // it is set. Example: paused in PAIRING, then resumed with Bluetooth on and resume()
            // false: showPairingScreen now adds the pairing fragment.
            switch (this.stage) {
                case SEARCHING:
                    showSearchScreen();
                    break;
                case PAIRING:
                    showPairingScreen();
                    break;
                case RESULT:
                    // In RESULT this shows the success screen directly from isRegistering, without
                    // running the notification setup in configureNotificationFilters.
                    if (isRegistering) {
                        showResultScreen(true);
                    } else {
                        configureNotificationFilters(false);
                    }
            }
        }
    }

    /**
     * replace removes every fragment in frame_content, including pairing or result fragments added
     * on top. A new search fragment receives the attempt count and the service.
     */
    public final void showSearchScreen() {
        if (this.mainService == null) {
            return;
        }
        this.pairingPending = false;
        this.stage = PairingStage.SEARCHING;
        if (!this.wasPaused) {
            hideLoading();
            FragmentTransaction transac = getSupportFragmentManager().beginTransaction();
            Bundle args = new Bundle();
            args.putInt("SEARCH_ATTEMPTS", this.maxSearchAttempts);
            searchFragment = new WatchSearchFragment();
            searchFragment.setArguments(args);
            searchFragment.mainService = mainService;
            transac.replace(R.id.frame_content, searchFragment);
            transac.commit();
        }
    }

    /**
     * add stacks the pairing fragment over the existing content instead of replacing it.
     * commitAllowingStateLoss does not throw if the activity state has already been saved.
     */
    public final void showPairingScreen() {
        if (this.mainService == null) {
            return;
        }
        this.stage = PairingStage.PAIRING;
        if (!this.wasPaused) {
            if (!this.pairingPending) {
                // keep the loading view up while pairing is pending
                hideLoading();
            }
            pairingFragment = new PairingVideoFragment();
            pairingFragment.mainService = mainService;
            FragmentTransaction transac = getSupportFragmentManager().beginTransaction();
            transac.add(R.id.frame_content, pairingFragment);
            transac.commitAllowingStateLoss();
        }
    }

    /**
     * Example: success gives view mode 0, failure with unsupportedModel gives 2, and other
     * failures give 1. This method does not check wasPaused or the service, so its callers do
     * that. A null fragment manager raises NullPointerException.
     */
    public final void showResultScreen(boolean success) {
        int viewModeValue = success ? 0 : this.unsupportedModel ? 2 : 1;
        hideLoading();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            throw null;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        WatchResultFragment fragment = new WatchResultFragment();
        Bundle args = new Bundle();
        args.putInt("VIEW_MODE_SUCCESS", viewModeValue);
        args.putShort("paired_watch_model_id", this.pairedModelId);
        fragment.setArguments(args);
        transaction.add(R.id.frame_content, fragment);
        transaction.commit();
    }

    /**
     * In SEARCHING, a found watch is cancelled and anything else takes the default back handling.
     * With no search fragment yet, Back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (this.stage == PairingStage.SEARCHING) {
            if (searchFragment != null) {
                if (searchFragment.watchFound) {
                    cancelSearch();
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            // In PAIRING or RESULT, Back never leaves the activity from here. cancelSearch returns
            // to searching, or does nothing in RESULT when the watch is already enabled.
            cancelSearch();
        }
    }

    /**
     * Repeats the pairing request for the last found watch without adding connectionCallback
     * again, since only onPairRequested adds it. It needs watchInfo from onWatchFound.
     */
    @Override
    public void onRetryRequested() {
        if (this.mainService == null) {
            return;
        }
        showLoading();
        this.pairedModelId = this.watchInfo.getDataShort();
        String address = this.watchInfo.device.getAddress();
        this.mainService.setWatchModelId(this.pairedModelId);
        this.mainService.dataStorage.setBtAddress(address);
        this.mainService.requestPairing(address);
    }

    @Override
    public void onPairRequested() {
        if (this.mainService == null) {
            return;
        }
        showLoading();
        // The callback is registered before requestPairing, and the model id and address are
        // stored in the service before the request is made.
        this.mainService.addBleCreateConnectionStatusListener(this.connectionCallback);
        this.pairedModelId = this.watchInfo.getDataShort();
        String address = this.watchInfo.device.getAddress();
        this.mainService.setWatchModelId(this.pairedModelId);
        this.mainService.dataStorage.setBtAddress(address);
        this.mainService.requestPairing(address);
    }

    public final void cancelSearch() {
        if (this.mainService == null) {
            return;
        }
        // SEARCHING rebuilds the search fragment. PAIRING rebuilds it and then drops the
        // connection.
        switch (this.stage) {
            case SEARCHING:
                showSearchScreen();
                break;
            case PAIRING:
                // cancel the pairing and resume searching
                showSearchScreen();
                this.mainService.clearConnection();
                this.mainService.sendResetMessage();
                break;
            // Example: in RESULT with the watch enabled nothing happens. With it not enabled, the
            // stored address becomes empty and the model 0 before searching again.
            case RESULT:
                if (!this.mainService.isWatchEnabled()) {
                    this.mainService.clearConnection();
                    this.mainService.sendResetMessage();
                    this.mainService.dataStorage.setBtAddress("");
                    this.mainService.setWatchModelId((short) 0);
                    showSearchScreen();
                }
        }
    }

    /**
     * Stores the model id again when the service is bound, then passes finish as the callback to
     * connectionHelper.connect.
     */
    @Override
    public void onNextRequested() {
        showLoading();
        if (this.mainService != null) {
            this.mainService.setWatchModelId(this.pairedModelId);
        }
        this.connectionHelper.connect(ConnectYourWatchActivity.this::finish);
    }

    /**
     * Scans WatchConfig.INSTANCE.modelIds linearly for the advertised model short. An unsupported
     * model goes straight to the failure result in view mode 2 and logs an analytics event. A
     * supported model only records its image index.
     */
    @Override
    public void onWatchFound(ScanResult2 result) {
        this.watchInfo = result;
        short model = this.watchInfo.getDataShort();

        boolean isSupported = false;
        for (short id : WatchConfig.INSTANCE.modelIds) {
            if (id == model) {
                isSupported = true;
                break;
            }
        }
        if (!isSupported) {
            this.unsupportedModel = true;
            // Stored so the result fragment receives the unsupported model's id.
            this.pairedModelId = this.watchInfo.getDataShort();

            // show the unsupported-model result screen
            this.configureNotificationFilters(false);

            Analytics.INSTANCE.logEvent(this, AnalyticsEvent.WATCH_BAD_MODEL);
            return;
        }
        this.unsupportedModel = false;

        short modelId = watchInfo.getDataShort();
        ResourceResolver instance = ResourceResolver.getInstance();
        int index = instance.indexOf(modelId);

        // Store the image index persistently
        SharedPreferencesHelper prefsHelper = mainService.dataStorage.storage.sharedPreferencesHelper;
        // mainService is dereferenced above without a check, so the service must be bound. The
        // index is written under watchImageIndex first. If the helper or its preferences are null,
        // the LogHelper error is thrown and the runtime index is left unchanged.
        if (prefsHelper != null) {
            SharedPreferences preferences = prefsHelper.preferences;
            if (preferences != null) {
                preferences.edit().putInt("watchImageIndex", index).apply();
            } else {
                throw LogHelper.createError("DataService", "SharedPreferencesHelper, setWatchImageIndex() mSharedPreferences is null", "DataService SharedPreferencesHelper, setWatchImageIndex() mSharedPreferences is null");
            }
        } else {
            throw LogHelper.createError("DataService", "DataStorage, setWatchImageIndex() mSharedPreferencesHelper is null", "DataService DataStorage, setWatchImageIndex() mSharedPreferencesHelper is null");
        }

        // Update runtime value
        instance.setIndex(index);
    }

    /**
     * Moves to RESULT. Unless paused, it shows the failure screen or, on success, builds the
     * default notification setup and starts the profile download whose progress shows the success
     * screen. While paused only stage and pairingPending change.
     */
    public final void configureNotificationFilters(boolean success) {
        if (this.mainService == null) {
            return;
        }
        this.pairingPending = false;
        this.stage = PairingStage.RESULT;
        if (!this.wasPaused) {
            if (success) {
                // configure notification filters
                WatchConfig.INSTANCE.loadWatchModel(
                        this, pairedModelId, LocaleHelper.getInstance().isUsLocale());
                // The app settings are reset to defaults and saved after the watch model for
                // pairedModelId is loaded.
                AppSettings settings = new AppSettings(getApplicationContext());
                settings.resetDefaults();
                settings.save();

                ArrayList<SourceGroup> enabledCallGroups = new ArrayList<>();
                ArrayList<SourceGroup> enabledCategories = new ArrayList<>();
                // Both branches enable call and messaging. Where ActivityUtils.matches(pairedModelId) holds, only
                // incoming calls go into the call groups and Messaging moves to the categories.
                if (!ActivityUtils.matches(pairedModelId)) {
                    enabledCallGroups.add(SourceGroup.AllCall);
                    enabledCallGroups.add(SourceGroup.Messaging);
                } else {
                    enabledCallGroups.add(SourceGroup.IncomingCall);
                    enabledCategories.add(SourceGroup.Messaging);
                }
                // Favorites, Email, Social and Others are enabled as categories for every model.
                enabledCategories.add(SourceGroup.Favorites);
                enabledCategories.add(SourceGroup.Email);
                enabledCategories.add(SourceGroup.Social);
                enabledCategories.add(SourceGroup.Others);

                FilterManager filtMgr = FilterManager.getInstance(this);
                MainService service = this.mainService;
                // The filter store is reset and the service's category and calendar filters are
                // cleared, so the setup below starts from empty filters.
                filtMgr.store.reset();
                filtMgr.groups = enabledCallGroups;
                service.clearFilter(FilterType.CATEGORY_FILTER.code);
                service.clearFilter(FilterType.CALENDAR_FILTER.code);
                NotificationSourceManager mgr = NotificationSourceManager.getInstance();
                Context ctx = filtMgr.context;
                // throw null raises NullPointerException when the manager instance is missing. The
                // same check repeats before later uses, and preferences written before a failed
                // check stay applied.
                if (mgr == null) {
                    throw null;
                }
                // Turns on the call surrogate switch, then the SMS surrogate switch, in the
                // notification_settings preferences.
                ctx.getSharedPreferences("notification_settings", 4).edit().putBoolean("call_surrogate_enabled", true).apply();
                NotificationSourceManager sourceManager = NotificationSourceManager.getInstance();
                Context settingsContext = filtMgr.context;
                if (sourceManager == null) {
                    throw null;
                }
                settingsContext.getSharedPreferences("notification_settings", 4).edit().putBoolean("sms_surrogate_enabled", true).apply();
                // Both maps key a package name or notification key to a numeric code stored as a
                // string. The lists are walked in the order dialer, SMS, messenger, email, social,
                // so a package in two lists keeps the later code. Example: a package in both the
                // dialer and email lists ends with category 3, not 2.
                HashMap<String, String> categoryMap = new HashMap();
                HashMap<String, String> priorityMap = new HashMap();
                Iterator packageIterator = NotificationSourceManager.getInstance().getDialerPackages(filtMgr.context).iterator();

                String defaultCategory;
                String defaultPriority;
                while (packageIterator.hasNext()) {
                    defaultCategory = (String) packageIterator.next();
                    defaultPriority = Integer.toString(2);
                    categoryMap.put(defaultCategory, defaultPriority);
                    defaultPriority = Integer.toString(3);
                    priorityMap.put(defaultCategory, defaultPriority);
                }

                packageIterator = NotificationSourceManager.getInstance().getSmsPackages(filtMgr.context).iterator();

                while (packageIterator.hasNext()) {
                    defaultCategory = (String) packageIterator.next();
                    defaultPriority = Integer.toString(6);
                    categoryMap.put(defaultCategory, defaultPriority);
                    defaultPriority = Integer.toString(3);
                    priorityMap.put(defaultCategory, defaultPriority);
                }

                packageIterator = NotificationSourceManager.getInstance().getMessengerPackages(filtMgr.context).iterator();

                while (packageIterator.hasNext()) {
                    defaultCategory = (String) packageIterator.next();
                    defaultPriority = Integer.toString(6);
                    categoryMap.put(defaultCategory, defaultPriority);
                    defaultPriority = Integer.toString(3);
                    priorityMap.put(defaultCategory, defaultPriority);
                }

                packageIterator = NotificationSourceManager.getInstance().getEmailPackages(filtMgr.context).iterator();

                while (packageIterator.hasNext()) {
                    defaultCategory = (String) packageIterator.next();
                    defaultPriority = Integer.toString(3);
                    categoryMap.put(defaultCategory, defaultPriority);
                    defaultPriority = Integer.toString(3);
                    priorityMap.put(defaultCategory, defaultPriority);
                }

                packageIterator = NotificationSourceManager.getInstance().getSocialPackages(filtMgr.context).iterator();

                while (packageIterator.hasNext()) {
                    defaultCategory = (String) packageIterator.next();
                    defaultPriority = Integer.toString(11);
                    categoryMap.put(defaultCategory, defaultPriority);
                    defaultPriority = Integer.toString(3);
                    priorityMap.put(defaultCategory, defaultPriority);
                }

                // Unclassified packages get a priority entry only and no category entry.
                packageIterator = NotificationSourceManager.getInstance().getUnclassifiedPackages(filtMgr.context).iterator();

                while (packageIterator.hasNext()) {
                    defaultCategory = (String) packageIterator.next();
                    defaultPriority = Integer.toString(3);
                    priorityMap.put(defaultCategory, defaultPriority);
                }

                if (NotificationSourceManager.getInstance() == null) {
                    throw null;
                }

                // The three fixed keys are added after the package loops, so they replace any
                // package entry with the same key.
                defaultCategory = Integer.toString(240);
                categoryMap.put(NotificationKeys.INCOMING_CALL, defaultCategory);
                if (NotificationSourceManager.getInstance() == null) {
                    throw null;
                }

                defaultCategory = Integer.toString(241);
                categoryMap.put(NotificationKeys.MISSED_CALL, defaultCategory);
                if (NotificationSourceManager.getInstance() == null) {
                    throw null;
                }

                defaultCategory = Integer.toString(242);
                categoryMap.put(NotificationKeys.SMS, defaultCategory);
                // The category map is stored with mode STRICT and 255 as the CATEGORY default.
                filtMgr.store.overrideModes.put(OverrideKind.CATEGORY, StrictnessMode.STRICT);
                filtMgr.store.overrideValues.put(OverrideKind.CATEGORY, categoryMap);
                defaultCategory = Integer.toString(255);
                filtMgr.store.overrideDefaults.put(OverrideKind.CATEGORY, defaultCategory);
                if (NotificationSourceManager.getInstance() == null) {
                    throw null;
                }

                // Incoming calls get priority 5, and missed calls and SMS get 3. The map is stored
                // with mode STRICT and 3 as the PRIORITY default.
                defaultCategory = Integer.toString(5);
                priorityMap.put(NotificationKeys.INCOMING_CALL, defaultCategory);
                if (NotificationSourceManager.getInstance() == null) {
                    throw null;
                }

                defaultCategory = Integer.toString(3);
                priorityMap.put(NotificationKeys.MISSED_CALL, defaultCategory);
                if (NotificationSourceManager.getInstance() == null) {
                    throw null;
                }

                defaultCategory = Integer.toString(3);
                priorityMap.put(NotificationKeys.SMS, defaultCategory);
                filtMgr.store.overrideModes.put(OverrideKind.PRIORITY, StrictnessMode.STRICT);
                filtMgr.store.overrideValues.put(OverrideKind.PRIORITY, priorityMap);
                defaultCategory = Integer.toString(3);
                filtMgr.store.overrideDefaults.put(OverrideKind.PRIORITY, defaultCategory);
                // Each enabled category adds its code to the service's category filter, and
                // Favorites also sets the contact list mode to DISABLED. applyFilterChanges then
                // pushes the collected category filter once.
                Iterator categoryIterator = enabledCategories.iterator();

                while (categoryIterator.hasNext()) {
                    SourceGroup group = (SourceGroup) categoryIterator.next();
                    switch (group) {
                        case AllCall:
                        case IncomingCall:
                        case MissedCall:
                            service.addFilter(FilterType.CATEGORY_FILTER.code, NotificationCategory.CALL.code);
                            break;
                        case Messaging:
                            service.addFilter(FilterType.CATEGORY_FILTER.code, NotificationCategory.MESSAGING.code);
                            break;
                        case Calendar:
                            service.addFilter(FilterType.CATEGORY_FILTER.code, NotificationCategory.CALENDAR.code);
                            break;
                        default:
                            break;
                        case Favorites:
                            service.addFilter(FilterType.CATEGORY_FILTER.code, NotificationCategory.FAVORITES.code);
                            filtMgr.store.filterModes.put(FilterKind.CONTACT, ListMode.DISABLED);
                            break;
                        case Email:
                            service.addFilter(FilterType.CATEGORY_FILTER.code, NotificationCategory.EMAIL.code);
                            break;
                        case Social:
                            service.addFilter(FilterType.CATEGORY_FILTER.code, NotificationCategory.SOCIAL.code);
                            break;
                        case Others:
                            service.addFilter(FilterType.CATEGORY_FILTER.code, NotificationCategory.OTHERS.code);
                    }
                }

                service.applyFilterChanges(FilterType.CATEGORY_FILTER.code);
                // The package whitelist starts with this app's own package and grows from
                // enabledCallGroups. Example: without a matching model the groups are AllCall and
                // Messaging, giving the call keys, the messenger packages and the SMS key. With a
                // match, only INCOMING_CALL is added.
                HashSet<String> categoriesToFilter = new HashSet();
                categoriesToFilter.add(filtMgr.context.getPackageName());
                Iterator groupIterator = enabledCallGroups.iterator();

                // The loop leaves only through the block below, once the iterator is exhausted.
                // That block stores and commits the whitelist and runs the rest of the setup a
                // single time before break.
                while (true) {
                    if (!groupIterator.hasNext()) {
                        filtMgr.store.filterLists.put(FilterKind.PACKAGE, categoriesToFilter);
                        filtMgr.store.filterModes.put(FilterKind.PACKAGE, ListMode.WHITELIST);
                        filtMgr.store.commit();
                        mgr = NotificationSourceManager.getInstance();
                        ctx = filtMgr.context;
                        if (mgr == null) {
                            throw null;
                        }

                        // Turns off three change-notification sync switches in
                        // notification_settings.
                        ctx.getSharedPreferences("notification_settings", 4).edit().putBoolean("filter_change_notification_sync_enabled", false).apply();
                        sourceManager = NotificationSourceManager.getInstance();
                        settingsContext = filtMgr.context;
                        if (sourceManager == null) {
                            throw null;
                        }

                        settingsContext.getSharedPreferences("notification_settings", 4).edit().putBoolean("listener_change_notification_sync_enabled", false).apply();
                        sourceManager = NotificationSourceManager.getInstance();
                        settingsContext = filtMgr.context;
                        if (sourceManager == null) {
                            throw null;
                        }

                        settingsContext.getSharedPreferences("notification_settings", 4).edit().putBoolean("connection_change_notification_sync_enabled", false).apply();
                        // Applies priority 3 to Messaging and 1 to Email, Social and Others
                        // asynchronously.
                        filtMgr.applyPriorityAsync(SourceGroup.Messaging, 3);
                        filtMgr.applyPriorityAsync(SourceGroup.Email, 1);
                        filtMgr.applyPriorityAsync(SourceGroup.Social, 1);
                        filtMgr.applyPriorityAsync(SourceGroup.Others, 1);
                        // profileListener is added before the download starts, so a progress
                        // report from that download can show the success screen.
                        this.mainService.getCadenceSensor().addListener(this.profileListener);
                        ProfileDownloadTask profilDownload =
                                this.mainService.getCadenceSensor();
                        ProfileConstant.DataScope scope = ProfileConstant.DataScope.Preference;
                        // The download starts only when the task's status is known. It uses the
                        // Preference data scope and passes 250L as launchStart's numeric argument;
                        // when the status is unknown, nothing is launched here.
                        if (!profilDownload.isUnknownStatus()) {
                            profilDownload.setArgs(
                                    null, ProfileConstant.parseDataScope(scope), null);
                            profilDownload.launchStart("", 250L);
                        }
                        break;
                    }

                    SourceGroup category = (SourceGroup) groupIterator.next();
                    switch (category) {
                        case AllCall:
                            categoriesToFilter.addAll(NotificationSourceManager.getInstance().getCallKeys());
                            break;
                        case Messaging:
                            categoriesToFilter.addAll(NotificationSourceManager.getInstance().getMessengerPackages(filtMgr.context));
                            if (NotificationSourceManager.getInstance() == null) {
                                throw null;
                            }

                            // After adding the SMS key, Messaging falls through to the Calendar
                            // and default break.
                            categoriesToFilter.add(NotificationKeys.SMS);
                        case Calendar:
                        default:
                            break;
                        case Email:
                            categoriesToFilter.addAll(NotificationSourceManager.getInstance().getEmailPackages(filtMgr.context));
                            break;
                        case Social:
                            categoriesToFilter.addAll(NotificationSourceManager.getInstance().getSocialPackages(filtMgr.context));
                            break;
                        case Others:
                            categoriesToFilter.addAll(NotificationSourceManager.getInstance().getUnclassifiedPackages(filtMgr.context));
                            break;
                        case IncomingCall:
                            if (NotificationSourceManager.getInstance() == null) {
                                throw null;
                            }

                            categoriesToFilter.add(NotificationKeys.INCOMING_CALL);
                            break;
                        case MissedCall:
                            if (NotificationSourceManager.getInstance() == null) {
                                throw null;
                            }

                            categoriesToFilter.add(NotificationKeys.MISSED_CALL);
                    }
                }
            } else {
                // Failure path: view mode 1, or 2 when the model is unsupported.
                this.showResultScreen(false);
            }
        }
    }

    /**
     * Stages of the pairing screen. onResume and cancelSearch switch on them, and only RESULT also
     * depends on isRegistering or isWatchEnabled.
     */
    public enum PairingStage {
        SEARCHING,
        PAIRING,
        RESULT
    }
}
