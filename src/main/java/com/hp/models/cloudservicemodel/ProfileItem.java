/*
 * Holds one cloud profile record (status, reference, timestamps, device, scope, key/value and data
 * type) as public fields with getters and setters. Scope and data type are stored as enums but set
 * from strings through the ProfileConstant parsers. They are converted back to strings through the
 * same class for toString. Items order by their time reference through compareTo, so
 * Collections.sort puts a list in ascending timeref order.
 */
package com.hp.models.cloudservicemodel;

import java.io.UnsupportedEncodingException;

public class ProfileItem implements Comparable<ProfileItem> {
    public static final String sTag = "ProfileItem";
    public int mStatusCode;
    public String mStatusMessage;
    public String mReference;
    public long mPostTime;
    public long mTimeRef;
    public String mDevice;
    public ProfileConstant.DataScope mScope;
    public String mHashKey;
    public Object mHashValue;
    public ProfileConstant.DataType mDataType;

    /**
     * Defaults go through the setters, so mScope and mDataType start as enum values returned by
     * the parsers, which never return null, and mHashValue starts as a non-null string.
     */
    public ProfileItem() {
        setStatusCode(ProfileConstant.sDataStatusCodeSuccess);
        setStatusMessage(ProfileConstant.sDefaultString);
        setReference(ProfileConstant.sDefaultString);
        setPostTime(ProfileConstant.sTimeStampUndefined);
        setTimeRef(ProfileConstant.sTimeStampUndefined);
        setDevice(ProfileConstant.sDefaultString);
        setScope(ProfileConstant.sDefaultString);
        setHashKey(ProfileConstant.sDefaultString);
        setHashValue(ProfileConstant.sDefaultString);
        setDataType(ProfileConstant.sDataTypeUndefined);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int nStatusCode) {
        mStatusCode = nStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public void setStatusMessage(String strStatusMessage) {
        mStatusMessage = strStatusMessage;
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(String strReference) {
        mReference = strReference;
    }

    public long getPostTime() {
        return mPostTime;
    }

    public void setPostTime(long lPostTime) {
        mPostTime = lPostTime;
    }

    public long getTimeRef() {
        return mTimeRef;
    }

    public void setTimeRef(long lTimeRef) {
        mTimeRef = lTimeRef;
    }

    public final String getDevice() {
        return mDevice;
    }

    public void setDevice(String strDevice) {
        mDevice = strDevice;
    }

    public ProfileConstant.DataScope getScope() {
        return mScope;
    }

    /**
     * Null or unknown strings become DataScope.Undefined; the public field mScope can still be
     * assigned directly, bypassing this parse.
     */
    public void setScope(String strScope) {
        mScope = ProfileConstant.parseDataScope(strScope);
    }

    public String getHashKey() {
        return mHashKey;
    }

    public void setHashKey(String strKey) {
        mHashKey = strKey;
    }

    /**
     * For TextPlain the stored object must be a String, otherwise the cast throws
     * ClassCastException. It is encoded with the platform default charset and decoded as UTF-8,
     * which gives back the same text when the default charset is UTF-8. Other data types are
     * returned as stored.
     */
    public Object getHashValue() {

        if (mDataType == ProfileConstant.DataType.TextPlain) {

            try {
                return new String(((String) mHashValue).getBytes(), ProfileConstant.sDataTypeTextPlainCoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
        return mHashValue;
    }

    public void setHashValue(Object objValue) {
        mHashValue = objValue;
    }

    public ProfileConstant.DataType getDataType() {
        return mDataType;
    }

    public void setDataType(String strType) {
        mDataType = ProfileConstant.parseDataType(strType);
    }

    public String getScopeString() {
        return ProfileConstant.parseDataScope(getScope());
    }

    /**
     * This reads the raw field rather than getHashValue, so no charset conversion happens; it
     * throws NullPointerException if the value was set to null.
     */
    public String getHashValueString() {
        return mHashValue.toString();
    }

    public String getDataTypeString() {
        return ProfileConstant.parseDataType(getDataType());
    }

    @Override
    public String toString() {
        String strLog = String.format(
                "%s(Code=%s(%d), Msg=%s, Ref=%s, Post=%d, Time=%d, Device=%s, Scope=%s, Key=%s, Val=%s, Type=%s)",
                sTag, ProfileConstant.parseStatusCode(getStatusCode()), getStatusCode(),
                getStatusMessage(), getReference(), getPostTime(), getTimeRef(),
                getDevice(), getScopeString(), getHashKey(),
                getHashValueString(), getDataTypeString());

        return strLog;
    }

    /**
     * Orders by mTimeRef ascending, using comparisons rather than subtraction so large long gaps
     * cannot overflow: time refs 100 and 200 give -1. Items with equal time refs compare as 0
     * whatever their other fields hold.
     */
    @Override
    public int compareTo(ProfileItem another) {

        if (getTimeRef() > another.getTimeRef())
            return 1;
        else if (getTimeRef() < another.getTimeRef())
            return -1;
        return 0;
    }
}
