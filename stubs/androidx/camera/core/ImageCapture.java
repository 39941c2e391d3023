// Stand-in for CameraX's ImageCapture use case: a picture is the last frame the stand-in camera was given, saved as JPEG.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    private ImageCapture() {}

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        if (!isBoundAndAlive()) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ImageCaptureException.ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null)));
            return;
        }
        // Unlike CameraX, which captures from the sensor and saves in the background, this writes
        // the last delivered frame (grey 640x480 if none) as JPEG at quality 95 on the calling
        // thread before queuing the callback.
        Bitmap frame = ProcessCameraProvider.getLastFrame();
        try (OutputStream out = new FileOutputStream(options.file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ImageCaptureException.ERROR_FILE_IO, e.getMessage(), e)));
            return;
        }
        OutputFileResults results = new OutputFileResults(Uri.fromFile(options.file));
        executor.execute(() -> callback.onImageSaved(results));
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) { this.file = file; }

        public static final class Builder {
            private final File file;

            public Builder(File file) { this.file = file; }

            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) { this.savedUri = savedUri; }

        public Uri getSavedUri() { return savedUri; }
    }

    public static final class Builder {
        public ImageCapture build() { return new ImageCapture(); }
    }
}
