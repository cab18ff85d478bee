/*
 * Connection lifecycle callback: connect, bond change, disconnect, and errors with an integer
 * code.
 */
package app.ble.listener;

import app.ble.status.ConnectError;

public interface ConnectionCallback {
    void onConnected(boolean aBondChanged);

    void onBondChanged(boolean aYes);

    void onDisconnected();

    void onError(ConnectError aError, int aCode);
}
