/*
 * Runs statements and caller-supplied queries against user profile rows in the shared database
 * handle. executeCommand reports success as a boolean, and queryUserProfiles maps each returned
 * row by column position into a UserProfileDto. Both catch every exception and log it under this
 * class's tag, so callers see false or a shorter list instead of an error.
 */
package app.data.dao;

import android.content.Context;
import android.database.Cursor;

import app.data.DatabaseHelper;

import app.util.LogHelper;

import com.hp.models.dtos.UserProfileDto;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class UserProfileDao
{
    public SQLiteDatabase database;

    private final String LOG_TAG = "DataService.UserProfile";

    public UserProfileDao(Context context, String databaseKey)
    {
        database = DatabaseHelper.getDatabase(context, databaseKey);
    }


    /**
     * Returns true when execSQL completes and false on any exception, which is logged rather than
     * thrown.
     */
    public final boolean executeCommand(String command)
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
            LogHelper.logException(ex, LogHelper.startMessage("executeCommand.Exception = "), LOG_TAG);
        }

        return success;
    }

    /**
     * The query must return eleven columns in this order: event time, insert time, post time,
     * reference, account, device, scope, key, value, data type and the to-be-removed flag.
     * rawQuery gets no bind arguments, so any values must already be inside the SQL text. An empty
     * result gives an empty list, and an exception returns the rows mapped before it.
     */
    public final List<UserProfileDto> queryUserProfiles(String query)
    {
        List<UserProfileDto> records = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++)
            {
                UserProfileDto record = new UserProfileDto();
                record.setEventTime(cursor.getLong(0));
                record.setInsertTime(cursor.getLong(1));
                record.setPostTime(cursor.getLong(2));
                record.setReference(cursor.getString(3));
                record.setAccount(cursor.getString(4));
                record.setDevice(cursor.getString(5));
                record.setScope(cursor.getString(6));
                record.setKey(cursor.getString(7));
                record.setValue(cursor.getString(8));
                record.setDataType(cursor.getString(9));
                // Any nonzero stored value means true; 0 means false.
                record.setToBeRemoved(cursor.getLong(10) != 0);

                records.add(record);
                cursor.moveToNext();
            }
        }
        catch (Exception ex)
        {
            LogHelper.logException(ex, LogHelper.startMessage("performQuery.Exception = "), LOG_TAG);
        }
        finally
        {
            // Null here means rawQuery threw before a cursor existed.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return records;
    }
}
