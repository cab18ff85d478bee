/*
 * Holds the shared database handle from DatabaseHelper.getDatabase; its key opens the database
 * only when no handle is open yet.
 */
package app.data.dao;

import android.content.Context;

import app.data.DatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class SystemAttributeDao
{
    public SQLiteDatabase database;

    public SystemAttributeDao(Context context, String databaseKey)
    {
        database = DatabaseHelper.getDatabase(context, databaseKey);
    }
}
