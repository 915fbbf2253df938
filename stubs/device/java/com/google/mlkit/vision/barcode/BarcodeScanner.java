/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit.vision), whose decoder runs only in
 * Android native libraries: the members QRCodeReaderActivity calls. QR codes are decoded from the frame's luminance
 * plane by ZXing; the answer comes through a play-services Task.
 */
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        try {
            return Tasks.forResult(decode(image.getMediaImage()));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** The decoder here holds no native resources, so closing has nothing to release. */
    public void close() {
    }

    private List<Barcode> decode(Image image) throws Exception {
        List<Barcode> barcodes = new ArrayList<>();
        if (!options.hasFormat(Barcode.FORMAT_QR_CODE)) return barcodes;

        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane luminance = image.getPlanes()[0];
        ByteBuffer buffer = luminance.getBuffer();
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = buffer.get(y * luminance.getRowStride() + x * luminance.getPixelStride());
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false)));
        try {
            Result result = new QRCodeReader().decode(bitmap);
            barcodes.add(new Barcode(result.getText()));
        } catch (NotFoundException ignored) {
        }
        return barcodes;
    }
}
