/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit.vision), whose decoder runs only in
 * Android native libraries: the members QRCodeReaderActivity calls.
 */
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
