/*
 * Vertical bar for the ringer volume. onDraw shades the bar from the bottom in proportion to
 * RingerController's current volume over its maximum, and prints the computed edge and both volume
 * values in red. Touch down, move and up set the volume from the touch height through
 * RingerController.setVolume.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

class AudioVolumeControlView extends ViewMeasured {

    public AudioVolumeControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        BabyPhone activity = (BabyPhone) context;
    }

    public AudioVolumeControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        BabyPhone activity = (BabyPhone) context;
    }


    @Override
    protected final void onDraw(Canvas canvas) { // painting the visible parts
        super.onDraw(canvas);
        
        // Top of the shaded part. With volume 3 of 10 and a height of 200, it lies at 0.7 × 200 =
        // 140.
        float yRed = (float) ((1.0 - RingerController.getCurrentVolume() *1.0 / RingerController.getMaxVolume()) * measuredHeight);
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, measuredWidth, measuredHeight, paint);

        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, yRed, measuredWidth, measuredHeight, paint);

        paint.setColor(Color.RED);
        canvas.drawText(""+yRed,0,20, paint);
        canvas.drawText(""+RingerController.getCurrentVolume(),0,40, paint);
        canvas.drawText(""+RingerController.getMaxVolume(),0,60, paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The fraction is measured up from the bottom, so a touch at y 50 on a height of 200 gives
        // 0.75. Touches outside the view give values outside 0 to 1, which are passed on
        // unchanged.
        double c = 1.0-event.getY() *1.0 / measuredHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                RingerController.setVolume(c, true, true);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
