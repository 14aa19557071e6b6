package com.jalvoto.shield.utils;

import android.app.Activity;
import android.widget.EditText;

/**
 * Reads and fills the EditTexts of a screen by their ids.
 */
public class UiHelper {

    /**
     * The id must name an EditText in the activity's current layout. Otherwise the cast fails or
     * the call is made on null.
     */
    public static String getText(Activity activity, int editTextId) {
        return ((EditText) activity.findViewById(editTextId)).getText().toString();
    }

    public static void setTextForEdit(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }
}
