/*
 * Polls the watch battery on its own HandlerThread and turns each reply into a BatteryState and
 * level for one BatteryStateListener. start creates the thread, registers for battery replies and
 * connection changes and queues the first poll; stopPolling undoes all of this. Each poll sends a
 * read and queues a retry, and a reply then reschedules at the idle delay or keeps retrying up to
 * mMaxRetries times. State fields are written under mLock, and listener calls are posted to the
 * poll thread. No scheduling happens until start has created mHandler.
 */
package app.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.ble.status.ConnectError;
import app.ble.listener.BatteryListener;
import app.ble.listener.BooleanListener;
import app.ble.listener.ConnectionCallback;
import app.device.cmd.BatteryInfo;
import app.settings.WatchConfig;

import com.hp.controller.MainService;

/**
 * Polls the battery info of the device on its own handler thread.
 */
public class BatteryInfoReader
{
// Type
	public enum BatteryState
	{
		NotAvailable, 				// Disconnected.
		Loading,
		NormalUse,	Charging,
		Damaged,
		Calculating
	}
	public interface BatteryStateListener
	{
		/** aSinceMillis: how long since the last successful poll. */
		void onStateChanged(BatteryState aBatteryState, int aLevel, long aSinceMillis);
	}



// Public
	public BatteryInfoReader(BatteryStateListener aListener)
	{
		synchronized (mLock) {mListener = aListener;}
	}

	/** aNormalDelay, aIdleDelay, aRetryDelay unit: in milliseconds; aMaxRetries range: 1 to 10 times. */
	public boolean setArguments(int aNormalDelay, int aIdleDelay, int aRetryDelay, int aMaxRetries)
	{
		// Each argument is checked alone: valid ones are stored even when another is rejected, and
		// the result is false if any was rejected. For example (500, 60000, 2000, 3) keeps the old
		// normal delay, sets the other three and returns false.
		boolean aResult = true;
		if (isValidDelay(aNormalDelay)) synchronized (mLock) {mNormalDelay = aNormalDelay;} else aResult = false;
		if (isValidDelay(aIdleDelay)) synchronized (mLock) {mIdleDelay = aIdleDelay;} else aResult = false;
		if (isValidDelay(aRetryDelay)) synchronized (mLock) {mRetryDelay = aRetryDelay;} else aResult = false;
		if (1 <= aMaxRetries && aMaxRetries <= 10) synchronized (mLock) {mMaxRetries = aMaxRetries;} else aResult = false;
		String.format("setArgument(%d, %d, %d, %d)=(%d, %d, %d, %d)=%s", aNormalDelay, aIdleDelay, aRetryDelay, aMaxRetries, mNormalDelay, mIdleDelay, mRetryDelay, mMaxRetries, aResult);
		return aResult;
	}

	public boolean cancelPoll()
	{
		// Returns false before start or after stopPolling; otherwise it removes any queued poll.
		if (mHandler == null) { return false; }
		mHandler.removeCallbacks(mPoll);
		return true;
	}

	/** mNormalDelay unit: in milliseconds. */
	public boolean schedulePoll() { return schedulePollDelayed(mNormalDelay); }

	public boolean start(MainService aMainService)
	{
		boolean aResult = false;
		// A second start without stopPolling is refused because mHandler is already set.
		if (aMainService == null || mHandler != null) {Log.e("ReadBatteryInfoHelper", "setupStart.(aMainService.null || !mHandler.null)"); return aResult;}
		try
		{
			mThread = new HandlerThread("ReadBatteryInfoHelper"); mThread.start(); mHandler = new Handler(mThread.getLooper());
			synchronized (mLock) {mMainService = aMainService;}
			// Listeners are registered before the first poll is queued, so the reply to that poll
			// reaches mBatteryInfoListener.
			aMainService.addBleConnectionStatusListener(mDisconnectedListener); mMainService.addBleCreateConnectionStatusListener(mTransitListener); mMainService.addDeviceListener(CMD_BATTERY, mBatteryInfoListener);
			resetState(); aResult = schedulePoll();
		}
		catch (Exception aEx) { Log.e("ReadBatteryInfoHelper", "setupStart.Exception = " + aEx.getMessage()); aResult = false; }
		String.format("setupStart@{%s}=%s", toString(), aResult);
		return aResult;
	}

