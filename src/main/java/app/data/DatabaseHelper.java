/*
 * Opens and versions the SQLCipher database "smartwatch.db" and keeps one handle in a static field
 * that every DAO reaches through getDatabase. onCreate creates all the tables, and onUpgrade
 * rebuilds the activity table with the ActivityQueries migration statements before running
 * onCreate again. Every statement goes through executeSqlCommand, which logs a failure and returns
 * false instead of throwing, so one failing statement does not stop the ones after it.
 */
package app.data;

import android.content.Context;
import android.content.ContextWrapper;

import app.data.query.ActivityQueries;
import app.data.query.UserProfileQueries;
import app.data.sql.SqlStatements;

import app.util.LogHelper;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

// Database Helper class
public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * An installed database with a lower version number makes SQLiteOpenHelper call onUpgrade when
     * it is opened.
     */
    private static final int DB_VERSION = 6;

    public static SQLiteDatabase sharedDatabase;

    public static SQLiteDatabase getDatabase(Context context, String password)
    {
        // A handle is opened only when none exists or the old one was closed; while it stays open,
        // later calls get it back and their password argument is not used.
        if (sharedDatabase == null || !sharedDatabase.isOpen())
        {
            // SQLCipher's native libraries must be loaded before the first database is opened.
            SQLiteDatabase.loadLibs(context);
            sharedDatabase = new DatabaseHelper(context).getWritableDatabase(password);
        }

        return sharedDatabase;
    }

    public DatabaseHelper(Context context)
    {
        // The wrapper passes getDatabasePath straight to the wrapped context, so the file sits at
        // the standard database location for the name.
        super(new ContextWrapper(context)
        {
            @Override
            public File getDatabasePath(String name)
            {
                return super.getDatabasePath(name);
            }

        }, "smartwatch.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        executeSqlCommand(database, ActivityQueries.CREATE_TABLE);
        executeSqlCommand(database, UserProfileQueries.CREATE_TABLE);
        executeSqlCommand(database, "CREATE TABLE IF NOT EXISTS world_clock_list (world_clock_id TEXT NOT NULL, world_clock_city TEXT NOT NULL, world_clock_state TEXT NOT NULL, world_clock_country TEXT NOT NULL, raw_offset INTEGER NOT NULL, dst_offset INTEGER NOT NULL, dst_start INTEGER NOT NULL, dst_end INTEGER NOT NULL )");
        executeSqlCommand(database, "CREATE TABLE IF NOT EXISTS system_attributes_table (system_attribute_id INTEGER NOT NULL, system_attribute_value TEXT NOT NULL )");
        executeSqlCommand(database, "CREATE TABLE IF NOT EXISTS favorite_list (favorite_list_caller_id TEXT NOT NULL, favorite_list_name TEXT NOT NULL )");
        executeSqlCommand(database, SqlStatements.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        String msgFormat = "onUpgrade(%d to %d)";
        String.format(msgFormat, oldVersion, newVersion);

        // Upgrading from any older version runs the same steps; oldVersion is used only in this
        // comparison.
        if (newVersion > oldVersion)
        {
            // These four statements run in this order on each upgrade, and a failing one is logged
            // while the others still run.
            executeSqlCommand(database, ActivityQueries.UPGRADE_BEFORE_CREATE);
            executeSqlCommand(database, ActivityQueries.CREATE_TABLE);
            executeSqlCommand(database, ActivityQueries.UPGRADE_AFTER_CREATE);
            executeSqlCommand(database, ActivityQueries.UPGRADE_FINISH);
            executeSqlCommand(database, SqlStatements.CREATE_TABLE);
            // Rerunning onCreate creates tables that are still missing after the rebuild; the
            // three inline statements use IF NOT EXISTS, so an existing table is left alone.
            onCreate(database);
        }
    }

    /**
     * Returns true when execSQL completes and false on any exception, which is logged under the
     * DataService.SqlHelper tag.
     */
    public static boolean executeSqlCommand(SQLiteDatabase database, String command)
    {
        boolean success;

        try
        {
            database.execSQL(command);
            success = true;
        }
        catch (Exception ex)
        {
            success = false;
            LogHelper.logException(ex, LogHelper.startMessage("executeSqlCommand.Exception = "), "DataService.SqlHelper");
        }

        return success;
    }
}
