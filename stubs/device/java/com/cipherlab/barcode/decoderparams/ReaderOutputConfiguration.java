/*
 * Stand-in for the CipherLab barcode reader SDK: the reader's output configuration.
 */
package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.KeyboardEmulationType;

public class ReaderOutputConfiguration {
    public KeyboardEmulationType enableKeyboardEmulation;
}
