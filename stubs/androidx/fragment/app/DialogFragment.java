// Stands in for androidx.fragment.app.DialogFragment on android.app.DialogFragment.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

public class DialogFragment extends android.app.DialogFragment {

    /**
     * Returns a plain Activity, where androidx returns FragmentActivity.
     */
    public final Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    public final Bundle requireArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
        }
        return arguments;
    }
}
