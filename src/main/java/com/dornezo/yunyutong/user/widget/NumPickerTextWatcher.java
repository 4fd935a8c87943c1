/*
 * Keeps NumPicker's number in step with its text field after every edit, caps it at the picker's
 * maximum and reports each accepted value to the listener. When the picker's one-shot flag is set,
 * the edit also ends input by clearing focus and hiding the soft keyboard.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

public final class NumPickerTextWatcher implements TextWatcher {

    public final NumPicker picker;

    public NumPickerTextWatcher(NumPicker picker) {
        this.picker = picker;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text and text that does not parse as an int, such as "12a" or a number beyond int
        // range, both become 0.
        if (TextUtils.isEmpty(s)) {
            picker.num = 0;
        } else {
            try {
                picker.num = Integer.parseInt(s.toString());
            } catch (NumberFormatException e) {
                picker.num = 0;
            }
            if (picker.maxNum < 0) {
                picker.maxNum = 99;
            }
            if (picker.num > picker.maxNum) {
                picker.num = picker.maxNum;
                // The watcher is detached around setText so that writing the capped value does not
                // call this method again. For example, with max 99 an input of 150 shows 99 and
                // returns before the listener and keyboard steps.
                picker.input.removeTextChangedListener(this);
                picker.input.setText(picker.num + "");
                picker.input.addTextChangedListener(this);
                return;
            }
        }

        if (picker.listener != null) {
            picker.listener.onChanged(picker.num);
        }

        if (picker.numChanged) {
            picker.numChanged = false;
            picker.input.clearFocus();
            ((InputMethodManager) picker.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(picker.input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
