// Stand-in for CameraX's UseCase: something a camera can be bound to.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public abstract class UseCase {
    private LifecycleOwner owner;

    /** Called by the camera provider when it binds (owner) or unbinds (null) this use case. */
    public void setBoundOwner(LifecycleOwner owner) { this.owner = owner; }

    /** Bound to a camera whose owner is not destroyed. */
    public boolean isBoundAndAlive() {
        return owner != null && owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
    }
}
