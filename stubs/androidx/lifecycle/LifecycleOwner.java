// Stands in for androidx.lifecycle.LifecycleOwner (FragmentActivity/AppCompatActivity implement it).
package androidx.lifecycle;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
