/*
 * Failure categories passed to ConnectionCallback.onError with an integer code.
 */
package app.ble.status;

public enum ConnectError {
    ConnectWatchFailed,
    ServiceDiscoverFailed,
    ReadPairKeyFailed,
    SubscribeFailed,
    CreateConnectionTimeout
}
