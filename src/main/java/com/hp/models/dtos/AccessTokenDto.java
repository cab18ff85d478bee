/*
 * Stores an account's access token, secret, expiry and refresh strings, plus an integer anon flag,
 * all read back through getters.
 */
package com.hp.models.dtos;

/**
 * Plain data transfer object holding an access token and its account data.
 */
public class AccessTokenDto {

	public static final String sTag = "AccessTokenDto";
	public String mAccountId = null;
	public String mAccessToken = null; 
	public String mSecret = null;
	public String mExpires = null;
	public String mRefresh = null;
	public int mIsAnon = 0;
	
	/**
	 * Stores each argument in its field as given, with no checks. The expiry stays a string and
	 * the anon flag stays an int, so callers must interpret them.
	 */
	public AccessTokenDto(String accountid, String accessToken, String secret, String expires, String refresh, int anon)
	{
		this.mAccountId = accountid;
		this.mAccessToken = accessToken; 
		this.mSecret = secret;
		this.mExpires = expires;
		this.mRefresh = refresh;
		this.mIsAnon = anon;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public String getExpires() {
		return mExpires;
	}

	public int getIsAnon() {
		return mIsAnon;
	}

	public String getRefresh() {
		return mRefresh;
	}

	public String getSecret() {
		return mSecret;
	}


}
