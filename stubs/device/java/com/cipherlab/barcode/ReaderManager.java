/*
 * Stand-in for the CipherLab barcode reader SDK (com.cipherlab.barcode), which only exists on
 * CipherLab devices: the members EnrollmentActivity calls. The reader service reports itself with
 * the SERVICE_CONNECTED broadcast; scans arrive as PASS_DATA_2_APP broadcasts from the device.
 */
package com.cipherlab.barcode;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

public class ReaderManager {
    public static final String ACTION_SERVICE_CONNECTED = "com.cipherlab.barcodebaseapi.SERVICE_CONNECTED";
    /** The device property naming the reader built into the device, such as "2D imager". */
    public static final String READER_TYPE_PROPERTY = "ro.cipherlab.reader.type";

    /** The output configuration the device's reader service holds. */
    private static KeyboardEmulationType keyboardEmulation;

    private ReaderManager() {
    }

    /** The reader service connects after this returns and then reports itself. */
    public static ReaderManager InitInstance(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(new Intent(ACTION_SERVICE_CONNECTED)));
        return new ReaderManager();
    }

    public String GetReaderType() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class, String.class).invoke(null, READER_TYPE_PROPERTY, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void Get_ReaderOutputConfiguration(ReaderOutputConfiguration config) {
        config.enableKeyboardEmulation = keyboardEmulation;
    }

    public void Set_ReaderOutputConfiguration(ReaderOutputConfiguration config) {
        keyboardEmulation = config.enableKeyboardEmulation;
    }

    public void Release() {
    }
}
