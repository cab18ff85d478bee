package app.data.sql;

/**
 * SQL for the access-token table, which holds at most one row: the token of the signed-in
 * account. SELECT_ACCESS_TOKEN's column order is the one DataService.getAccessToken reads.
 */
public class SqlStatements {

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS access_token_table (account_id TEXT NOT NULL, access_token TEXT NOT NULL, secret TEXT NOT NULL, expires TEXT NOT NULL, refresh TEXT NOT NULL, is_anon INTEGER NOT NULL DEFAULT 0 )";

    /**
     * ['%s' account id, '%s' token, '%s' secret, '%s' expires, '%s' refresh, %d anonymous]
     */
    public static final String INSERT_FORMAT = "INSERT INTO access_token_table (account_id, access_token, secret, expires, refresh, is_anon) VALUES ('%s', '%s', '%s', '%s', '%s', %d);";

    public static final String SELECT_ACCESS_TOKEN = "SELECT access_token, secret, expires, refresh, account_id, is_anon FROM access_token_table LIMIT 1;";

    public static final String DELETE_ALL = "DELETE FROM access_token_table;";

    /**
     * Stand-alone mode works without a cloud account, so the stored token is dropped.
     */
    public static final String STANDALONE_MODE = "DELETE FROM access_token_table;";
}
