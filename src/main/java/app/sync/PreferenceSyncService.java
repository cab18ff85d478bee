/*
 * Pushes phone-side settings (brightness, clock format, do-not-disturb, activity tracking and
 * daily step goal) to a watch over BLE and tells SyncListeners whether it worked. syncRunnable is
 * a state machine posted on a main-looper Handler. It runs the step named by syncState, registers
 * that step's response listener through sendSyncCommand, sends the command and re-posts itself
 * after 5 s as a timeout. The three EntryListener fields receive device replies; each cancels the
 * pending timeout, moves syncState on and re-posts the runnable. startSync walks every step in
 * order, while each per-setting method runs one step and then completes. Only one sync runs at a
 * time: a request made while syncState is not Idle is refused with a failure notice.
 */
package app.sync;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ble.listener.EntryListener;
import app.device.cmd.BaseObj;
import app.settings.AppSettings;
import app.settings.WatchConfig;

import com.hp.controller.MainService;

import java.util.ArrayList;
import java.util.List;

public class PreferenceSyncService {
    /**
     * Bound to the main looper. syncRunnable, reply handling and listener additions all run on it.
     */
    public Handler handler;
    public MainService service;
    /**
     * Reloaded at the start of every sync, so unsaved in-memory edits are dropped before the
     * requested value is applied.
     */
    public AppSettings preferences;
    public List<SyncListener> listeners;

    /**
     * True only during a startSync run. It decides whether a finished step moves on to the next
     * step or ends in SyncCompleted.
     */
    public boolean autoSync = false;
    /**
     * Counts sends of the current step and is reset by every reply and by resetSync. With no
     * reply, sends 1 to 5 each wait 5 s, and the sixth run fails the sync after about 25 s.
     */
    public int retryCount = 0;
    /**
     * Idle means no sync is running. Every other value marks a sync as busy.
     */
    public SyncState syncState;

    /**
     * The first five values are the steps in full-sync order. SyncFailed and SyncCompleted end a
     * sync and return it to Idle.
     */
    public enum SyncState {
        SyncBrightness,
        SyncClockFormat,
        SyncDoNotDisturb,
        SyncActivityTracking,
        SyncActivityGoal,
        SyncFailed,
        SyncCompleted,
        Idle
    }

