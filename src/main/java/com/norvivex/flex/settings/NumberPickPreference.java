/*
 * Settings entry that opens a dialog with a number picker limited to 1 through 18. The dialog
 * shows the value stored under this preference's key in the default shared preferences, or 18 if
 * none is stored. The picked value is written back only when the dialog is confirmed.
 */
package com.norvivex.flex.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.norvivex.flex.R;

public class NumberPickPreference extends DialogPreference {

    public static final int MIN_VALUE = 1;
    public static final int MAX_VALUE = 18;

    public SharedPreferences sharedPreferences;
    public NumberPicker numberPicker;

    public NumberPickPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        numberPicker = view.findViewById(R.id.dialog_number_pick);

        numberPicker.setMaxValue(MAX_VALUE);
        numberPicker.setMinValue(MIN_VALUE);
        // Both the stored value and the default are read under getKey(), the same key
        // onDialogClosed writes to.
        int value = sharedPreferences.getInt(getKey(), MAX_VALUE);
        numberPicker.setValue(value);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateDialogView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent; the dialog attaches the view itself, which is why the lint
        // warning is suppressed.
        return inflater.inflate(R.layout.preference_number_pick, null, false);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            // apply stores the value asynchronously. Cancelling the dialog leaves the stored value
            // as it was.
            edit.putInt(getKey(), numberPicker.getValue()).apply();
        }
        super.onDialogClosed(positiveResult);
    }
}
