/*
 * Pulls stored activity entries from the connected watch one request at a time and saves each one
 * with a nonzero step count as an activity record. requestRead starts a read on the main-thread
 * handler. readEntry arms a 10-second timeout, registers activityListener and sends one request,
 * and each reply either triggers the next readEntry or ends the read. Each path that ends a read
 * reports one boolean to the ResultListeners and clears the reading flag through resetReading. An
 * optional Timer chain calls requestRead at the start of every hour.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.ActivityUtils;
import dfu.ble.NormalModeController;
import app.ble.listener.ActEntryListener;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.net.model.NodeIds;
import device.command.CommandBuilder;
import app.device.cmd.ActivityEntry;

import com.hp.controller.MainService;
import com.hp.models.dtos.ActivityRecordDto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the activity entries from the device one by one and saves them to the database.
 */
public class ActivityEntryReader {

    /**
     * Receives one result per finished, refused or failed read: true when all entries were read or
     * the watch reported none, false otherwise.
     */
    public interface ResultListener {
        void onResult(boolean success);
    }

    private static final byte CMD_ACTIVITY = 20;
    private static final int STATE_COMPLETE = 0;
    private static final int RESULT_NO_ACTIVITY_RECORD = 5;

    public MainService service;
    public Handler handler;
    public Timer timer;
    public List<ResultListener> listeners;

    /**
     * Guards against overlapping reads; it is set in requestRead and cleared through resetReading,
     * both on the main-thread handler.
     */
    public boolean reading = false;

    public ActivityEntryReader(MainService s) {
        service = s;
        handler = new Handler(Looper.getMainLooper());
        timer = new Timer();
        listeners = new ArrayList<>();
    }

    public ActEntryListener activityListener = new ActEntryListener() {
        @Override
        public void onReceive(ActivityEntry activityEntry) {
            try {
                activityEntry.toString();
                // The reply has arrived, so the pending timeout is dropped and the listener is
                // unregistered; readEntry registers it again for the next entry.
                handler.removeCallbacks(timeoutTask);
                service.removeDeviceListener(CMD_ACTIVITY, activityListener);
                if (activityEntry.success) {
                    // Entries with zero steps are not stored, but reading still goes on to the
                    // next one.
                    if (activityEntry.steps != 0) {
                        ActivityRecordDto activityDto = new ActivityRecordDto();
                        // The device gives seconds and the record takes milliseconds, so a
                        // timestamp of 60 becomes 60000.
                        activityDto.setEventTime(activityEntry.timestamp * 1000L);
                        activityDto.setStepCount(activityEntry.steps);
                        activityDto.setAccount(service.getAccessToken().getAccountId());
                        activityDto.setDevice(NodeIds.makeWatchNodeId(
                                service.getDeviceIdentifier(), service.getServiceData(), WatchConfig.INSTANCE));
                        // Save to db.
                        if (!service.dataStorage.insertActivityRecordWithStatus(activityDto)) {
                            // A failed database write ends the whole read with false instead of
                            // moving on to later entries.
                            Log.e("ReadActivityEntryHelper", "ReadActivityEntryHelper - Unable to insert activity record to database, stop reading and reset state");
                            notifyListeners(false);
                            resetReading();
                            return;
                        }
                    }
                    // STATE_COMPLETE marks the last entry: the data-available intent is sent both
                    // as a plain broadcast and through ActivityUtils.sendExplicitBroadcast, then
                    // the read ends with true.
                    if (activityEntry.state == STATE_COMPLETE) {
                        Context context = service.getApplicationContext();
                        Intent intent = new Intent(context.getApplicationContext().getPackageName() + ".ActivityDataAvailable");
                        context.getApplicationContext().sendBroadcast(intent);
                        ActivityUtils.sendExplicitBroadcast(context, intent);
                        notifyListeners(true);
                        resetReading();
                    } else {
                        // Any other state means more entries follow, so the next request is posted
                        // to the handler rather than called inside this callback.
                        handler.post(ActivityEntryReader.this::readEntry);
                    }
                } else {
                    // RESULT_NO_ACTIVITY_RECORD counts as a successful read with nothing to fetch;
                    // any other error code ends the read with false.
                    if (activityEntry.errorCode == RESULT_NO_ACTIVITY_RECORD) {
                        notifyListeners(true);
                        resetReading();
                    } else {
                        Log.e("ReadActivityEntryHelper", "ReadActivityEntryHelper - Status of activity response is failed, stop reading and reset state");
                        notifyListeners(false);
                        resetReading();
                    }
                }
            } catch (Exception e) {
                Log.e("ReadActivityEntryHelper", "mActivityEntryListener.onReceive.Exception = " + e.getMessage());
                notifyListeners(false);
                resetReading();
            }
        }
    };

