// Stands in for androidx.activity.result.ActivityResultLauncher (made by FragmentActivity.registerForActivityResult).
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
