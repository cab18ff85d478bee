/*
 * Runs a device transfer on its own HandlerThread and repeats the attempt every mRetryInterval ms
 * until the attempt limit is used up, then reports mResult to the StatusCallback. Subclasses
 * supply the steps through doWork, performTask, finishTask, checkDevice and validateTransfer.
 * Callers set the activity, listener, address and file, then call setupInit and launchRun.
 * sendProgress and sendResult carry status back on the work thread. Fields shared across threads
 * are read and written under lock, and after disposeThreadHandler every post is only logged.
 */
package dfu.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.util.LogHelper;
import app.ble.status.ResultCode;
import app.ble.listener.StatusCallback;

import java.io.File;

/**
 * Base class for a retried transfer. Work runs on its own HandlerThread and is retried every
 * mRetryInterval ms until the limit is reached. Shared state is guarded by lock.
 */
public abstract class DfuController
{
    // MEMBERS
    //

    public HandlerThread mWorkThread;
    public Handler workHandler;

    /**
     * True from startRetry until stopRetry; canStartRetry refuses while it is set, so only one
     * retry cycle is scheduled at a time.
     */
    public boolean mRetryPending;

    /**
     * Attempts used in the current cycle: hasRetriesLeft raises it and stopRetry sets it back to
     * 0.
     */
    public int mRetryCount = 0;
    public int mRetryLimit = 3;
    public int mRetryInterval = 20 * 1000;

    /**
     * Starts at 0, so the first run after launchRun passes the interval check and makes an attempt
     * at once.
     */
    public long mLastRunTime = 0;

    public boolean mInitReady;
    public ResultCode mResult;
    public String resultInfo;

    public Activity activity;
    public StatusCallback mListener;

    public String address;
    public String filePath;

    public final Object lock = new Object();

