/*
 * Lists outcomes of validating or extending, plus a network failure case.
 */
package app.net.model;

public enum ValidationResult {
    Validated,
    ValidationFailed,
    ExtensionSucceed,
    ExtensionFail,
    NetworkFail;

    ValidationResult() {
    }
}
