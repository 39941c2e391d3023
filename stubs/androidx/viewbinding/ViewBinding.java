// Stands in for androidx.viewbinding.ViewBinding (the project's databinding classes implement it).
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