	public boolean stopPolling()
	{
		resetState(); cancelPoll();
		if (mMainService != null) { mMainService.removeBleConnectionStatusListener(mDisconnectedListener); mMainService.removeBleCreateConnectionStatusListener(mTransitListener); mMainService.removeDeviceListener(CMD_BATTERY, mBatteryInfoListener); }
		// quitSafely lets messages that are already due run before the thread ends, and drops
		// later ones.
		if (mThread != null) { mThread.quitSafely(); mThread = null; mHandler = null; }
		return true;
	}



// Private
	private static final byte CMD_BATTERY = 14;

	public HandlerThread mThread = null; public Handler mHandler = null; public MainService mMainService = null; public BatteryStateListener mListener = null;
	/**
	 * Defaults are a normal delay of 1 s, an idle delay of 1 h, a retry delay of 1 s and 10
	 * retries, all within the ranges setArguments accepts.
	 */
	public final Object mLock = new Object(); public int mNormalDelay = 1000, mIdleDelay = 1000*60*60, mRetryDelay = 1000, mMaxRetries = 10;
	/**
	 * mStateSince holds the time of the last successful reply, or 0 after resetState, in which
	 * case listeners receive the current time in milliseconds as aSinceMillis.
	 */
	public int mRetryCount, mBatteryLevel; public BatteryState mBatteryState; public long mStateSince;

	/**
	 * Accepts 1000 to 3,600,000 ms inclusive, so 999 and 3,600,001 are both rejected.
	 */
	public static boolean isValidDelay(int aDelay) { return (1000 <= aDelay && aDelay <= 1000*60*60); }
	/**
	 * Returns false when the reader is not started; otherwise the state update and the listener
	 * call run later on the poll thread, after messages already queued there.
	 */
	public static boolean postState(final BatteryInfoReader aSelf, final BatteryState aState, final int aLevel)
	{
		if (aSelf.mHandler == null) { return false; }
		aSelf.mHandler.post(() ->
		{
			synchronized (aSelf.mLock) {aSelf.mBatteryState = aState; aSelf.mBatteryLevel = aLevel;}
			if (aSelf.mListener != null) aSelf.mListener.onStateChanged(aState, aLevel, System.currentTimeMillis() - aSelf.mStateSince);
		});
		return true;
	}

	/**
	 * Removing any queued poll first keeps at most one pending; an out-of-range delay leaves the
	 * queue untouched and returns false.
	 */
	public final boolean schedulePollDelayed(int aDelay)
	{
		boolean aResult = false;
		if (mHandler == null) { return aResult; }
		if (isValidDelay(aDelay)) { mHandler.removeCallbacks(mPoll); mHandler.postDelayed(mPoll, aDelay); aResult = true; }
		return aResult;
	}

	/**
	 * With mMaxRetries at 10, failures one to ten each queue a retry after mRetryDelay; the
	 * eleventh resets the count and waits mIdleDelay.
	 */
	public final void onPollResult(boolean aPass)
	{
		// After mMaxRetries failed polls, fall back to the idle delay.
		if (aPass) { synchronized (mLock) {mStateSince = System.currentTimeMillis();} mRetryCount = 0; schedulePollDelayed(mIdleDelay); }
		else if (++mRetryCount <= mMaxRetries) { schedulePollDelayed(mRetryDelay); }
		else { mRetryCount = 0; schedulePollDelayed(mIdleDelay); }
	}

	public final void resetState() { synchronized (mLock) {mBatteryState = BatteryState.NotAvailable; mBatteryLevel = 0; mStateSince = 0;} mRetryCount = 0; }

