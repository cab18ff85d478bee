/*
 * Timer tick that calls the helper's listener once the time since its start exceeds the timeout;
 * it does not stop itself, so each later tick calls again.
 */
package app.timeout;

import app.util.LogHelper;

import java.util.TimerTask;

public class TimeOutTask extends TimerTask {
    public final TimeOutHelper helper;

    public TimeOutTask(TimeOutHelper timer) {
        super();
        helper = timer;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long passed = now - helper.startTime;
        boolean launchTimeOut = passed > helper.timeoutMillis;
        String msg = String.format("launch.run(%d - %d = %d) = %s", now, helper.startTime, passed, launchTimeOut);
        if (launchTimeOut) {
            try {
                helper.listener.onTimeout();
            }  catch (Exception e) {
                // A throwing listener is logged and the helper's timer is cancelled, which ends
                // all further ticks.
                LogHelper.logException(e, LogHelper.newBuilder("launch.run.Exception = "), "TimeOutHelper");
                helper.cancel();
            }
        }
    }
}
