/*
 * After a clock or time-zone change, restarts step monitoring, re-arms the hourly, midnight and
 * steps alarms, and empties the helper's monthly cache.
 */
package app.timeset.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sync.ActivityUtility;

import com.hp.controller.MainService;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeChangeReceiver extends BroadcastReceiver {

    public MainService service;

    public TimeChangeReceiver(MainService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Calendar localCalendar = Calendar.getInstance();
        String localTimeText = localCalendar.getTime().toString();
        String timeZoneName = TimeZone.getDefault().getDisplayName();
        String.format("MainService - mTimeChangeReceiver(%s, %s)", localTimeText, timeZoneName);

        service.startStepsMonitoring();
        service.setupHourlyAlarm();
        service.setupMidNightAlarm();
        service.setupStepsAlarm();
        ActivityUtility activityUtility = service.getNotificationHelper();
        // The cache is touched only when the helper exists; a null helper leaves the work above
        // done and skips the clear.
        if (activityUtility != null) {
            if (!activityUtility.monthlyCache.isEmpty()) {
                activityUtility.monthlyCache.clear();
            }
        }
    }
}
