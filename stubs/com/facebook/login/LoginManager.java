// Stand-in for the Facebook SDK's LoginManager (a sign-in service not reachable here). Signing in
// opens the stand-in sign-in screen (com.facebook.FacebookActivity) for a result; the calling
// activity passes that result to its CallbackManager, which hands the token to the registered
// FacebookCallback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    /** Request code of the sign-in screen, the one the real SDK uses for login. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * A result with a token signs in and goes to onSuccess; a cancelled screen goes to onCancel;
     * anything else goes to onError.
     */
    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_TOKEN);
            if (resultCode == Activity.RESULT_OK && token != null) {
                currentAccessToken = new AccessToken(token);
                callback.onSuccess(new LoginResult(currentAccessToken));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("Sign-in failed, result code " + resultCode));
            }
        });
    }

    /**
     * The stand-in account grants whatever permissions are asked for, so they are not passed on.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), LOGIN_REQUEST_CODE);
    }

    /**
     * Drops the signed-in token; the next sign-in asks the sign-in screen again.
     */
    public void logOut() {
        currentAccessToken = null;
        Log.i("LoginManager", "signed out");
    }
}
