/*
 * Serializable pair of an integer attribute ID and a string value, with setters for both,
 * null-safe equality over both fields and a short debug string.
 */
package com.hp.models.dtos;

import java.io.Serializable;

public class SystemAttributeDto implements Serializable{

	public int mSystemAttributeId;
	public String mSystemAttributeValue;



	public SystemAttributeDto(int systemAttributeID, String systemAttributeValue){
		this.mSystemAttributeValue = systemAttributeValue;
		this.mSystemAttributeId	 = systemAttributeID;
	}

	
	
	/**
	 * Returns true when both strings are null, or both are non-null and equal.
	 */
	@SuppressWarnings("null")	
	private boolean  isStringObjectEqual(String lstring,String rstring)
	{
		return ((null == lstring) && (null == rstring)) ||
					(((lstring != null)) && lstring.equals(rstring));
	}

	
	@Override
	public boolean equals(Object other)
	{
		boolean result = false;
		if ((other != null) && (other instanceof SystemAttributeDto))
		{
			SystemAttributeDto that = (SystemAttributeDto)other;
			// Both the value and the ID must match; a null value equals only another null value.
			result = 	isStringObjectEqual(this.mSystemAttributeValue, that.mSystemAttributeValue) && (this.mSystemAttributeId == that.mSystemAttributeId);
		}

		return result;
	}
	
	public int getId (){
		return mSystemAttributeId;
	}

	public String getValue (){
		return mSystemAttributeValue;
	}


	public void setId(int systemAttributeId) {
		this.mSystemAttributeId = systemAttributeId;

	}

	public void setValue(String systemAttributeValue) {
		this.mSystemAttributeValue = systemAttributeValue;

	}
	
	@Override
	public String toString() {
		// For example, ID 3 with value on gives SysAttDto(ID=3, Val=on).
		return String.format("SysAttDto(ID=%d, Val=%s)", mSystemAttributeId, mSystemAttributeValue);
	}
}
