package com.hp.models.cloudservicemodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Access token of the signed-in account as the app uses it: token, secret, refresh token, expiry
 * ("MM/dd/yyyy HH:mm:ss", local time, as AuthResponseParser writes it), account id and the
 * anonymous flag. AccessTokenDto is only the database row form of it.
 */
public class AccessToken {

    public static final String sTag = "AccessToken";
    public static final String sExpiresFormat = "MM/dd/yyyy HH:mm:ss";

    public String mAccessToken = null;
    public String mSecret = null;
    public String mRefresh = null;
    public String mExpires = null;
    public String mAccountId = null;
    public int mIsAnon = 0;

    public AccessToken() {
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getSecret() {
        return mSecret;
    }

    public void setSecret(String secret) {
        mSecret = secret;
    }

    public String getRefresh() {
        return mRefresh;
    }

    public void setRefresh(String refresh) {
        mRefresh = refresh;
    }

    public String getExpires() {
        return mExpires;
    }

    public void setExpires(String expires) {
        mExpires = expires;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public int getIsAnon() {
        return mIsAnon;
    }

    public void setIsAnon(int isAnon) {
        mIsAnon = isAnon;
    }

    /**
     * Valid only with a non-empty token and an expiry that parses and lies in the future. A
     * missing or unreadable expiry counts as expired.
     */
    public boolean isValidToken() {
        if (mAccessToken == null || mAccessToken.isEmpty() || mExpires == null) {
            return false;
        }
        try {
            // Same pattern and default locale/time zone as the writer (AuthResponseParser).
            Date expires = new SimpleDateFormat(sExpiresFormat).parse(mExpires);
            return expires != null && expires.getTime() > System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Null-safe form: a null token is not valid.
     */
    public static boolean isValidToken(AccessToken accessToken) {
        return accessToken != null && accessToken.isValidToken();
    }

    /**
     * Goes into logs, so the token, secret and refresh token are not printed.
     */
    @Override
    public String toString() {
        return String.format("%s(Account=%s, Expires=%s, IsAnon=%d, HasToken=%b)",
                sTag, mAccountId, mExpires, mIsAnon, mAccessToken != null && !mAccessToken.isEmpty());
    }
}
