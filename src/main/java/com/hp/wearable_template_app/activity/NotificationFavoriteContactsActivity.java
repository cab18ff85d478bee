/*
 * Shows the user's favorite contacts in a RecyclerView and lets them reorder, remove or add
 * entries. After MainService connects, the code subscribes to the shared
 * FavoriteContactController, registers its observer and loads the list through refreshList, which
 * also updates the empty view, the add button and the FAVORITES filter. The edit menu item toggles
 * the adapter's reorder mode. While reorder mode is on, an ItemTouchHelper is attached for
 * dragging. Leaving reorder mode writes the adapter's current order back through the controller.
 * Order changes reported by the adapter mark settings as not uploaded and request node
 * registration. Up and Back both reopen NotificationActivity and pass the NAVIGATION_STRATEGY_HOME
 * flag on.
 */
package com.hp.wearable_template_app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ActivityUtils;
import app.favorites.FavoriteContactController;
import app.model.NotificationCategory;
import app.notifications.ui.FavoriteListAdapter;
import app.settings.AppSettings;
import app.sync.FilterManager;
import app.ui.base.LocationPermissionActivity;
import app.ui.swipe.SwipeCallback;
import app.ui.swipe.SwipeHelperCallback;
import app.ui.views.DividerItemDecoration;

import com.hp.controller.MainService;
import com.hp.models.dtos.FavoriteListDto;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationFavoriteContactsActivity extends LocationPermissionActivity implements FavoriteListAdapter.OrderChangeListener,
        FavoriteContactController.ContactChangeListener, SwipeHelperCallback {
    public MainService mainService;

    public RelativeLayout emptyContainer;
    public RecyclerView recyclerView;

    public Menu optionsMenu;
    public Button addButton;
    public FavoriteListAdapter adapter;
    public ItemTouchHelper itemTouchHelper;

    public FavoriteContactController favoriteManager;

    /**
     * Read from the launching intent and passed on unchanged when returning to
     * NotificationActivity.
     */
    public boolean navigateHome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_favorite_contacts);

        // Defaults to false when the extra is absent.
        navigateHome = getIntent().getBooleanExtra("NAVIGATION_STRATEGY_HOME", false);

        // Up navigation reopens NotificationActivity explicitly and then finishes this screen.
        ActivityUtils.setupActionBar(this, getString(R.string.notifications_favorites_titletext),
                (v) -> {
                    Intent intent = new Intent(this, NotificationActivity.class);
                    intent.putExtra("NAVIGATION_STRATEGY_HOME", navigateHome);
                    startActivity(intent);
                    finish();
                }, true);

        this.addButton = (Button) findViewById(R.id.button_add);
        this.emptyContainer = (RelativeLayout) findViewById(R.id.container_empty_favorites);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_favorites);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        // Unlike the service-dependent fields, the adapter exists from creation, so the menu
        // callbacks can read reorderMode and the item count before the service connects.
        adapter = new FavoriteListAdapter(this, this);
        // The touch helper is created here, but it only takes effect once it is attached in edit
        // mode.
        SwipeCallback callback = new SwipeCallback(adapter);
        this.itemTouchHelper = new ItemTouchHelper(callback);
        this.recyclerView.setAdapter(adapter);

        Intent intent = new Intent(this, MainService.class);
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unbindService(serviceConnection);
        if (favoriteManager != null)
            favoriteManager.removeContactChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // favoriteManager is only set after connecting, so this reloads the list on later resumes,
        // such as returning from the add screen.
        if (favoriteManager != null) {
            refreshList();
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_favorite_contacts, optionsMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_list) {
            if (adapter == null)
                return true;

            // editMode is the new state: true when entering reorder mode, false when leaving it
            // and saving.
            boolean editMode = !adapter.reorderMode;

            // Save changes
            if (!editMode) {
                // The adapter's items are copied, the FAVORITES filter is updated from the count,
                // and the new order is then stored through the controller.
                ArrayList<FavoriteListDto> originalList = new ArrayList<>(adapter.getItems());
                setFavoritesEnabled(originalList.size());
                favoriteManager.updateFavoriteContacts(originalList);
            }

            adapter.reorderMode = editMode;
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            // Dont allow add contacts in edit mode anymore
            addButton.setEnabled(adapter.getItemCount() < 12 && !adapter.reorderMode);

            // Dragging is only possible in edit mode; attaching null detaches the helper from the
            // list.
            if (editMode) {
                itemTouchHelper.attachToRecyclerView(recyclerView);
            } else {
                itemTouchHelper.attachToRecyclerView((RecyclerView) null);
            }

            updateEditMenuItem(editMode, adapter.getItemCount() != 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Runs after invalidateOptionsMenu, so the edit item matches the current mode and list
        // size.
        updateEditMenuItem(adapter.reorderMode, adapter.getItemCount() != 0);
        return result;
    }

    /**
     * In edit mode the item shows the done icon. Otherwise it shows the edit icon when the list
     * has entries, and it is hidden and disabled when the list is empty.
     */
    public final void updateEditMenuItem(boolean edit, boolean enabled) {
        // optionsMenu is set in onCreateOptionsMenu; findItem returns null if the item is not in
        // the inflated menu.
        MenuItem item =optionsMenu.findItem(R.id.action_edit_list);
        if (item == null)
            return;

        if (edit) {
            item.setIcon(getResources().getDrawable(R.drawable.ic_done, null));
            item.setEnabled(true);
            item.setVisible(true);
        } else {
            if (enabled) {
                item.setIcon(getResources().getDrawable(R.drawable.ic_edit, null));
                item.setEnabled(true);
                item.setVisible(true);
            } else {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }
    }

    @Override
    public void onContactsChanged(FavoriteContactController.UpdateType update, ArrayList<FavoriteListDto> listData) {
        // The update type and listData are ignored; refreshList reloads the full list from the
        // controller and sets the empty view again from the new count.
        runOnUiThread(() -> {
            emptyContainer.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            refreshList();
        });
    }

    @Override
    public void onOrderChanged(List<FavoriteListDto> listData) {
        // Called by the adapter after a move or removal, with the list in its current order.
        emptyContainer.setVisibility(listData.size() > 0 ? View.GONE : View.VISIBLE);
        addButton.setEnabled(listData.size() < 12 && !adapter.reorderMode);

        // Load, change and save, so that the other stored settings keep their values.
        AppSettings settings = new AppSettings(mainService);
        settings.load();
        // Mark settings as "not uploaded"
        settings.hasUploaded = false;
        settings.lastChangeTime = System.currentTimeMillis();
        settings.save();

        mainService.requestNodeRegistration();

        // Makes onPrepareOptionsMenu run again, which hides the edit item if the last contact was
        // removed.
        invalidateOptionsMenu();
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        // Called when a row asks to be dragged; the drag only works while the helper is attached
        // in edit mode.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onBackPressed() {
        // Back behaves the same as the action bar's up button.
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("NAVIGATION_STRATEGY_HOME", navigateHome);
        startActivity(intent);
        finish();
    }

    public void onAddClicked(final View view) {
        Intent intent = new Intent(this, NotificationFavoriteAddActivity.class);
        startActivity(intent);
    }

    /**
     * With no favorites, the FAVORITES category filter is turned off and the category filter is
     * applied. Otherwise the filter is turned on and the category filter is reset. Both calls run
     * asynchronously against the service.
     */
    public void setFavoritesEnabled(int contactsCount) {
        // Update filter settings. Disable "favorites" filter category if no favorite contacts assigned
        if (contactsCount == 0) {
            FilterManager.getInstance(this).applyFilter(mainService, NotificationCategory.FAVORITES, false);
            FilterManager.getInstance(this).applyCategoryFilterAsync(mainService, NotificationCategory.FAVORITES);
        } else {
            FilterManager.getInstance(this).applyFilter(mainService, NotificationCategory.FAVORITES, true);
            FilterManager.getInstance(this).resetCategoryFilterAsync(mainService, NotificationCategory.FAVORITES);
        }
    }

    public final void refreshList() {
        // Does nothing until the service connects, because the controller is only available after
        // that.
        if (mainService == null)
            return;

        adapter.replaceAllItems(favoriteManager.getFavoriteContacts());
        emptyContainer.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        addButton.setEnabled(adapter.getItemCount() < 12 && !adapter.reorderMode);

        setFavoritesEnabled(adapter.getItemCount());
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mainService = ((MainService.LocalBinder) binder).getService();
            favoriteManager = FavoriteContactController.getInstance(mainService);
            favoriteManager.addContactChangeListener(NotificationFavoriteContactsActivity.this);
            // The observer is registered once per connection, and the listener is removed only in
            // onDestroy, so this screen keeps receiving changes while it is in the background.
            favoriteManager.registerObserver();
            refreshList();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mainService = null;
        }
    };
}
