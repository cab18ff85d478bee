package app.data.query;

/**
 * SQL for the user-profile table. Every SELECT returns the eleven columns in the order
 * UserProfileDao.queryUserProfiles reads them. The %d and '%s' slots are filled by the callers
 * with String.format, in the order given on each constant.
 *
 * A row is unique per event time, account, device, scope and key; saving the same one again
 * replaces it. Rows saved from a profile download are marked to_be_removed = 1: they are never
 * uploaded and are dropped when the download ends (CLEAR_QUERY).
 */
public class UserProfileQueries {

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS user_profile_table (event_time INTEGER NOT NULL, insert_time INTEGER NOT NULL DEFAULT 0, post_time INTEGER NOT NULL DEFAULT 0, reference TEXT NOT NULL DEFAULT '', account TEXT NOT NULL DEFAULT '', device TEXT NOT NULL DEFAULT '', scope TEXT NOT NULL DEFAULT '', profile_key TEXT NOT NULL DEFAULT '', profile_value TEXT NOT NULL DEFAULT '', data_type TEXT NOT NULL DEFAULT '', to_be_removed INTEGER NOT NULL DEFAULT 0, UNIQUE (event_time, account, device, scope, profile_key) ON CONFLICT REPLACE )";

    /**
     * [%d post time, '%s' reference, '%s' account, '%s' device, '%s' scope, '%s' key,
     * '%s' data type, %d to be removed, %d event time, '%s' value]
     */
    public static final String SAVE_PROFILE = "INSERT INTO user_profile_table (post_time, reference, account, device, scope, profile_key, data_type, to_be_removed, event_time, profile_value) VALUES (%d, '%s', '%s', '%s', '%s', '%s', '%s', %d, %d, '%s');";

    /**
     * [%d event time, %d insert time, %d post time, '%s' reference, '%s' account, '%s' device,
     * '%s' scope, '%s' key, '%s' value, '%s' data type, %d to be removed]
     */
    public static final String SAVE_PROFILE_WITH_TIMESTAMP = "INSERT INTO user_profile_table (event_time, insert_time, post_time, reference, account, device, scope, profile_key, profile_value, data_type, to_be_removed) VALUES (%d, %d, %d, '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d);";

    /**
     * [%d event time, '%s' reference, '%s' account, '%s' device]
     */
    public static final String SELECT_PROFILES = "SELECT event_time, insert_time, post_time, reference, account, device, scope, profile_key, profile_value, data_type, to_be_removed FROM user_profile_table WHERE event_time = %d AND reference = '%s' AND account = '%s' AND device = '%s';";

    /**
     * [%d post time, %d to be removed] with (0, 0): the profiles still to upload, oldest first.
     */
    public static final String SELECT_ALL_PROFILES = "SELECT event_time, insert_time, post_time, reference, account, device, scope, profile_key, profile_value, data_type, to_be_removed FROM user_profile_table WHERE post_time = %d AND to_be_removed = %d ORDER BY event_time;";

    /**
     * [%d event time, '%s' value]
     */
    public static final String DELETE_BY_TIME_AND_VALUE = "DELETE FROM user_profile_table WHERE event_time = %d AND profile_value = '%s';";

    /**
     * [%d to be removed] run before a profile download: drops what an unfinished one left. It is
     * run with execSQL, so despite its name it is not a query.
     */
    public static final String SELECT_QUERY = "DELETE FROM user_profile_table WHERE to_be_removed = %d;";

    /**
     * Run when a profile download ends: drops the rows it saved.
     */
    public static final String CLEAR_QUERY = "DELETE FROM user_profile_table WHERE to_be_removed = 1;";
}
