/*
 * Shows the watch's world clocks in a reorderable list and keeps it current with the sync state,
 * the clock time and the watch connection. On creation it binds to MainService. When the binding
 * connects, it gets the shared WorldClockController, joins that controller's listener lists, and
 * registers the time and connection receivers the first time any listener subscribes. The edit
 * menu item switches the adapter into drag mode; leaving that mode pushes a changed order back
 * through the controller and marks the settings for upload. onDestroy undoes the subscriptions,
 * and tears down the shared receivers only when this screen was the last listener.
 */
package com.hp.wearable_template_app.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;


import app.worldclock.WorldClockReceiver;
import app.worldclock.WorldClockController;
import app.worldclock.callback.SyncStateListener;
import app.worldclock.service.WorldClockSyncService;
import app.settings.AppSettings;
import app.ui.base.LocationPermissionActivity;
import app.notifications.ui.WorldClockListAdapter;
import app.ui.swipe.ActionSwipeCallback;
import app.ui.swipe.SwipeHelperCallback;
import app.ui.dialog.AlertPopup;
import app.ui.views.DividerItemDecoration;
import app.util.ActivityUtils;

import com.hp.controller.MainService;
import com.hp.models.dtos.WorldClockDto;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The Activity for displaying world clock list.
 */

public class WorldClockListActivity extends LocationPermissionActivity implements WorldClockController.SyncListener,
        WorldClockController.WorldClockListener, WorldClockListAdapter.Listener, SwipeHelperCallback {

    public RecyclerView recyclerView;
    public WorldClockListAdapter adapter;
    /**
     * Null until the service connects and again after it disconnects, so the menu, availability
     * and destroy paths check it before use.
     */
    public WorldClockController syncManager;
    public ItemTouchHelper touchHelper;
    public AlertPopup errorDialog;
    public Menu optionsMenu;
    /**
     * Local offset from UTC in milliseconds, including daylight saving when it is in effect; the
     * adapter uses it to show times.
     */
    public int timeOffset;
    public MainService mainService;

    /**
     * Sync state change callback handler
     * @param state The state of the world clocks
     */
    @Override
    public void onSyncStateChanged (WorldClockController.SyncState state) {

        String action = "onSyncStatusChanged, action: " + state;

        // Only Syncing and SyncFinished change the loading indicator; any other state leaves it as
        // it is.
        if (state == WorldClockController.SyncState.Syncing) {
            showLoading();
        } else if (state == WorldClockController.SyncState.SyncFinished) {
            hideLoading();
        }

    }

    /**
     * Sync retry callback handler
     */
    @Override
    public void onSyncRetry() {

        // A non-null errorDialog means a popup is already showing, so repeated retry callbacks
        // never stack dialogs.
        if (errorDialog != null) {
            return;
        }

        errorDialog = new AlertPopup(this);
        errorDialog.setContent(getString(R.string.world_clock_list_message_content_send_error));
        // Retry asks the controller to sync again and marks the settings as changed, then clears
        // the field so a later failure can open a new popup.
        errorDialog.setButtons(getString(R.string.btn_retry), view -> {

            syncManager.requestSync();
            pushSettingsUpdate();
            errorDialog.dialog.dismiss();
            errorDialog = null;

        }, getString(R.string.btn_dismiss), view -> {

            // Dismiss drops the resend and asks the controller to reload its clocks instead.
            syncManager.reload();
            errorDialog.dialog.dismiss();
            errorDialog = null;

        });
        errorDialog.show();

    }

    /**
     * Reload callback handler, refreshes the list on the UI thread
     */
    @Override
    public void onReload() {
        // refreshAdapter changes the adapter and the add button, so the work is posted to the UI
        // thread.
        runOnUiThread(this::refreshAdapter);
    }

    /**
     * The event handler for the onClick of the Add button
     * @param view The reference to the view object that triggered this action
     */
    public void onClickAdd (View view) {

        Intent intent = new Intent(this, WorldClockAddActivity.class);
        startActivity(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_clock_list);
        ActivityUtils.setupActionBar(
                this,
                getString(R.string.world_clock_list_title),
                null,
                true
        );
        // This must run before the adapter is built, because the adapter's constructor receives
        // timeOffset.
        updateTimeOffset();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_world_clocks);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

        adapter = new WorldClockListAdapter(this, this, this, timeOffset);
        ActionSwipeCallback swipeCallback = new ActionSwipeCallback(adapter);
        // The drag helper is created here but attached to the list only while edit mode is on.
        touchHelper = new ItemTouchHelper(swipeCallback);
        recyclerView.setAdapter(adapter);
        Intent intent = new Intent(this, MainService.class);
        // The binding uses the application context, and onDestroy unbinds through the same
        // context; the list is first filled from onServiceConnected.
        getApplicationContext().bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
        );

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // updateEditMenuItem reads this reference, so it needs onCreateOptionsMenu to have run
        // first.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_worldclock_list, menu);

        return true;

    }



    @Override
    public void onDestroy() {

        //  Unsubscribe syncing
        SyncStateListener syncStateListener = syncManager;
        // The controller is a shared singleton, so the shared receivers and service listeners are
        // released only when this screen empties the matching listener list.
        if (syncManager != null) {
            if (syncManager.syncListeners.contains(this)) {
                syncManager.syncListeners.remove(this);
                if (syncManager.dao != null && syncManager.syncListeners.isEmpty()) {
                    WorldClockSyncService service = syncManager.dao;
                    // The removal is posted to the sync service's handler, matching the add in
                    // onServiceConnected, so both run on that handler's thread in posting order.
                    service.handler.post(() -> service.removeListener(syncStateListener));
                }
            }

            if (syncManager.listeners.contains(this)) {
                syncManager.listeners.remove(this);
                if (syncManager.listeners.isEmpty()) {
                    //  Unregister connection status receiver
                    BroadcastReceiver receiver = syncManager.connectionStatusReceiver;
                    try {
                        // unregisterReceiver throws when the receiver is not registered; the
                        // exception is caught so the rest of the teardown still runs.
                        syncManager.service.getApplicationContext().unregisterReceiver(
                            receiver);
                    }
                    catch (Exception e)
                    {
                        e.getMessage();
                    }
                    //  Unsubscribe service
                    if (syncManager.service != null) {
                        syncManager.service.removeBleCreateConnectionStatusListener(syncManager);
                    }
                    //  Unregister time change receiver
                    BroadcastReceiver receiver2 = syncManager.receiver;
                    if (receiver2 != null) {
                        try {
                            syncManager.service.getApplicationContext().
                                    unregisterReceiver(receiver2);
                        }
                        catch (Exception e)
                        {
                            e.getMessage();
                        }
                        // Clearing the field lets the next onServiceConnected create and register
                        // a fresh time receiver.
                        syncManager.receiver = null;
                    }
                }
            }

        }

        //  Release service connection
        getApplicationContext().unbindService(serviceConnection);

        // Cancels an open retry popup so it does not outlive the activity.
        if (errorDialog != null) {
            errorDialog.dialog.cancel();
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Other items, such as the up button, go to the default handling.
        if (id != R.id.action_edit_list) {
            return super.onOptionsItemSelected(item);
        }

        // Before the service connects, the click is consumed and nothing changes.
        if (syncManager == null) {
            return true;
        }

        boolean isSelectionMode;

        // With no clocks, the toggle is ignored but the click is still consumed.
        if (syncManager.getClocks().size() > 0) {

            //  Select
            isSelectionMode = !adapter.editMode;

            //  Save changes on items
            if (!isSelectionMode) {

                // On leaving edit mode, List.equals compares the controller's clocks with the
                // adapter's list element by element, so a reorder alone counts as a change.
                boolean isChanged = syncManager != null &&
                        adapter != null &&
                        adapter.dtos != null &&
                        !syncManager.getClocks().equals(adapter.dtos);

                if (isChanged) {

                    // The controller gets its own copy rather than the adapter's list instance.
                    List<WorldClockDto> dtos = new ArrayList<>();
                    dtos.addAll(adapter.dtos);
                    if (syncManager != null) {
                        syncManager.updateClocks(dtos);
                        syncManager.requestSync();
                        pushSettingsUpdate();
                    }

                }

            }

            //  Refresh
            adapter.editMode = isSelectionMode;
            // Every row is rebound so it redraws with or without its edit controls.
            adapter.notifyItemRangeChanged(
                0,
                adapter.getItemCount()
            );
            // Passing null detaches the helper, which turns off dragging outside edit mode.
            if (isSelectionMode) {
                touchHelper.attachToRecyclerView(recyclerView);
            } else {
                touchHelper.attachToRecyclerView((RecyclerView) null);
            }
            findViewById(R.id.container_bottom_button).setVisibility(isSelectionMode ? View.GONE : View.VISIBLE);

            boolean editing = adapter != null && adapter.editMode;
            // The edit item shows only with two or more clocks; with one clock it stays hidden
            // unless editing is already on.
            boolean enabled = adapter != null && adapter.getItemCount() > 1;
            updateEditMenuItem(editing, enabled, mainService != null && mainService.isBleConnected());

        }

        return true;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The super result is returned unchanged; each invalidateOptionsMenu call passes through
        // here and recomputes the edit item.
        boolean isVisible = super.onPrepareOptionsMenu(menu);

        boolean editing = adapter != null && adapter.editMode;
        boolean enabled = adapter != null && adapter.getItemCount() > 1;
        updateEditMenuItem(editing, enabled, mainService != null && mainService.isBleConnected());

        return isVisible;

    }

    @Override
    public void onResume() {

        super.onResume();

        // When the screen comes back and the controller's changed flag is set, the clocks are
        // resent and the settings are marked for upload.
        if (syncManager != null && syncManager.changed) {
            syncManager.requestSync();
            pushSettingsUpdate();
        }

    }


    //--------------------------------------------------------------------------------
    //
    //  Helper Methods
    //
    //--------------------------------------------------------------------------------
    /**
     * Marks the settings as changed and asks the service to push them
     */
    public final void pushSettingsUpdate() {

        // The settings are loaded, modified and saved, which keeps the other stored values;
        // clearing hasUploaded and stamping the time mark a pending upload. The method
        // dereferences mainService, so it needs a connected service.
        AppSettings settings = new AppSettings(getApplicationContext());
        settings.load();
        settings.hasUploaded = false;
        settings.lastChangeTime = System.currentTimeMillis();
        settings.save();
        mainService.requestNodeRegistration();

    }

    /**
     * This method updates the time offset of the local gmt time
     */
    public final void updateTimeOffset() {

        // default time zone
        Calendar cal = new GregorianCalendar();
        TimeZone timeZone = cal.getTimeZone();
        // Daylight saving is checked at the current instant, so the result can differ after a
        // transition until this runs again.
        boolean hasDst = timeZone.inDaylightTime(cal.getTime());

        if (hasDst) {

            // For a zone at UTC+1 during summer time, rawOffset 3,600,000 plus DSTSavings
            // 3,600,000 gives 7,200,000 ms, which is UTC+2.
            int rawOffset = timeZone.getRawOffset();
            int dstSavings = timeZone.getDSTSavings();
            int utcOffset = rawOffset + dstSavings;
            timeOffset = utcOffset;

        } else {

            // Outside daylight time only the raw offset is used, so the same zone gives 3,600,000
            // ms.
            int utcOffset = timeZone.getRawOffset();
            timeOffset = utcOffset;

        }

    }

    /**
     * This method populates the list in the screen by getting the list of the world clocks and updating the screen
     */
    public final void refreshAdapter() {

        // The adapter gets a copy, so dragging and deleting in edit mode leave the controller's
        // list untouched until onOptionsItemSelected saves them.
        List<WorldClockDto> dtos = new ArrayList<>();
        dtos.addAll(syncManager.getClocks());
        adapter.setTimeOffset(timeOffset);
        adapter.setList(dtos);
        updateAddButton(syncManager.getClocks());

    }

    /**
     * Intent handler method that enables the list to display the correct times while updating
     * @param intent The action to handle
     */
    @Override
    public void onIntent(Intent intent) {

        // Broadcast-driven updates are moved to the UI thread because they touch the adapter.
        runOnUiThread(() -> {

            String action = intent.getAction();
            switch (action) {

                case Intent.ACTION_TIMEZONE_CHANGED:
                case Intent.ACTION_TIME_CHANGED:
                    // A zone or clock change recomputes the offset and then falls through to the
                    // refresh; a minute tick only refreshes.
                    updateTimeOffset();
                    // fall through
                case Intent.ACTION_TIME_TICK:
                    // Refreshing while editing would replace the adapter's list with the
                    // controller's and discard the unsaved order, so the refresh is skipped.
                    if (!adapter.editMode) {
                        refreshAdapter();
                    }
                    break;

            }

        });

    }

    /**
     * This method is responsible for handling the add button functionality for adding cities to world times
     * @param clocks The list of current world clocks
     */
    public final void updateAddButton (List<WorldClockDto> clocks) {

        // Adding needs fewer than five clocks and a BLE connection: four connected clocks enable
        // the button, five disable it, and a null list disables it.
        boolean enabled = clocks != null &&
                clocks.size() < 5 &&
                mainService != null &&
                mainService.isBleConnected();
        findViewById(R.id.button_add).setEnabled(enabled);

    }



    @Override
    public void onAvailabilityChanged (boolean available) {
        runOnUiThread(() -> {

            // A null list is passed once the controller is gone, which disables the add button.
            updateAddButton(syncManager != null ? syncManager.getClocks() : null);
            invalidateOptionsMenu();

        });
    }



    @Override
    public void onListChanged (List<WorldClockDto> dtos) {

        updateAddButton(dtos);
        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which recomputes the edit item for
        // the new list.
        invalidateOptionsMenu();

    }

    /**
     * Sets the details for the edit menu views
     * @param enabled whether the list is in edit mode
     * @param visible whether the list holds more than one item
     * @param connected whether the service is connected
     */
    public final void updateEditMenuItem(boolean enabled, boolean visible, boolean connected) {

        // The callers pass editing, then more-than-one-item, then connected. Editing always shows
        // an enabled done icon; otherwise two or more clocks show an edit icon that is enabled
        // only when connected; in every other case the item is hidden.
        MenuItem item = optionsMenu.findItem(R.id.action_edit_list);
        if (item != null) {

            if (enabled) {

                item.setIcon(getResources().getDrawable(R.drawable.ic_done, null));
                item.setEnabled(true);
                item.setVisible(true);

            } else if (visible) {

                if (connected) {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_edit, null));
                    item.setEnabled(true);
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_edit_disabled, null));
                    item.setEnabled(false);
                }
                item.setVisible(true);

            } else {

                item.setEnabled(false);
                item.setVisible(false);

            }

        }

    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        // Starts dragging the row the adapter reports; the helper is attached only in edit mode.
        touchHelper.startDrag(viewHolder);
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder arg1) {

            // The cast relies on MainService returning its LocalBinder from its bind call.
            MainService.LocalBinder binder = (MainService.LocalBinder) arg1;
            mainService = binder.getService();

            if (mainService != null) {

                // Every screen instance gets the same controller, and the controller's listener
                // lists record which subscribers are active.
                syncManager = WorldClockController.getInstance(mainService);

                //  Subscribe syncing
                SyncStateListener syncStateListener = syncManager;
                // The contains checks keep a repeated connection from registering this activity
                // twice.
                if (!syncManager.syncListeners.contains(WorldClockListActivity.this)) {
                    syncManager.syncListeners.add(WorldClockListActivity.this);
                    WorldClockSyncService service = syncManager.dao;
                    if (service != null) {
                        // The controller itself is the sync state listener given to the sync
                        // service, and the add runs on that service's handler.
                        service.handler.post(() -> service.addListener(syncStateListener));
                    }
                }

                //  Subscribe world clock changes
                if (!syncManager.listeners.contains(WorldClockListActivity.this)) {
                    syncManager.listeners.add(WorldClockListActivity.this);
                    // Fills the list right away from the controller's current clocks.
                    onReload();
                    //  Register time change receiver
                    if (syncManager.receiver == null) {
                        syncManager.receiver = new WorldClockReceiver(syncManager);
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                        filter.addAction(Intent.ACTION_TIME_CHANGED);
                        filter.addAction(Intent.ACTION_TIME_TICK);
                        BroadcastReceiver receiver = syncManager.receiver;
                        try {
                            syncManager.service.getApplicationContext().registerReceiver(
                                receiver, filter);
                        }
                        catch (Exception e)
                        {
                            e.getMessage();
                        }
                    }
                    //  Register connection status receiver and subscribe service
                    if (syncManager.service != null) {
                        BroadcastReceiver receiver = syncManager.connectionStatusReceiver;
                        // The connection receiver listens for the action formed from the app's
                        // package name plus ".ConnectionStatusChange".
                        IntentFilter filter = new IntentFilter(
                                syncManager.service.getApplicationContext().getPackageName()
                                        + ".ConnectionStatusChange");
                        try {
                            syncManager.service.getApplicationContext().registerReceiver(
                                receiver, filter);
                        }
                        catch (Exception e)
                        {
                            e.getMessage();
                        }
                        // Registers the controller with the service for BLE connection status;
                        // onDestroy removes it when the last clock listener leaves.
                        syncManager.service.addBleCreateConnectionStatusListener(syncManager);
                    }
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing both references makes the null checks in the other methods skip work until
            // the service connects again.
            syncManager = null;
            mainService = null;

        }

    };

}
