/*
 * Describes a city's clock settings: ID, city, state and country strings, a raw offset, a
 * daylight-saving offset, and daylight-saving start and end values. fromJson and toJson map these
 * fields to JSON under the KEY_ constants. equals compares all eight fields, using null-safe
 * comparison for the strings. inDaylightTime compares the current epoch time against the start and
 * end values after shifting them by the offsets.
 */
package com.hp.models.dtos;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class WorldClockDto implements Serializable{
	
	public static final String KEY_ID			= "Id";
	public static final String KEY_CITY		= "City";
	public static final String KEY_STATE		= "State";
	public static final String KEY_COUNTRY		= "Country";
	public static final String KEY_RAW_OFFSET	= "RawOffset";
	public static final String KEY_DST_OFFSET	= "DstOffset";
	public static final String KEY_DST_START	= "DstStart";
	public static final String KEY_DST_END		= "DstEnd";
	
	public String	mId;
	public String	mCity;
	public String	mState;
	public String	mCountry;
	public int		mRawOffset;
	public int		mDstOffset;
	public long	mDstStart;
	public long	mDstEnd;
	
	public WorldClockDto(String id, String city, String state, String country, int rawOffset, int dstOffset, long dstStart, long dstEnd){
		this.mId			= id;
		this.mCity			= city;
		this.mState			= state;
		this.mCountry		= country;
		this.mRawOffset		= rawOffset;
		this.mDstOffset		= dstOffset;
		this.mDstStart		= dstStart;
		this.mDstEnd		= dstEnd;
	}
	
	@SuppressWarnings("null")
	private boolean  isStringObjectEqual(String lstring,String rstring)
	{
		return ((null == lstring) && (null == rstring)) ||
					(((lstring != null)) && lstring.equals(rstring));
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean fResult = false;
		if ((o != null) && (o instanceof WorldClockDto))
		{
			WorldClockDto WorldClockInfo = (WorldClockDto)o;
			fResult = 	isStringObjectEqual(mId, WorldClockInfo.mId) &&
						isStringObjectEqual(mCity, WorldClockInfo.mCity) &&
						isStringObjectEqual(mState, WorldClockInfo.mState) &&
						isStringObjectEqual(mCountry, WorldClockInfo.mCountry) &&
						(mRawOffset == WorldClockInfo.mRawOffset) &&
						(mDstOffset == WorldClockInfo.mDstOffset) &&
						(mDstStart == WorldClockInfo.mDstStart) &&
						(mDstEnd == WorldClockInfo.mDstEnd);
		}

		return fResult;
	}
	
	/**
	 * Each missing key falls back to an empty string or zero. An object with neither DST key
	 * therefore yields a clock that inDaylightTime always reports as outside daylight time.
	 */
	public static WorldClockDto fromJson(JSONObject jsonObject)
	{
		String id			= jsonObject.optString(KEY_ID,"");
		String city			= jsonObject.optString(KEY_CITY,"");
		String state		= jsonObject.optString(KEY_STATE,"");
		String country		= jsonObject.optString(KEY_COUNTRY,"");
		int rawOffset		= jsonObject.optInt(KEY_RAW_OFFSET, 0);
		int dstOffset		= jsonObject.optInt(KEY_DST_OFFSET, 0);
		long dstStart		= jsonObject.optLong(KEY_DST_START, 0);
		long dstEnd			= jsonObject.optLong(KEY_DST_END, 0);

		return new WorldClockDto(id, city, state, country, rawOffset, dstOffset, dstStart, dstEnd);
	}

	/**
	 * A JSONException from put is printed and the object built so far is returned. In org.json a
	 * null string field is not stored, so fromJson reads it back as an empty string.
	 */
	public JSONObject toJson()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put(KEY_ID, mId);
			jsonObject.put(KEY_CITY, mCity);
			jsonObject.put(KEY_STATE, mState);
			jsonObject.put(KEY_STATE, mState);
			jsonObject.put(KEY_COUNTRY, mCountry);
			jsonObject.put(KEY_RAW_OFFSET, mRawOffset);
			jsonObject.put(KEY_DST_OFFSET, mDstOffset);
			jsonObject.put(KEY_DST_START, mDstStart);
			jsonObject.put(KEY_DST_END, mDstEnd);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObject;
	}
	
	public String getCity (){
		return mCity;
	}
	
	public String getCountry (){
		return mCountry;
	}
	
	public long getDstEnd (){
		return mDstEnd;
	}
	
	public int getDstOffset (){
		return mDstOffset;
	}
	
	public long getDstStart (){
		return mDstStart;
	}
	
	public String getId (){
		return mId;
	}
	
	public int getRawOffset (){
		return mRawOffset;
	}
	
	public String getState (){
		return mState;
	}

	public boolean inDaylightTime()
	{
		// Zero for both start and end means no daylight-saving data, so the result is false.
		if ((mDstStart == 0) && (mDstEnd == 0))
		{
			return false;
		}
		// The offsets are subtracted before comparing with epoch milliseconds. For example, start
		// 10,000,000 with raw offset 3,600,000 gives 6,400,000. End 20,000,000 with raw and DST
		// offsets of 3,600,000 each gives 12,800,000.
		long dstStart = mDstStart - mRawOffset;
		long dstEnd = mDstEnd - mRawOffset - mDstOffset;
		Calendar lCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long now = lCalendar.getTimeInMillis();
		boolean result = false;
		if ((mDstStart > 0) && (mDstEnd > 0))
		{
			// When start precedes end, the window runs from start up to but not including end, so
			// now 7,000,000 gives true in the example above. Otherwise the window wraps, and any
			// time at or after start, or before end, counts.
			if (dstStart < dstEnd)
			{
				if ((now >= dstStart) && (now < dstEnd))
				{
					result = true;
				}
			}
			else
			{
				if ((now >= dstStart) || (now < dstEnd))
				{
					result = true;
				}
			}
		}
		else if (mDstStart > 0)
		{
			// With only a positive start, any time from start onward counts.
			if (now >= dstStart)
			{
				result = true;
			}
		}
		else
		{
			// Reached when start is not positive and at least one value is nonzero; only the end
			// is checked.
			if (now < dstEnd)
			{
				result = true;
			}
		}

		return result;
	}
	@Override
	public String toString() {
		return String.format("WorldClockDto(Id=%s, City=%s, State=%s, Country=%s, RawOffset=%d, DstOffset=%d, DstStart=%d, DstEnd=%d)",
				mId, mCity, mState, mCountry, mRawOffset, mDstOffset, mDstStart, mDstEnd);
	}
}
