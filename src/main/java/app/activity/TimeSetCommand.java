/*
 * Sends the phone's current time and time zone to the connected device as a retryable task and
 * reports the outcome as status strings. onLaunch registers resultCallback under listener key 3,
 * so it must run before onExecute for the device's reply to be seen, and onReset removes that same
 * callback. onExecute sends only when the service is connected and no sync is triggered, and only
 * outside the 23:50–00:10 window. A successful reply stops retries and completes the task. A
 * failed reply is passed on as progress text.
 */
package app.activity;

import android.util.Log;

import app.ble.listener.EntryListener;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class TimeSetCommand extends RetryTask {

    /**
     * Reply handler for the time command. On success it stops the retry cycle and completes with
     * the Success status name. On any other result it reports the result's text as progress and
     * leaves retrying to the base task.
     */
    public EntryListener resultCallback = result -> {
        if (result.success) {
            cancelStop();
            sendComplete(statusName(DownloadStatus.Success));
        } else {
            postProgress(result.toString());
        }
    };

    /**
     * Parameters are ignored. The task is only put back to ResetIdle, so setup never fails.
     */
    @Override
    public boolean onParamsSet(Map<String, String> params) {
        // we don't check mac address here
        setStatus(statusName(DownloadStatus.ResetIdle));
        return true; //always return true
    }

    @Override
    public String getLogTag() {
        return "FN005(TimeSet)";
    }

    @Override
    public boolean onLaunch(String macAddr) {
        boolean prepared = false;
        try {
            // Listener key 3 must match the key removed in onReset, or the callback would stay
            // attached after a reset.
            service.addDeviceListener((byte) 3, resultCallback);
            setStatus(statusName(DownloadStatus.ResetIdle));
            prepared = true;
        } catch (Exception e) {
            // A failure to attach the listener is logged and written into the status, and onLaunch
            // returns false.
            Log.e(getLogTag(), "onPrepareLaunch.Exception = " + e.getMessage());
            setStatus(e.getMessage());
        }
        return prepared;
    }

    @Override
    public boolean onReset() {
        boolean cancelled = false;
        try {
            // Detaches the reply handler added in onLaunch, so replies that arrive after a reset
            // are not reported.
            service.removeDeviceListener((byte) 3, resultCallback);
            setStatus(statusName(DownloadStatus.ResetIdle));
            cancelled = true;
        } catch (Exception e) {
            Log.e(getLogTag(), "onCancelStop.Exception = " + e.getMessage());
            setStatus(e.getMessage());
        }
        return cancelled;
    }

    @Override
    public boolean onFailure() {
        postProgress(statusName(DownloadStatus.Failure));
        return true;
    }

    @Override
    public boolean onExecute() {
        boolean executed = false;
        // All three checks must hold. When any fails, nothing is sent, CantSend is posted, and the
        // method returns false.
        if (service != null && service.isBleConnected() && !service.syncTriggered) {
            boolean shouldSend = false;
            try {
                Calendar rightNow = Calendar.getInstance();
                int hour = rightNow.get(Calendar.HOUR_OF_DAY);
                int minute = rightNow.get(Calendar.MINUTE);
                // The window spans midnight. For example, 23:49 sends, 23:50 and 00:10 do not, and
                // 00:11 sends again. If reading the clock throws, shouldSend stays false.
                if ((hour == 23 && minute >= 50) || (hour == 0 && minute <= 10)) { // between 11:50pm - 12:10am
                    shouldSend = false; // should not send
                } else {
                    shouldSend = true;
                }
            } catch (Exception e) {
                shouldSend = false;
                Log.e(getLogTag(), "shouldExecute.Exception = " + e.getMessage(), e);
            }

            if (shouldSend) {
                Calendar rightNow = Calendar.getInstance();
                TimeZone tz = TimeZone.getDefault();
                // During daylight saving the DST amount is folded into the raw offset, so the zone
                // passed carries the full current offset. For example, a raw offset of +1h with 1h
                // of DST becomes +2h.
                if (tz.inDaylightTime(rightNow.getTime())) {
                    int dstSaving = tz.getDSTSavings();
                    int offset = tz.getRawOffset() + dstSaving;
                    tz.setRawOffset(offset);
                }
                service.setTimeConfig(rightNow, tz);
                // SentWait only reports that the time went out. The device's answer arrives later
                // through resultCallback.
                postProgress(statusName(DownloadStatus.SentWait));
                executed = true;
            } else {
                postProgress(statusName(DownloadStatus.CantSend));
            }
        } else {
            postProgress(statusName(DownloadStatus.CantSend));
        }
        return executed;
    }

    /**
     * Clearing sets the status to NullEmpty and always succeeds.
     */
    @Override
    public boolean onClear() {
        setStatus(statusName(DownloadStatus.NullEmpty));
        return true;
    }
}
