/*
 * Holds the shared database handle from DatabaseHelper.getDatabase; the key is used only if no
 * open handle exists yet.
 */
package app.data.dao;

import android.content.Context;

import app.data.DatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class FavoriteDao
{
    public SQLiteDatabase database;

    public FavoriteDao(Context context, String databaseKey)
    {
        database = DatabaseHelper.getDatabase(context, databaseKey);
    }
}
