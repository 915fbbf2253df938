/*
 * Stand-in for the CipherLab barcode reader SDK: how the reader hands scans over; None sends them
 * to the app as broadcasts only.
 */
package com.cipherlab.barcode.decoder;

public enum KeyboardEmulationType {
    None
}
