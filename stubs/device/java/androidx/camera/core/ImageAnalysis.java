/*
 * Stand-in for CameraX (androidx.camera), which no registry this project reaches serves: the
 * members QRCodeReaderActivity calls. Frames reach the analyzer one at a time: while it
 * holds a frame, newer ones are dropped.
 */
package androidx.camera.core;

import android.media.Image;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private Executor executor;
    private Analyzer analyzer;
    private boolean analyzing;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** A frame of the camera this is bound to. */
    public synchronized void analyze(Image image, int rotationDegrees) {
        if (analyzer == null || analyzing) {
            image.close();
            return;
        }
        analyzing = true;
        Analyzer target = analyzer;
        ImageProxy imageProxy = new ImageProxy(image, rotationDegrees, this::onFrameClosed);
        executor.execute(() -> target.analyze(imageProxy));
    }

    private synchronized void onFrameClosed() {
        analyzing = false;
    }

    public interface Analyzer {
        void analyze(ImageProxy imageProxy);
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
