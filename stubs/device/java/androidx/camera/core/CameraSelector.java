/*
 * Stand-in for CameraX (androidx.camera), which no registry this project reaches serves: the
 * members QRCodeReaderActivity calls.
 */
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
