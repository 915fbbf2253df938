/*
 * Stand-in for CameraX (androidx.camera), which no registry this project reaches serves: the
 * members QRCodeReaderActivity calls. Shows nothing: no renderer is rebuilt.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.Preview;

public class PreviewView extends View {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
