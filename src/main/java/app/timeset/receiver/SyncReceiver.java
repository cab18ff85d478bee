/*
 * On each sync broadcast, asks the notification helper to refresh daily steps and stores the first
 * value reported as dailySteps.
 */
package app.timeset.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sync.LongListener;
import device.command.ByteUtils;

import com.hp.controller.MainService;

public class SyncReceiver extends BroadcastReceiver {

    public MainService service;

    public SyncReceiver(MainService service) {
        this.service = service;
    }

    /**
     * One-shot observer: it stores the value and removes itself, so later refreshes do not
     * overwrite dailySteps through it.
     */
    public LongListener timeListener = new LongListener() {
        @Override
        public void onValue(long value) {
            service.getNotificationHelper().dailySteps = value;
            service.getNotificationHelper().removeObserver(timeListener);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        ByteUtils.formatTime(System.currentTimeMillis());

        // The observer is added before the refresh so that the resulting value is not missed.
        service.getNotificationHelper().addObserver(timeListener);
        service.getNotificationHelper().refreshDailySteps();
    }
}
