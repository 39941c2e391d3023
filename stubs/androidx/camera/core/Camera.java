// Stand-in for CameraX's Camera: what bindToLifecycle hands back.
package androidx.camera.core;

public interface Camera {
}
