/*
 * A frame of the device's back camera (YUV_420_888) looking at a QR code: the host's part that
 * feeds the CameraX stand-in.
 */
package sw.programme.endecloud.host;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Unlike a camera's Image, this frame's timestamp is always 0 and close() releases nothing, so its
 * planes stay readable after it, where Android's Image throws IllegalStateException.
 */
public final class CameraFrame extends Image {
    private final int width;
    private final int height;
    private final Plane[] planes;

    private CameraFrame(int width, int height, byte[] luminance) {
        this.width = width;
        this.height = height;
        byte[] chroma = new byte[(width / 2) * (height / 2)];
        Arrays.fill(chroma, (byte) 128);
        planes = new Plane[] {plane(luminance, width), plane(chroma, width / 2), plane(chroma.clone(), width / 2)};
    }

    /** The camera seeing a QR code of the text on a white background. */
    public static CameraFrame ofQrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] luminance = new byte[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                luminance[y * matrix.getWidth() + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return new CameraFrame(matrix.getWidth(), matrix.getHeight(), luminance);
    }

    private static Plane plane(byte[] data, int rowStride) {
        return new Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(data);
            }
        };
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    @Override
    public void close() {
    }
}
