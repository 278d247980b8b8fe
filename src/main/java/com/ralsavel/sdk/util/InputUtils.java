/*
 * Turns an EditText into a masked password field while keeping any key listener it already had.
 */
package com.ralsavel.sdk.util;

import android.text.InputType;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

public class InputUtils {

    public static void setPasswordInput(EditText editText) {
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // setInputType installs a key listener for the new type, so the old listener is saved
        // first and put back. setRawInputType then re-applies the type without replacing the
        // listener.
        KeyListener listener = editText.getKeyListener();
        editText.setInputType(type);
        if (listener != null) {
            editText.setKeyListener(listener);
            editText.setRawInputType(type);
        }
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
