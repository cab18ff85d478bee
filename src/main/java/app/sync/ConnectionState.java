/*
 * Lists the three connection states this package distinguishes.
 */
package app.sync;

public enum ConnectionState {
    CONNECTED,
    DISCONNECTED,
    ERROR_133
}
