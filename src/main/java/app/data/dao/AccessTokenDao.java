/*
 * Keeps one access token row: save deletes every row through SqlStatements.DELETE_ALL and then
 * inserts a row built by filling SqlStatements.INSERT_FORMAT with the token fields. String fields
 * have their single quotes doubled before formatting, and executeCommand logs a failure and
 * returns false instead of throwing.
 */
package app.data.dao;

import android.content.Context;

import app.data.DatabaseHelper;
import app.data.sql.SqlStatements;

import app.util.LogHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class AccessTokenDao
{
    public SQLiteDatabase database;

    private final String LOG_TAG = "DataService.AccessToken";


    public AccessTokenDao(Context context, String databaseKey)
    {
        database = DatabaseHelper.getDatabase(context, databaseKey);
    }

    public void save(String accountId, String token, String secret, String expires, String refresh, int isAnon)
    {
        // With any string missing nothing is deleted, so the previously stored token stays.
        if (accountId == null || token == null || secret == null || expires == null || refresh == null)
        {
            return;
        }

        String insertSql = String.format(SqlStatements.INSERT_FORMAT, quoteLiteral(accountId), quoteLiteral(token), quoteLiteral(secret), quoteLiteral(expires), quoteLiteral(refresh), isAnon);
        // The insert runs only after the delete succeeded, so a failed delete leaves the old row
        // in place instead of a second row beside it.
        if (executeCommand(SqlStatements.DELETE_ALL))
        {
            executeCommand(insertSql);
        }
    }

    private static String quoteLiteral(String value)
    {
        // Doubles each single quote for a SQL string literal, for example "it's" becomes "it''s".
        return value.replace("'", "''");
    }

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
}
