/*
 * Keeps the cursor pinned at the end of the text: any selection elsewhere is moved back to the
 * end.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FixedCursorEditText extends EditText {

    public FixedCursorEditText(Context context) {
        super(context);
    }

    public FixedCursorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedCursorEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();

        // The resulting call, with both ends at the length, passes this check and reaches super,
        // so the redirection happens only once.
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length(), text.length());
            return;
        }

        super.onSelectionChanged(selStart, selEnd);
    }

}
