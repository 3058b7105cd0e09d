// Replacement for kizitonwose's ColorPreferenceCompat (not served; the app calls an extended copy
// with setColorChoices/setColorChoiceNames/setValue(int, boolean)): a preference that stores a colour
// as an int and, on click, lets the user pick one of its colour choices from a dialog list.
package com.kizitonwose.colorpreferencecompat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import androidx.preference.Preference;

public class ColorPreferenceCompat extends Preference {
    private int[] colorChoices = new int[0];
    private String[] colorChoiceNames;
    private int value;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorChoices(int[] colorChoices) {
        this.colorChoices = colorChoices;
    }

    /** Names shown for the choices, in the same order; without them the colour's hex is shown. */
    public void setColorChoiceNames(String[] colorChoiceNames) {
        this.colorChoiceNames = colorChoiceNames;
    }

    /** 0 when nothing has been chosen or stored. */
    public int getValue() {
        return value;
    }

    /** persist false only shows the value; the stored preference is left as it is. */
    public void setValue(int value, boolean persist) {
        this.value = value;
        if (persist) {
            persistInt(value);
        }
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : 0);
    }

    @Override
    protected void onClick() {
        CharSequence[] items = new CharSequence[colorChoices.length];
        for (int i = 0; i < colorChoices.length; i++) {
            String name = colorChoiceNames != null && i < colorChoiceNames.length
                    ? colorChoiceNames[i] : String.format("#%08X", colorChoices[i]);
            // A swatch in the choice's own colour before its name.
            SpannableString item = new SpannableString("\u25A0 " + name);
            item.setSpan(new ForegroundColorSpan(colorChoices[i]), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            items[i] = item;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(items, (dialog, which) -> {
                    int chosen = colorChoices[which];
                    if (callChangeListener(chosen)) {
                        setValue(chosen, true);
                    }
                })
                .show();
    }
}
