// Stand-in for the Facebook SDK's sign-in screen (a sign-in service not reachable here). It signs
// in this install's own stand-in account at once and hands back that account's provider token: a
// random UUID made on the first sign-in and kept in this app's preferences, so the replacement
// cloud sees the same user on every sign-in. No secret is built in.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class FacebookActivity extends Activity {

    public static final String EXTRA_TOKEN = "com.facebook.TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("facebook_stand_in", MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token));
        finish();
    }
}
