/*
 * Callback with one method that receives a single long value per call.
 */
package app.sync;

public interface LongListener {
    void onValue(long value);
}
