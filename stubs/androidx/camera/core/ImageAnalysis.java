// Stand-in for CameraX's ImageAnalysis use case: hands each frame the stand-in camera is given to the analyzer on its executor.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;
    /** Like CameraX's keep-only-latest strategy: a frame arriving while the last one is still open is dropped. */
    private volatile boolean frameOpen;

    private ImageAnalysis() {}

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
        executor = null;
    }

    /** Called by the stand-in camera with each frame. */
    public void analyzeFrame(Bitmap frame, int rotationDegrees) {
        final Analyzer target = analyzer;
        if (target == null || frameOpen) return;
        frameOpen = true;
        final BitmapImage image = new BitmapImage(frame, SystemClock.elapsedRealtimeNanos());
        final ImageInfo info = () -> rotationDegrees;
        ImageProxy proxy = new ImageProxy() {
            @Override public android.media.Image getImage() { return image; }
            @Override public ImageInfo getImageInfo() { return info; }
            @Override public int getWidth() { return image.getWidth(); }
            @Override public int getHeight() { return image.getHeight(); }
            @Override public void close() {
                image.close();
                frameOpen = false;
            }
        };
        executor.execute(() -> target.analyze(proxy));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
