/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit.vision), whose decoder runs only in
 * Android native libraries: the members QRCodeReaderActivity calls.
 */
package com.google.mlkit.vision.barcode;

import java.util.HashSet;
import java.util.Set;

public final class BarcodeScannerOptions {
    private final Set<Integer> formats;

    private BarcodeScannerOptions(Set<Integer> formats) {
        this.formats = formats;
    }

    boolean hasFormat(int format) {
        return formats.contains(format);
    }

    public static final class Builder {
        private final Set<Integer> formats = new HashSet<>();

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats.add(format);
            for (int f : moreFormats) formats.add(f);
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
