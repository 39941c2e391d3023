// Stands in for androidx.preference.EditTextPreference: a text setting edited in an AlertDialog, persisted as a string.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

public class EditTextPreference extends Preference {
    private final EditText editText;
    private String text;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextPreferenceStyle);
        // Takes the XML's EditText attributes (e.g. inputType), as the framework's does.
        editText = new EditText(context, attrs);
        editText.setId(android.R.id.edit);
    }

    public EditTextPreference(Context context) {
        this(context, null);
    }

    public void setText(String text) {
        boolean wasBlocking = shouldDisableDependents();
        this.text = text;
        persistString(text);
        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
        notifyChanged();
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onClick() {
        if (editText.getParent() != null) {
            ((ViewGroup) editText.getParent()).removeView(editText);
        }
        editText.setText(text);
        // A plain AlertDialog with the preference title: dialogTitle, dialogMessage and
        // button-text attributes are ignored, and it is not a fragment, so it is not restored when
        // the activity is recreated, unlike androidx.
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String value = editText.getText().toString();
                    if (callChangeListener(value)) {
                        setText(value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean shouldDisableDependents() {
        return TextUtils.isEmpty(text) || super.shouldDisableDependents();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setText(restorePersistedValue ? getPersistedString(text) : (String) defaultValue);
    }
}
