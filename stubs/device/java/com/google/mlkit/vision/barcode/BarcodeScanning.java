/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit.vision), whose decoder runs only in
 * Android native libraries: the members QRCodeReaderActivity calls.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
