// Replacement for SQLCipher for Android's net.sqlcipher.SQLException. SQLCipher is served only as
// an AAR whose native code is built for phones, so it cannot run on the JVM this app is built and
// tested on. This package hands every call on to android.database.sqlite instead (see
// database/SQLiteDatabase); the database file is therefore NOT encrypted.
package net.sqlcipher;

/**
 * Unchecked, as in SQLCipher. The wrappers in net.sqlcipher.database rethrow any
 * android.database.SQLException as this class, so the app's catch blocks see it.
 */
public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
