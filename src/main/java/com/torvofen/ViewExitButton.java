/*
 * Draws a circled X in a square whose side is the smaller view dimension, pushed to the right edge
 * in wide views and filled red while pressed. Touch handling sets the pressed flag and redraws.
 */
package com.torvofen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewExitButton extends ViewMeasuredFocusable {

    public ViewExitButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewExitButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected final void onDraw(Canvas canvas) {
        // E.g. a 120x80 view gives d=80 and px=40, so the icon takes the rightmost 80 px.
        final int d = Math.min(measuredWidth, measuredHeight);
        final float px;
        float py = 0;
        if (measuredWidth > measuredHeight)
            px = measuredWidth - measuredHeight;
        else
            px = 0;

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (isPressed()) {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            // The radius is d/2 minus half the ring stroke (d/20), so the ring stays inside the
            // square, e.g. d=80 gives stroke 4 and radius 38.
            canvas.drawCircle((float) (d / 2.0) + px, (float) (d / 2.0) + py, (float) (d / 2.0 - d / 20.0 / 2.0), paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) (d / 20.0));
        paint.setColor(Color.GRAY);
        // t = sin45° * d/2 puts the X ends on the circle of radius d/2, the outer edge of the ring
        // stroke; d=80 gives t≈28.3, so one stroke runs from about 11.7 to 68.3 on both axes
        // before the px shift.
        final double t = Math.sin(Math.PI / 4) * d / 2.0;
        canvas.drawLine((float) (d / 2.0 - t) + px, (float) (d / 2.0 - t) + py, (float) (d / 2.0 + t) + px, (float) (d / 2.0 + t) + py, paint);
        canvas.drawLine((float) (d / 2.0 - t) + px, (float) (d / 2.0 + t) + py, (float) (d / 2.0 + t) + px, (float) (d / 2.0 - t) + py, paint);
        // The ring is drawn last, still in stroke style, over the X ends.
        paint.setColor(Color.BLACK);
        canvas.drawCircle((float) (d / 2.0) + px, (float) (d / 2.0) + py, (float) (d / 2.0 - d / 20.0 / 2.0), paint);

        super.onDraw(canvas);
    }

    /**
     * super.onTouchEvent handles clicks; pressed is set on down and cleared on up, then invalidate
     * shows or hides the red fill.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                setPressed(false);
                invalidate();
                break;
        }
        return result;
    }

}
