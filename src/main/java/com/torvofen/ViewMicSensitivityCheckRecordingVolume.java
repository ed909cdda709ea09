/*
 * Draws a rising wedge meter whose dark part fills the fraction level of the width. It also ties a
 * MicVolumeUpdaterThread, handed this view, to window attachment. One is started on attach when
 * none is held. On detach, its running flag is cleared and the reference dropped, so the next
 * attach starts a fresh one.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class ViewMicSensitivityCheckRecordingVolume extends ViewMeasured {

    /**
     * Fraction of the width drawn dark; this class only reads it, in onDraw.
     */
    protected double level = 0.20;
    MicVolumeUpdaterThread monitor = null;

    public ViewMicSensitivityCheckRecordingVolume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewMicSensitivityCheckRecordingVolume(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (monitor == null) {
            monitor = new MicVolumeUpdaterThread(this);
            monitor.start();
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (monitor != null) {
            monitor.running = false;
            monitor = null;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float levelX = (float)(measuredWidth * level);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Path path;

        // The gray background wedge rises from 30% of the height at the left edge to the full
        // height at the right.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        path = new Path();
        path.moveTo(0, measuredHeight);
        path.lineTo(measuredWidth, measuredHeight);
        path.lineTo(measuredWidth, 0);
        path.lineTo(0, measuredHeight * .7f);
        path.lineTo(0, measuredHeight);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(Color.DKGRAY);
        path = new Path();
        path.moveTo(0, measuredHeight);
        path.lineTo(levelX, measuredHeight);
        // The fill's top follows the wedge slope. For level 0.5 on a 200x100 view, levelX is 100
        // and y is (0.70-0.35)*100 = 35.
        path.lineTo(levelX, (float)(0.70 - 0.70 / measuredWidth * levelX) * measuredHeight);
        path.lineTo(0, measuredHeight * .7f);
        path.lineTo(0, measuredHeight);
        path.close();
        canvas.drawPath(path, paint);
    }

}
