/*
 * Tells the user no watch was found and sends them back to ConnectYourWatchActivity to search
 * again, passing a SEARCH_ATTEMPTS count along in the intent. onCreate reads the count to pick the
 * description, and back, the action bar and the retry button all go through retrySearch.
 */
package com.hp.wearable_template_app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.util.ActivityUtils;
import app.ui.base.LocationPermissionActivity;

import com.hp.wearable.ferrari.R;

public class WatchNotFoundActivity extends LocationPermissionActivity {

    public int searchAttempts;

    @Override
    public void onBackPressed() {
        retrySearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_not_found);
        ActivityUtils.setupActionBar(this, getString(R.string.pairing_navtitle), v-> retrySearch(), true);
        // Defaults to 1 when the extra is missing.
        searchAttempts = getIntent().getIntExtra("SEARCH_ATTEMPTS", 1);
        TextView watchDescription = findViewById(R.id.textview_watchnotfound_description);

        // From the third attempt on, the second description is shown.
        if(searchAttempts >= 3) {
            watchDescription.setText(R.string.watch_not_found_description_2);
        }
        else {
            watchDescription.setText(R.string.watch_not_found_description);
        }
    }

    public void onRetryClick(View caller) {
        retrySearch();
    }

    /**
     * Counts 1 to 2 to 3, then wraps: a count of 3 or more sends 0. The activity finishes so it is
     * not left under the new search.
     */
    public final void retrySearch() {
        if( searchAttempts >= 3) {
            searchAttempts = 0;
        }
        else {
            searchAttempts ++;
        }
        Intent connectYourWatch = new Intent();
        connectYourWatch.putExtra("SEARCH_ATTEMPTS", searchAttempts);
        connectYourWatch.setClass(this, ConnectYourWatchActivity.class);
        startActivity(connectYourWatch);
        finish();
    }

}
