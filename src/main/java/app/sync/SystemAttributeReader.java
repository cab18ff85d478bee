/*
 * Reads every attribute listed in SysAttribute.knownAttributes from the watch, in list order and
 * one request at a time, and stores each value in system_attributes_table. start sets up a
 * HandlerThread and the reply listener. mRunnable sends the request for mIndex and queues its own
 * retry, while mSysAttListener stores a reply, advances mIndex and posts mRunnable for the next
 * attribute. The callback gets true once the index passes the last attribute, and false when one
 * attribute runs out of attempts. mIndex, mAttempt and mIsToSchedule are shared between both paths
 * under mLock.
 */
package app.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.util.ActivityUtils;
import dfu.ble.NormalModeController;
import app.ble.listener.SysAttListener;
import app.data.DataService2;
import app.data.dao.SystemAttributeDao;
import app.device.cmd.SysAttribute;
import device.command.CommandBuilder;

import com.hp.controller.MainService;
import com.hp.models.dtos.SystemAttributeDto;

import net.sqlcipher.SQLException;

public class SystemAttributeReader
{
	public static final int attributeCount = SysAttribute.knownAttributes.length;

	private static final byte CMD_SYS_ATT = 21;

	public interface ResultCallback
	{
		/** aFound = (Has the system attribute list been fully read)? */
		void onResult(boolean aFound);
	}



	public boolean start(MainService aService, ResultCallback aCallBack, int aDelay, int aCount)
	{
		// aDelay is the wait before retrying an attribute, and aCount is the number of attempts
		// allowed per attribute. With aCount 0 the first run reports false at once unless the list
		// is empty. The first run comes one second after start.
		if (aService == null || aCallBack == null || aDelay < 0 || aCount < 0) { Log.e("ReadSysAttHelper", "startup.InvalidArgument"); return false; }
		mMainService = aService; mCallBack = aCallBack; mDelay = aDelay; mLimit = aCount;
		synchronized (mLock) { mIsToSchedule = false; mIndex = 0; mAttempt = 0; }
		mThread = new HandlerThread("ReadSysAttHelper"); mThread.start(); mHandler = new Handler(mThread.getLooper());
		mMainService.addDeviceListener(CMD_SYS_ATT, mSysAttListener);
		mHandler.postDelayed(mRunnable, 1000);
		toString();
		return true;
	}

	@Override
	public String toString()
	{
		String aMessage = String.format("%s(%s, %s)Retry(%d/%d, %d)State(%s, %d/%d)Thread(%s, %s)", "ReadSysAttHelper", mMainService, mCallBack, mAttempt, mLimit, mDelay, mIsToSchedule, mIndex, attributeCount, mThread, mHandler);
		return aMessage;
	}

	public void stop()
	{
		// Unregistering stops replies from being handled, and quit drops all queued messages,
		// including a pending retry.
		if (mMainService != null) { mMainService.removeDeviceListener(CMD_SYS_ATT, mSysAttListener); mMainService = null; }
		if (mThread != null) { mThread.quit(); mThread = null; }
		mCallBack = null;
	}



	/**
	 * Posts the callback on the reader thread; after stop has cleared mCallBack, the result is
	 * only logged.
	 */
	public static void sendResult(final SystemAttributeReader aHelper, final boolean aFound)
	{
		if (aHelper.mHandler == null) { Log.e("ReadSysAttHelper", "sendResult.mHandler.null"); }
		else if (aHelper.mCallBack == null) { Log.e("ReadSysAttHelper","sendResult.mCallBack.null"); }
		else { aHelper.mHandler.post(() -> aHelper.mCallBack.onResult(aFound)); }
	}

	public MainService mMainService; public HandlerThread mThread; public Handler mHandler;
	public ResultCallback mCallBack; public int mDelay, mLimit, mAttempt, mIndex; public boolean mIsToSchedule; public final Object mLock = new Object();

