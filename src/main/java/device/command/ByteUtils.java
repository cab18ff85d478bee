/*
 * Static helpers for byte-level encoding: little-endian conversion between numbers and byte
 * arrays, hex and UTF-8 text conversion, array concatenation and time formatting. Every method is
 * stateless except formatTime, which uses the shared dateFormat instance. Several methods answer
 * null, empty or out-of-range input with null, "" or 0 instead of throwing.
 */
package device.command;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ByteUtils {
    /**
     * Formats as year/month/day/hour:minute:second with 24-hour hours, in the default time zone;
     * every formatTime call shares this one instance.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss", Locale.getDefault());
    /**
     * Indexed by a nibble value 0-15 to get its uppercase hex character.
     */
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    static {
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz`~!@#$%^&*()_+-=[]{}\\|;:'\",.<>/?".toCharArray();
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first, so {0x1A, (byte)0xFF}
     * gives "1AFF"; masking with 255 stops negative bytes from sign-extending into the index.
     */
    public static String toHex(byte[] b) {
        if (b == null || b.length == 0) {
            return "";
        }
        char[] hex = new char[b.length << 1];
        for (int i = 0; i < b.length; i++) {
            int d = b[i] & 255;
            int n = i << 1;
            char[] cArr = hexDigits;
            hex[n] = cArr[d >>> 4];
            hex[n + 1] = cArr[d & 15];
        }
        return new String(hex);
    }

    /**
     * Goes through Calendar only to turn the millisecond epoch value into a Date for dateFormat.
     */
    public static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Date date = calendar.getTime();
        return dateFormat.format(date);
    }

    /**
     * Little-endian: byte i holds bits 8i to 8i+7, so 0x0102 gives 02 01 00 00 00 00 00 00.
     */
    public static byte[] longToBytes(long x) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) ((x >> (i << 3)) & 255);
        }
        return bytes;
    }

    /**
     * Keeps the low byteSize bytes of x, low byte first; byteSize outside 1-4 gives null. Example:
     * intToBytes(0x0516, 2) is 16 05.
     */
    public static byte[] intToBytes(int x, int byteSize) {
        if (byteSize < 1 || byteSize > 4) {
            return null;
        }
        byte[] bytes = new byte[byteSize];
        for (int i = 0; i < byteSize; i++) {
            bytes[i] = (byte) ((x >> (i << 3)) & 255);
        }
        return bytes;
    }

    /**
     * Inverse of longToBytes: reads byteSize bytes from offset, low byte first. Null data, a
     * negative offset, a range past the end or a size outside 1-8 all give 0, which cannot be told
     * apart from a real zero.
     */
    public static long readLong(byte[] data, int offset, int byteSize) {
        long n = 0;
        if (data == null || offset < 0 || offset + byteSize > data.length || byteSize < 1 || byteSize > 8) {
            return 0;
        }
        for (int i = 0; i < byteSize; i++) {
            // The cast to long before shifting is needed, because an int shift by 32 or more would
            // wrap its shift count.
            n |= ((long) (data[offset + i] & 255)) << (i << 3);
        }
        return n;
    }

    /**
     * Same as readLong for up to four bytes; with byteSize 4 and a last byte of 0x80 or more the
     * result is negative, while fewer bytes always give a non-negative value.
     */
    public static int readInt(byte[] data, int offset, int byteSize) {
        int n = 0;
        if (data == null || offset < 0 || offset + byteSize > data.length || byteSize < 1 || byteSize > 4) {
            return 0;
        }
        for (int i = 0; i < byteSize; i++) {
            n |= (data[offset + i] & 255) << (i << 3);
        }
        return n;
    }

    /**
     * A null or empty string gives null rather than an empty array.
     */
    public static byte[] encodeUtf8(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        return s.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Null or empty input gives null rather than an empty string.
     */
    public static String decodeUtf8(byte[] bytes) {
        if (bytes == null || bytes.length < 1) {
            return null;
        }
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Drops every character that is not an ASCII letter or digit, so "A-1 b" becomes "A1b".
     */
    public static String stripNonAlnum(String s) {
        return s.replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Spaces are removed before pairing digits, so "1A 2B" gives {0x1A, 0x2B}; input shorter than
     * two characters, spaces counted, gives null.
     */
    public static byte[] hexToBytes(String hexString16) {
        if (hexString16 == null || hexString16.length() < 2) {
            return null;
        }
        String data = hexString16.replace(" ", "");
        int dataLen = data.length();
        byte[] bytes = new byte[dataLen / 2];
        for (int i = 0; i < dataLen; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(data.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * When only one side is non-null, that same array is returned, not a copy, so later writes to
     * the result change the caller's array.
     */
    public static byte[] concat(byte[] array1, byte[] array2) {
        if (array1 == null && array2 == null) {
            return null;
        }
        if (array1 != null && array2 == null) {
            return array1;
        }
        if (array1 == null && array2 != null) {
            return array2;
        }
        byte[] result = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }
}
