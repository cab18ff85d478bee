// Stand-in for Google Play services' GoogleSignInOptions (Google sign-in is a sign-in service not
// reachable here): what a sign-in asks for. The stand-in sign-in hands back an id token only when
// one was requested.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    private final boolean idTokenRequested;

    private GoogleSignInOptions(boolean idTokenRequested) {
        this.idTokenRequested = idTokenRequested;
    }

    public boolean isIdTokenRequested() {
        return idTokenRequested;
    }

    public static final class Builder {
        private boolean idTokenRequested;

        public Builder(GoogleSignInOptions options) {
            this.idTokenRequested = options.idTokenRequested;
        }

        /**
         * The stand-in account has no e-mail address to add, so this changes nothing.
         */
        public Builder requestEmail() {
            return this;
        }

        /**
         * The stand-in tokens name no audience, so the server's client id is not kept.
         */
        public Builder requestIdToken(String serverClientId) {
            idTokenRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenRequested);
        }
    }
}
