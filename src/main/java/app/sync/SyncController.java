/*
 * Runs a watch configuration pass as a state machine: one Runnable, syncTask, is posted on the
 * main-thread Handler and acts on the current SyncState. Each step registers its listener through
 * updateListeners and sends its command through MainService. The two acknowledged steps also post
 * a 5-second timeout, which their listener cancels before choosing the next state and reposting
 * syncTask. State and retryCount are shared by the task and every callback. A pass starts from
 * Idle via startSync or startWatchSync and ends in SyncCompleted or SyncFailed, which notify
 * SyncListeners, unregister all step listeners and return to Idle.
 */
package app.sync;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.LogHelper;
import app.ble.listener.EntryListener;
import app.data.SharedPreferencesHelper;
import app.device.cmd.BaseObj;
import app.settings.WatchConfig;
import app.activity.ProgressListener;
import app.activity.RetryTask;
import app.worldclock.WorldClockController;
import app.worldclock.callback.SyncStateListener;
import app.worldclock.service.WorldClockSyncService;

import com.hp.controller.MainService;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class SyncController {

    private static final String TAG = "SyncAllConfigService";

    /**
     * Receives onSyncFinished at the end of a pass; the constructor puts the first entry here.
     */
    public List<SyncListener> listeners;
    /**
     * May be null; both start methods refuse to begin a pass without it, and the watch steps skip
     * sending their command when it is missing.
     */
    public MainService service;
    /**
     * Bound to the main looper, so syncTask and the callback bodies it posts run one at a time on
     * the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The current step; Idle means no pass is running and is the only state in which a start
     * request is accepted.
     */
    public SyncState state = SyncState.Idle;

    /**
     * Taken from WorldClockController in the constructor; when null, the world clock step is
     * passed over.
     */
    public WorldClockSyncService worldClockManager;
    /**
     * Counts syncTask runs within the current retried step; each advance resets it to 0, and the
     * sixth run in the same step fails the pass.
     */
    public int retryCount = 0;

    /**
     * The runnable will be post delayed when start sync other configs.
     * When the related callback receives a response, the pending run is removed there.
     * In short, the run(...) will be run, only when delay completed.
     */
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            // Removes the listener for the current state before acting, so each retry registers it
            // afresh; for states without a listener this does nothing.
            updateListeners(false, state);

            switch (state) {
                default:
                case Idle:
                    break;

                case EnableWatch: {
                    // Example: with no reply, runs 1 to 5 each send the enable command and wait 5
                    // s, and run 6 sees retryCount 6 and fails, so a silent watch fails the pass
                    // after about 25 seconds.
                    retryCount++;
                    String.format("-Retry count: %d/%d", retryCount, 5);

                    // Max retry 5 times
                    if (retryCount > 5) {
                        Log.e(TAG, "Reach max retry number.");
                        retryCount = 0;
                        state = SyncState.SyncFailed;
                        // Posting instead of falling through lets the SyncFailed branch run as its
                        // own task after this one returns.
                        handler.post(syncTask);
                    } else {
                        if (service != null) {
                            if (service.isBleConnected()) {
                                updateListeners(true, SyncState.EnableWatch);
                                service.setSystemConfig((byte) 4, (byte) 1);
                            } else {
                                Log.e(TAG, "Device not connected. Ignore.");
                                // The disconnect is not reported here; the delayed post below
                                // still runs, and the SyncFailed branch handles it 5 seconds
                                // later.
                                state = SyncState.SyncFailed;
                            }
                        }
                        // The timeout for this step. If watchListener gets a reply first it
                        // removes this post; otherwise syncTask reruns the step. With a null
                        // service no command is sent and the step just repeats until the retry
                        // limit.
                        handler.postDelayed(syncTask, 5000L);
                    }
                    break;
                }

                case SetTimeConfig: {
                    retryCount++;
                    String.format("--Retry count: %d/%d", retryCount, 5);

                    // Max retry 5 times
                    if (retryCount > 5) {
                        Log.e(TAG, "Reach max retry number.");
                        retryCount = 0;
                        state = SyncState.SyncFailed;
                        handler.post(syncTask);
                    } else {
                        if (service != null) {
                            if (service.isBleConnected()) {
                                updateListeners(true, SyncState.SetTimeConfig);
                                // The outcome is reported to timeConfigListener, which the
                                // updateListeners call just above registered on the same motion
                                // sensor object.
                                service.getMotionSensor().launchStart("", 500L);
                            } else {
                                Log.e(TAG, "Device not connected. Ignore.");
                                state = SyncState.SyncFailed;
                            }
                        }
                        // Timeout for the time step, cancelled by timeConfigListener once a status
                        // other than SentWait arrives.
                        handler.postDelayed(syncTask, 5000L);
                    }
                    break;
                }

                case SetDateFormat: {
                    retryCount++;
                    String.format("---Retry count: %d/%d", retryCount, 5);

                    // Max retry 5 times
                    if (retryCount > 5) {
                        Log.e(TAG, "Reach max retry number.");
                        retryCount = 0;
                        state = SyncState.SyncFailed;
                        handler.post(syncTask);
                    } else {
                        // This step has no reply listener. When connected, it calls
                        // updateBatteryWarning and moves straight to SyncCalendar with a fresh
                        // retry count. Otherwise it waits 5 seconds and tries again, failing on
                        // the sixth run.
                        if (service != null && service.isBleConnected()) {
                            service.updateBatteryWarning();

                            retryCount = 0;
                            state = SyncState.SyncCalendar;
                            handler.post(syncTask);
                        } else {
                            if (service != null) {
                                Log.e(TAG, "Device not connected.");
                            }
                            handler.postDelayed(syncTask, 5000L);
                        }
                    }
                    break;
                }

                // The calendar, world clock and preference steps post no timeout and do not use
                // retryCount. Apart from a disconnect or a missing world clock manager, only their
                // listener callback moves the run forward.
                case SyncCalendar: {
                    // When the WatchConfig flag for a step is off, that step is passed over at
                    // once to the next one.
                    if (WatchConfig.INSTANCE.supportsCalendar) {
                        if (service != null) {
                            if (service.isBleConnected()) {
                                updateListeners(true, SyncState.SyncCalendar);
                                // Starts the calendar transfer; calendarListener, registered by
                                // the call above, reports its end.
                                service.toggleNotificationListener();
                            } else {
                                Log.e(TAG, "Device not connected. Ignore.");
                                state = SyncState.SyncFailed;
                                handler.post(syncTask);
                            }
                        }
                    } else {
                        state = SyncState.SyncWorldClock;
                        handler.post(syncTask);
                    }
                    break;
                }

                case SyncWorldClock: {
                    if (WatchConfig.INSTANCE.supportsWorldClock) {
                        if (service != null) {
                            if (service.isBleConnected()) {
                                updateListeners(true, SyncState.SyncWorldClock);

                                if (worldClockManager != null) {
                                    // The clock list is read here on the main thread and then
                                    // handed to startSync on the manager's own handler;
                                    // lastSyncTime is stamped before the transfer begins.
                                    List worldClocks = worldClockManager.selectAllWorldClocks();
                                    worldClockManager.lastSyncTime = System.currentTimeMillis();
                                    worldClockManager.handler.post(() -> worldClockManager.startSync(worldClocks));
                                } else {
                                    // Without a manager there is nothing to send and no callback
                                    // would come, so the step is skipped.
                                    state = SyncState.SyncPreference;
                                    handler.post(syncTask);
                                }
                            } else {
                                Log.e(TAG, "Device not connected. Ignore.");
                                state = SyncState.SyncFailed;
                                handler.post(syncTask);
                            }
                        }
                    } else {
                        state = SyncState.SyncPreference;
                        handler.post(syncTask);
                    }
                    break;
                }

                case SyncPreference: {
                    if (WatchConfig.INSTANCE.supportsPreference) {
                        if (service != null) {
                            if (service.isBleConnected()) {
                                updateListeners(true, SyncState.SyncPreference);

                                PreferenceSyncService preferenceSyncService = service.getStepTracker();
                                // The object from getStepTracker is the PreferenceSyncService; its
                                // startSync runs on its own handler, and its result arrives at
                                // preferenceListener.
                                preferenceSyncService.handler.post(preferenceSyncService::startSync);
                            } else {
                                Log.e(TAG, "Device not connected. Ignore.");
                                state = SyncState.SyncFailed;
                                handler.post(syncTask);
                            }
                        }
                    } else {
                        state = SyncState.SyncCompleted;
                        handler.post(syncTask);
                    }
                    break;
                }

                case SyncCompleted: {
                    // The installed versionCode is stored only on a completed pass; a failed pass
                    // leaves the stored value as it was.
                    setAppVersionCode();
                    notifyListeners(SyncController.this, true);
                    // Clears the listeners of every step, not just the last one, before returning
                    // to Idle so that a new pass can start.
                    unregisterListeners();
                    retryCount = 0;
                    state = SyncState.Idle;
                    break;
                }

                case SyncFailed: {
                    Log.e(TAG, "===== Sync all config failed =====");
                    // Listeners get false, but the pass is torn down the same way as on success.
                    notifyListeners(SyncController.this, false);
                    unregisterListeners();
                    retryCount = 0;
                    state = SyncState.Idle;
                    break;
                }
            }
        }
    };

    /**
     * Acknowledgement for the enable command; replies arriving in any other state are ignored.
     */
    public EntryListener watchListener = new EntryListener() {
        @Override
        public void onReceive(BaseObj response) {
            if (state == SyncState.EnableWatch) {
                // Cancels the pending timeout first, so syncTask is not rerun for this step while
                // the reply is being handled.
                handler.removeCallbacks(syncTask);

                // The state change is done in a handler post, so it is ordered with syncTask on
                // the main thread whichever thread onReceive is called on.
                handler.post(() -> {
                    retryCount = 0;
                    if (response.success) {
                        state = SyncState.SetTimeConfig;
                        updateListeners(false, SyncState.EnableWatch);
                        if (service != null) {
                            // Only a successful enable reports the sync as under way to the
                            // service.
                            service.updateSyncState(true);
                        }
                    } else {
                        state = SyncState.SyncFailed;
                    }
                    handler.post(syncTask);
                });
            }
        }
    };

    public ProgressListener timeConfigListener = new ProgressListener() {
        @Override
        public void onProgress(String status) {
            // SentWait only says the command went out; the outcome follows.
            if (state == SyncState.SetTimeConfig && RetryTask.statusFromName(status) != RetryTask.DownloadStatus.SentWait) {
                handler.removeCallbacks(syncTask);

                // Any final status, success or not, consumes the timeout and resets retryCount, so
                // a failure here is not retried but ends the pass.
                handler.post(() -> {
                    retryCount = 0;
                    // Only the status at position 5 means the time config was applied
                    if (RetryTask.statusFromName(status).ordinal() != 5) {
                        state = SyncState.SyncFailed;
                    } else {
                        state = SyncState.SetDateFormat;
                        updateListeners(false, SyncState.SetTimeConfig);
                    }
                    handler.post(syncTask);
                });
            }
        }

        @Override
        public void onComplete(String msg) {
            // The acknowledged time arrives here as Success.
            onProgress(msg);
        }
    };

    /**
     * A failed calendar, world clock or preference sync is logged and skipped. Only EnableWatch
     * and SetTimeConfig, or a lost connection, can fail the run.
     */
    public CalendarSyncHelper.SyncListener calendarListener = success -> {
        // The three optional-step listeners share one pattern: they ignore calls outside their own
        // state, cancel any pending syncTask post, and then advance on the main thread whatever
        // the result.
        if (state == SyncState.SyncCalendar) {
            handler.removeCallbacks(syncTask);

            handler.post(() -> {
                // Even if calendar sync fails,
                // we also goto next task (sync world clock).
                if (!success) {
                    Log.e(TAG, "Calendar sync failed. Ignore this task.");
                }

                state = SyncState.SyncWorldClock;
                // The listener is removed explicitly because the next syncTask run calls
                // updateListeners with the new state and would not touch it.
                updateListeners(false, SyncState.SyncCalendar);
                handler.post(syncTask);
            });
        }
    };

    public SyncStateListener worldClockListener = success -> {
        if (state == SyncState.SyncWorldClock) {
            handler.removeCallbacks(syncTask);

            handler.post(() -> {
                if (!success) {
                    Log.e(TAG, "World Clock sync failed. Ignore this task.");
                }

                state = SyncState.SyncPreference;
                // As with the calendar step, this removes the world clock listener before syncTask
                // moves on to the preference step.
                updateListeners(false, SyncState.SyncWorldClock);
                handler.post(syncTask);
            });
        }
    };

    public app.sync.SyncListener preferenceListener = success -> {
        if (state == SyncState.SyncPreference) {
            handler.removeCallbacks(syncTask);

            handler.post(() -> {
                if (!success) {
                    Log.e(TAG, "Preference sync failed. Ignore this task.");
                }

                // A finished preference sync always completes the pass, even when success is
                // false.
                state = SyncState.SyncCompleted;
                updateListeners(false, SyncState.SyncPreference);
                handler.post(syncTask);
            });
        }
    };

    /**
     * Starts with the given SyncListener as the only entry in a new list; more can be added to the
     * public list later.
     */
    public SyncController(MainService service, SyncListener listener) {
        this.service = service;
        listeners = new ArrayList<>();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // This can be null. The world clock step is then skipped.
        worldClockManager = WorldClockController.getInstance(service).dao;
    }

    /**
     * Returns to Idle without removing a pending syncTask or any registered listener. A leftover
     * syncTask run then finds Idle and does nothing, and the step listeners ignore calls outside
     * their state.
     */
    public void reset() {
        retryCount = 0;
        state = SyncState.Idle;
    }

    /**
     * Removes the listeners of all steps, whether or not this pass added them. The world clock
     * listener goes through removeListenerLater.
     */
    public final void unregisterListeners() {
        if (service != null) {
            service.removeDeviceListener((byte) 15, watchListener);
            service.getMotionSensor().removeListener(timeConfigListener);
            service.removeCalendarListener(calendarListener);
            service.getStepTracker().removeListener(preferenceListener);
        }

        if (worldClockManager != null) {
            worldClockManager.removeListenerLater(worldClockListener);
        }
    }

    public void startSync() {
        // The Idle check runs on the main thread, so it cannot interleave with syncTask. This
        // entry point skips EnableWatch and begins at SetTimeConfig.
        handler.post(() -> {
            if (state == SyncState.Idle && service != null) {
                state = SyncState.SetTimeConfig;
                handler.post(syncTask);
            } else {
                Log.e(TAG, "Ignore sync request. Sync process is running.");
            }
        });
    }

    /**
     * Unlike startSync, this checks and sets state on the calling thread, and it begins at
     * EnableWatch so the full sequence runs.
     */
    public void startWatchSync() {
        if (state == SyncState.Idle && service != null) {
            state = SyncState.EnableWatch;
            handler.post(syncTask);
        } else {
            Log.e(TAG, "Ignore sync request. Sync process is running.");
        }
    }

    public static void notifyListeners(SyncController controller, boolean success) {
        // Each listener is called in list order on the current thread, which is the main thread
        // when syncTask calls it.
        if (!controller.listeners.isEmpty()) {
            for (SyncListener listener : controller.listeners) {
                listener.onSyncFinished(success);
            }
        }
    }

    /**
     * Adds or removes the single listener that belongs to the given step. Steps without a case,
     * such as SetDateFormat, SyncCompleted and SyncFailed, fall to default and do nothing, and the
     * method returns early when there is no service.
     */
    public final void updateListeners(boolean add, SyncState state) {
        if (service == null) {
            return;
        }

        switch (state) {
            case Idle: {
                // We don't use this
                break;
            }

            case EnableWatch: {
                if (add) {
                    service.addDeviceListener((byte) 15, watchListener);
                } else {
                    service.removeDeviceListener((byte) 15, watchListener);
                }
                break;
            }

            case SetTimeConfig: {
                if (add) {
                    service.getMotionSensor().addListener(timeConfigListener);
                } else {
                    service.getMotionSensor().removeListener(timeConfigListener);
                }
                break;
            }

            case SyncCalendar: {
                if (add) {
                    if (service.calendarSyncManager == null) {
                        // The calendar helper is created on first use and kept on the service for
                        // later passes.
                        service.calendarSyncManager = new CalendarSyncHelper(service);
                    }
                    CalendarSyncHelper calendarSyncManager = service.calendarSyncManager;
                    try {
                        // The membership check reads the helper's list here, while the add runs
                        // later on the helper's handler. A ConcurrentModificationException from
                        // that read is caught, and the listener is then not added on this call.
                        if (!calendarSyncManager.listeners.contains(calendarListener)) {
                            calendarSyncManager.handler.post(() -> calendarSyncManager.addListener(calendarListener));
                        }
                        calendarSyncManager.listeners.contains(calendarListener);
                    } catch (ConcurrentModificationException e) {
                        e.getMessage();
                    }
                } else {
                    service.removeCalendarListener(calendarListener);
                }
                break;
            }

            case SyncWorldClock: {
                if (worldClockManager != null) {
                    if (add) {
                        // This is posted to the manager's handler before syncTask posts startSync
                        // there, so on a single-thread handler the listener is in place before the
                        // transfer begins.
                        worldClockManager.handler.post(() -> worldClockManager.addListener(worldClockListener));
                    } else {
                        worldClockManager.removeListenerLater(worldClockListener);
                    }
                }
                break;
            }

            case SyncPreference: {
                if (add) {
                    service.getStepTracker().addListener(preferenceListener);
                } else {
                    service.getStepTracker().removeListener(preferenceListener);
                }
                break;
            }

            default:
                break;
        }
    }

    private void setAppVersionCode() {
        // Stays 0 if the package lookup fails, and 0 is then stored.
        int versionCode = 0;
        try {
            PackageInfo pInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferencesHelper helper = service.dataStorage.storage.sharedPreferencesHelper;
        // A missing helper or preferences object is thrown as an error rather than skipped; since
        // this runs inside syncTask before notifyListeners, listeners are not told of the result
        // in that case.
        if (helper == null) {
            throw LogHelper.createError("DataService",
                    "DataStorage, setAppVersionCode() mSharedPreferencesHelper is null",
                    "DataService DataStorage, setAppVersionCode() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            throw LogHelper.createError("DataService",
                    "SharedPreferencesHelper, setAppVersionCode() mSharedPreferences is null",
                    "DataService SharedPreferencesHelper setAppVersionCode() mSharedPreferences is null");
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit().putInt("AppVersionCode", versionCode).apply();
    }

    public interface SyncListener {
        void onSyncFinished(boolean success);
    }

    /**
     * Listed in pass order. startSync enters at SetTimeConfig and startWatchSync at EnableWatch;
     * the syncTask switch, not the ordinal, decides each next step.
     */
    public enum SyncState {
        EnableWatch,
        SetTimeConfig,
        SetDateFormat,

        SyncCalendar,
        SyncWorldClock,
        SyncPreference,

        SyncCompleted,
        SyncFailed,

        Idle
    }

}
