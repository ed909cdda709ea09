/*
 * Layout that shows a timer through its first child, which must be an AutoResizeTextView.
 * setTimerText stores the text and, on first use, starts a TimerUpdateThread tied to this view.
 * Detaching from the window clears that thread's running flag.
 */
package com.torvofen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ViewTimerText extends LinearLayout {
    public ViewTimerText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    long startTime = 0;
    TimerUpdateThread timerTask = null;
    String text = "";
    AutoResizeTextView textView = null;

    /**
     * The text is kept even when the child check fails, but no thread starts in that case. A
     * thread starts only once, and later calls just replace the text.
     */
    final void setTimerText(String text) {
        this.text = text;

        View child = this.getChildAt(0);
        if (child == null || !(child instanceof AutoResizeTextView)) {
            return;
        }

        textView = (AutoResizeTextView) child;
        if (timerTask == null) {
            timerTask = new TimerUpdateThread(this);
            timerTask.start();
        }
    }

    @Override
    final protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timerTask != null) {
            timerTask.running = false;
            // Clearing the field lets a later setTimerText, after the view is attached again,
            // start a fresh thread.
            timerTask = null;
        }
    }
}
