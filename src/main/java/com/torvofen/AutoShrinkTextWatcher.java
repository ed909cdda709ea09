/*
 * After every text change, shrinks an EditText's text size and vertical padding in the same
 * proportion when text plus padding is taller than the measured view. It never grows them back,
 * and it does nothing before the view has been measured (height 0).
 */
package com.torvofen;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

final class AutoShrinkTextWatcher implements TextWatcher {
    final EditText editText;

    AutoShrinkTextWatcher(EditText editText) { this.editText = editText; }

    @Override
    public final void afterTextChanged(Editable editable) {
        int measuredHeight = this.editText.getMeasuredHeight();
        float textSize = this.editText.getTextSize();
        int paddingTop = this.editText.getPaddingTop();
        int paddingBottom = this.editText.getPaddingBottom();
        if (measuredHeight != 0) {
            float availableHeight = measuredHeight;
            float neededHeight = paddingTop + textSize + paddingBottom;
            if (availableHeight < neededHeight) {
                // scale text size and vertical padding down to fit the view height
                float scale = measuredHeight / neededHeight;
                this.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * textSize);
                EditText localEditText = this.editText;
                localEditText.setPadding(localEditText.getPaddingLeft(), (int)(paddingTop * scale), this.editText.getPaddingRight(), (int)(scale * paddingBottom));
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {}
}
