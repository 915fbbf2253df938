/*
 * Stand-in for CameraX (androidx.camera), which no registry this project reaches serves: the
 * members QRCodeReaderActivity calls. One camera frame, held by the analyzer until closed.
 */
package androidx.camera.core;

import android.media.Image;

public final class ImageProxy {
    private final Image image;
    private final ImageInfo imageInfo;
    private final Runnable onClose;

    ImageProxy(Image image, int rotationDegrees, Runnable onClose) {
        this.image = image;
        this.imageInfo = new ImageInfo(rotationDegrees);
        this.onClose = onClose;
    }

    public Image getImage() {
        return image;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void close() {
        image.close();
        onClose.run();
    }
}