	/**
	 * Runs on the poll thread. While a sync is flagged or the link is down, it only waits the idle
	 * delay.
	 */
	public Runnable mPoll = () -> { if (mMainService == null) { return; }
			if (mMainService.syncTriggered)
			{
				// Skip while syncing.
				schedulePollDelayed(mIdleDelay);
			}
			else if (mMainService.isBleConnected())
			{
				// The poll is counted as failed right after sending. A successful reply then
				// resets the count and replaces the queued retry with the idle delay.
				mMainService.readBatteryInfo(); onPollResult(false);
			}
			else
			{
				schedulePollDelayed(mIdleDelay);
			}
	};

	public BatteryListener mBatteryInfoListener = new BatteryListener()
	{
		@Override public void onReceive(BatteryInfo aBatteryInfo)
		{
			String aMessage = "mBatteryInfoListener.onReceive = " + aBatteryInfo;
			// Statuses 0, 1 and 2 are successful readings with a level. Status 3, any other status
			// and a failed reply count as a failed poll and report level 0.
			if (aBatteryInfo.success) switch (aBatteryInfo.status)
			{
				case 0: { onPollResult(true); postState(BatteryInfoReader.this, BatteryState.NormalUse, aBatteryInfo.level); break; }
				case 1: { onPollResult(true); postState(BatteryInfoReader.this, BatteryState.Charging, aBatteryInfo.level); break; }
				case 2: { onPollResult(true); postState(BatteryInfoReader.this, BatteryState.Damaged, aBatteryInfo.level); break; }
				case 3: { onPollResult(false); postState(BatteryInfoReader.this, BatteryState.Calculating, 0); break; }
				default: { onPollResult(false); postState(BatteryInfoReader.this, BatteryState.Loading, 0); }
			} else { onPollResult(false); postState(BatteryInfoReader.this, BatteryState.Loading, 0); }
		}
	};

	public ConnectionCallback mTransitListener = new ConnectionCallback()
	{
		@Override public void onError(ConnectError connectError, int i) { }
		@Override public void onConnected(boolean isConnected)
		{
			// A new connection restarts polling at the normal delay and reports Loading until the
			// first reply.
			schedulePoll(); postState(BatteryInfoReader.this, BatteryState.Loading, 0);
		}
		@Override public void onDisconnected() { }
		@Override public void onBondChanged(boolean isBonded) { }
	};

	/**
	 * Only a false value acts: polling stops and NotAvailable with level 0 is reported, while
	 * mStateSince keeps the last success time. Polling resumes through mTransitListener on the
	 * next connection.
	 */
	public BooleanListener mDisconnectedListener = (boolean aArg1) -> { if (!aArg1) {
			cancelPoll(); BatteryState aState = BatteryState.NotAvailable;
			if (mHandler != null) mHandler.post(() ->
					{ synchronized (mLock) {mBatteryState = aState; mBatteryLevel = 0;}
					if (mListener != null) { mListener.onStateChanged(aState, 0, System.currentTimeMillis() - mStateSince); } });
		}
	};



// Public
	public boolean isReadyForFirmwareUpdate() {
		// True only when the last reported state is Charging and the level is at least
		// WatchConfig.INSTANCE.chargingThreshold; false when the reader was never started.
		boolean ready = false;
		try {
			if (mMainService == null) {
				return false;
			}
			if (mBatteryState == BatteryState.Charging) {
				if (mBatteryLevel >= WatchConfig.INSTANCE.chargingThreshold) {
					ready = true;
				}
			}
		} catch (Exception e) {
			Log.e("ReadBatteryInfoHelper", "isReadyForFirmwareUpdate.Exception = " + e.getMessage());
		}
		return ready;
	}

	@Override
	public String toString()
	{
		StringBuilder aResult = new StringBuilder("ReadBatteryInfoHelper");
		// The elapsed field is the time since mStateSince, and the retry field shows count over
		// limit.
		aResult.append(String.format("@Ctrl(%s, %s, %s); Arg(%d, %d, %d, %s); State(%s, %d, %d, %d/%d);",
				mThread, mHandler, mMainService,
				mNormalDelay, mIdleDelay, mRetryDelay, mListener,
				mBatteryState, mBatteryLevel,
				System.currentTimeMillis() - mStateSince,
				mRetryCount, mMaxRetries));
		return aResult.toString();
	}

}
