// Stands in for androidx.preference.SwitchPreference (framework switch style and widget).
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends TwoStatePreference {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public SwitchPreference(Context context) {
        this(context, null);
    }
}
