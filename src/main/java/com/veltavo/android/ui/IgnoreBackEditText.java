/*
 * EditText that swallows the Back key before the input method sees it, while every other key goes
 * through normal handling.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class IgnoreBackEditText extends AppCompatEditText {
    public IgnoreBackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning true marks Back as handled at the pre-IME stage, so the input method never
        // receives it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return false;
        }
    }
}
