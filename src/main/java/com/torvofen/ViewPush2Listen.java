/*
 * Draws a push-to-listen button laid out like the mute button, with the push2listen icon shrunk to
 * 70%, and turns it red while pressed. When blinking is true, the face also alternates red and
 * amber every half-second counted from pressStartTime. This class never sets either field, and
 * detaching clears blinking.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPush2Listen extends ViewMeasuredFocusable {

    /**
     * Shared by every instance and loaded on the first draw.
     */
    private static Drawable icon;

    protected boolean blinking = false;
    /**
     * Reference time in System.currentTimeMillis units for the blink phase.
     */
    protected long pressStartTime;

    public ViewPush2Listen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPush2Listen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        blinking = false;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        RectF rect = new RectF(0, 0, measuredWidth, measuredHeight);
        // The colour comes from the clock at draw time: 1600 ms after pressStartTime gives phase
        // 3, so red. This class schedules no redraws, so the blink advances only when the view is
        // redrawn.
        if (isPressed() || (blinking && ((System.currentTimeMillis() - pressStartTime) / 500 ) % 2 == 1)) {
            paint.setColor(Color.RED);
        }
        else {
            paint.setColor(Color.argb(255, 255, 189, 3));
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, (float) (measuredWidth / 30.0), (float) (measuredWidth / 30.0), paint);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) (measuredHeight / 7.0));
        canvas.drawRoundRect(rect, (float) (measuredWidth / 30.0), (float) (measuredWidth / 30.0), paint);

        if (icon == null) icon = this.getResources().getDrawable(R.drawable.push2listen);

        //Fit
        double aspectWidthPerHeight = ((double) 1) * ((double) icon.getIntrinsicWidth()) / ((double) icon.getIntrinsicHeight());
        int innerWidth, innerHeight;
        // Height-bound when the view is wider than the icon's aspect and width-bound otherwise,
        // keeping the icon's proportions.
        if (measuredWidth > measuredHeight * aspectWidthPerHeight) {
            innerWidth = (int) (measuredHeight * aspectWidthPerHeight);
            innerHeight = measuredHeight;
        } else {
            innerWidth = measuredWidth;
            innerHeight = (int) (((double) 1) * innerWidth / aspectWidthPerHeight);
        }
        //Reduce a bit
        innerWidth = (int) (innerWidth * .7);
        innerHeight = (int) (innerHeight * .7);
        //Center
        int innerX = (int)((((double) 1) * (measuredWidth - innerWidth)) / 2);
        int innerY = (int)((((double) 1) * (measuredHeight - innerHeight)) / 2);
        icon.setBounds(innerX, innerY, innerX + innerWidth, innerY + innerHeight);
        icon.draw(canvas);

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
