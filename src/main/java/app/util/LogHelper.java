package app.util;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Small string-building and logging helpers shared by the app. Several names stand for one
 * operation; each forwards to the first method of its group.
 */
public final class LogHelper {

    private LogHelper() {
    }

    // start a message builder
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder begin(String s) { return newBuilder(s); }

    public static StringBuilder builder(String s) { return newBuilder(s); }

    public static StringBuilder buildMessage(String s) { return newBuilder(s); }

    public static StringBuilder message(String s) { return newBuilder(s); }

    public static StringBuilder newMessage(String s) { return newBuilder(s); }

    public static StringBuilder prefix(String s) { return newBuilder(s); }

    public static StringBuilder startMessage(String s) { return newBuilder(s); }

    public static StringBuilder wrap(String s) { return newBuilder(s); }

    public static StringBuilder formatMessage(String s) { return newBuilder(s); }

    public static String concat(String a, Object b) {
        return a + b;
    }

    // log the message with the exception's message appended
    public static void logException(Exception e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Log.e(tag, sb.toString());
    }

    public static void logError(Exception e, StringBuilder sb, String tag) { logException(e, sb, tag); }

    // log the message with the value appended
    public static void appendAndLog(StringBuilder sb, int value, String tag) {
        sb.append(value);
        Log.e(tag, sb.toString());
    }

    public static void logWithCode(StringBuilder sb, int value, String tag) { appendAndLog(sb, value, tag); }

    public static void logValue(StringBuilder sb, int value, String tag) { appendAndLog(sb, value, tag); }

    // log logMsg, then return the exception for the caller to throw
    public static RuntimeException createError(String tag, String logMsg, String exMsg) {
        Log.e(tag, logMsg);
        return new NullPointerException(exMsg);
    }

    public static RuntimeException newException(String tag, String logMsg, String exMsg) { return createError(tag, logMsg, exMsg); }

    public static RuntimeException nullPointerError(String tag, String logMsg, String exMsg) { return createError(tag, logMsg, exMsg); }

    public static RuntimeException logAndCreateException(String tag, String logMsg, String exMsg) { return createError(tag, logMsg, exMsg); }

    public static RuntimeException createLoggedException(String tag, String logMsg, String exMsg) { return createError(tag, logMsg, exMsg); }

    public static void appendParam(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a).append(b).append(c).append(d);
    }

    // append the formatted text and return the whole builder's text
    public static String appendFormat(String format, Object[] args, StringBuilder sb) {
        sb.append(String.format(format, args));
        return sb.toString();
    }

    public static String formatWith(String format, Object[] args, StringBuilder sb) { return appendFormat(format, args, sb); }

    public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
