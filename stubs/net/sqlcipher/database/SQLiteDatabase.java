// Replacement for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase. SQLCipher is
// served only as an AAR whose native code is built for phones, so it cannot run on the JVM this
// app is built and tested on. This class keeps SQLCipher's package and the members the app calls
// and hands each call on to android.database.sqlite.SQLiteDatabase. The password given to
// SQLiteOpenHelper.getWritableDatabase is taken and not used: the database file is NOT encrypted.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.SQLException;

public class SQLiteDatabase {

    /**
     * SQLCipher's cursor factory type. The app only ever passes null, and no factory is used.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * SQLCipher loads its native libraries here. The platform SQLite needs nothing loaded, so this
     * does nothing.
     */
    public static void loadLibs(Context context) {
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            database.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return database.rawQuery(sql, selectionArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
