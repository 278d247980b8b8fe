/*
 * Builds a key listener that accepts only the characters in rule and reports plain text as its
 * input type.
 */
package com.ralsavel.sdk.util;

import android.text.InputType;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;

public class KeyListenerUtils {

    public static KeyListener createKeyListener(final String rule) {
        return new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                // Every character of rule is allowed, in any order and count: rule "0123456789x"
                // admits digits and lowercase x only.
                return rule.toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        };
    }
}
