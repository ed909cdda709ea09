/*
 * Draws a light-bulb icon inside a box with a 1.375:1 aspect ratio, centered in the measured area,
 * and picks its look from AppState.torchState and the pressed flag. State 1 fills the bulb yellow
 * with a black outline, other states use a gray outline (red while pressed), and state 2 adds a
 * shaded ring of dots. onDraw builds all geometry from pointOnEllipse and rotatePoint on the bulb
 * ellipse. It then hands over to the base class, whose focus overlay lands on top. onTouchEvent
 * sets the pressed flag and forces a redraw so the pressed colors show.
 */
package com.torvofen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Bulb-shaped button whose look follows AppState.torchState. When that value is -1,
 * only the focus overlay is drawn and the view is not focusable.
 */
public class ViewCameraFlashTorchButton extends ViewMeasuredFocusable {

    public ViewCameraFlashTorchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewCameraFlashTorchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Multiplies the box size; at 1 the box fills the limiting side of the view.
     */
    protected float scale = 1f;

    /**
     * Angle is in degrees from the right of center; since screen y grows downward, angles run
     * clockwise, so 90 is the bottom and 270 the top (sin 270 = -1 gives centerY - h/2). Values
     * past 360 wrap, so 430 is the same point as 70.
     */
    protected final double[] pointOnEllipse(float angle, RectF ellipseRect) {
        double rad = angle / 180.0 * Math.PI;
        double x = Math.cos(rad) * (ellipseRect.width() / 2);
        double y = Math.sin(rad) * (ellipseRect.height() / 2);
        double px = ellipseRect.centerX() + x;
        double py = ellipseRect.centerY() + y;
        return new double[] {px ,py};
    }

