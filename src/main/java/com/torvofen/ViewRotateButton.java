/*
 * Draws a curved arrow as a button: a stroked elliptical arc over the configured angles with a
 * two-stroke arrowhead at its end, red while pressed and black otherwise. The arc lives in a box
 * with a width-to-height ratio of 1.3, fitted and centered in the view. Touch down and up toggle
 * the pressed state and redraw.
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

/**
 * Arc with an arrowhead. Start and sweep angles, in degrees, come from entries 0 and 1 of
 * ThemeAttrs.secondPairAttrIds and default to 0.
 */
public class ViewRotateButton extends ViewMeasuredFocusable {

    protected float startAngle;
    protected float sweepAngle;

    public ViewRotateButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewRotateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, ThemeAttrs.secondPairAttrIds);
        startAngle = styledAttrs.getFloat(0, 0);
        sweepAngle = styledAttrs.getFloat(1, 0);
        styledAttrs.recycle();
    }

    /**
     * Returns the point at the given angle on the ellipse inscribed in arcRect, with 0 at the
     * right and positive angles turning downward because screen y grows down. For example, 90
     * degrees on the rect 0,0,100,60 gives 50,60.
     */
    protected final double[] pointOnArc(float angleInDegrees, RectF arcRect) {
        double angleInRadians = (((double) angleInDegrees) / 180.0) * Math.PI;
        double angleCosine = Math.cos(angleInRadians);
        double angleSine = Math.sin(angleInRadians);
        double x = ((double) arcRect.width() / 2.0) * angleCosine;
        double y = ((double) arcRect.height() / 2.0) * angleSine;
        return new double[] { arcRect.centerX() + x, arcRect.centerY() + y };
    }

    /**
     * Standard 2D rotation by angle in radians, which appears clockwise on screen. For example,
     * 1,0 turned by a quarter turn becomes 0,1, pointing down.
     */
    protected final double[] rotateVector(double[] v, double angle) {
        return new double[] { (v[0] * Math.cos(angle)) + (-1 * v[1] * Math.sin(angle)),
                ((v[0] * Math.sin(angle)) + (v[1] * Math.cos(angle))) };
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        int innerWidth, innerHeight;
        float innerX, innerY;
        // A 260x100 view is height-bound, giving a 130x100 box at x 65; narrower views are
        // width-bound and centered vertically.
        if (this.measuredWidth > this.measuredHeight * 1.3) {
            innerWidth = (int) (this.measuredHeight * 1.3);
            innerHeight = this.measuredHeight;
            innerX = (float) (((double) (this.measuredWidth - innerWidth)) / 2.0);
            innerY = 0;
        }
        else {
            innerWidth = this.measuredWidth;
            innerHeight = (int) (((double) innerWidth) / 1.3);
            innerX = 0;
            innerY = (float) (((double) (this.measuredHeight - innerHeight)) / 2.0);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke is a twentieth of the box width, and the arc rect is inset by half of it so
        // the stroke stays inside.
        float width = (float) ((innerWidth / 20.0));
        float offsetX = (float) (width / 2.0);
        float offsetY = (float) (width / 2.0);
        paint.setStrokeWidth(width);
        if (isPressed()) {
            paint.setColor(Color.RED);
        }
        else {
            paint.setColor(Color.BLACK);
        }

        // The oval is twice the box height, so its center sits on the box's bottom edge and only
        // its upper half falls inside the box.
        RectF arcRect = new RectF(innerX + offsetX,
                                  innerY + offsetY,
                                  innerX + innerWidth - offsetX,
                                  innerY + innerHeight * 2 - offsetY);
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);

        // The tip is at the arc's end. A second point 20 degrees back toward the start, whichever
        // way the sweep runs, gives the direction back along the arc.
        double[] arrowCenter = pointOnArc(startAngle + sweepAngle, arcRect);
        float offset = 20.0f;
        double[] pointBackOnArc = pointOnArc(startAngle + sweepAngle - (sweepAngle < 0 ? offset * -1 : offset), arcRect);

        double[] arrowVector = new double[] { pointBackOnArc[0] - arrowCenter[0], pointBackOnArc[1] - arrowCenter[1] };
        double radiansPerDegree = Math.PI / 180;

        // Turning that back vector 30 degrees each way gives the two barbs. Their length is the
        // chord of 20 degrees, so it grows with the arc.
        double[] delta1 = rotateVector(arrowVector, radiansPerDegree * 30.0);
        canvas.drawLine((float)arrowCenter[0],
                        (float)arrowCenter[1],
                        (float)(arrowCenter[0] + delta1[0]),
                        (float)(arrowCenter[1] + delta1[1]),
                        paint);

        double[] delta2 = rotateVector(arrowVector, -(radiansPerDegree * 30.0));
        canvas.drawLine((float)arrowCenter[0],
                        (float)arrowCenter[1],
                        (float)(arrowCenter[0] + delta2[0]),
                        (float)(arrowCenter[1] + delta2[1]),
                        paint);

        // Called last, so the parent's drawing lands on top.
        super.onDraw(canvas);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returns the parent's result; the pressed flag only changes the colour.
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
