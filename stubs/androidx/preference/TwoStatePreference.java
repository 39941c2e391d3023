// Stands in for androidx.preference.TwoStatePreference: the checked state of CheckBoxPreference/SwitchPreference, persisted as a boolean.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

public abstract class TwoStatePreference extends Preference {
    private boolean checked;
    private boolean checkedSet;
    private CharSequence summaryOn;
    private CharSequence summaryOff;

    public TwoStatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // summaryOn, summaryOff and disableDependentsState are not read from XML here, while
        // androidx CheckBoxPreference and SwitchPreference take them from attributes.
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onClick() {
        super.onClick();
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    public void setChecked(boolean checked) {
        boolean changed = this.checked != checked;
        if (changed || !checkedSet) {
            this.checked = checked;
            checkedSet = true;
            persistBoolean(checked);
            if (changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean shouldDisableDependents() {
        // Always blocks dependents when unchecked; androidx can invert this with
        // disableDependentsState.
        return !checked || super.shouldDisableDependents();
    }

    public void setSummaryOn(CharSequence summary) {
        summaryOn = summary;
        notifyChanged();
    }

    public CharSequence getSummaryOn() {
        return summaryOn;
    }

    public void setSummaryOff(CharSequence summary) {
        summaryOff = summary;
        notifyChanged();
    }

    public CharSequence getSummaryOff() {
        return summaryOff;
    }

    @Override
    public CharSequence getSummary() {
        if (checked && summaryOn != null) {
            return summaryOn;
        }
        if (!checked && summaryOff != null) {
            return summaryOff;
        }
        return super.getSummary();
    }

    /** The widget layout (check box or switch, from the style) shows the state. */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View frame = view.findViewById(android.R.id.widget_frame);
        if (frame instanceof ViewGroup && ((ViewGroup) frame).getChildCount() > 0
                && ((ViewGroup) frame).getChildAt(0) instanceof Checkable) {
            ((Checkable) ((ViewGroup) frame).getChildAt(0)).setChecked(checked);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setChecked(restorePersistedValue ? getPersistedBoolean(checked) : (Boolean) defaultValue);
    }
}
