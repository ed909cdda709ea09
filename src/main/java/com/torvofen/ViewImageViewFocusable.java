/*
 * ImageView that draws its image, then, when focused, a translucent white wash and a blue rounded
 * border sized from values recorded in onMeasure. Its focusability follows whether a click
 * listener is set.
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
import android.widget.ImageView;

public class ViewImageViewFocusable extends ImageView {

    public ViewImageViewFocusable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewImageViewFocusable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set only in onMeasure; before the first measure both are 0 and the overlay rectangle is
     * empty.
     */
    int width = 0;
    int height = 0;

    @SuppressLint("DrawAllocation")
    @Override
    protected final void onDraw(Canvas canvas) {
        // The image is drawn first so the focus overlay lies over it.
        super.onDraw(canvas);
        if (isFocused()) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            final RectF r = new RectF(0, 0, width, height);

            paint.setColor(Color.argb(140, 255, 255, 255));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(r, paint);

            paint.setColor(Color.argb(255, 110, 105, 255));
            paint.setStyle(Paint.Style.STROKE);
            // Stroke is a seventh of the height and centered on the rectangle edge, so only its
            // inner half falls inside the rectangle, e.g. height 70 gives 5 of its 10 px.
            paint.setStrokeWidth((float) (height / 7.0));
            canvas.drawRoundRect(r, (float) (width / 30.0), (float) (width / 30.0), paint);
        }
    }


    /**
     * Replaces ImageView's measuring, so the drawable's size plays no part: resolveSize returns
     * the spec size when exact, the smaller of minimum and spec when at most, and the suggested
     * minimum when unspecified.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = View.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        height = View.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public final void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        if (l != null)
            setFocusable(true);
        else
            setFocusable(false);
    }

}
