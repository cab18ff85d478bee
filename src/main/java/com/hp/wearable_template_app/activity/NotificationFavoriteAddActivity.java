/*
 * Lets the user pick contacts to add to the favorites list from a list that can be searched. Once
 * the bound MainService connects, the code creates a ContactSelectionAdapter on it and subscribes
 * to the shared FavoriteContactController. Updates from the controller are then applied to the
 * adapter on the UI thread. Text typed in the search bar is lowercased with the default locale and
 * passed to the adapter as its filter. The controller listener is added on connect and on resume
 * and removed on pause. Done asks the adapter to finish the selection before closing, and reaching
 * the contact limit shows an alert.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.util.ActivityUtils;
import app.favorites.FavoriteContactController;
import app.notifications.ui.ContactSelectionAdapter;
import app.ui.base.LocationPermissionActivity;
import app.ui.dialog.AlertPopup;

import com.hp.controller.MainService;
import com.hp.models.dtos.FavoriteListDto;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.Locale;

public class NotificationFavoriteAddActivity extends LocationPermissionActivity implements FavoriteContactController.ContactChangeListener, ContactSelectionAdapter.SelectionLimitListener {
    /**
     * Set by the service connection and cleared on disconnect.
     */
    public MainService mainService;

    public EditText searchBar;
    public ListView listView;
    /**
     * Stays null until the service connects, which is why each use of it is guarded.
     */
    public ContactSelectionAdapter adapter;

    /**
     * Shared controller instance obtained from the connected service, so it is null until then.
     */
    public FavoriteContactController favoriteManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_favorite_add);
        ActivityUtils.setupActionBar(this, getString(R.string.notifications_favorites_addnew_btntext), null, true);

        this.listView = (ListView) findViewById(R.id.list_view_contacts);

        this.searchBar = (EditText) findViewById(R.id.edit_searchbar);
        this.searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter only exists after binding completes, so text typed before the
                // service connects is not applied from here.
                if (adapter != null)
                    adapter.applyFilter(searchBar.getText().toString().toLowerCase(Locale.getDefault()));
            }
        });

        // Bind to the main service
        Intent intent = new Intent(this, MainService.class);
        // Bound through the application context, so onDestroy must unbind through the same
        // context.
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Detach from the adapter before unbinding so it no longer holds this activity.
        if (adapter != null)
            adapter.removeSelectionLimitListener(this);
        getApplicationContext().unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The controller is stopped and unsubscribed while paused, and onResume reverses this in
        // the opposite order.
        if (favoriteManager != null) {
            favoriteManager.stop();
            favoriteManager.removeContactChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // favoriteManager is null until the connection sets it; in that case onServiceConnected
        // does the first subscribe and start instead.
        if (favoriteManager != null) {
            favoriteManager.addContactChangeListener(this);
            favoriteManager.start();
        }
    }

    @Override
    public void onContactsChanged(FavoriteContactController.UpdateType update, ArrayList<FavoriteListDto> listData) {
        // Posted to the UI thread because the adapter and its list view may only be changed on the
        // main thread.
        runOnUiThread(() -> {

            // ADD_NEW appends listData, REPLACE_ALL swaps it in, and CLEAR_ALL empties the
            // adapter; any other type only triggers the refresh below.
            if (update == FavoriteContactController.UpdateType.ADD_NEW) {
                adapter.appendAllItems(listData);
            } else if (update == FavoriteContactController.UpdateType.REPLACE_ALL) {
                adapter.replaceAllItems(listData);
            } else if (update == FavoriteContactController.UpdateType.CLEAR_ALL) {
                adapter.replaceAllItems(new ArrayList<>());
            }

            adapter.notifyDataSetChanged();
        });
    }

    /**
     * If the adapter was never created, the screen simply closes without finishing a selection.
     */
    public void onClickDone(final View view) {
        if (adapter != null)
            adapter.finishSelection();

        finish();
    }

    @Override
    public void onSelectionEvent(ContactSelectionAdapter.SelectionEvent event) {
        // Only the limit event is handled; other selection events are ignored here.
        if (event == ContactSelectionAdapter.SelectionEvent.MAX_CONTACTS_REACHED) {
            AlertPopup alertPopup = new AlertPopup(this);
            alertPopup.setTitle(getString(R.string.notification_favorite_limit_title));
            alertPopup.setContent(getString(R.string.notification_favorite_limit_message));

            // One OK button that dismisses the popup; the second button's text and action are left
            // null.
            alertPopup.setButtons(getString(R.string.btn_OK),
                    v -> alertPopup.cancel(),
                    null, null);

            alertPopup.show();
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mainService = ((MainService.LocalBinder) binder).getService();
            // The adapter is built here rather than in onCreate because it needs the connected
            // service.
            adapter = new ContactSelectionAdapter(mainService);
            adapter.addSelectionLimitListener(NotificationFavoriteAddActivity.this);
            listView.setAdapter(adapter);

            favoriteManager = FavoriteContactController.getInstance(mainService);
            favoriteManager.addContactChangeListener(NotificationFavoriteAddActivity.this);
            favoriteManager.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the service reference is cleared; the adapter and controller keep their state.
            mainService = null;
        }
    };
}
