package app.timeout;

import java.util.Timer;

public class TimeOutHelper {
    public long startTime;           // number of milliseconds since the epoch of 1/1/1970 in UTC.
    public int timeoutMillis;        // elapsed milliseconds after which the listener fires
    public Timer timer;
    public Listener listener;
    public int ownerId;

    public interface Listener {
        void onTimeout();
    }
    public TimeOutHelper() {
        // The clock starts at construction, not when a task is scheduled.
        startTime = System.currentTimeMillis();
        timer = new Timer();
    }

    /**
     * Checks every periodMillis; once more than timeoutMillis have passed since the start (or the
     * last increaseTime), the listener is told.
     */
    public void launch(int periodMillis, int timeoutMillis, Listener listener) {
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
        timer.schedule(new TimeOutTask(this), periodMillis, periodMillis);
    }

    /**
     * Restarts the clock, so the timeout counts from now.
     */
    public void increaseTime() {
        startTime = System.currentTimeMillis();
    }

    public void cancel() {
        // A cancelled Timer cannot be reused. timer is null afterwards, so a second cancel throws.
        timer.cancel();
        timer = null;
    }

    @Override
    public String toString() {
        return String.format("%s(%d, %d)@(%s, %s)",
                "TimeOutHelper", ownerId, timeoutMillis, listener, timer);
    }
}
