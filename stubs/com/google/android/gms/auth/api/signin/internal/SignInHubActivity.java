// Stand-in for Google Play services' sign-in screen (Google sign-in is a sign-in service not
// reachable here). It signs in this install's own stand-in account at once and, when an id token
// was asked for, hands back that account's token: a random UUID made on the first sign-in and kept
// in this app's preferences, so the replacement cloud sees the same user on every sign-in. No
// secret is built in.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_ID_TOKEN_REQUESTED = "com.google.android.gms.auth.ID_TOKEN_REQUESTED";
    public static final String EXTRA_SIGNED_IN = "com.google.android.gms.auth.SIGNED_IN";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.ID_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("google_sign_in_stand_in", MODE_PRIVATE);
        String token = preferences.getString("id_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("id_token", token).apply();
        }
        Intent result = new Intent().putExtra(EXTRA_SIGNED_IN, true);
        if (getIntent().getBooleanExtra(EXTRA_ID_TOKEN_REQUESTED, false)) {
            result.putExtra(EXTRA_ID_TOKEN, token);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
