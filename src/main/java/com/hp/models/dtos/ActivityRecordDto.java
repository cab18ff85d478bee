/*
 * Represents one step-count activity record together with its upload and post state, account,
 * device and hash key. The constructor zeroes the numbers, clears the flags and sets all four
 * strings to empty. The two comparison methods rely on this, because they call equals on the other
 * record's strings. isEqualFromDownload checks nearly every field, isEqualToUpload checks only the
 * fields that identify the event, and toString packs all fields into one debug line.
 */
package com.hp.models.dtos;

public class ActivityRecordDto {
	
	public static final String sTag = "ActivityRecordDto";

	public long mIdentifier; 
	public long mEventTime; 
	public long mStepCount; 
	public long mUploadTime;
	public boolean mIsUploaded;
	public String mReference;
	
	public String mAccount;
	public String mDevice;
	public String mHashKey;
	public long mPostTime;
	public boolean mIsPosted;
	
	public boolean mIsTemp;
	
	public ActivityRecordDto()
	{
		setIdentifier(0);
		setEventTime(0);
		setStepCount(0);
		setUploadTime(0);
		setUploaded(false);
		setReference("");
		setAccount("");
		setDevice("");
		setHashKey("");
		setPostTime(0);
		setPosted(false);
		setTemp(false);
	}

	public String getAccount() {
		return mAccount;
	}

	public String getDevice() {
		return mDevice;
	}

	public long getEventTime() {
		return mEventTime;
	}

	public String getHashKey() {
		return mHashKey;
	}

	public long getIdentifier() {
		return mIdentifier;
	}

	public long getPostTime() {
		return mPostTime;
	}

	public String getReference() {
		return mReference;
	}

	public long getStepCount() {
		return mStepCount;
	}

	public long getUploadTime() {
		return mUploadTime;
	}
	
	/**
	 * Compares every field except mIdentifier, so records with different local identifiers can
	 * still match; a null argument gives false.
	 */
	public boolean isEqualFromDownload(ActivityRecordDto profile) {
		if (profile == null)
		{
			return false;
		}
		
		// The argument's string fields must be non-null, since equals is called on them.
		return (profile.getEventTime() == getEventTime()) &&
				(profile.getStepCount() == getStepCount()) &&
				(profile.getUploadTime() == getUploadTime()) &&
				(profile.isUploaded() == isUploaded()) &&
				(profile.getReference().equals(getReference())) &&
				(profile.getAccount().equals(getAccount())) &&
				(profile.getDevice().equals(getDevice())) &&
				(profile.getHashKey().equals(getHashKey())) &&
				(profile.getPostTime() == getPostTime()) &&
				(profile.isPosted() == isPosted()) &&
				(profile.isTemp() == isTemp());
	}
	
	/**
	 * Compares only event time, step count, account, device, hash key and the temp flag. It
	 * ignores identifier, upload time, uploaded flag, reference, post time and posted flag, so a
	 * record matches whatever its upload and post state.
	 */
	public boolean isEqualToUpload(ActivityRecordDto profile) {
		if (profile == null)
		{
			return false;
		}
		
		return (profile.getEventTime() == getEventTime()) &&
				(profile.getStepCount() == getStepCount()) &&
				(profile.getAccount().equals(getAccount())) &&
				(profile.getDevice().equals(getDevice())) &&
				(profile.getHashKey().equals(getHashKey())) &&				
				(profile.isTemp() == isTemp());
	}

	public boolean isPosted() {
		return mIsPosted;
	}

	public boolean isTemp() {
		return mIsTemp;
	}

	public boolean isUploaded() {
		return mIsUploaded;
	}

	public void setAccount(String mAccount) {
		this.mAccount = mAccount;
	}

	public void setDevice(String mDevice) {
		this.mDevice = mDevice;
	}

	public void setEventTime(long mEventTime) {
		this.mEventTime = mEventTime;
	}

	public void setHashKey(String mHashKey) {
		this.mHashKey = mHashKey;
	}

	public void setIdentifier(long mIdentifier) {
		this.mIdentifier = mIdentifier;
	}

	public void setPostTime(long mPostTime) {
		this.mPostTime = mPostTime;
	}

	public void setPosted(boolean mIsPosted) {
		this.mIsPosted = mIsPosted;
	}

	public void setReference(String mReference) {
		this.mReference = mReference;
	}

	public void setStepCount(long mStepCount) {
		this.mStepCount = mStepCount;
	}

	public void setTemp(boolean mIsTemp) {
		this.mIsTemp = mIsTemp;
	}

	public void setUploadTime(long mUploadTime) {
		this.mUploadTime = mUploadTime;
	}

	public void setUploaded(boolean mIsUploaded) {
		this.mIsUploaded = mIsUploaded;
	}

	/**
	 * For example, identifier 5 with 120 steps at event time 1000, not uploaded, gives a string
	 * starting ActivityRecordDto5(Event(120@1000), Trace(0=false).
	 */
	@Override
	public String toString() {
		return String.format("%s%d(Event(%d@%d), Trace(%d=%s), Profile(%s, %s, %s, %s), Post(%d=%s), Temp=%s)",
				sTag, 
				getIdentifier(),
				getStepCount(),
				getEventTime(),
				getUploadTime(),
				isUploaded(),
				getReference(),
				getAccount(),
				getDevice(),
				getHashKey(),
				getPostTime(),
				isPosted(),
				isTemp());
	}
}
