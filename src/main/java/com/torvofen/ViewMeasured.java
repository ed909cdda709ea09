/*
 * Measures to the suggested minimum size resolved against the parent's specs and keeps the result
 * in package-visible fields that subclasses use to draw; onMeasure is final, so subclasses cannot
 * change this.
 */
package com.torvofen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

class ViewMeasured extends View {

    public ViewMeasured(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewMeasured(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both stay 0 until the first measure pass, so drawing before it uses an empty area.
     */
    int measuredWidth = 0;
    int measuredHeight = 0;

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = View.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measuredHeight = View.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