    /**
     * Standard rotation of a vector about the origin; on screen a positive angle turns clockwise,
     * e.g. {0, h} rotated by π gives about {0, -h}.
     */
    protected final double[] rotatePoint(double[] coord, double rad) {
        double x = Math.cos(rad) * coord[0] - Math.sin(rad) * coord[1];
        double y = Math.sin(rad) * coord[0] + Math.cos(rad) * coord[1];
        return new double[] {x, y};
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected final void onDraw(Canvas canvas) {
        if (AppState.torchState != -1) {
            setFocusable(true);
            int width = measuredWidth;
            int height = measuredHeight;

            int elWidth = 0, elHeight = 0;
            // Wide views are limited by height, others by width; e.g. 110x40 gives a 55x40 box,
            // while 40x40 gives 40x29 after the int cast.
            if (width > height * 1.375) {
                elWidth = (int) (height * 1.375 * scale);
                elHeight = (int) (height * scale);
            } else {
                elWidth = (int) (width * scale);
                elHeight = (int) (elWidth / 1.375);
            }
            // Offsets that center the box; every coordinate below is relative to ppX/ppY.
            float ppX = (float) ((width - elWidth) / 2.0);
            float ppY = (float) ((height - elHeight) / 2.0);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke is a twenty-fifth of the box width, e.g. 2.2 px for a 55 px box.
            float baseLineWidth = (float) (elWidth / 25.0);
            float halfBaseLineWidth = (float) (baseLineWidth / 2.0);
            paint.setStrokeWidth(baseLineWidth);

            // The bulb ellipse spans the middle 24% of the width and 30%–70% of the height.
            RectF r = new RectF(ppX + 0.38f * elWidth, ppY + 0.30f * elHeight, ppX + 0.62f * elWidth, ppY + 0.7f * elHeight);

            // The fill goes first so the outline drawn next sits over its edge; without useCenter
            // it fills only the region bounded by the arc and its chord.
            if (AppState.torchState == 1) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.YELLOW);
                canvas.drawArc(r, 110, 320, false, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            if (AppState.torchState == 1) {
                paint.setColor(Color.BLACK);
            } else {
                if (isPressed()) {
                    paint.setColor(Color.RED);
                } else {
                    paint.setColor(Color.GRAY);
                }
            }
            // Sweeping 320 degrees from 110 ends at 70, leaving a 40-degree gap around the bottom
            // (90) where the base attaches.
            canvas.drawArc(r, 110, 320, false, paint);
            // p1 (110°) and p2 (430°, i.e. 70°) are the gap ends at equal height, since sin 110 =
            // sin 70; the two verticals and the bottom line at 93% of the box form the base.
            double[] p1 = pointOnEllipse(110, r);
            canvas.drawLine((float) p1[0], (float) p1[1], (float) p1[0], ppY + 0.93f * elHeight, paint);
            double[] p2 = pointOnEllipse(430, r);
            canvas.drawLine((float) p2[0], (float) p2[1], (float) p2[0], ppY + 0.93f * elHeight, paint);
            canvas.drawLine((float) p1[0], ppY + 0.93f * elHeight, (float) p2[0], ppY + 0.93f * elHeight, paint);
            paint.setStrokeWidth(halfBaseLineWidth);
            // Each thread starts a fraction f of the way from the gap end down to the base bottom,
            // because p1[1] + (0.93*elHeight - (p1[1] - ppY)) * f equals p1[1] + f * (ppY +
            // 0.93*elHeight - p1[1]); equal fractions give this level line, and the next two use a
            // larger right-hand fraction so they slope down to the right.
            canvas.drawLine((float) p1[0], (float) (p1[1] + (0.93f * elHeight - (p1[1] - ppY)) * 0.35), (float) p2[0], (float) (p2[1] + (0.93f * elHeight - (p2[1] - ppY)) * 0.35), paint);
            canvas.drawLine((float) p1[0], (float) (p1[1] + (0.93f * elHeight - (p1[1] - ppY)) * 0.4), (float) p2[0], (float) (p2[1] + (0.93f * elHeight - (p2[1] - ppY)) * 0.5), paint);
            canvas.drawLine((float) p1[0], (float) (p1[1] + (0.93f * elHeight - (p1[1] - ppY)) * 0.6), (float) p2[0], (float) (p2[1] + (0.93f * elHeight - (p2[1] - ppY)) * 0.7), paint);

            // light rays around the bulb
            double[] l = {0, elHeight * 0.16};
            // Each ray is anchored at ellipse angle a and l, a downward vector, is turned by a -
            // 90 degrees so it points along a, e.g. a=270 turns it by 180 to point straight up.
            // The ray starts 0.45 of its length outside the outline and runs one length further;
            // seven rays step 35 degrees from 165 to 375, covering the upper side, still at the
            // thinner half stroke.
            p1 = pointOnEllipse(165 , r);
            double[] lx = rotatePoint(l, Math.PI * 75 / 180.0);
            canvas.drawLine((float) (p1[0] + lx[0] * 0.45), (float) (p1[1] + lx[1] * 0.45), (float) (p1[0] + lx[0] * 0.45 + lx[0]), (float) (p1[1] + lx[1] * 0.45 + lx[1]), paint);
            p1 = pointOnEllipse(200 , r);
            lx = rotatePoint(l, Math.PI * 110 / 180.0);
            canvas.drawLine((float) (p1[0] + lx[0] * 0.45), (float) (p1[1] + lx[1] * 0.45), (float) (p1[0] + lx[0] * 0.45 + lx[0]), (float) (p1[1] + lx[1] * 0.45 + lx[1]), paint);
            p1 = pointOnEllipse(235 , r);
            lx = rotatePoint(l, Math.PI * 145 / 180.0);
            canvas.drawLine((float) (p1[0] + lx[0] * 0.45), (float) (p1[1] + lx[1] * 0.45), (float) (p1[0] + lx[0] * 0.45 + lx[0]), (float) (p1[1] + lx[1] * 0.45 + lx[1]), paint);
            p1 = pointOnEllipse(270 , r);
            lx = rotatePoint(l, Math.PI * 180 / 180.0);
            canvas.drawLine((float) (p1[0] + lx[0] * 0.45), (float) (p1[1] + lx[1] * 0.45), (float) (p1[0] + lx[0] * 0.45 + lx[0]), (float) (p1[1] + lx[1] * 0.45 + lx[1]), paint);
            p1 = pointOnEllipse(305 , r);
            lx = rotatePoint(l, Math.PI * 215 / 180.0);
            canvas.drawLine((float) (p1[0] + lx[0] * 0.45), (float) (p1[1] + lx[1] * 0.45), (float) (p1[0] + lx[0] * 0.45 + lx[0]), (float) (p1[1] + lx[1] * 0.45 + lx[1]), paint);
            p1 = pointOnEllipse(340 , r);
            lx = rotatePoint(l, Math.PI * 250 / 180.0);
            canvas.drawLine((float) (p1[0] + lx[0] * 0.45), (float) (p1[1] + lx[1] * 0.45), (float) (p1[0] + lx[0] * 0.45 + lx[0]), (float) (p1[1] + lx[1] * 0.45 + lx[1]), paint);
            p1 = pointOnEllipse(375 , r);
            lx = rotatePoint(l, Math.PI * 285 / 180.0);
            canvas.drawLine((float) (p1[0] + lx[0] * 0.45), (float) (p1[1] + lx[1] * 0.45), (float) (p1[0] + lx[0] * 0.45 + lx[0]), (float) (p1[1] + lx[1] * 0.45 + lx[1]), paint);

            // While pressed and lit, a red cross spans the whole box at full stroke width.
            if (isPressed() && AppState.torchState == 1) {
                paint.setColor(Color.RED);
                paint.setStrokeWidth(baseLineWidth);
                canvas.drawLine(ppX, ppY, ppX + elWidth, ppY + elHeight, paint);
                canvas.drawLine(ppX, ppY + elHeight, ppX + elWidth, ppY, paint);
            }

            if (AppState.torchState == 2) {
                paint.setStyle(Paint.Style.FILL);
                RectF rr = new RectF(ppX + 0.2f * elWidth, ppY + elHeight * 0.1f, ppX + elWidth * 0.8f, ppY + elHeight * 0.9f);
                // Steps of 100/3 degrees give 11 dots (0 up to about 333.3); color fades from
                // white (255) to about 19, and the radius grows from 0.7 to about 1.53 stroke
                // widths.
                for (float i = 0; i < 360; i += 100f / 3f) {
                    int intensity = 255 - (int) (255f * i / 360);
                    paint.setColor(Color.argb(255, intensity, intensity, intensity));
                    final double[] point = pointOnEllipse(i, rr);
                    canvas.drawCircle((float) point[0], (float) point[1], baseLineWidth * (0.7f + i / 400f), paint);
                }
            }
        } else {
            setFocusable(false);
        }
        // Runs in both branches, so the focus overlay is drawn even when the bulb is hidden.
        super.onDraw(canvas);
    }



    /**
     * super.onTouchEvent still handles clicks; the pressed flag is set by hand on down and cleared
     * on up, then invalidate redraws with the new colors.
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
