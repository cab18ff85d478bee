/*
 * Daily reset: records the day's peak steps, zeroes the daily count in memory and in storage, then
 * arms the next midnight alarm.
 */
package app.timeset.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sync.ActivityUtility;
import device.command.ByteUtils;

import com.hp.controller.MainService;

public class ResetReceiver extends BroadcastReceiver {

    public MainService service;

    public ResetReceiver(MainService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ByteUtils.formatTime(System.currentTimeMillis());

        // save latest value before resetting
        ActivityUtility activityUtility = service.getNotificationHelper();
        // Must run before the reset, or the day's count would be lost before it is logged.
        activityUtility.logPeakSteps();

        //reset daily steps
        activityUtility = service.getNotificationHelper();
        activityUtility.dailySteps = 0L;
        activityUtility.saveDailySteps(0L);
        // Re-arms the alarm so the reset runs again the next night.
        service.setupMidNightAlarm();
    }
}
