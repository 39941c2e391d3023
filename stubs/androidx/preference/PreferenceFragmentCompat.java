// Stands in for androidx.preference.PreferenceFragmentCompat on android.preference.PreferenceFragment.
package androidx.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceScreen;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    public static final String ARG_PREFERENCE_ROOT = "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    /** Builds the hierarchy (onCreatePreferences) inside onCreate, as androidx does. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        onCreatePreferences(savedInstanceState, arguments != null ? arguments.getString(ARG_PREFERENCE_ROOT) : null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** The XML root is the framework PreferenceScreen; rootKey picks a nested screen by key. */
    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        // Adds to any screen already set, where androidx setPreferencesFromResource replaces it.
        addPreferencesFromResource(preferencesResId);
        if (rootKey != null) {
            android.preference.Preference root = getPreferenceScreen().findPreference(rootKey);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
            }
            setPreferenceScreen((PreferenceScreen) root);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends android.preference.Preference> T findPreference(String key) {
        return (T) super.findPreference(key);
    }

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
}
