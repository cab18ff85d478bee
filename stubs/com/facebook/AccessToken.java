// Stand-in for the Facebook SDK's AccessToken (a sign-in service not reachable here): it holds the
// provider token handed back by the stand-in sign-in screen (FacebookActivity).
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
