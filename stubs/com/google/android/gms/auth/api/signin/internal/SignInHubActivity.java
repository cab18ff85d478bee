// Stand-in for Google Play services' sign-in screen (Google sign-in is a sign-in service not
// reachable here). It signs in this install's own stand-in account at once. When an id token was
// asked for it hands back a fresh one of the form "google.<account id>.<random id>": the account
// id is a random UUID kept in this app's preferences, so the replacement cloud sees the same user
// on every sign-in, and no secret is built in.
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
        String accountId = preferences.getString("account_id", null);
        if (accountId == null) {
            accountId = UUID.randomUUID().toString();
            preferences.edit().putString("account_id", accountId).apply();
        }
        Intent result = new Intent().putExtra(EXTRA_SIGNED_IN, true);
        if (getIntent().getBooleanExtra(EXTRA_ID_TOKEN_REQUESTED, false)) {
            result.putExtra(EXTRA_ID_TOKEN, "google." + accountId + "." + UUID.randomUUID());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
