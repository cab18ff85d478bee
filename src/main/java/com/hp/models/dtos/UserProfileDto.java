/*
 * Holds one user profile entry in boxed fields: insert time, account, removal flag, reference,
 * post and event times, device, scope, hash key and value, and data type. It converts to and from
 * ProfileItem and copies from another instance. It also offers two null-safe comparisons that
 * differ in which fields they check. The constructor fills every field with a zero, false or empty
 * value, so a fresh instance holds no nulls.
 */
package com.hp.models.dtos;

import com.hp.models.cloudservicemodel.ProfileItem;

public class UserProfileDto {

	public Long mInsertTime;
	public String mAccount;
	public Boolean mTempRemove;
	public String mReference;
	public Long mPostTime;
	public Long mEventTime;
	public String mDevice;
	public String mScope;
	public String mHashKey;
	public String mHashValue;
	public String mDataType;

	public UserProfileDto()
	{
		setInsertTime(0L);
		setAccount("");
		setToBeRemoved(false);
		setReference("");
		setPostTime(0L);
		setEventTime(0L);
		setDevice("");
		setScope("");
		setKey("");
		setValue("");
		setDataType("");
	}

	/**
	 * Copies reference, post time, event time (as the item's time reference), device, scope, key,
	 * value and data type into a new ProfileItem. Insert time, account and the removal flag are
	 * not carried over.
	 */
	public ProfileItem convertTo() {
		ProfileItem item = new ProfileItem();
		item.setReference(getReference());
		item.setPostTime(getPostTime());
		item.setTimeRef(getEventTime());
		item.setDevice(getDevice());
		item.setScope(getScope());
		item.setHashKey(getKey());
		item.setHashValue(getValue());
		item.setDataType(getDataType());

		return item;
	}

	/**
	 * Overwrites only the fields that ProfileItem supplies, reading scope, value and data type
	 * through its string getters. Insert time, account and the removal flag keep their current
	 * values.
	 */
	public void copyFrom(ProfileItem item){
		setReference(item.getReference());
		setPostTime(item.getPostTime());
		setEventTime(item.getTimeRef());
		setDevice(item.getDevice());
		setScope(item.getScopeString());
		setKey(item.getHashKey());
		setValue(item.getHashValueString());
		setDataType(item.getDataTypeString());
	}
	/**
	 * Copies all eleven fields from the other profile, including insert time, account and the
	 * removal flag.
	 */
	public void copyFrom(UserProfileDto profile){
		setInsertTime(profile.getInsertTime());
		setAccount(profile.getAccount());
		setToBeRemoved(profile.isToBeRemoved());
		setReference(profile.getReference());
		setPostTime(profile.getPostTime());
		setEventTime(profile.getEventTime());
		setDevice(profile.getDevice());
		setScope(profile.getScope());
		setKey(profile.getKey());
		setValue(profile.getValue());
		setDataType(profile.getDataType());
	}


	public String getAccount() {
		return mAccount;
	}

	public String getDataType() {
		return mDataType;
	}

	public String getDevice() {
		return mDevice;
	}

	public Long getEventTime() {
		return mEventTime;
	}

	public Long getInsertTime() {
		return mInsertTime;
	}

	public String getKey() {
		return mHashKey;
	}


	public Long getPostTime() {
		return mPostTime;
	}

	public String getReference() {
		return mReference;
	}

	public String getScope() {
		return mScope;
	}

	public String getValue() {
		return mHashValue;
	}


	/**
	 * Compares account, event time, device, scope, key, value and data type, treating two nulls as
	 * equal. Insert time, removal flag, reference and post time are ignored. The argument must not
	 * be null.
	 */
	public boolean isEqualWhenEvent(UserProfileDto profile) {
		// Each line returns false at the first field that differs. It uses equals when this side
		// is non-null; otherwise it counts as a match only if the other side is also null.
		if (mAccount != null ? !mAccount.equals(profile.mAccount) : profile.mAccount != null) return false;
		if (mEventTime != null ? !mEventTime.equals(profile.mEventTime) : profile.mEventTime != null) return false;
		if (mDevice != null ? !mDevice.equals(profile.mDevice) : profile.mDevice != null) return false;
		if (mScope != null ? !mScope.equals(profile.mScope) : profile.mScope != null) return false;
		if (mHashKey != null ? !mHashKey.equals(profile.mHashKey) : profile.mHashKey != null) return false;
		if (mHashValue != null ? !mHashValue.equals(profile.mHashValue) : profile.mHashValue != null) return false;
		if (mDataType != null ? !mDataType.equals(profile.mDataType) : profile.mDataType != null) return false;

		return true;
	}


	/**
	 * Performs the same checks as isEqualWhenEvent plus reference and post time. For example, two
	 * profiles that differ only in post time match by event but not by fetch.
	 */
	public boolean isEqualWhenFetch(UserProfileDto profile) {
		if (mAccount != null ? !mAccount.equals(profile.mAccount) : profile.mAccount != null) return false;
		if (mReference != null ? !mReference.equals(profile.mReference) : profile.mReference != null) return false;
		if (mPostTime != null ? !mPostTime.equals(profile.mPostTime) : profile.mPostTime != null) return false;
		if (mEventTime != null ? !mEventTime.equals(profile.mEventTime) : profile.mEventTime != null) return false;
		if (mDevice != null ? !mDevice.equals(profile.mDevice) : profile.mDevice != null) return false;
		if (mScope != null ? !mScope.equals(profile.mScope) : profile.mScope != null) return false;
		if (mHashKey != null ? !mHashKey.equals(profile.mHashKey) : profile.mHashKey != null) return false;
		if (mHashValue != null ? !mHashValue.equals(profile.mHashValue) : profile.mHashValue != null) return false;
		if (mDataType != null ? !mDataType.equals(profile.mDataType) : profile.mDataType != null) return false;

		return true;
	}
	public Boolean isToBeRemoved() {
		return mTempRemove;
	}

	public void setAccount(String mAccount) {
		this.mAccount = mAccount;
	}

	public void setDataType(String mDataType) {
		this.mDataType = mDataType;
	}

	public void setDevice(String mDevice) {
		this.mDevice = mDevice;
	}

	public void setEventTime(Long mEventTime) {
		this.mEventTime = mEventTime;
	}


	public void setInsertTime(Long mInsertTime) {
		this.mInsertTime = mInsertTime;
	}

	public void setKey(String mHashKey) {
		this.mHashKey = mHashKey;
	}


	public void setPostTime(Long mPostTime) {
		this.mPostTime = mPostTime;
	}

	public void setReference(String mReference) {
		this.mReference = mReference;
	}

	public void setScope(String mScope) {
		this.mScope = mScope;
	}


	public void setToBeRemoved(Boolean isToBeRemoved) {
		this.mTempRemove = isToBeRemoved;
	}

	public void setValue(String mHashValue) {
		this.mHashValue = mHashValue;
	}

	/**
	 * Null boxed values print as null rather than failing, because String.format renders a null
	 * argument to %d that way.
	 */
	@Override
	public String toString() {
		return String.format("UserProfile(Ins=%d, Ac=%s, Temp=%s, Ref=%s, Post=%d, Event=%d, Device=%s, Scope=%s, Key=%s, Value=%s, Type=%s)",
				getInsertTime(),
				getAccount(),
				isToBeRemoved(),
				getReference(),
				getPostTime(),
				getEventTime(),
				getDevice(),
				getScope(),
				getKey(),
				getValue(),
				getDataType());
	}
}