    /**
     * Each run takes one of three paths. If it comes too soon, it is rescheduled without using an
     * attempt. If attempts remain, doWork runs and the next run is scheduled. Once the limit is
     * used up, it stops and reports. With a limit of 3, runs 1 to 3 call doWork and run 4 sends
     * the result.
     */
    public Runnable mTaskRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long elapsed = now - mLastRunTime;
            Handler handler = workHandler;
            if (elapsed < mRetryInterval) {
                getLogTag();
                String.format("mTaskRunnable.TimeCheck(%d-%d<%d).TryLater", now, mLastRunTime, mRetryInterval);
                if (handler == null)
                    Log.e(getLogTag(), "mTaskRunnable.mWorkHandler.null");
                else
                    handler.postDelayed(mTaskRunnable, mRetryInterval);
            }
            else if (hasRetriesLeft()) {
                // hasRetriesLeft uses up an attempt before doWork runs, whether or not doWork
                // succeeds.
                boolean ok = doWork();
                getLogTag();
                String.format("mTaskRunnable.Try(%d/%d)@(%s)=%s", mRetryCount, mRetryLimit, toString(), ok);
                if (handler == null) {
                    Log.e(getLogTag(), "mTaskRunnable.mWorkHandler.null");
                }
                else {
                    handler.postDelayed(mTaskRunnable, mRetryInterval);
                    // now was taken before doWork, so the next interval check is measured from the
                    // start of this attempt.
                    mLastRunTime = now;
                }
            }
            else {
                // stopRetry clears the count first, and the result is then posted to the same
                // handler through sendResult.
                stopRetry();
                sendResult(mResult);
            }
        }
    };

    // METHODS
    //

    public DfuController()
    {
        // If this fails, workHandler stays null and every later post is only logged.
        try {
            // This runs in the base constructor, as does cleanup below, so getLogTag and the
            // subclass hooks must not depend on fields that a subclass constructor sets.
            mWorkThread = new HandlerThread(getLogTag());
            mWorkThread.start();
            workHandler = new Handler(mWorkThread.getLooper());
        }
        catch (Exception ex) {
            LogHelper.logException(ex, LogHelper.newMessage("initializeThreadHandler.Exception = "), "DfuCtrl.Base");
        }

        cleanup();
    }

    /**
     * Cancels retries, resets the result (which runs performTask), runs finishTask, deletes the
     * file at filePath, and then clears the bindings, so launchRun refuses until setupInit
     * succeeds again. It returns only finishTask's result.
     */
    public final boolean cleanup()
    {
        getLogTag();
        stopRetry();
        resetState();
        boolean ok = finishTask();
        isPrepared();

        // cleanup sets filePath to "", so a second cleanup deletes nothing.
        if (filePath != null && !filePath.isEmpty()) {
            File fd = new File(filePath);
            if (fd.exists()) fd.delete();
        }

        synchronized (lock) {
            activity = null;
            mListener = null;
            address = "";
            filePath = "";

            mInitReady = false;
        }

        return ok;
    }

    public boolean isPrepared() {
        return true;
    }

    public final boolean disposeThreadHandler()
    {
        getLogTag();
        boolean ok = true;
        // &= does not short-circuit, so cleanup and the thread shutdown still run when
        // validateTransfer fails.
        ok &= validateTransfer();
        ok &= cleanup();
        try {
            // quitSafely drops the delayed retry messages that are not yet due.
            mWorkThread.quitSafely();
            mWorkThread = null;
            workHandler = null;
        }
        catch (Exception ex) {
            LogHelper.logException(ex, LogHelper.newMessage("disposeThreadHandler.Exception = "), "DfuCtrl.Base");
        }

        return ok;
    }

    public abstract String getLogTag();

    /**
     * The first run is delayed a full interval, whereas launchRun posts at once.
     */
    public final boolean startRetry()
    {
        boolean ok = canStartRetry();
        if (ok) {
            Handler handler = workHandler;
            if (handler == null)
                Log.e(getLogTag(), "startRetry.mWorkHandler.null");
            else
                handler.postDelayed(mTaskRunnable, mRetryInterval);

            synchronized (lock) {
                mRetryPending = true;
            }
        }

        return ok;
    }

    public final boolean stopRetry()
    {
        // Without a handler this does nothing and returns false, leaving mRetryCount and
        // mRetryPending unchanged.
        boolean ok = hasWorkHandler();
        if (ok) {
            Handler handler = workHandler;
            if (handler == null)
                Log.e(getLogTag(), "stopRetry.mWorkHandler.null");
            else
                handler.removeCallbacks(mTaskRunnable);
           
            synchronized (lock) {
                mRetryPending = false;
                mRetryCount = 0;
            }
        }

        return ok;
    }

    public final boolean canStartRetry()
    {
        synchronized (lock) {
            // These are the same bounds configRetry enforces: 1 s to 10 min, and 1 to 100
            // attempts. A nonzero count also blocks a new cycle until stopRetry resets it.
            boolean ok = mRetryInterval >= 1000 && mRetryInterval <= (10 * 60 * 1000);
            ok &= mRetryLimit >= 1 && mRetryLimit <= 100;
            ok &= workHandler != null;
            ok &= !mRetryPending;
            ok &= mRetryCount == 0;
            return ok;
        }
    }

    /**
     * Every call uses up one attempt; a limit of n allows n attempts.
     */
    public final boolean hasRetriesLeft()
    {
        synchronized (lock) {
            // The count keeps rising past the limit, to 4 when the limit is 3, until stopRetry
            // resets it.
            boolean ok = (++mRetryCount) <= mRetryLimit;
            return ok;
        }
    }

    public final boolean hasWorkHandler()
    {
        synchronized (lock) {
            boolean ok = workHandler != null;
            return ok;
        }
    }

    /**
     * A pair with one bad value changes neither setting; for example, (500, 5) is rejected even
     * though 5 is valid.
     */
    public final boolean configRetry(int aInterval, int aCount)
    {
        boolean isValidRetryInterval = aInterval >= 1000 && aInterval <= (10 * 60 * 1000);
        boolean isValidRetryLimit = aCount >= 1 && aCount <= 100;
        boolean ok = isValidRetryInterval && isValidRetryLimit;
        if (ok) {
            mRetryInterval = aInterval;
            mRetryLimit = aCount;
        }
        else {
            Log.e(getLogTag(), "configRetry.(!isValidRetryInterval || !isValidRetryLimit)");
        }

        return ok;
    }

    /**
     * Called from cleanup, launchRun and sendResult. It returns whatever performTask returns.
     */
    public final boolean resetState()
    {
        getLogTag();
        synchronized (lock) {
            mResult = ResultCode.UndefinedUnknown;
            resultInfo = "";
        }

        boolean ok = performTask();

        return ok;
    }

    public abstract boolean finishTask();
    public abstract boolean doWork();

    public final void launchRun()
    {
        boolean ok;
        synchronized (lock) {
            ok = mInitReady;
        }
        // Refused unless the latest setupInit succeeded.
        if (ok) {
            resetState();
            if (workHandler == null)
                Log.e(getLogTag(), "launchRun.mWorkHandler.null");
            else
                workHandler.post(mTaskRunnable);

            getLogTag();
            String.format("launchRun()@(%s)", toString());
        }
        else {
            Log.e(getLogTag(), getLogTag() + ".launchRun.!mIsInitReady");
        }
    }

    public final boolean setupInit()
    {
        synchronized (lock) {
            // The address and file are not checked here; checkDevice and isConfigured decide
            // whether they count.
            mInitReady = (activity != null) && (mListener != null) && isConfigured() && checkDevice();
            getLogTag();
            String.format("setupInit()@(%s)=%s", toString(), mInitReady);
            return mInitReady;
        }
    }

    public boolean isConfigured()
    {
        return true;
    }

    public abstract boolean checkDevice();
    public abstract boolean performTask();
    public abstract boolean validateTransfer();

    /**
     * On the work thread, each progress report cancels the current cycle, which sets the count to
     * zero, and then starts a new one. Attempts therefore restart from the full limit, and the
     * next try waits a whole interval.
     */
    public final void sendProgress(final int aProgress)
    {
        if (workHandler == null)
            Log.e(getLogTag(), "sendProgress.mWorkHandler.null");
        else {
            workHandler.post(() -> {
                synchronized (lock) {
                    setResult(ResultCode.WorkingInProgress);
                }
                stopRetry();
                StatusCallback listener = mListener;
                if (listener == null)
                    Log.e(getLogTag(), "sendProgress.mDfuListener.null");
                else
                    listener.onProgress(aProgress);
                startRetry();
            });
        }
    }

    public final void sendResult(final ResultCode aResult)
    {
        if (workHandler == null)
            Log.e(getLogTag(), "sendResult.mWorkHandler.null");
        else {
            workHandler.post(() -> {
                // The listener receives this code, and resetState then sets mResult back to
                // UndefinedUnknown, so the callback is the only place the final code can be seen.
                setResult(aResult);
                synchronized (lock) {
                    // stopRetry takes lock again; Java monitors are reentrant.
                    stopRetry();
                    if (mListener == null)
                        Log.e(getLogTag(), "sendResult.mDfuListener.null");
                    else
                        mListener.onResult(mResult);
                    resetState();
                }
            });
        }
    }

    public static boolean isValidFilePath(String aFilePath)
    {
        boolean ok = false;
        // Only a non-empty path naming an existing regular file passes; a directory fails.
        ok |= (aFilePath != null) && (!aFilePath.isEmpty());
        if (ok) {
            File fd = new File(aFilePath);
            ok &= fd.exists() && fd.isFile();
        }

        return ok;
    }

    public final void setResult(ResultCode aResult)
    {
        synchronized (lock) {
            mResult = aResult;
        }
    }

    public final boolean setAddress(String aAddress)
    {
        // An invalid address is logged and leaves the stored address unchanged.
        boolean ok = BluetoothAdapter.checkBluetoothAddress(aAddress);
        if (ok) {
            synchronized (lock) {
                address = aAddress;
            }
        }
        else {
            Log.e(getLogTag(), getLogTag() + ".setAddress.aAddress.!isValidAddress");
        }

        return ok;
    }

    /**
     * The accepted file is deleted later by cleanup, so the controller takes ownership of it.
     */
    public final boolean setFile(String aFilePath)
    {
        boolean ok = true;
        ok &= isValidFilePath(aFilePath);
        if (ok) {
            synchronized (lock) {
                filePath = aFilePath;
            }
        }
        else {
            Log.e(getLogTag(), getLogTag() + ".setFile.aFilePath.!isValidFilePath");
        }

        return ok;
    }

    public final boolean setActivity(Activity aActivity)
    {
        boolean ok = aActivity != null;
        if (ok) {
            synchronized (lock) {
                activity = aActivity;
            }
        }
        else {
            Log.e(getLogTag(), getLogTag() + ".setActivity.aActivity.null");
        }

        return ok;
    }

    public final boolean setListener(StatusCallback aListener)
    {
        boolean ok = aListener != null;
        if (ok) {
            synchronized (lock) {
                mListener = aListener;
            }
        }
        else {
            Log.e(getLogTag(), getLogTag() + ".setListener.aDfuListener.null");
        }

        return ok;
    }

    @Override
    public String toString()
    {
        // Fields are read without taking lock, so the string can mix values from before and after
        // an update on another thread.
        return String.format("Handler=%s, Retry=(%s, %d/%d, %d), Ready=%s, Activity=%s, Listener=%s, Address=%s, File=%s, Result=(%s, %s)",
                workHandler, mRetryPending, mRetryCount, mRetryLimit, mRetryInterval,
                mInitReady, activity, mListener, address, filePath,
                mResult, resultInfo);
    }
}
