/*
 * Lets the user search for a place and add it as a world clock. onCreate binds MainService; once
 * it connects, the activity gets the WorldClockController for that service and registers as its
 * search listener. Text typed into the search bar is forwarded to the controller, which reports
 * back through onSearchStateChanged, onSearchResults and onSearchError, each moved onto the UI
 * thread. Tapping a result adds it through the controller, tells every world clock listener to
 * reload, logs an analytics event and closes the screen. onDestroy unbinds, detaches the text
 * watcher, cancels the search and deregisters.
 */
package com.hp.wearable_template_app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.ActivityUtils;
import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.worldclock.WorldClockController;
import app.notifications.ui.WorldClockAdapter;
import app.ui.base.LocationPermissionActivity;
import app.ui.dialog.AlertPopup;

import com.hp.controller.MainService;
import com.hp.models.dtos.WorldClockDto;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;

public class WorldClockAddActivity extends LocationPermissionActivity implements WorldClockController.SearchListener {

    public MainService service;
    /**
     * Set only while the service is connected; every handler checks it for null.
     */
    public WorldClockController controller;
    public EditText searchBar;
    public TextView errorText;
    public ProgressBar progressBar;
    public ListView listView;
    public TextWatcher textWatcher;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only in that case.
     */
    private boolean serviceBound;

    /**
     * Latest search results; list positions index into it, and it is emptied on error so taps on
     * stale rows do nothing.
     */
    public ArrayList<WorldClockDto> worldClocks;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
            service = binder.getService();

            if (service != null) {
                controller = WorldClockController.getInstance(service);
                controller.addSearchListener(WorldClockAddActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            controller = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_clock_add);

        ActivityUtils.setupActionBar(WorldClockAddActivity.this,
                getString(R.string.world_clock_plus_title),
                null,
                true);

        listView = findViewById(R.id.list_view);
        errorText = findViewById(R.id.text_error);

        searchBar = (EditText) findViewById(R.id.searchbar);
        worldClocks = new ArrayList<>();

        // The keyboard is requested only if the search bar actually took focus.
        if (searchBar.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
        }

        // The click position indexes worldClocks, which holds the same results passed to the
        // adapter. Without a controller the screen closes without adding anything.
        listView.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) -> {
            if(worldClocks.isEmpty()) {
                return;
            }

            if (controller != null) {
                controller.addWorldClock(worldClocks.get(position));
                for (WorldClockController.WorldClockListener listener : controller.listeners) {
                    listener.onReload();
                }
                Analytics.instance.track(this, AnalyticsEvent.WORLD_CLOCK_LOCATION_CREATED);
            }

            finish();
        });

        // On key down, Enter submits the current text and any other key sends it as a text change.
        // Returning false lets the EditText still handle the key.
        searchBar.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && controller != null) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    controller.onSearchSubmit(searchBar.getText().toString());
                } else {
                    controller.onSearchTextChanged(searchBar.getText().toString());
                }
            }
            return false;
        });

        // Catches every edit, including soft keyboard input that the key listener may not see, and
        // passes the full text to the controller.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // required, do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (controller != null) {
                    controller.onSearchTextChanged(searchBar.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // required, do nothing
            }
        };

        searchBar.addTextChangedListener(textWatcher);

        Intent serviceIntent = new Intent(this, MainService.class);
        serviceBound = getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // The network is checked on every resume, the first one after creation included, so losing
        // it while away is caught on return.
    }

    @Override
    public void onDestroy() {
        // Unbinds whenever the bind succeeded, even if the service has not connected yet.
        if(serviceBound) {
            serviceBound = false;
            getApplicationContext().unbindService(serviceConnection);
        }

        // Views exist only after setContentView, so the null check covers a destroy before
        // onCreate finished.
        if(searchBar != null) {
            searchBar.removeTextChangedListener(textWatcher);
        }

        // Skipped when the service never connected, since no listener was registered then.
        if (controller != null) {
            controller.cancelSearch();
            controller.removeSearchListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkNetwork();
    }

    /**
     * Does nothing while a network is available; otherwise shows an alert whose OK button
     * dismisses it and closes this screen.
     */
    public final void checkNetwork() {
        if (!ActivityUtils.isNetworkAvailable(this)) {
            AlertPopup alertPopup = new AlertPopup(this);
            alertPopup.setContent(getString(R.string.internet_error_title));
            alertPopup.setButtons(getString(R.string.btn_OK), v -> {
                alertPopup.dialog.dismiss();
                finish();
            }, null, null);
            alertPopup.show();
        }
    }

    public final void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSearchStateChanged(WorldClockController.SearchState searchState) {
        runOnUiThread(() -> {
            if (searchState == WorldClockController.SearchState.Searching) {
                listView.setVisibility(View.GONE);
                listView.setAdapter(null);
                errorText.setVisibility(View.GONE);

                if (progressBar == null) {
                    progressBar = (ProgressBar) WorldClockAddActivity.this.findViewById(R.id.progress_bar);
                    progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ic_loading));
                }

                progressBar.setVisibility(View.VISIBLE);
            } else if (searchState == WorldClockController.SearchState.SearchFinished) {
                hideProgressBar();
            }
        });
    }

    @Override
    public void onSearchResults(ArrayList<WorldClockDto> worldClocks) {
        runOnUiThread(() -> {
            hideProgressBar();

            this.worldClocks.clear();
            this.worldClocks.addAll(worldClocks);

            if (this.worldClocks.isEmpty()) {
                String message = getString(R.string.world_clock_add_no_world_clock_found);
                listView.setVisibility(View.GONE);
                listView.setAdapter(null);
                errorText.setText(message);
                errorText.setVisibility(View.VISIBLE);
            } else {
                listView.setAdapter(new WorldClockAdapter(getApplicationContext(), worldClocks, R.layout.list_item_world_clock_add));
                errorText.setVisibility(View.GONE);
                errorText.setText("");
                listView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onSearchError(String errorMsg) {
        runOnUiThread(() -> {
            hideProgressBar();

            worldClocks.clear();

            checkNetwork();
        });
    }
}
