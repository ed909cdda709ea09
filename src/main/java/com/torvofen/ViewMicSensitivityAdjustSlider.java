/*
 * Maps a horizontal touch to AppState.audioMicBoostMultiplier through two linear pieces that meet
 * at midpoint, and draws a tapering track with a thumb and minus and plus marks. Touches set
 * position, and setPosition clamps it to 0..1 and writes the multiplier. At construction,
 * syncFromSettings runs the inverse mapping so the thumb starts at the stored multiplier.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewMicSensitivityAdjustSlider extends ViewMeasured {

    /**
     * Thumb position as a fraction of the view width, kept in 0..1 by setPosition.
     */
    protected double position = 0.50;
    /**
     * Position at which the multiplier is exactly 1.
     */
    double midpoint = 0.30;

    public ViewMicSensitivityAdjustSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        syncFromSettings();
    }

    public ViewMicSensitivityAdjustSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        syncFromSettings();
    }

    protected final void setPosition(double newPosition) {
        if (newPosition < 0) newPosition = 0;
        if (newPosition > 1) newPosition = 1;
        position = newPosition;

        // The left piece runs from 0.01 at position 0 to 1.0 at midpoint. With midpoint 0.30,
        // position 0.15 gives 0.99/0.30*0.15+0.01 = 0.505.
        if (position <= midpoint) {
            AppState.audioMicBoostMultiplier = (0.99 / (midpoint - 0.00)) *
                                                position +
                                               (0.01);
        }
        else {
            // The right piece has slope 149/(1-midpoint), about 212.86, and passes through 1.0 at
            // midpoint, so position 1 gives 1+149 = 150.
            AppState.audioMicBoostMultiplier = (1 - ((149) / (1.00 - midpoint)) * midpoint) +
                                               ((149) / (1.00 - midpoint) * position);
        }

        postInvalidate();
    }

    final void syncFromSettings() {
        // A negative stored value is replaced by 20, which maps to position (20-1)/212.86+0.30 ≈
        // 0.389.
        if (AppState.audioMicBoostMultiplier < 0) AppState.audioMicBoostMultiplier = 20;
        if (AppState.audioMicBoostMultiplier <= 1) {
            position = (AppState.audioMicBoostMultiplier - 0.01) *
                       ((midpoint - 0.00) / 0.99);
        }
        else {
            position = (AppState.audioMicBoostMultiplier - (1 - ((149) / (1.00 - midpoint)) * midpoint)) /
                                                          ((149) / (1.00 - midpoint));
        }
        // Going through setPosition clamps the result, so a multiplier below 0.01 or above 150 is
        // rewritten to the nearest end, and it also triggers a redraw.
        setPosition(position);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float positionX = (float)(measuredWidth * position);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Path path;

        // The track is a wedge from 2% to 98% of the width. It is 2% of the height thick at the
        // left and 20% at the right, filled gray and outlined black.
        path = new Path();
        path.moveTo(measuredWidth * 0.02f, measuredHeight * 0.59f);
        path.lineTo(measuredWidth * 0.98f, measuredHeight * 0.50f);
        path.lineTo(measuredWidth * 0.98f, measuredHeight * 0.70f);
        path.lineTo(measuredWidth * 0.02f, measuredHeight * 0.61f);
        path.lineTo(measuredWidth * 0.02f, measuredHeight * 0.59f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLUE);
        // The thumb is a full-height bar 4% of the width wide, centered on the position.
        canvas.drawRect((float)(positionX - measuredWidth * .02), 0, (float)(positionX + measuredWidth * .02), measuredHeight, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRect((float)(positionX - measuredWidth * .02), 0, (float)(positionX + measuredWidth * .02), measuredHeight, paint);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(measuredHeight * .06f);
        // Minus at the left and plus at the right, each a quarter of the height long and a quarter
        // of the height down. They are drawn black and then thinner white, which gives them a dark
        // outline.
        canvas.drawLine(measuredHeight * .125f, measuredHeight * .25f, measuredHeight * .125f + measuredHeight * .25f, measuredHeight * .25f, paint);
        canvas.drawLine(measuredWidth - measuredHeight * .125f - measuredHeight * .25f, measuredHeight * .25f, measuredWidth - measuredHeight * .125f, measuredHeight * .25f, paint);
        canvas.drawLine(measuredWidth - measuredHeight * .25f, measuredHeight * .125f, measuredWidth - measuredHeight * .25f, measuredHeight * .375f, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(measuredHeight * .045f);
        canvas.drawLine(measuredHeight * .125f, measuredHeight * .25f, measuredHeight * .125f + measuredHeight * .25f, measuredHeight * .25f, paint);
        canvas.drawLine(measuredWidth - measuredHeight * .125f - measuredHeight * .25f, measuredHeight * .25f, measuredWidth - measuredHeight * .125f, measuredHeight * .25f, paint);
        canvas.drawLine(measuredWidth - measuredHeight * .25f, measuredHeight * .125f, measuredWidth - measuredHeight * .25f, measuredHeight * .375f, paint);

    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Converts touch x to a width fraction rounded to two places: x 123 on width 400 gives
        // 0.3075, then 0.31. Down, move and up all move the thumb.
        double newPos = 1;
        newPos *= event.getX();
        newPos /= measuredWidth;

        newPos = newPos * 100.0; //2 decimal places
        newPos = Math.round(newPos);
        newPos = newPos / 100.0;

        setPosition(newPos);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
