// Stands in for androidx.preference.Preference: a subclass of android.preference.Preference (preference XML names it in full).
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends android.preference.Preference {

    /**
     * Callbacks receive android.preference.Preference, not the androidx type.
     */
    public interface OnPreferenceClickListener extends android.preference.Preference.OnPreferenceClickListener {
    }

    public interface OnPreferenceChangeListener extends android.preference.Preference.OnPreferenceChangeListener {
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference(Context context) {
        super(context);
    }
}
