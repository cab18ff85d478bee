package com.hp.models.cloudservicemodel;

/**
 * Result of the login-URL request: the page the sign-in WebView opens.
 */
public class LoginResult {

    public String accessPath;

    public LoginResult() {
    }

    public LoginResult(String accessPath) {
        this.accessPath = accessPath;
    }

    public String getAccessPath() {
        return accessPath;
    }
}
