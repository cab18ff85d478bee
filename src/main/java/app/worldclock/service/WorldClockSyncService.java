/*
 * Sends a list of world clocks to a connected device and, once the device acknowledges it, stores
 * the same list in the world_clock_list table. startSync registers connectionCallback for command
 * 6, turns the list into city labels and current offsets held in pendingData, and starts
 * pollRunnable, which resends the command every 5 seconds on the main thread. A successful
 * acknowledgement runs syncStartRunnable to replace the table contents, and a failed one resends
 * at once. Running out of retries, losing the connection and success all end in reset, and
 * listeners receive onSyncStateChanged with the outcome.
 */
package app.worldclock.service;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ble.listener.EntryListener;
import app.data.DataService2;
import app.data.dao.WorldClockDao;
import app.device.cmd.BaseObj;
import app.device.cmd.WorldClockList;
import app.worldclock.callback.SyncStateListener;
import dfu.ble.NormalModeController;
import app.ble.controller.DeviceController;
import device.command.CommandBuilder;

import com.hp.models.dtos.WorldClockDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class WorldClockSyncService {

    public Context context;
    public DeviceController connection;
    public List<SyncStateListener> listeners;
    public DataService2 databaseHelper;
    public Handler handler;
    /**
     * Makes startSync ignore a second call while a sync is in progress; reset clears it.
     */
    public boolean syncing;
    /**
     * Copy of the list being synced; it is written to the database on success and emptied by
     * reset.
     */
    public List<WorldClockDto> clocks;
    /**
     * Labels and offsets awaiting acknowledgement; null means no sync is active, which makes
     * pollRunnable stop.
     */
    public WorldClockList pendingData;
    public long lastSyncTime;
    /**
     * Number of pollRunnable runs in the current sync.
     */
    public int retryCount;
    public Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            // Counting before the check allows five sends: runs 1 to 5 send and reschedule, and
            // run 6 fails. With no reply at all, the failure comes about 25 seconds after the
            // first send.
            retryCount++;
            // The sync also fails at once when reset has already cleared pendingData or the device
            // is not ready.
            if (retryCount > 5 || pendingData == null || connection == null
                    || !NormalModeController.class.cast(connection).isReady()) {
                reset(WorldClockSyncService.this);
                notifyListeners(false);
                return;
            }
            ArrayList<String> labels = pendingData.labels;
            ArrayList<Integer> offsets = pendingData.offsets;
            if (connection != null && NormalModeController.class.cast(connection).isReady()) {
                WorldClockList data = new WorldClockList(labels, offsets);
                NormalModeController controller = NormalModeController.class.cast(connection);
                if (controller.isReady()) {
                    // command id 6 addresses the world clock list on the device
                    byte[] command = ((CommandBuilder) controller.protocol).createCommand((byte) 6, data);
                    controller.gattController.sendCommand(command);
                } else {
                    Log.e("NormalModeController", "setWorldClock.NotConnected");
                }
            } else {
                Log.e("WorldClockSyncService", "setWorldClock.NotConnected");
            }
            // The next attempt is queued after each run; connectionCallback removes it when a
            // reply arrives.
            handler.postDelayed(this, 5000);
        }
    };

    public EntryListener connectionCallback = new EntryListener() {

        @Override
        public void onReceive(BaseObj cmd) {
            // Any reply first cancels the queued retry, so only one pollRunnable is pending at a
            // time.
            handler.removeCallbacks(pollRunnable);
            if (cmd.success) {
                handler.post(syncStartRunnable);
            } else {
                // A failure reply resends immediately, and that send still counts toward the limit
                // of five.
                handler.post(pollRunnable);
            }
        }
    };
    public Runnable syncStartRunnable = new Runnable() {

        @Override
        public void run() {
            // The insert runs before reset because reset empties clocks; after both steps the
            // table holds just the synced list.
            deleteAllWorldClocks();
            insertWorldClocks(clocks);
            reset(WorldClockSyncService.this);
            notifyListeners(true);
        }
    };

    /**
     * Constructor.
     */
    public WorldClockSyncService(Context context, DeviceController connection) {
        // With a null argument the object keeps a null handler and null listeners, which is why
        // addListener and removeListener check for null.
        if (context == null || connection == null) {
            Log.e("WorldClockSyncService", "WorldClockSyncService.Context|BleNormalModeController.Null");
            return;
        }
        this.context = context;
        this.connection = connection;
        // All posted work, including retries and notifications, runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        listeners = new ArrayList<>();
        syncing = false;
        clocks = new ArrayList<>();
        pendingData = null;
        retryCount = 0;
    }

    /**
     * Adds a listener.
     *
     * @param listener SyncStateListener
     */
    public void addListener(SyncStateListener listener) {
        if ((listeners != null) && (!listeners.contains(listener))) {
            listeners.add(listener);
        }
    }

    /**
     * Removes listener.
     *
     * @param listener SyncStateListener
     */
    public void removeListener(SyncStateListener listener) {
        if ((listeners != null) && (listeners.contains(listener))) {
            listeners.remove(listener);
        }
    }

    /**
     * Removes listener later.
     *
     * @param listener SyncStateListener
     */
    public void removeListenerLater(final SyncStateListener listener) {
        // Deferring the removal keeps the plain ArrayList from changing while notifyListeners
        // iterates it, e.g. when a listener removes itself inside onSyncStateChanged.
        handler.post(() -> removeListener(listener));
    }

    /**
     * Unregisters the command listener and clears the sync state.
     */
    public static void reset(WorldClockSyncService service) {
        EntryListener callback = service.connectionCallback;
        if (service.connection != null) {
            // Unregisters the same command id 6 that startSync registered.
            NormalModeController.class.cast(service.connection).removeCommandListener((byte) 6, callback);
        }
        service.pendingData = null;
        if (service.clocks != null) {
            service.clocks.clear();
        }
        service.syncing = false;
        service.retryCount = 0;
    }

    /**
     * Starts sync process.
     */
    public void startSync(List<WorldClockDto> list) {
        if (syncing) {
            return;
        }
        syncing = true;
        retryCount = 0;
        EntryListener callback = connectionCallback;
        if (connection != null) {
            // The reply listener is registered before pollRunnable is posted, so the first
            // acknowledgement reaches connectionCallback.
            NormalModeController.class.cast(connection).addCommandListener((byte) 6, callback);
        }

        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> offsets = new ArrayList<>();
        // A null or empty list still syncs. The device gets empty labels and offsets, clocks keeps
        // its previous contents (empty after any reset), and on success the table is only emptied.
        if (list != null && list.size() > 0) {
            clocks = new ArrayList<>();
            clocks.addAll(list);
            Collections.copy(clocks, list);
            for (WorldClockDto clock : clocks) {
                labels.add(clock.getCity());
                // The DST offset is added only while inDaylightTime is true; for example, base
                // 3600 and DST 3600 send 7200 in that case and 3600 otherwise.
                offsets.add(clock.inDaylightTime() ? clock.getRawOffset() + clock.getDstOffset() : clock.getRawOffset());
            }
        }
        pendingData = new WorldClockList(labels, offsets);
        handler.post(pollRunnable);
    }

    public final void notifyListeners(boolean syncState) {
        if (listeners == null || listeners.size() <= 0) {
            return;
        }
        for (SyncStateListener listener : listeners) {
            listener.onSyncStateChanged(syncState);
        }
    }

    /**
     * Inserts world clocks into DB.
     *
     * @param wcList world clock list
     * @return {@code true} if success
     */
    public boolean insertWorldClocks(List<WorldClockDto> wcList) {
        // The database helper is created lazily on first use by any of the three table methods.
        if (null == databaseHelper) {
            Log.e("WorldClockSyncService", " IDataService.Stub, insertWorldClocks() m_dataStorage is null");
            databaseHelper = new DataService2(context);
        }
        WorldClockDao dao = databaseHelper.worldClockDao;
        SQLiteDatabase db = dao.database;
        if (db == null) {
            Log.e("WorldClockDao", "insertWorldClocks.mSqlDb.null");
        } else if (wcList != null && wcList.size() != 0) {
            int count = 0;
            String values = "";
            List<Object> args = new ArrayList<>();
            for (WorldClockDto dto : wcList) {
                count++;
                // All rows go into one INSERT with eight placeholders each; two clocks give two
                // groups and 16 arguments, in the same order as the column list.
                values = values + "(? , ? , ? , ? , ? , ? , ? , ?)";
                args.add(String.valueOf(dto.getId()));
                args.add(String.valueOf(dto.getCity()));
                args.add(String.valueOf(dto.getState()));
                args.add(String.valueOf(dto.getCountry()));
                args.add(dto.getRawOffset());
                args.add(dto.getDstOffset());
                args.add(dto.getDstStart());
                args.add(dto.getDstEnd());
                // The separator is appended after every row but the last.
                if (count < wcList.size()) {
                    values = values + " , ";
                }
            }
            String sql = String.format("INSERT INTO world_clock_list (world_clock_id , world_clock_city , world_clock_state , world_clock_country , raw_offset , dst_offset , dst_start , dst_end ) VALUES %s",
                    values) + ";";
            String.format("insertWorldClocks(%s) = {%s}", wcList, "");
            try {
                dao.database.execSQL(sql, args.toArray());
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // false covers a missing database, a null or empty list and a failed statement.
        return false;
    }

    /**
     * Query all world clock from DB.
     *
     * @return world clock list
     */
    public List<WorldClockDto> selectAllWorldClocks() {
        if (null == databaseHelper) {
            Log.e("WorldClockSyncService", " IDataService.Stub, selectAllWorldClocks() m_dataStorage is null");
            databaseHelper = new DataService2(context);
        }
        SQLiteDatabase db = databaseHelper.worldClockDao.database;
        // Stays null when there is no database, the query fails or the table is empty, so callers
        // get null rather than an empty list.
        ArrayList<WorldClockDto> list = null;
        if (db == null) {
            Log.e("WorldClockDao", "selectAllWorldClocks.mSqlDb.null");
        } else {
            Cursor cursor;
            try {
                cursor = db.rawQuery("SELECT * FROM world_clock_list", (String[]) null);
            } catch (SQLException e) {
                e.printStackTrace();
                cursor = null;
            }
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    list = new ArrayList<>();
                    cursor.moveToFirst();
                    do {
                        // Columns are read by position, which relies on the table order being id,
                        // city, state, country, raw offset, DST offset, DST start and DST end.
                        list.add(new WorldClockDto(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getLong(6),
                                cursor.getLong(7)));
                    } while (cursor.moveToNext());
                }
                // The cursor is closed whether or not it had rows.
                cursor.close();
            }
            String.format("selectAllWorldClocks() = {%s}", list);
        }
        return list;
    }

    /**
     * True when the database holds at least one world clock; false also without a database.
     */
    public boolean hasData() {
        return selectAllWorldClocks() != null;
    }

    /**
     * Empties world_clock_list; returns true when the statement ran, and false when there is no
     * database or it throws SQLException.
     */
    public boolean deleteAllWorldClocks() {
        if (null == databaseHelper) {
            Log.e("WorldClockSyncService", " IDataService.Stub, deleteAllWorldClocks() m_dataStorage is null");
            databaseHelper = new DataService2(context);
        }
        WorldClockDao dao = databaseHelper.worldClockDao;
        SQLiteDatabase db = dao.database;
        if (db == null) {
            Log.e("WorldClockDao", "deleteAllWorldClocks.mSqlDb.null");
        } else {
            String.format("deleteAllWorldClocks() = {%s}", "");
            try {
                dao.database.execSQL("DELETE FROM world_clock_list;");
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
