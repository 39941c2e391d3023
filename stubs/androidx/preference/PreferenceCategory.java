// Stands in for androidx.preference.PreferenceCategory on android.preference.PreferenceCategory.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Not a subclass of this package's Preference.
 */
public class PreferenceCategory extends android.preference.PreferenceCategory {

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategory(Context context) {
        super(context);
    }
}
