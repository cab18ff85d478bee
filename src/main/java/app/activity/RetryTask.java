/*
 * Base class for tasks that run on their own handler thread and retry on a timer. setupConfig must
 * come first: it starts the HandlerThread, stores the service and parses the parameter string, and
 * every scheduling call posts to that handler. launchStart then posts launchRunnable, which calls
 * onLaunch and, on success, posts taskRunnable. taskRunnable schedules its own next run after
 * retryDelay and calls onExecute until tryRetry runs out or the subclass calls cancelStop.
 * addListener, removeListener, postProgress and sendComplete all post to the same thread, so
 * listener changes and notifications run there one at a time; releaseDispose tears all of this
 * down.
 */
package app.activity;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.util.ActivityUtils;
import app.util.LogHelper;

import com.hp.controller.MainService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class RetryTask {
    public enum ListenerOperation {
        AddNew,
        Remove,
        SendProgress,
        SendComplete
    }

    /**
     * Passed to onLaunch each time launchRunnable runs; launchStart sets it.
     */
    public String launchArg = "";// 發射參數.
    public MainService service;// 自動單元.

    public HandlerThread handlerThread;// 執行緒.
    /**
     * initThreadHandler creates both the thread and the handler, and quitThreadHandler nulls them.
     * A scheduling call made while handler is null throws inside its try block and returns false.
     */
    public Handler handler;// 執行緒輪值.

    /**
     * cancelStop interrupts this thread when it is alive and always clears the field.
     */
    public Thread workerThread;
    /**
     * Counts taskRunnable attempts since the last cancelStop, which is the only place that sets it
     * back to 0.
     */
    public int retryCount;// 重試計數.
    public int maxRetry;// 重試上限.
    public long retryDelay;// 推遲時間(mSec).
    public List<ProgressListener> listeners;// 接收器名單.
    public Map<String, String> params;// 執行參數.
    /**
     * Guards the retry settings, status, progress, service, params and launch argument here, and
     * subclass setters such as setArgs.
     */
    public final Object lock = new Object();
    public String statusText = "";// 執行狀態.
    /**
     * updateProgress keeps this within 0 to 100, and cancelStop posts a reset to 0.
     */
    public int progress;// 內容進度.

    public RetryTask() {
        // 預設重試五次，間隔一分鐘.
        setRetryConfig(5, 60000L);
        setLaunchArg("");
        setStatus("");
        // The list starts empty; releaseDispose later clears it and sets it to null.
        listeners = new LinkedList<>();
    }

    public abstract String getLogTag();// 取得記錄標籤.

    public abstract boolean onParamsSet(Map<String, String> params);// 套用執行參數.

    public abstract boolean onExecute();// 執行任務.

    public abstract boolean onLaunch(String arg);// 執行起動.

    public abstract boolean onReset();// 重置狀態.

    public abstract boolean onFailure();

    public abstract boolean onClear();// 清除狀態.

    public enum DownloadStatus {
        NullEmpty,
        ResetIdle,
        ToLaunch,
        CantSend,
        SentWait,
        Success,
        Failure,
        Completed
    }

    /**
     * NullEmpty maps to the empty string, the same text setStatus stores for null, and
     * statusFromName maps it back.
     */
    public static String statusName(DownloadStatus status) {
        switch (status) {
            case NullEmpty:
                return "";
            case ResetIdle:
                return "ResetIdle";
            case ToLaunch:
                return "ToLaunch";
            case CantSend:
                return "CantSend";
            case SentWait:
                return "SentWait";
            case Success:
                return "Success";
            case Failure:
                return "Failure";
            case Completed:
                return "Completed";
            default:
                return "";
        }
    }
    /**
     * Any unknown name comes back as NullEmpty. A null name throws NullPointerException from the
     * string switch.
     */
    public static DownloadStatus statusFromName(String name) {
        int resultIndex = -1;
        switch (name) {
            case "":
                resultIndex = 0;
                break;
            case "ResetIdle":
                resultIndex = 1;
                break;
            case "ToLaunch":
                resultIndex = 2;
                break;
            case "CantSend":
                resultIndex = 3;
                break;
            case "SentWait":
                resultIndex = 4;
                break;
            case "Success":
                resultIndex = 5;
                break;
            case "Failure":
                resultIndex = 6;
                break;
            case "Completed":
                resultIndex = 7;
                break;
            default:
                break;
        }

        switch (resultIndex) {
            case 0:
                return DownloadStatus.NullEmpty;
            case 1:
                return DownloadStatus.ResetIdle;
            case 2:
                return DownloadStatus.ToLaunch;
            case 3:
                return DownloadStatus.CantSend;
            case 4:
                return DownloadStatus.SentWait;
            case 5:
                return DownloadStatus.Success;
            case 6:
                return DownloadStatus.Failure;
            case 7:
                return DownloadStatus.Completed;
            default:
                return DownloadStatus.NullEmpty;
        }
    }

    /**
     * True while the status names an in-flight step (ToLaunch, CantSend, SentWait) or any text
     * outside the eight names; false for the empty name, ResetIdle, Success, Failure and
     * Completed. The local numbers are only switch labels and differ from the enum ordinals.
     */
    public boolean isUnknownStatus() {

        final int nameNullEmpty = 0;
        final int nameResetIdle = 1;
        final int nameSuccess = 2;
        final int nameFailure = 3;
        final int nameCompleted = 4;
        final int nameCantSend = 7;
        final int nameSentWait = 6;
        final int nameToLaunch = 5;
        int category = -1; // for default.
        switch (statusText) {
            case "":
                category = nameNullEmpty;
                break;
            case "ResetIdle":
                category = nameResetIdle;
                break;
            case "CantSend":
                category = nameCantSend;
                break;
            case "SentWait":
                category = nameSentWait;
                break;
            case "Success":
                category = nameSuccess;
                break;
            case "Failure":
                category = nameFailure;
                break;
            case "ToLaunch":
                category = nameToLaunch;
                break;
            case "Completed":
                category = nameCompleted;
                break;
            default:
                break;
        }

        switch (category) {
            case nameNullEmpty:
            case nameResetIdle:
            case nameSuccess:
            case nameFailure:
            case nameCompleted:
                return false;
            default:
                return true;
        }
    }

    /**
     * Splits the string on ';' into params under lock, then calls onParamsSet outside the lock
     * with that same map.
     */
    public final boolean parseParams(String arg) {
        Map<String, String> newParams;
        synchronized (lock) {
            params = ActivityUtils.splitToMap(arg, ";");
            newParams = params;
        }
        return onParamsSet(newParams);
    }

    /**
     * Repeated calls reuse the existing thread and handler. After quitThreadHandler both fields
     * are null, so a new thread is started and a new handler is bound to its looper.
     */
    public final boolean initThreadHandler() {
        String lable = getLogTag();
        boolean result = false;
        try {
            if (handlerThread == null) {
                handlerThread = new HandlerThread(lable);
                handlerThread.start();
            }
            if (handler == null) {
                handler = new Handler(handlerThread.getLooper());
            }
            result =
                    (handlerThread != null && handlerThread.isAlive()) && (handler != null);
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.prefix("initThreadHandler.Exception = "), lable);
        }
        return result;
    }

    /**
     * quitSafely lets messages that are already due run before the looper stops. handler is
     * nulled, so later scheduling fails until initThreadHandler runs again. Returns false when no
     * thread exists.
     */
    public final boolean quitThreadHandler() {

        String lable = getLogTag();
        boolean result = false;
        try {
            if (handlerThread != null) {
                result = handlerThread.quitSafely();
                handlerThread = null;
                handler = null;
            }
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.prefix("quitThreadHandler.Exception = "), lable);
        }
        return result;
    }

    public final boolean setService(MainService newService) {
        boolean result = false;
        synchronized (lock) {
            service = newService;
            result = (service != null);
        }
        return result;
    }

    /**
     * With count 0, taskRunnable runs onExecute once without rescheduling; a negative count makes
     * the first tryRetry fail at once.
     */
    public final void setRetryConfig(int count, long delay) {
        synchronized (lock) {
            maxRetry = count;
            retryDelay = delay;
        }
    }

    public final void setLaunchArg(String arg) {
        synchronized (lock) {
            launchArg = arg;
        }
    }

    public final boolean hasRetries() {
        synchronized (lock) {
            return maxRetry > 0;
        }
    }

    /**
     * Compares before it increments, so calls pass while retryCount is 0 through maxRetry: with
     * maxRetry 5 the first six calls return true and the seventh returns false.
     */
    public final boolean tryRetry() {
        boolean result = false;
        synchronized (lock) {
            result = (retryCount++ <= maxRetry);
        }
        return result;
    }

    /**
     * Storing the empty string for null keeps the string switch in isUnknownStatus from receiving
     * null through this setter.
     */
    public final void setStatus(String status) {
        synchronized (lock) {
            if (status == null) {
                statusText = "";
            } else {
                statusText = status;
            }
        }
    }

    /**
     * AddNew returns whether the listener is present afterwards, so a duplicate add still returns
     * true; Remove returns whether it is absent afterwards. The send modes skip null listeners and
     * do nothing for null text, yet still return true. A listener that throws ends the loop for
     * the remaining listeners and yields false.
     */
    public final boolean operateListenerList(ListenerOperation mode, ProgressListener arg, String text) {
        boolean result = false;
        try {
            switch (mode) {
                case AddNew:
                    if (arg != null && !listeners.contains(arg)) {
                        listeners.add(arg);
                    }
                    result = listeners.contains(arg);
                    break;
                case Remove:
                    if (arg != null && listeners.contains(arg)) {
                        listeners.remove(arg);
                    }
                    result = (!listeners.contains(arg));
                    break;
                case SendProgress:
                    if (listeners.size() != 0) {
                        for (ProgressListener listener : listeners) {
                            if (listener != null) {
                                if (text != null) {
                                    listener.onProgress(text);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case SendComplete:
                    if (listeners.size() != 0) {
                        for (ProgressListener listener : listeners) {
                            if (listener != null) {
                                if (text != null) {
                                    listener.onComplete(text);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    Log.e(getLogTag(), "operateListenerList.InvalidOperation = " + mode);
                    break;
            }
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.prefix("operateListenerList.Exception = "), getLogTag());
            result = false;
        }
        String.format("operateListenerList(%s, %s) @ %s = %s", mode, arg, statusText, result);
        return result;
    }

    /**
     * Clamps to 0 through 100: 150 stores 100 and -3 stores 0.
     */
    public final void updateProgress(int value) {
        synchronized (lock) {
            if (value > 100) {
                Log.e(getLogTag(), "updateProgress.ValueOutOfBound, Set progress to max value");
                progress = 100;
            } else if (value < 0) {
                Log.e(getLogTag(), "updateProgress.ValueOutOfBound, Set progress to min value");
                progress = 0;
            } else {
                progress = value;
            }
        }
    }

    /**
     * Removes any pending post of the same Runnable object first, so a fixed runnable such as
     * taskRunnable is never queued twice; lambdas built per call are new objects and are never
     * deduplicated. Returns false when nothing was posted or when handler is null.
     */
    public final boolean rescheduleRunnable(Runnable r, long delayMillis) {
        boolean result = false;
        try {
            handler.removeCallbacks(r);
            if (delayMillis > 0) {
                result = handler.postDelayed(r, delayMillis);
            } else if (delayMillis == 0) {
                result = handler.post(r);
            }
            // 負值只移除排程.
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.prefix("rescheduleRunnable.Exception = "), getLogTag());
        }
        return result;
    }

    // 子類別可覆寫以延後任務.
    public boolean isRequestPending() {
        return false;
    }

    public Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            boolean result = false;
            try {
                // An exception from onLaunch is logged and leaves the task neither scheduled nor
                // stopped.
                if (onLaunch(launchArg)) {
                    result = rescheduleRunnable(taskRunnable, 0);
                } else {
                    // The non-short-circuit & makes onFailure run even when cancelStop returns
                    // false.
                    result = cancelStop() & onFailure();
                }
            } catch (Exception e) {
                LogHelper.logException(e, LogHelper.prefix("mLaunchRunnable.Exception = "), getLogTag());
                result = false;
            }
            String.format("mLaunchRunnable@%s=%s", launchArg, result);
        }
    };

    public Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            boolean expired;
            try {
                // 判斷約定有效.
                expired = (service != null) && (!service.isLegalDocsAccepted());
                if (expired) {
                    cancelStop();
                    onFailure();
                    return;
                }

                String.format("mTaskRunnable.Retry(%d/%d, %d)", retryCount, maxRetry, retryDelay);
                // A pending request waits one retryDelay without using up a retry.
                if (isRequestPending()) {
                    // 等待重新安排任務.
                    rescheduleRunnable(taskRunnable, retryDelay);
                } else {
                    // The next run is scheduled before onExecute, so a slow or throwing onExecute
                    // does not stop the timer; the subclass ends the cycle by calling cancelStop.
                    // With the defaults, onExecute runs up to six times one minute apart.
                    if (hasRetries()) {
                        // 執行重試程序.
                        if (tryRetry()) {
                            // 延時等待觸發.
                            rescheduleRunnable(taskRunnable, retryDelay);
                            // 同步執行任務.
                            onExecute();
                        } else {
                            // Reached one retryDelay after the last allowed attempt.
                            cancelStop();
                            onFailure();
                        }
                    } else {
                        // 未設定重試上限.
                        if (tryRetry()) {
                            // 立刻觸發.
                            onExecute();
                        } else {
                            // Reached when maxRetry is negative, or when taskRunnable runs again
                            // without cancelStop having reset retryCount.
                            cancelStop();
                            onFailure();
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.logException(e, LogHelper.prefix("mTaskRunnable.Exception = "), getLogTag());
            }
        }
    };

    /**
     * The return value only tells whether the post succeeded, not whether the listener was added.
     */
    public final boolean addListener(ProgressListener listener) {
        return rescheduleRunnable(() -> operateListenerList(ListenerOperation.AddNew, listener, null), 0);
    }

    public final boolean removeListener(ProgressListener listener) {
        return rescheduleRunnable(() -> operateListenerList(ListenerOperation.Remove, listener, null), 0);
    }

    /**
     * statusText changes only when the posted message runs, so a read right after this call can
     * still see the previous status.
     */
    public final boolean postProgress(String progress) {
        return rescheduleRunnable(() -> {
            setStatus(progress);
            operateListenerList(ListenerOperation.SendProgress, null, progress);
        },0);
    }

    public final boolean sendComplete(String result) {
        return rescheduleRunnable(() -> {
            setStatus(result);
            operateListenerList(ListenerOperation.SendComplete, null, result);
        },0);

    }


    /**
     * The & operator runs all three steps even when an earlier one fails; the handler thread is
     * started before parseParams calls onParamsSet.
     */
    public final boolean setupConfig(MainService service, String params) {
        boolean result = false;
        try {
            result = initThreadHandler() & setService(service) & parseParams(params);
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.prefix("setupConfig.Exception = "), getLogTag());
        }
        String.format("setupConfig(%s, %s)=%s", service, params, result);
        return result;
    }

    /**
     * Removes pending launch and task runs, zeroes the retry count, posts a progress reset and
     * then calls onReset on the calling thread. Listeners and the handler thread are kept, so
     * launchStart can begin a new cycle.
     */
    public final boolean cancelStop() {
        boolean result = false;
        try {
            if (workerThread != null) {
                if (workerThread.isAlive()) {
                    workerThread.interrupt();
                }
            }
            workerThread = null;

            handler.removeCallbacks(launchRunnable);
            handler.removeCallbacks(taskRunnable);
            synchronized (lock) {
                retryCount = 0;
            }

            // Progress is zeroed on the handler thread, after the messages already queued there.
            rescheduleRunnable(() -> {
                synchronized (lock) {
                    progress = 0;
                }
            }, 0);
            result = onReset();
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.prefix("cancelStop.Exception = "), getLogTag());
            result = false;
        }
        String.format("cancelStop()=%s", result);
        return result;
    }

    /**
     * A delay of 0 launches on the next handler turn, a positive delay launches after that time,
     * and a negative delay only cancels a pending launch; the result reports whether
     * launchRunnable was posted.
     */
    public final boolean launchStart(String arg, long delayMillis) {
        setLaunchArg(arg);
        boolean result = rescheduleRunnable(launchRunnable, delayMillis);
        String.format("launchStart(%s, %d)=%s", arg, delayMillis, result);
        return result;
    }

    /**
     * Ends the task: stops the cycle, lets the subclass clear its status, quits the handler thread
     * and drops the listeners and params.
     */
    public final boolean releaseDispose() {
        String label = toString();
        boolean result = false;
        try {
            Runnable clearListeners = () -> {
                if (listeners != null) {
                    listeners.clear();
                    listeners = null;
                }
            };
            // Queued on the handler thread before it quits, so messages already posted still run
            // against the list.
            boolean posted = rescheduleRunnable(clearListeners, 0);
            // cancelStop posts its progress reset after clearListeners, and quitSafely still runs
            // both before the looper ends.
            result = (cancelStop() & onClear() & quitThreadHandler());

            // When no handler existed the post fails, so the list is cleared right here instead.
            if (!posted) {
                clearListeners.run();
            }

            if (params != null) {
                params.clear();
                params = null;
            }

        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.prefix("releaseDispose.Exception = "), getLogTag());
            result = false;
        }
        String.format("releaseDispose@%s=%s", label, result);
        return result;
    }

    public String toString() {
        return String.format("%s@Retry(%d/%d, %d)Arg(%s)Status(%s)", getLogTag(), retryCount, maxRetry, retryDelay, launchArg, statusText);
    }
}
