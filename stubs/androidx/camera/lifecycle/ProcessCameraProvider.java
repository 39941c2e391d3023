// Stand-in for CameraX's ProcessCameraProvider: a camera with no sensor; it shows and analyses the frames it is given with deliverFrame.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static Bitmap lastFrame;

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {}

    public static InstanceFuture getInstance(Context context) { return new InstanceFuture(); }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            useCase.setBoundOwner(owner);
            bound.add(useCase);
        }
        return new Camera() {};
    }

    public synchronized void unbindAll() {
        for (UseCase useCase : bound) useCase.setBoundOwner(null);
        bound.clear();
    }

    /**
     * Stand-in only: the camera "sees" this frame. Previews show it and analyzers get it; a later
     * picture is taken of it. Call on the main thread.
     */
    public static void deliverFrame(Bitmap frame, int rotationDegrees) {
        List<UseCase> live;
        synchronized (INSTANCE) {
            lastFrame = frame;
            live = new ArrayList<>(INSTANCE.bound);
        }
        for (UseCase useCase : live) {
            if (!useCase.isBoundAndAlive()) continue;
            if (useCase instanceof Preview) ((Preview) useCase).showFrame(frame);
            if (useCase instanceof ImageAnalysis) ((ImageAnalysis) useCase).analyzeFrame(frame, rotationDegrees);
        }
    }

    /** The last frame given, or a plain grey frame when none was. */
    public static synchronized Bitmap getLastFrame() {
        if (lastFrame == null) {
            lastFrame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            lastFrame.eraseColor(Color.GRAY);
        }
        return lastFrame;
    }

    /** What getInstance hands back (CameraX's ListenableFuture): ready at once. */
    public static final class InstanceFuture implements Future<ProcessCameraProvider> {
        public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }

        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return true; }
        @Override public ProcessCameraProvider get() { return INSTANCE; }
        @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
    }
}
