/*
 * Custom view that draws a camera outline with two curved arrows around it, centred and scaled by
 * a styled factor. onDraw fits a 22:16 box inside the measured size and draws the camera parts in
 * gray. It then draws two 160° arcs on the ellipse that fills the box, each capped by a two-line
 * arrow head built with pointOnEllipse and rotateVector. The arrows are red while the view is
 * pressed and black otherwise. A styled flag can hide the whole icon until the view is pressed,
 * and onTouchEvent updates the pressed state and forces a redraw.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewSwitchCameraButton extends ViewMeasuredFocusable {
    /**
     * The angle is in degrees, measured like Canvas arcs: 0 is the right edge, and because y
     * points down, angles grow clockwise. For example, bounds 0,0,200,100 with angle 90 give (100,
     * 100), the bottom centre.
     */
    final protected double[] pointOnEllipse(float angle, RectF bounds) {
        double radians = angle / 180.0 * Math.PI;
        double x = Math.cos(radians) * (bounds.width() / 2.0);
        double y = Math.sin(radians) * (bounds.height() / 2.0);
        double cx = bounds.centerX();
        double cy = bounds.centerY();
        return new double[] {cx + x, cy + y};
    }

    /**
     * Standard 2D rotation by an angle in radians. On a y-down canvas a positive angle turns the
     * vector clockwise, so (1, 0) rotated by π/2 gives about (0, 1), pointing down.
     */
    final protected double[] rotateVector(double[] vector, double angle) {
        double x = vector[0] * Math.cos(angle) - vector[1] * Math.sin(angle);
        double y = vector[0] * Math.sin(angle) + vector[1] * Math.cos(angle);
        return new double[] {x, y};
    }

    @Override
    final protected void onDraw(Canvas canvas) {
        final int contentWidth = measuredWidth;
        final int contentHeight = measuredHeight;
        final float desiredSize = this.scale;
        // The icon box is 22 units wide for every 16 units high.
        double ratio = 22.0 / 16.0;
        int iconWidth = 0;
        int iconHeight = 0;
        // With scale 1, a 300x100 view is wider than 137.5, so the box becomes 137x100. A 100x300
        // view takes the else branch and gets 100 wide by 72 high, since 100/1.375 is truncated.
        if (contentWidth > ((double) contentHeight * ratio)) {
            // constrain to height
            iconWidth = (int) (contentHeight * ratio * desiredSize);
            iconHeight = (int) (contentHeight * desiredSize);
        } else {
            iconWidth = (int) (contentWidth * desiredSize);
            iconHeight = (int) (iconWidth / ratio);
        }
        // Centres the box in the view. For the 300x100 example this gives iconLeft 81.5 and
        // iconTop 0.
        float iconLeft = (float) ((contentWidth - iconWidth) / 2.0);
        float iconTop = (float) ((contentHeight - iconHeight) / 2.0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is one 25th of the icon width. Strokes are centred on the outline, so shapes
        // against the box edge are inset by half a stroke to stay inside it.
        final float strokeWidth = (float) (iconWidth / 25.0);
        final float offset = (float) (strokeWidth / 2.0);
        paint.setStrokeWidth(strokeWidth);
        // When iconOnlyWhenPressed is set, nothing of the icon is drawn until the view is pressed.
        if (!iconOnlyWhenPressed || isPressed()) {
            paint.setColor(Color.GRAY);
            // camera outer box
            canvas.drawRect(iconLeft + offset, iconTop + (iconHeight * .13f), iconLeft + iconWidth - offset, iconTop + iconHeight - offset, paint);
            // camera viewfinder top
            canvas.drawRect(iconLeft + (iconWidth * .08f), iconTop + offset, iconLeft + (iconWidth * .21f), iconTop + (iconHeight * .13f), paint);
            // camera side button
            canvas.drawRect(iconLeft + (iconWidth * .71f), iconTop + (iconHeight * .24f), iconLeft + (iconWidth * .91f), iconTop + (iconHeight * .45f), paint);
            // lens inner circle
            canvas.drawCircle(iconLeft + (iconWidth * .45f), iconTop + (iconHeight * .60f), iconWidth * .16f, paint);
            // lens outer circle
            canvas.drawCircle(iconLeft + (iconWidth * .45f), iconTop + (iconHeight * .60f), iconWidth * .22f, paint);
            if (isPressed()) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.BLACK);
            }
            // The arrows use a thicker stroke, one tenth of the icon width, and their ellipse is
            // inset by half of that stroke.
            final float strokeWidthArrows = (float) (iconWidth / 10.0);
            final float offsetArrows = (float) (strokeWidthArrows / 2.0);
            paint.setStrokeWidth(strokeWidthArrows);
            RectF arcBounds;
            // arrow 1
            arcBounds = new RectF(iconLeft + offsetArrows, iconTop + offsetArrows, iconLeft + iconWidth - offsetArrows, iconTop + iconHeight - offsetArrows);
            // Starts at 85° and sweeps 160° clockwise, so the arc ends at 245°.
            canvas.drawArc(arcBounds, 85, 160, false, paint);
            // arrow head at point
            {
                // The head sits at 245°, the end of the arc. diff is the chord back to 195° on the
                // same ellipse, and turning it by plus and minus 30° gives two barbs, each as long
                // as that chord.
                double[] begin = pointOnEllipse(335 - 90, arcBounds);
                double[] end = pointOnEllipse(285 - 90, arcBounds);
                double[] diff = new double[] {end[0] - begin[0], end[1] - begin[1]};
                // 30 degrees
                double rotation = 0.5235987755982988;
                double[] rotatedDiff = rotateVector(diff, rotation);
                canvas.drawLine((float) begin[0], (float) begin[1], (float) (begin[0] + rotatedDiff[0]), (float) (begin[1] + rotatedDiff[1]), paint);
                rotation = -0.5235987755982988;
                rotatedDiff = rotateVector(diff, rotation);
                canvas.drawLine((float) begin[0], (float) begin[1], (float) (begin[0] + rotatedDiff[0]), (float) (begin[1] + rotatedDiff[1]), paint);
            }
            // arrow 2
            arcBounds = new RectF(iconLeft + offsetArrows, iconTop + offsetArrows, iconLeft + iconWidth - offsetArrows, iconTop + iconHeight - offsetArrows);
            // Starts at 265° and ends at 425°, which is the same spot as 65°.
            canvas.drawArc(arcBounds, 265, 160, false, paint);
            // arrow head at point
            {
                // Adding 360 leaves cos and sin unchanged, so this head sits at the arc's end at
                // 65°, with its barbs aimed back toward 15°.
                double[] begin = pointOnEllipse(65 + 360, arcBounds);
                double[] end = pointOnEllipse(15 + 360, arcBounds);
                double[] diff = new double[] {end[0] - begin[0], end[1] - begin[1]};
                // 30 degrees
                double rotation = 0.5235987755982988;
                double[] rotatedDiff = rotateVector(diff, rotation);
                canvas.drawLine((float) begin[0], (float) begin[1], (float) (begin[0] + rotatedDiff[0]), (float) (begin[1] + rotatedDiff[1]), paint);
                rotation = -0.5235987755982988;
                rotatedDiff = rotateVector(diff, rotation);
                canvas.drawLine((float) begin[0], (float) begin[1], (float) (begin[0] + rotatedDiff[0]), (float) (begin[1] + rotatedDiff[1]), paint);
            }
        }
        // The superclass draws after the icon, so its output lies on top.
        super.onDraw(canvas);
    }

    public ViewSwitchCameraButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Index 1 holds the scale (default 1) and index 0 the flip flag (default false), as
        // positions in ThemeAttrs.firstPairAttrIds.
        TypedArray attributes = context.obtainStyledAttributes(attrs, ThemeAttrs.firstPairAttrIds);
        // The field initializers for scale and iconOnlyWhenPressed run right after super()
        // returns, before these reads, so the styled values replace those defaults.
        this.scale = attributes.getFloat(1, 1);
        this.iconOnlyWhenPressed = attributes.getBoolean(0, false);
        attributes.recycle();
    }

    /**
     * Fraction of the fitted width or height that the icon box uses; 1 fills it.
     */
    protected float scale = 1;
    protected boolean iconOnlyWhenPressed = false;

    public ViewSwitchCameraButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // super runs first, so normal click handling still happens. Only DOWN and UP change the
        // pressed state here, and invalidate() redraws with the matching arrow colour.
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            invalidate();
            return result;
        case MotionEvent.ACTION_UP:
            setPressed(false);
            invalidate();
            return result;
        }
        return result;
    }
}
