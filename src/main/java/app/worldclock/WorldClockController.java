/*
 * Keeps the in-memory list of world clocks, loads it from a local SQLCipher database and hands it
 * to a sync service, while relaying search and sync events to UI listeners. One instance comes
 * from getInstance, and its constructor builds the sync and search services and fills clocks
 * through reload. The changed flag is set when the list is edited in memory and cleared on reload
 * or after a successful sync. Search events reach SearchListener objects only while this
 * controller is registered with the search service, which addSearchListener does.
 */
package app.worldclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import app.ble.listener.ConnectionCallback;
import app.ble.status.ConnectError;
import app.data.DataService2;
import app.worldclock.callback.SearchResultListener;
import app.worldclock.callback.SearchStateListener;
import app.worldclock.callback.SyncStateListener;
import app.worldclock.service.WorldClockSearchService;
import app.worldclock.service.WorldClockSyncService;

import com.hp.controller.MainService;
import com.hp.models.dtos.WorldClockDto;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Class to handle generic CRUD interaction with BLE services and local storage
 */
public class WorldClockController implements ConnectionCallback, SyncStateListener, SearchStateListener, SearchResultListener {

    /**
     * Shared instance, created by the first getInstance call.
     */
    public static WorldClockController instance;

    public MainService         service;

    public WorldClockSyncService dao;

    public WorldClockSearchService dataProvider;

    /**
     * Starts empty and is replaced by a new list on each reload.
     */
    public ArrayList<WorldClockDto> clocks = new ArrayList<>();

    public ArrayList<SyncListener> syncListeners = new ArrayList<>();
    public ArrayList<SearchListener> searchListeners = new ArrayList<>();

    /**
     * Receive reloads, availability changes and intents forwarded by WorldClockReceiver.
     */
    public ArrayList<WorldClockListener> listeners = new ArrayList<>();

    /**
     * True while the in-memory clocks differ from what was last loaded or synced. Set by
     * updateClocks and addWorldClock, and cleared by reload, an equal updateClocks or a successful
     * sync.
     */
    public boolean changed = false;

    public BroadcastReceiver receiver;

    public WorldClockController(MainService service) {
        // With no service, construction stops here, leaving dao and dataProvider null and clocks
        // empty, and reload is not run.
        if(service == null) {
            Log.e("WorldClockController", "WorldClockController.MainService.Null");
            return;
        }

        this.service = service;

        if(dao == null) {
            this.dao = new WorldClockSyncService(this.service.getApplicationContext(), service.controller);
        }

        if(dataProvider == null) {
            dataProvider = new WorldClockSearchService(this.service);
        }

        // Loads the stored clocks. The listeners list is still empty at this point, so no onReload
        // is sent.
        reload();
    }

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static WorldClockController getInstance(MainService service) {
        if(instance == null) {
            instance = new WorldClockController(service);
        }

        return instance;
    }

    public void updateClocks(List<WorldClockDto> items) {
        // Null input is ignored and leaves changed as it was.
        if(items == null) {
            return;
        }

        // Early exit
        if(clocks.equals(items)) {
            // List equality compares size and each element in order, so the same clocks in a
            // different order count as a change.
            changed = false;
            return;
        }

        changed = true;

        clocks.clear();
        clocks.addAll(items);

        // The database is rewritten to match: all rows are deleted, then the new list is inserted.
        dao.deleteAllWorldClocks();
        dao.insertWorldClocks(clocks);
    }

    /**
     * Adds a clock picked from the search results. It is stored and sent to the watch by the next
     * sync, which the world clock list starts on resume since changed is set.
     */
    public void addWorldClock(WorldClockDto clock) {
        // Only the in-memory list changes here; nothing is written to the database.
        clocks.add(clock);
        changed = true;
    }

    /**
     * The first search listener makes this controller listen to the search service.
     */
    public void addSearchListener(SearchListener listener) {
        // A listener already in the list is not added twice.
        if (!searchListeners.contains(listener)) {
            searchListeners.add(listener);
        }
        if (dataProvider != null) {
            // This controller is registered with the search service on every call, not only the
            // first.
            dataProvider.addStateListener(this);
            dataProvider.addResultListener(this);
        }
    }

    public void removeSearchListener(SearchListener listener) {
        searchListeners.remove(listener);
        // Only removing the last listener unregisters this controller from the search service.
        if (searchListeners.isEmpty() && dataProvider != null) {
            dataProvider.removeStateListener(this);
            dataProvider.removeResultListener(this);
        }
    }

    /**
     * Searches once typing has paused for half a second.
     */
    public void onSearchTextChanged(String query) {
        dataProvider.searchDelayed(query, 500);
    }

    public void onSearchSubmit(String query) {
        dataProvider.search(query);
    }

    public void cancelSearch() {
        dataProvider.cancel();
    }

    /**
     * Availability is the BLE connection state, or false without a service, and every listener
     * gets the same value.
     */
    public final void notifyListeners() {
        boolean availability = false;
        if (service != null) {
            availability = service.isBleConnected();
        }

        for (WorldClockListener listener : listeners) {
            listener.onAvailabilityChanged(availability);
        }
    }

    public ArrayList<WorldClockDto> getClocks() {
        // Clocks is null only if it was set so from outside, because it starts as a list and
        // loadClocks never returns null.
        if(clocks == null) {
            clocks = loadClocks();
            changed = false;
        }

        return clocks;
    }