    /**
     * Runs on the main handler 10 seconds after a request when no reply has removed it, including
     * when readEntry could not send because the link was down.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.e("ReadActivityEntryHelper", "ReadActivityEntryHelper - Read activity timeout reached, Device No Response");
            reading = false;
            service.removeDeviceListener(CMD_ACTIVITY, activityListener);
            notifyListeners(false);
            resetReading();
        }
    };

    /**
     * The timeout and the listener are set up before the connection checks, so a request that
     * cannot be sent still ends through timeoutTask with false rather than leaving reading set.
     */
    public void readEntry() {
        AppSettings appSettings = new AppSettings(service.getApplicationContext());
        appSettings.load();
        if (appSettings.activityTrackingEnabled) {
            handler.postDelayed(timeoutTask, 10000);
            service.addDeviceListener(CMD_ACTIVITY, activityListener);
            if (service.controller != null && service.isBleConnected()) {
                NormalModeController controller = service.controller;
                if (controller.isReady()) {
                    byte[] command = ((CommandBuilder) controller.protocol).createCommand(CMD_ACTIVITY, null);
                    controller.gattController.sendCommand(command);
                } else {
                    Log.e("NormalModeController", "readActivityEntry.NotConnected");
                }
            } else {
                Log.e("MainService", "readActivityEntry.NotConnected");
            }
        } else {
            // Tracking switched off between two entries ends the read at once, without waiting for
            // the timeout.
            Log.e("ReadActivityEntryHelper", "ReadActivityEntryHelper - Activity tracking is disabled. Stop reading and reset state.");
            notifyListeners(false);
            resetReading();
        }
    }

    /**
     * Runs on the Timer thread and hands both the read and the next scheduling to the main
     * handler, so each hourly run queues one following task.
     */
    public class HourlyTimerTask extends TimerTask {
        @Override
        public void run() {
            requestRead();
            handler.post(ActivityEntryReader.this::scheduleNextHour);
        }
    }

    /**
     * Schedules an HourlyTimerTask at the next full hour: 14:37 becomes 15:00:00.000 the same day,
     * and 23:10 becomes 00:00:00.000 the next day. Nothing is scheduled once stopHourlyTimer has
     * set timer to null.
     */
    public void scheduleNextHour() {
        if (timer != null) {
            Calendar hourlyCalendar = Calendar.getInstance();
            int hour24hrs = hourlyCalendar.get(Calendar.HOUR_OF_DAY);
            if (hour24hrs < 23) {
                hourlyCalendar.set(Calendar.HOUR_OF_DAY, hour24hrs + 1);
            } else {
                hourlyCalendar.add(Calendar.DAY_OF_MONTH, 1);
                hourlyCalendar.set(Calendar.HOUR_OF_DAY, 0);
            }
            hourlyCalendar.set(Calendar.MINUTE, 0);
            hourlyCalendar.set(Calendar.SECOND, 0);
            hourlyCalendar.set(Calendar.MILLISECOND, 0);
            TimerTask hourlyTask = new HourlyTimerTask();
            timer.schedule(hourlyTask, hourlyCalendar.getTime());
        }
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so a fresh one replaces the old one,
     * whose pending hourly task is dropped by the cancel.
     */
    public void startHourlyTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        handler.post(this::scheduleNextHour);
    }

    /**
     * With timer null, a task that is already running can no longer schedule the following hour.
     */
    public void stopHourlyTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Posted rather than set directly, so the flag is written on the main thread after any work
     * already queued there.
     */
    public final void resetReading() {
        handler.post(() -> reading = false);
    }

    /**
     * Settings are reloaded on every request. A request made while a read is running reports false
     * to all listeners without disturbing that read.
     */
    public void requestRead() {
        handler.post(() -> {
            AppSettings appSettings = new AppSettings(service.getApplicationContext());
            appSettings.load();
            if (appSettings.activityTrackingEnabled) {
                if (!reading) {
                    reading = true;
                    handler.post(ActivityEntryReader.this::readEntry);
                } else {
                    Log.e("ReadActivityEntryHelper", "ReadActivityEntryHelper - Read activity already running. Ignore request");
                    notifyListeners(false);
                }
            } else {
                Log.e("ReadActivityEntryHelper", "ReadActivityEntryHelper - Activity tracking is disabled. Stop reading and reset state");
                notifyListeners(false);
                resetReading();
            }
        });
    }

    /**
     * Calls listeners on whichever thread calls this, skipping null entries; with no listeners
     * nothing happens.
     */
    public final void notifyListeners(boolean result) {
        if (listeners != null && listeners.size() > 0) {
            for (ResultListener listener : listeners) {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }
    }
}
