/*
 * Turns successful device system events into MainService actions. Nothing is done while a sync is
 * triggered, for a null event, or for a failed event, which is logged. Code 1 reads the goal
 * entry, requests a read and broadcasts ReachGoal. Codes 2 and 3 request a read. Code 5 reads
 * battery info. Codes 6 to 8 toggle the notification listener.
 */
package app.timeset.listener;

import android.content.Intent;
import android.util.Log;

import app.ble.listener.SysEventListener;
import app.device.cmd.SysEvent;
import app.util.ActivityUtils;

import com.hp.controller.MainService;

public class SystemEventListener extends SysEventListener {

    public MainService service;

    public SystemEventListener(MainService service) {
        this.service = service;
    }

    @Override
    public void onReceive(SysEvent sysEvent) {
        // Checked before the null test, so events during a triggered sync are dropped without any
        // log.
        if (service.syncTriggered) {
            return;
        }

        if (sysEvent == null) {
            Log.e("MainService", "Main Service - onReceive system event, system event is null");
            return;
        }

        if (sysEvent.success) {
            switch (sysEvent.eventCode) {
                // Goal reached: reads the goal entry, requests an update, and sends ReachGoal both
                // as a broadcast and through ActivityUtils.sendExplicitBroadcast.
                case 1:
                    service.readGoalEntry();
                    service.scheduler.requestRead();
                    Intent intent = new Intent(service.getApplicationContext().getPackageName() + ".ReachGoal");
                    service.getApplicationContext().sendBroadcast(intent);
                    ActivityUtils.sendExplicitBroadcast(service, intent);
                    break;
                // Codes 2 and 3 both only ask the scheduler for a new read.
                case 2:
                    service.scheduler.requestRead();
                    break;
                case 3:
                    service.scheduler.requestRead();
                    break;
                case 5:
                    service.readBatteryInfo();
                    break;
                // Codes 6, 7 and 8 all re-evaluate the notification listener.
                case 6:
                    service.toggleNotificationListener();
                    break;
                case 7:
                    service.toggleNotificationListener();
                    break;
                case 8:
                    service.toggleNotificationListener();
                    break;
                // Other codes, including 4, are ignored without a log.
                default:
                    break;
            }
        } else {
            Log.e("MainService", "Main Service - onReceive system event, status failed");
        }
    }
}