    public Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // Unregisters the current step's reply listener before it is re-added on send, so a
            // retry never registers it twice. sendSyncCommand does nothing for SyncFailed,
            // SyncCompleted and Idle.
            sendSyncCommand(false, syncState);
            switch (syncState) {
                case SyncBrightness:
                    // In a full sync a step whose feature id is missing is skipped at once to the
                    // next step. A single-setting sync of a missing feature id fails, except the
                    // goal's, which is then kept on the phone only.
                    if (isSupported(0)) {
                        retryCount++;
                        // The count is checked before sending, so the sixth run fails instead of
                        // sending a sixth time.
                        if (retryCount > 5) {
                            Log.e("PreferenceSyncService", "Reach max retry number.");
                            retryCount = 0;
                            syncState = SyncState.SyncFailed;
                            handler.post(syncRunnable);
                        } else {
                            if (service.isBleConnected()) {
                                sendSyncCommand(true, SyncState.SyncBrightness);
                                // The brightness int is narrowed to a byte, so values above 127
                                // wrap, for example 200 becomes -56.
                                service.setSystemConfig(
                                        (byte) 3,
                                        (byte) preferences.brightness
                                );
                            } else {
                                Log.e("PreferenceSyncService", "Device not connected. Ignore.");
                                // The failure is acted on only when the delayed run below fires 5
                                // s later.
                                syncState = SyncState.SyncFailed;
                            }
                            // This delay serves as the reply timeout. A reply removes it through
                            // removeCallbacks.
                            handler.postDelayed(syncRunnable, 5000);
                        }
                    } else {
                        syncState = autoSync ? SyncState.SyncClockFormat : SyncState.SyncFailed;
                        handler.post(syncRunnable);
                    }
                    break;
                case SyncClockFormat:
                    if (isSupported(1)) {
                        retryCount++;
                        if (retryCount > 5) {
                            Log.e("PreferenceSyncService", "Reach max retry number.");
                            retryCount = 0;
                            syncState = SyncState.SyncFailed;
                            handler.post(syncRunnable);
                        } else {
                            if (service.isBleConnected()) {
                                sendSyncCommand(true, SyncState.SyncClockFormat);
                                service.setSystemConfig(
                                        (byte) 8,
                                        preferences.clockFormat24H ? (byte) 1 : (byte) 0);
                            } else {
                                Log.e("PreferenceSyncService", "Device not connected. Ignore.");
                                syncState = SyncState.SyncFailed;
                            }
                            handler.postDelayed(syncRunnable, 5000);
                        }
                    } else {
                        syncState = autoSync ? SyncState.SyncDoNotDisturb : SyncState.SyncFailed;
                        handler.post(syncRunnable);
                    }
                    break;
                case SyncDoNotDisturb:
                    if (isSupported(2)) {
                        retryCount++;
                        if (retryCount > 5) {
                            Log.e("PreferenceSyncService", "Reach max retry number.");
                            retryCount = 0;
                            syncState = SyncState.SyncFailed;
                            handler.post(syncRunnable);
                        } else {
                            if (service.isBleConnected()) {
                                sendSyncCommand(true, SyncState.SyncDoNotDisturb);
                                // The DND mode sent to the watch depends on whether start and end times match
                                boolean equalTime = false;
                                if (preferences.dndStartHour == preferences.dndEndHour &&
                                        preferences.dndStartMinute == preferences.dndEndMinute) {
                                    equalTime = true;
                                }
                                byte state;
                                if (preferences.dndEnabled) {
                                    state = equalTime ? (byte) 1 : (byte) 2;
                                } else {
                                    state = (byte) 0;
                                }
                                service.setDoNotDisturb(state,
                                        preferences.dndStartHour,
                                        preferences.dndStartMinute,
                                        preferences.dndEndHour,
                                        preferences.dndEndMinute);
                            } else {
                                Log.e("PreferenceSyncService", "Device not connected. Ignore.");
                                syncState = SyncState.SyncFailed;
                            }
                            handler.postDelayed(syncRunnable, 5000);
                        }
                    } else {
                        syncState = autoSync ? SyncState.SyncActivityTracking : SyncState.SyncFailed;
                        handler.post(syncRunnable);
                    }
                    break;
                case SyncActivityTracking:
                    if (isSupported(3)) {
                        retryCount++;
                        if (retryCount > 5) {
                            Log.e("PreferenceSyncService", "Reach max retry number.");
                            retryCount = 0;
                            syncState = SyncState.SyncFailed;
                            handler.post(syncRunnable);
                        } else {
                            if (service.isBleConnected()) {
                                sendSyncCommand(true, SyncState.SyncActivityTracking);
                                // A successful reply is followed by an activity read or a flush of
                                // pending tasks, in activityTrackingCallback.
                                service.enableActivityTracking(preferences.activityTrackingEnabled);
                            } else {
                                Log.e("PreferenceSyncService", "Device not connected. Ignore.");
                                syncState = SyncState.SyncFailed;
                            }
                            handler.postDelayed(syncRunnable, 5000);
                        }
                    } else {
                        syncState = autoSync ? SyncState.SyncActivityGoal : SyncState.SyncFailed;
                        handler.post(syncRunnable);
                    }
                    break;
                case SyncActivityGoal:
                    if (isSupported(4)) {
                        retryCount++;
                        if (retryCount > 5) {
                            Log.e("PreferenceSyncService", "Reach max retry number.");
                            retryCount = 0;
                            syncState = SyncState.SyncFailed;
                            handler.post(syncRunnable);
                        } else {
                            if (service.isBleConnected()) {
                                sendSyncCommand(true, SyncState.SyncActivityGoal);
                                // The goal is sent as a long, without narrowing.
                                service.setDailyGoalStep(preferences.dailyGoalStep);
                            } else {
                                Log.e("PreferenceSyncService", "Device not connected. Ignore.");
                                syncState = SyncState.SyncFailed;
                            }
                            handler.postDelayed(syncRunnable, 5000);
                        }
                    } else {
                        // The goal is the last step, so a missing feature here ends a full sync as
                        // completed instead of failed.
                        syncState = SyncState.SyncCompleted;
                        handler.post(syncRunnable);
                    }
                    break;
                case SyncFailed:
                    // Listeners are notified after resetSync, so syncState is already Idle and a
                    // listener may start a new sync at once.
                    Log.e("PreferenceSyncService", "===== Sync Preference failed =====");
                    resetSync();
                    notifyListeners(false);
                    break;
                case SyncCompleted:
                    // Only a single-setting sync marks the settings as changed, because it applied
                    // a new value. A full sync only pushes values that were already stored.
                    if (!autoSync) {
                        preferences.hasUploaded = false;
                        preferences.lastChangeTime = System.currentTimeMillis();
                    }
                    // Saving here also persists the single value written into preferences by the
                    // sync method.
                    preferences.needSyncToWatch = false;
                    preferences.save();
                    resetSync();
                    notifyListeners(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared by the three steps that use reply id 15. The timeout is removed at once on the
     * calling thread; the rest runs on the handler. Replies arriving while Idle are ignored. In a
     * full sync, if syncState is none of the three steps, it stays unchanged and the runnable
     * re-sends the current step with a fresh retry count.
     */
    public EntryListener brightnessCallback = response -> {
        handler.removeCallbacks(syncRunnable);
        handler.post(() -> {
            retryCount = 0;
            if (syncState != SyncState.Idle) {
                if (response.success) {
                    if (autoSync) {
                        switch (syncState) {
                            case SyncBrightness:
                                // Unregisters this listener before moving on. The next step
                                // re-registers it when it sends.
                                sendSyncCommand(false, SyncState.SyncBrightness);
                                syncState = SyncState.SyncClockFormat;
                                break;
                            case SyncClockFormat:
                                sendSyncCommand(false, SyncState.SyncClockFormat);
                                syncState = SyncState.SyncDoNotDisturb;
                                break;
                            case SyncDoNotDisturb:
                                sendSyncCommand(false, SyncState.SyncDoNotDisturb);
                                syncState = SyncState.SyncActivityTracking;
                                break;
                        }
                    } else {
                        syncState = SyncState.SyncCompleted;
                    }
                } else {
                    syncState = SyncState.SyncFailed;
                }
                handler.post(syncRunnable);
            }
        });
    };

    /**
     * On success, and only while still connected, tracking being enabled asks scheduler to read
     * entries on its own handler, while tracking being disabled flushes pending tasks.
     */
    public EntryListener activityTrackingCallback = new EntryListener() {

        @Override
        public void onReceive(BaseObj response) {
            handler.removeCallbacks(syncRunnable);
            handler.post(() -> {
                retryCount = 0;
                if (syncState != SyncState.Idle) {
                    if (response.success) {
                        sendSyncCommand(false, SyncState.SyncActivityTracking);
                        if (service.isBleConnected()) {
                            if (preferences.activityTrackingEnabled) {
                                ActivityEntryReader activitySyncManager = service.scheduler;
                                activitySyncManager.handler.post(() -> activitySyncManager.requestRead());
                            } else {
                                service.flushPendingTasks();
                            }
                        }
                        if (autoSync) {
                            // In a full sync, a successful reply that arrives while another step
                            // is current fails the whole sync.
                            if (syncState == SyncState.SyncActivityTracking) {
                                syncState = SyncState.SyncActivityGoal;
                            } else {
                                syncState = SyncState.SyncFailed;
                            }
                        } else {
                            syncState = SyncState.SyncCompleted;
                        }
                    } else {
                        syncState = SyncState.SyncFailed;
                    }
                    handler.post(syncRunnable);
                }
            });
        }
    };

    /**
     * Handles the goal reply for id 18. In a full sync a success counts only while the goal step
     * is current; otherwise the sync fails.
     */
    public EntryListener activityGoalCallback = response -> {
        handler.removeCallbacks(syncRunnable);
        handler.post(() -> {
            retryCount = 0;
            if (syncState != SyncState.Idle) {
                if (response.success) {
                    sendSyncCommand(false, SyncState.SyncActivityGoal);
                    if (autoSync) {
                        if (syncState == SyncState.SyncActivityGoal) {
                            syncState = SyncState.SyncCompleted;
                        } else {
                            syncState = SyncState.SyncFailed;
                        }
                    } else {
                        syncState = SyncState.SyncCompleted;
                    }
                } else {
                    syncState = SyncState.SyncFailed;
                }
                handler.post(syncRunnable);
            }
        });
    };

    /**
     * Starts Idle and loads the saved settings once. Later syncs reload them.
     */
    public PreferenceSyncService(MainService service) {
        syncState = SyncState.Idle;
        handler = new Handler(Looper.getMainLooper());
        this.service = service;
        preferences = new AppSettings(this.service.getApplicationContext());
        preferences.load();
        listeners = new ArrayList<>();
    }

    /**
     * Runs every step from brightness onward with the stored values. This state check runs on the
     * caller's thread, not on the handler.
     */
    public void startSync() {
        if (syncState == SyncState.Idle) {
            autoSync = true;
            syncState = SyncState.SyncBrightness;
            preferences.load();
            handler.post(syncRunnable);
        } else {
            Log.e("PreferenceSyncService", "Sync service is running, ignore request.");
            // The refusal notifies every listener with false, including those waiting on the sync
            // that is running.
            notifyListeners(false);
        }
    }

    public void syncBrightness(int brightness) {
        if (syncState == SyncState.Idle) {
            autoSync = false;
            syncState = SyncState.SyncBrightness;
            preferences.load();
            preferences.brightness = brightness;
            handler.post(syncRunnable);
        } else {
            Log.e("PreferenceSyncService", "Sync service is running, ignore request.");
            notifyListeners(false);
        }
    }

    public void syncClockFormat(boolean is24H) {
        if (syncState == SyncState.Idle) {
            autoSync = false;
            syncState = SyncState.SyncClockFormat;
            preferences.load();
            preferences.clockFormat24H = is24H;
            handler.post(syncRunnable);
        } else {
            Log.e("PreferenceSyncService", "Sync service is running, ignore request.");
            notifyListeners(false);
        }
    }

    public void syncDoNotDisturb(boolean isEnable, int startHour, int startMinutes, int endHour, int endMinutes) {
        // Unlike the other single-setting methods, it checks and sets the state inside a handler
        // post.
        handler.post(() -> {
            if (syncState == SyncState.Idle) {
                autoSync = false;
                syncState = SyncState.SyncDoNotDisturb;
                preferences.load();
                preferences.dndEnabled = isEnable;
                preferences.dndStartHour = startHour;
                preferences.dndStartMinute = startMinutes;
                preferences.dndEndHour = endHour;
                preferences.dndEndMinute = endMinutes;
                handler.post(syncRunnable);
            } else {
                Log.e("PreferenceSyncService", "Sync service is running, ignore request.");
                notifyListeners(false);
            }
        });
    }

    public void syncActivityTracking(boolean enabled) {
        if (syncState == SyncState.Idle) {
            autoSync = false;
            syncState = SyncState.SyncActivityTracking;
            preferences.load();
            preferences.activityTrackingEnabled = enabled;
            handler.post(syncRunnable);
        } else {
            Log.e("PreferenceSyncService", "Sync service is running, ignore request.");
            notifyListeners(false);
        }
    }

    public void syncActivityGoal(long steps) {
        if (syncState == SyncState.Idle) {
            autoSync = false;
            syncState = SyncState.SyncActivityGoal;
            preferences.load();
            preferences.dailyGoalStep = steps;
            handler.post(syncRunnable);
        } else {
            Log.e("PreferenceSyncService", "Sync service is running, ignore request.");
            notifyListeners(false);
        }
    }

    public void addListener(SyncListener listener) {
        // Duplicates are ignored. The add is posted, so it takes effect only after work already
        // queued on the handler.
        handler.post(() -> {
            if (listeners != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        });
    }

    /**
     * Runs on the caller's thread. Calling it from inside onSyncComplete changes the list during
     * notifyListeners' for-each loop, which an ArrayList iterator can reject with
     * ConcurrentModificationException.
     */
    public void removeListener(SyncListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Defers removal onto the handler, so it happens after the current notification loop has
     * finished.
     */
    public void postRemoveListener(SyncListener listener) {
        handler.post(() -> removeListener(listener));
    }

    /**
     * Maps a step to its reply id and listener: 15 for the three system steps, 4 for activity
     * tracking and 18 for the goal. addListener chooses between registering and unregistering. The
     * parameter shadows the syncState field.
     */
    public final void sendSyncCommand(boolean addListener, SyncState syncState) {
        if (service != null) {
            if (syncState == SyncState.SyncBrightness ||
                    syncState == SyncState.SyncClockFormat ||
                    syncState == SyncState.SyncDoNotDisturb) {
                if (addListener) {
                    service.addDeviceListener((byte) 15,
                            brightnessCallback);
                } else {
                    service.removeDeviceListener((byte) 15,
                            brightnessCallback);
                }
            } else if (syncState == SyncState.SyncActivityTracking) {
                if (addListener) {
                    service.addDeviceListener((byte) 4,
                            activityTrackingCallback);
                } else {
                    service.removeDeviceListener((byte) 4,
                            activityTrackingCallback);
                }
            } else if (syncState == SyncState.SyncActivityGoal) {
                if (addListener) {
                    service.addDeviceListener((byte) 18,
                            activityGoalCallback);
                } else {
                    service.removeDeviceListener((byte) 18,
                            activityGoalCallback);
                }
            }
        }
    }

    public final void notifyListeners(boolean success) {
        if (listeners != null && listeners.size() > 0) {
            for (SyncListener listener : listeners) {
                listener.onSyncComplete(success);
            }
        }
    }

    /**
     * Unregisters all three reply listeners whatever the step, so a late reply finds no listener.
     * The Idle check in each callback covers replies already in flight.
     */
    public void resetSync() {
        retryCount = 0;
        syncState = SyncState.Idle;
        autoSync = false;
        service.removeDeviceListener((byte) 15, brightnessCallback);
        service.removeDeviceListener((byte) 4, activityTrackingCallback);
        service.removeDeviceListener((byte) 18, activityGoalCallback);
    }

    /**
     * Ids 0 to 4 match the five steps in enum order. The loop does not stop early; any matching id
     * makes the result true, and an empty list gives false.
     */
    public boolean isSupported(int preferenceId) {
        boolean isSupported = false;
        for (int id : WatchConfig.INSTANCE.preferenceFeatureIds) {
            if (id == preferenceId) {
                isSupported = true;
            }
        }
        return isSupported;
    }
}
