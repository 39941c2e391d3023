// Stands in for androidx.preference.CheckBoxPreference (framework check box style and widget).
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends TwoStatePreference {

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

    public CheckBoxPreference(Context context) {
        this(context, null);
    }
}
