/*
 * Stand-in for the Cortex decoder SDK, a proprietary camera decoder with a licence server that no
 * registry serves. It holds only what the app calls.
 */
package com.codecorp.licensing;

public enum LicenseStatusCode {
    LicenseStatus_LicenseValid, LicenseStatus_LicenseInvalid
}
