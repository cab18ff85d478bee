/*
 * Mutable pair of strings; the empty constructor starts both as empty, not null.
 */
package app.timeout;

public class KeyValue {
    public String key;
    public String value;

    public KeyValue() {
        key = "";
        value = "";
    }
    public KeyValue(String k, String v) {
        key = k;
        value = v;
    }
}
