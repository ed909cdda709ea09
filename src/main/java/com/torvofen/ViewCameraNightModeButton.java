/*
 * Draws a night-mode icon made of a rayed sun at the upper left, a black diagonal slash and two
 * arcs at the right, in a 1.375:1 box centered in the view. The colors of the sun and the arcs
 * depend on AppState.videoReceiverNightMode and the pressed flag. scale and iconOnlyWhenPressed
 * come from styled attributes read once in the constructor. Touch down and up toggle the pressed
 * flag and force a redraw.
 */
package com.torvofen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewCameraNightModeButton extends ViewMeasuredFocusable {

    public ViewCameraNightModeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewCameraNightModeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Index 0 is read as iconOnlyWhenPressed (default false) and index 1 as scale (default 1).
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.firstPairAttrIds);
        scale = a.getFloat(1, 1f);
        iconOnlyWhenPressed = a.getBoolean(0, false);
        // Recycling hands the TypedArray back, so it must come after both reads.
        a.recycle();
    }

    /**
     * Scales the icon box, e.g. 0.8 on a 200x40 view gives (int)(40*1.375*0.8)=44 by 32.
     */
    protected float scale;
    protected boolean iconOnlyWhenPressed;

    @SuppressLint("DrawAllocation")
    @Override
    protected final void onDraw(Canvas canvas) {
        int width = measuredWidth;
        int height = measuredHeight;
        int elWidth = 0;
        int elHeight = 0;
        if (width > height * 1.375) {
            elWidth = (int)  (height * 1.375 * scale);
            elHeight = (int) (height * scale);
        } else {
            elWidth = (int) (width * scale);
            elHeight = (int) (elWidth / 1.375);
        }
        float ppX = (float) ((width - elWidth) / 2.0);
        float ppY = (float) ((height - elHeight) / 2.0);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        float lineWidth = (float) (elWidth / 25.0);
        paint.setStrokeWidth(lineWidth);
        // With iconOnlyWhenPressed set, the icon shows only while pressed.
        if (! iconOnlyWhenPressed ||isPressed()) {
            // Sun color: pressed and night gives red, pressed and day gray, idle and night gray,
            // idle and day black.
            if (isPressed()) {
                if (AppState.videoReceiverNightMode) {
                    paint.setColor(Color.RED);
                } else {
                    paint.setColor(Color.GRAY);
                }
            } else {
                if (AppState.videoReceiverNightMode) {
                    paint.setColor(Color.GRAY);
                } else {
                    paint.setColor(Color.BLACK);
                }
            }
            // Sun center sits at 24%/33% of the box with radius 9% of its width; the eight rays
            // run from 1.5r to 3r, and 0.707 approximates cos 45° for the diagonals, e.g. a 55 px
            // box gives r=4.95 and rays from 7.4 to 14.85 px.
            float cx = ppX + 0.24f * elWidth;
            float cy = ppY + 0.33f * elHeight;
            float r = 0.09f * elWidth;
            canvas.drawCircle(cx, cy, r, paint);
            canvas.drawLine(cx - r * 1.5f, cy, cx - r * 3f, cy, paint);
            canvas.drawLine(cx + r * 1.5f, cy, cx + r * 3f, cy, paint);
            canvas.drawLine(cx, cy - r * 1.5f, cx, cy - r * 3f, paint);
            canvas.drawLine(cx, cy + r * 1.5f, cx, cy + r * 3f, paint);
            canvas.drawLine(cx + r * 1.5f * 0.707f, cy + r * 1.5f * 0.707f, cx + r * 3f * 0.707f, cy + r * 3f * 0.707f, paint);
            canvas.drawLine(cx + r * 1.5f * 0.707f, cy - r * 1.5f * 0.707f, cx + r * 3f * 0.707f, cy - r * 3f * 0.707f, paint);
            canvas.drawLine(cx - r * 1.5f * 0.707f, cy + r * 1.5f * 0.707f, cx - r * 3f * 0.707f, cy + r * 3f * 0.707f, paint);
            canvas.drawLine(cx - r * 1.5f * 0.707f, cy - r * 1.5f * 0.707f, cx - r * 3f * 0.707f, cy - r * 3f * 0.707f, paint);
            paint.setColor(Color.BLACK);
            canvas.drawLine(ppX + 0.35f * elWidth, ppY + 0.95f * elHeight, ppX + 0.85f * elWidth, ppY + 0.15f * elHeight, paint);

            // The arc colors mirror the sun's: pressed and night gives gray, pressed and day red,
            // idle and night black, idle and day gray.
            if (isPressed()) {
                if (AppState.videoReceiverNightMode) {
                    paint.setColor(Color.GRAY);
                } else {
                    paint.setColor(Color.RED);
                }
            } else {
                if (AppState.videoReceiverNightMode) {
                    paint.setColor(Color.BLACK);
                } else {
                    paint.setColor(Color.GRAY);
                }
            }
            // Both rectangles take width and height from elWidth, so they are squares and the arcs
            // are circular; r3 sweeps from 350 to 87 degrees and r4 from 310 around to 134.
            RectF r3 = new RectF(ppX + 0.29f * elWidth, ppY + 0.06f * elHeight, ppX + 0.29f * elWidth + 0.61f * elWidth, ppY + 0.06f * elHeight + 0.61f * elWidth);
            canvas.drawArc(r3, 350, 97, false, paint);
            RectF r4 = new RectF(ppX + 0.54f * elWidth, ppY + 0.36f * elHeight, ppX + 0.54f * elWidth + 0.44f * elWidth, ppY + 0.36f * elHeight + 0.44f * elWidth);
            canvas.drawArc(r4, 310, 184, false, paint);
        }
        // The focus overlay is drawn even when iconOnlyWhenPressed hides the icon.
        super.onDraw(canvas);
    }



    /**
     * Pressed is set on down and cleared on up, and each change is redrawn right away.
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
