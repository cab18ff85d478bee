/*
 * Reads and maintains activity rows in the shared database handle. queryActivityRecords runs
 * caller-supplied SQL and maps each row by column position into an ActivityRecordDto, while the
 * maintenance methods run fixed ActivityQueries statements through executeCommand. Neither path
 * throws: failures are logged under this class's tag and reported as false or as a shorter list.
 */
package app.data.dao;

import android.content.Context;
import android.database.Cursor;

import app.data.DatabaseHelper;
import app.data.query.ActivityQueries;

import app.util.LogHelper;

import com.hp.models.dtos.ActivityRecordDto;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ActivityRecordDao
{
    public SQLiteDatabase database;

    private final String LOG_TAG = "DataService.ActivityRec";

    public ActivityRecordDao(Context context, String databaseKey)
    {
        database = DatabaseHelper.getDatabase(context, databaseKey);
    }

    /**
     * Returns true when the statement ran and false on any exception, which is logged here rather
     * than passed up.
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
     * The query must return twelve columns in this order: identifier, event time, step count,
     * upload time, uploaded flag, reference, account, device, hash key, post time, posted flag and
     * temp flag. An empty result gives an empty list, and an exception part-way through returns
     * the records mapped before it.
     */
    public final List<ActivityRecordDto> queryActivityRecords(String query)
    {
        List<ActivityRecordDto> records = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();

            // The loop is bounded by getCount, so an empty cursor reads nothing even though
            // moveToFirst has nothing to move to.
            for (int i = 0; i < cursor.getCount(); i++)
            {
                ActivityRecordDto record = new ActivityRecordDto();
                record.setIdentifier(cursor.getLong(0));
                record.setEventTime(cursor.getLong(1));
                record.setStepCount(cursor.getLong(2));
                record.setUploadTime(cursor.getLong(3));
                // Flags are stored as integers and any nonzero value reads as true, so 0 gives
                // false and 1 or 2 give true.
                record.setUploaded(cursor.getLong(4) != 0);
                record.setReference(cursor.getString(5));
                record.setAccount(cursor.getString(6));
                record.setDevice(cursor.getString(7));
                record.setHashKey(cursor.getString(8));
                record.setPostTime(cursor.getLong(9));
                record.setPosted(cursor.getLong(10) != 0);
                record.setTemp(cursor.getLong(11) != 0);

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
            // The cursor is still null when rawQuery itself threw, so there is nothing to close.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return records;
    }

    /**
     * Run when an activity download is launched: drops the rows an unfinished download left.
     */
    public final boolean clearRecord()
    {
        // Runs the same statement as deleteTempData and returns false if it failed.
        return executeCommand(ActivityQueries.DELETE_TEMP_RECORDS);
    }

    /**
     * Run before downloaded records are saved: drops the rows of an earlier, unfinished download.
     */
    public final boolean deleteTempData()
    {
        return executeCommand(ActivityQueries.DELETE_TEMP_RECORDS);
    }

    /**
     * Run when a download has finished: local rows that the download brought again are dropped,
     * and the downloaded rows become permanent. The second step runs only if the first succeeded.
     */
    public final boolean deleteTempJunk()
    {
        return executeCommand(ActivityQueries.DELETE_REPLACED_RECORDS)
                && executeCommand(ActivityQueries.KEEP_TEMP_RECORDS);
    }

}
