/*
 * Serializable pair of caller ID and name, compared field by field with null-safe string equality.
 */
package com.hp.models.dtos;

import java.io.Serializable;

public class FavoriteListDto implements Serializable{
	public String mCallerID;
	public String mName;

	public FavoriteListDto(String callerId, String name){
		this.mCallerID		= callerId;
		this.mName			= name;
	}



	/**
	 * Returns true when both strings are null, or both are non-null and equal.
	 */
	@SuppressWarnings("null")
	private boolean  isStringObjectEqual(String lstring,String rstring)
	{
		return (( null == lstring ) && (null == rstring)) ||(((lstring != null)) && lstring.equals(rstring));
	}



	@Override
	public boolean equals(Object o)
	{
		boolean fResult = false;
		if ((o != null) && (o instanceof FavoriteListDto))
		{
			FavoriteListDto FavoriteListInfo = (FavoriteListDto)o;
			fResult = 	(isStringObjectEqual(mCallerID,FavoriteListInfo.mCallerID) &&
						 isStringObjectEqual(mName,FavoriteListInfo.mName));
		}

		return fResult;
	}


	public String getCallerID (){
		return mCallerID;
	}


	public String getName (){
		return mName;
	}



	/**
	 * Changes the name in place, so an equals result obtained earlier may no longer hold
	 * afterward.
	 */
	public void updateName(String name) {
		mName=name;
	}

}
