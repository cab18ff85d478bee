/*
 * Single-method callback receiving a yes or no state change.
 */
package app.ble.listener;

public interface BooleanListener {
    void onChanged(boolean aYes);
}
