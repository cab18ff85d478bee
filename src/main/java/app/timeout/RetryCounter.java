package app.timeout;

// counts started and completed tasks; done once every started one has completed
public class RetryCounter {
    public static RetryCounter instance;

    public long started;
    public long completed;

    /**
     * Created lazily under the class lock, so concurrent first callers share one instance.
     */
    public static synchronized RetryCounter getInstance() {
        if (instance == null)
            instance = new RetryCounter();
        return instance;
    }

    public synchronized void recordStart() {
        started += 1;
    }
    public synchronized void recordCompletion() {
        completed += 1;
    }
    public synchronized boolean isDone() {
        // Also true before any start, and when completions outnumber starts.
        return (started <= completed);
    }
}
