// Stand-in for the Facebook SDK's sign-in screen (a sign-in service not reachable here). It signs
// in this install's own stand-in account at once and hands back a fresh provider token of the form
// "facebook.<account id>.<random id>": the account id is a random UUID kept in this app's
// preferences, so the replacement cloud sees the same user on every sign-in, and no secret is
// built in.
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
        String accountId = preferences.getString("account_id", null);
        if (accountId == null) {
            accountId = UUID.randomUUID().toString();
            preferences.edit().putString("account_id", accountId).apply();
        }
        String token = "facebook." + accountId + "." + UUID.randomUUID();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token));
        finish();
    }
}
