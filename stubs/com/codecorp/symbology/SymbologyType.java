/*
 * Stand-in for the Cortex decoder SDK, a proprietary camera decoder with a licence server that no
 * registry serves. It holds only what the app calls.
 */
package com.codecorp.symbology;

public enum SymbologyType {
    EAN13("EAN-13"),
    Code39("Code 39"),
    QR("QR Code"),
    DataMatrix("Data Matrix");

    public final String readableName;

    SymbologyType(String readableName) {
        this.readableName = readableName;
    }
}
