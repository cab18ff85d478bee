// Stand-in for Google Play services' GoogleSignInAccount (Google sign-in is a sign-in service not
// reachable here): the signed-in stand-in account and its id token (null when none was
// requested).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
