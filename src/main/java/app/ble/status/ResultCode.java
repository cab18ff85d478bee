/*
 * Result values reported through StatusCallback.onResult, covering progress, success and a range
 * of failure kinds by name.
 */
package app.ble.status;

public enum ResultCode {
    UndefinedUnknown,
    WorkingInProgress,
    SuccessComplete,
    NetworkUnavailable,
    UnauthorizedAccess,
    FileInconsistent,
    FileNotFound,
    OutOfStorageSpace,
    OutOfPhoneMemory,
    ScanNotFound,
    ConnectionLost,
    InvalidAddress,
    BleGattError,
    CommandError,
    SystemError,
    ControllerError,
    LibraryError,
    NullAccess
}