	public Runnable mRunnable = new Runnable()
	{
		@Override public void run()
		{
			toString();
			// With aCount 2, the first run uses attempt 1 and the retry after mDelay uses attempt
			// 2; a third run finds 3 > 2 and reports false.
			boolean aIsRead = true, aIsLimited = true;
			// mAttempt counts attempts for the current attribute only and is reset whenever a
			// successful reply is accepted.
			synchronized (mLock) { aIsRead = mIndex >= attributeCount; aIsLimited = ++mAttempt <= mLimit; }
			// The check comes before sending, so once mIndex has passed the last attribute,
			// success is reported without another request.
			if (aIsRead) { sendResult(SystemAttributeReader.this, true); }
			else if (aIsLimited)
			{
				// Resend the request for the current attribute. The retry is scheduled before
				// sending, even when nothing is sent, so attempts are used up while disconnected.
				mHandler.postDelayed(this, mDelay);
				if (mMainService == null) { Log.e("ReadSysAttHelper", "mRunnable.mMainService.null"); }
				else if (mMainService.isBleConnected())
				{
					// The flag is raised before sending, so a reply is accepted only while a
					// request is outstanding.
					synchronized (mLock) { mIsToSchedule = true; }
					MainService aService = mMainService;
					byte aAttribute = SysAttribute.knownAttributes[mIndex];
					if (aService.controller != null && aService.isBleConnected())
					{
						SysAttribute aRequest = new SysAttribute(aAttribute);
						NormalModeController aController = aService.controller;
						if (aController.isReady())
						{
							byte[] aCommand = ((CommandBuilder) aController.protocol).createCommand(CMD_SYS_ATT, aRequest);
							aController.gattController.sendCommand(aCommand);
						}
						else { Log.e("NormalModeController", "readSystemAttribute.NotConnected"); }
					}
					else { Log.e("MainService", "readSystemAttribute.NotConnected"); }
				}
			}
			else { sendResult(SystemAttributeReader.this, false); }
		}
	};

	public SysAttListener mSysAttListener = new SysAttListener()
	{
		@Override public void onReceive(SysAttribute aSysAtt)
		{
			// Replies that arrive while the flag is down are dropped. Clearing the flag also drops
			// a second reply to the same request.
			boolean aIsToSchedule, aIsRead = false; synchronized (mLock) { aIsToSchedule = mIsToSchedule; if (mIsToSchedule) { mIsToSchedule = false; } }
			if (!aIsToSchedule) { return; }
			// A reply arrived, so the pending retry is cancelled. The attempt count starts over
			// only on a successful reply.
			mHandler.removeCallbacks(mRunnable);
			// A failed reply keeps mIndex and mAttempt unchanged, so the same attribute is
			// requested again at once and still uses up attempts.
			if (aSysAtt.success) {
				byte aAttribute = aSysAtt.attribute;
				String aValue = aSysAtt.valueText();
				// Insert or update is chosen by whether the service returns a stored value for
				// this attribute; both statements bind the id and the value as strings.
				boolean success;
				// Insert the attribute if it is not stored yet, otherwise update it.
				if (mMainService.getSystemAttribute(aAttribute).isEmpty()) {
					DataService2 aDataService = mMainService.dataStorage.storage;
					SystemAttributeDto aDto = new SystemAttributeDto(aAttribute, aValue);
					SystemAttributeDao aDao = aDataService.systemAttributeDao;
					if (aDao.database == null) {
						Log.e("SysAttDao", "insertSystemAttribute.mSqlDb.null");
						success = false;
					} else {
						String aSql = "INSERT INTO system_attributes_table (system_attribute_id , system_attribute_value ) VALUES (? , ?);";
						String.format("insertSystemAttribute(%s) = {%s}", aDto, "");
						try {
							aDao.database.execSQL(aSql, new Object[]{String.valueOf(aDto.getId()), String.valueOf(aDto.getValue())});
							success = true;
						} catch (SQLException aEx) {
							aEx.printStackTrace();
							success = false;
						}
					}
				} else {
					DataService2 aDataService = mMainService.dataStorage.storage;
					SystemAttributeDto aDto = new SystemAttributeDto(aAttribute, aValue);
					SystemAttributeDao aDao = aDataService.systemAttributeDao;
					if (aDao.database == null) {
						Log.e("SysAttDao", "updateSystemAttribute.mSqlDb.null");
						success = false;
					} else {
						String aSql = "UPDATE system_attributes_table SET system_attribute_value = ? WHERE system_attribute_id = ?;";
						String.format("updateSystemAttribute(%s) = {%s}", aDto, "");
						try {
							aDao.database.execSQL(aSql, new Object[]{String.valueOf(aDto.getValue()), String.valueOf(aDto.getId())});
							success = true;
						} catch (SQLException aEx) {
							aEx.printStackTrace();
							success = false;
						}
					}
				}
				// The version strings in ActivityUtils change only when the value was stored:
				// attribute 4 sets radioVersion and attribute 3 sets mcuVersion.
				if (success) {
					if (aAttribute == 4) {
						ActivityUtils.radioVersion = aValue;
					} else if (aAttribute == 3) {
						ActivityUtils.mcuVersion = aValue;
					}
				}
				// mIndex advances even when the write failed, and the attempt count starts over
				// for the next attribute.
				synchronized (mLock) { mIndex += 1; mAttempt = 0; aIsRead = mIndex >= attributeCount; }
			} else { Log.e("ReadSysAttHelper", new StringBuilder("mSysAttListener.onReceive = ").append(aSysAtt.toString()).toString()); }
			// After the last attribute the result is sent from here; otherwise mRunnable runs next
			// on the handler and sends the following request.
			if (aIsRead) { sendResult(SystemAttributeReader.this, true); }
			else { mHandler.post(mRunnable); }
			toString();
		}
	};
}
