/*
 * Lists registration outcomes: none, accepted kinds, OK, rejected kinds and a no-internet failure.
 */
package app.net.model;

public enum RegistrationStatus {
    None,
    Accepted,
    AcceptedUpd,
    OK,
    Rejected,
    RejectedUnAuth,
    UnsuccessfulInternet;

    RegistrationStatus() {
    }
}
