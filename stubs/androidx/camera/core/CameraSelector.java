// Stand-in for CameraX's CameraSelector: which camera to use (the stand-in has one).
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
