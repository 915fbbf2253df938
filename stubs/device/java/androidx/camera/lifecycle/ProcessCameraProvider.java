/*
 * Stand-in for CameraX (androidx.camera), which no registry this project reaches serves: the
 * members QRCodeReaderActivity calls. The device's camera hands its frames to
 * onCameraFrame; they go to each ImageAnalysis bound, until it is unbound or its owner is
 * destroyed.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.media.Image;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * A singleton whose future is always done and never cancelled. bindToLifecycle returns nothing,
 * whereas CameraX returns the Camera. Bound analyzers receive onCameraFrame frames until
 * ON_DESTROY or unbindAll, even while the owner is stopped, whereas CameraX delivers frames only
 * while the owner is started.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> boundUseCases = new CopyOnWriteArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }
        };
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
        List<UseCase> bound = Arrays.asList(useCases);
        boundUseCases.addAll(bound);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) boundUseCases.removeAll(bound);
        });
    }

    public void unbindAll() {
        boundUseCases.clear();
    }

    /** A frame taken by the device's camera. */
    public static void onCameraFrame(Image image, int rotationDegrees) {
        for (UseCase useCase : INSTANCE.boundUseCases) {
            if (useCase instanceof ImageAnalysis) ((ImageAnalysis) useCase).analyze(image, rotationDegrees);
        }
    }
}
