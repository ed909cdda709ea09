/*
 * Adds a focus highlight of a translucent white wash and a blue rounded border over the whole
 * measured area, each switchable by its own flag. Subclasses call this onDraw after their own
 * drawing, so the highlight lands on top, and focusability follows whether a click listener is
 * set.
 */
package com.torvofen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class ViewMeasuredFocusable extends ViewMeasured {

    public ViewMeasuredFocusable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewMeasuredFocusable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both overlay parts are on by default.
     */
    boolean showFill = true;
    boolean showBorder = true;

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isFocused()) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            final RectF r = new RectF(0, 0, measuredWidth, measuredHeight);

            if (showFill) {
                paint.setColor(Color.argb(140, 255, 255, 255));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(r, paint);
            }

            if (showBorder) {
                paint.setColor(Color.argb(255, 110, 105, 255));
                paint.setStyle(Paint.Style.STROKE);
                // Stroke is a seventh of the height and the corner radius a thirtieth of the
                // width, e.g. 210x70 gives a 10 px stroke and 7 px corners.
                paint.setStrokeWidth((float) (measuredHeight / 7.0));
                canvas.drawRoundRect(r, (float) (measuredWidth / 30.0), (float) (measuredWidth / 30.0), paint);
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Focus follows the listener; subclasses that call setFocusable in onDraw can override
        // this on the next draw.
        super.setOnClickListener(l);
        if (l != null)
            setFocusable(true);
        else
            setFocusable(false);
    }
}
