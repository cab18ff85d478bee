package app.data.query;

/**
 * SQL for the activity (step count) table. Every SELECT of records returns the twelve columns in
 * the order ActivityRecordDao.queryActivityRecords reads them. The %d and '%s' slots are filled by
 * the callers with String.format, in the order given on each constant; text values are escaped
 * by the callers.
 *
 * A row is unique per event time, account, device and temp flag; a second insert of the same
 * time replaces the first. Rows from a cloud download are written with is_temp = 1 and become
 * permanent only when the download finishes (ActivityRecordDao.deleteTempJunk).
 */
public class ActivityQueries {

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS activity_record_table (activity_id INTEGER PRIMARY KEY AUTOINCREMENT, event_time INTEGER NOT NULL, step_count INTEGER NOT NULL, upload_time INTEGER NOT NULL DEFAULT 0, is_uploaded INTEGER NOT NULL DEFAULT 0, reference TEXT NOT NULL DEFAULT '', account TEXT NOT NULL DEFAULT '', device TEXT NOT NULL DEFAULT '', hash_key TEXT NOT NULL DEFAULT '', post_time INTEGER NOT NULL DEFAULT 0, is_posted INTEGER NOT NULL DEFAULT 0, is_temp INTEGER NOT NULL DEFAULT 0, UNIQUE (event_time, account, device, is_temp) ON CONFLICT REPLACE )";

    /**
     * Upgrade: the old table is set aside, the new one created (CREATE_TABLE), the rows copied
     * across and the old table dropped. A failed step is logged and the next one still runs.
     */
    public static final String UPGRADE_BEFORE_CREATE = "ALTER TABLE activity_record_table RENAME TO activity_record_table_old;";
    public static final String UPGRADE_AFTER_CREATE = "INSERT INTO activity_record_table (event_time, step_count, upload_time, is_uploaded, reference, account, device, hash_key, post_time, is_posted, is_temp) SELECT event_time, step_count, upload_time, is_uploaded, reference, account, device, hash_key, post_time, is_posted, is_temp FROM activity_record_table_old;";
    public static final String UPGRADE_FINISH = "DROP TABLE IF EXISTS activity_record_table_old;";

    /**
     * Records still to upload: not posted yet and not part of a download, oldest first.
     */
    public static final String SELECT_ALL_RECORDS = "SELECT activity_id, event_time, step_count, upload_time, is_uploaded, reference, account, device, hash_key, post_time, is_posted, is_temp FROM activity_record_table WHERE is_posted = 0 AND is_temp = 0 ORDER BY event_time;";

    /**
     * [%d count] the newest records, newest first.
     */
    public static final String SELECT_LATEST_RECORDS = "SELECT activity_id, event_time, step_count, upload_time, is_uploaded, reference, account, device, hash_key, post_time, is_posted, is_temp FROM activity_record_table WHERE is_temp = 0 ORDER BY event_time DESC LIMIT %d;";

    /**
     * [%d start, %d end] one long: the steps of the records in the time range, both ends
     * included; 0 when there are none.
     */
    public static final String SUM_OF_STEPS_BY_DATE = "SELECT IFNULL(SUM(step_count), 0) FROM activity_record_table WHERE is_temp = 0 AND event_time BETWEEN %d AND %d;";

    /**
     * ['%s' reference, %d post time, %d posted, '%s' account, '%s' device, %d event time, %d steps]
     * marks an uploaded record as posted. A record whose steps changed since the upload is left
     * as it is, so it is uploaded again.
     */
    public static final String SAVE_POSTED_RECORD = "UPDATE activity_record_table SET reference = '%s', post_time = %d, is_posted = %d WHERE account = '%s' AND device = '%s' AND event_time = %d AND step_count = %d AND is_temp = 0;";

    /**
     * [%d event time, %d steps, %d upload time, %d uploaded, '%s' reference, '%s' account,
     * '%s' device, '%s' hash key, %d post time, %d posted, %d temp]
     */
    public static final String INSERT_RECORD = "INSERT INTO activity_record_table (event_time, step_count, upload_time, is_uploaded, reference, account, device, hash_key, post_time, is_posted, is_temp) VALUES (%d, %d, %d, %d, '%s', '%s', '%s', '%s', %d, %d, %d);";

    /**
     * Followed by one or more "( ... )" tuples in INSERT_RECORD's column order, comma-separated.
     */
    public static final String INSERT_RECORDS_PREFIX = "INSERT INTO activity_record_table (event_time, step_count, upload_time, is_uploaded, reference, account, device, hash_key, post_time, is_posted, is_temp) VALUES ";

    /**
     * [%d event time, %d steps]
     */
    public static final String DELETE_BY_TIME_AND_STEPS = "DELETE FROM activity_record_table WHERE event_time = %d AND step_count = %d;";

    /**
     * Drops the rows of a download that has not finished.
     */
    public static final String DELETE_TEMP_RECORDS = "DELETE FROM activity_record_table WHERE is_temp = 1;";

    /**
     * Drops the local rows that a finished download brought again (same time, account and
     * device); the downloaded copy is kept by KEEP_TEMP_RECORDS.
     */
    public static final String DELETE_REPLACED_RECORDS = "DELETE FROM activity_record_table WHERE is_temp = 0 AND EXISTS (SELECT 1 FROM activity_record_table AS downloaded WHERE downloaded.is_temp = 1 AND downloaded.event_time = activity_record_table.event_time AND downloaded.account = activity_record_table.account AND downloaded.device = activity_record_table.device);";

    /**
     * Makes the rows of a finished download permanent.
     */
    public static final String KEEP_TEMP_RECORDS = "UPDATE activity_record_table SET is_temp = 0 WHERE is_temp = 1;";
}