    public ArrayList<WorldClockDto> loadClocks() {
        WorldClockSyncService syncService = dao;
        // Creates the database helper when it is missing, so the count and the select below have a
        // database.
        if (syncService.databaseHelper == null) {
            Log.e("WorldClockSyncService", " IDataService.Stub, getWorldClockCount() m_dataStorage is null");
            syncService.databaseHelper = new DataService2(syncService.context);
        }

        SQLiteDatabase db = syncService.databaseHelper.worldClockDao.database;
        // Stays -1 when the database is missing or the query fails. -1 is not 0, so the select
        // still runs, and its null result (no database or no rows) gives an empty list.
        int worldClockCount = -1;
        if (db == null) {
            Log.e("WorldClockDao", "getCount.mSqlDb.null");
        } else {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT COUNT(world_clock_id) FROM world_clock_list WHERE world_clock_id IS NOT NULL",
                        null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                // A COUNT query yields one row, so the first row holds the count.
                cursor.moveToFirst();
                worldClockCount = cursor.getInt(0);
                cursor.close();
            }
            String.format("getCount() = {%d}", worldClockCount);
        }

        // Example: a count of 0 skips the select and gives a new empty list. A count of 3, or -1
        // after a failure, runs selectAllWorldClocks.
        ArrayList<WorldClockDto> clocks = worldClockCount != 0 ?
                (ArrayList<WorldClockDto>) dao.selectAllWorldClocks() : new ArrayList<WorldClockDto>();
        if (clocks == null) {
            clocks = new ArrayList<>();
        }

        return clocks;
    }

    /**
     * Listeners see Syncing before anything is posted. Without a dao, no sync is posted.
     */
    public void requestSync() {

        for(SyncListener listener : syncListeners) {
            listener.onSyncStateChanged(SyncState.Syncing);
        }

        WorldClockSyncService syncService = dao;
        if (syncService != null) {
            // Same list object as clocks, not a copy, so later changes to clocks are seen by
            // startSync.
            List<WorldClockDto> items = clocks;
            // The sync time records when the sync is queued, before it runs on the handler's
            // thread.
            syncService.lastSyncTime = System.currentTimeMillis();
            syncService.handler.post(() -> syncService.startSync(items));
        }
    }

    /**
     * Sends the stored clocks rather than the in-memory ones, so clocks added by addWorldClock and
     * not yet stored are not sent.
     */
    public void requestSyncFromStore() {
        for(SyncListener listener : syncListeners) {
            listener.onSyncStateChanged(SyncState.Syncing);
        }

        WorldClockSyncService syncService = dao;
        if (syncService != null) {
            // Reads storage on the calling thread. Only startSync runs on the handler.
            List<WorldClockDto> storedClocks = syncService.selectAllWorldClocks();
            syncService.lastSyncTime = System.currentTimeMillis();
            syncService.handler.post(() -> syncService.startSync(storedClocks));
        }
    }

    public void reload() {
        // A new list object replaces clocks, so a list already captured by a posted requestSync
        // keeps its old contents.
        this.clocks = loadClocks();
        changed = false;

        for (WorldClockListener listener : listeners) {
            listener.onReload();
        }
    }


    @Override
    public void onConnected(boolean success) {
        // Availability is read again whatever the value of success.
        notifyListeners();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onError(ConnectError error, int serviceId) {

    }

    @Override
    public void onBondChanged(boolean bonded) {

    }

    /* WorldClockService Interlayer Listener Implementation BEGIN */

    @Override
    public void onSearchStarted() {
        for(SearchListener listener : searchListeners) {
            listener.onSearchStateChanged(SearchState.Searching);
        }
    }

    @Override
    public void onSearchResults(ArrayList<WorldClockDto> worldClocks) {
        for(SearchListener listener : searchListeners) {
            listener.onSearchResults(worldClocks);
        }
    }

    @Override
    public void onSearchError(String error) {
        for(SearchListener listener : searchListeners) {
            listener.onSearchError(error);
        }
    }

    @Override
    public void onSearchCancelled() {
        // A cancelled search is reported to listeners as finished.
        for(SearchListener listener : searchListeners) {
            listener.onSearchStateChanged(SearchState.SearchFinished);
        }
    }

    @Override
    public void onSyncStateChanged(boolean success) {
        // Every listener first gets SyncFinished, whether or not the sync worked.
        for (SyncListener listener : syncListeners) {
            listener.onSyncStateChanged(SyncState.SyncFinished);
        }

        if(success) {
            // Changed clears only on success. On failure it stays set, and each listener is asked
            // to retry.
            changed = false;
        } else {
            for(SyncListener listener : syncListeners) {
                listener.onSyncRetry();
            }
        }
    }

    /* WorldClockService Interlayer Listener END */

    public static enum SyncState { Syncing, SyncFinished }

    public static enum SearchState { Searching, SearchFinished }

    public interface SyncListener {
        void onSyncStateChanged(SyncState state);
        void onSyncRetry();
    }

    public interface SearchListener {
        void onSearchStateChanged(SearchState state);
        void onSearchError(String error);
        void onSearchResults(ArrayList<WorldClockDto> results);
    }

    /**
     * onIntent carries the broadcasts that WorldClockReceiver forwards.
     */
    public interface WorldClockListener {
        void onReload();
        void onAvailabilityChanged(boolean isAvailable);
        void onIntent(Intent intent);
    }

    /**
     * Any broadcast makes every listener get BLE availability again. The intent's content is not
     * used.
     */
    public BroadcastReceiver connectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyListeners();
        }
    };

}
