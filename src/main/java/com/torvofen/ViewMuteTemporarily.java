/*
 * Draws a mute button: an amber rounded rectangle with a thick black border and the mute icon,
 * fitted, shrunk to 60% and centered. While a countdown is set, the remaining whole seconds are
 * drawn in white text sized to fill the view. The face is red while pressed and blinks red on
 * alternate half-seconds of the countdown. setCountdown stores the value and redraws, and touch
 * down and up toggle the pressed state.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewMuteTemporarily extends ViewMeasuredFocusable {

    /**
     * Shared by every instance and loaded on the first draw of any of them.
     */
    private static Drawable icon;

    /**
     * Milliseconds left, as read by the second and half-second math in onDraw; -1 means no
     * blinking and no number.
     */
    protected long countdown = -1;

    private float lineSpacing = 1;

    public ViewMuteTemporarily(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewMuteTemporarily(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setCountdown(long countdown) {
        this.countdown = countdown;
        // invalidate belongs to the UI thread, so this must be called there.
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        RectF rect = new RectF(0, 0, measuredWidth, measuredHeight);
        // The blink phase is countdown/500 mod 2: 1700 ms gives 3, odd, so red; 1200 ms gives 2,
        // so amber. && binds tighter than ||, so pressing always shows red.
        if (isPressed() || (countdown != -1) && (countdown / 500 % 2 == 1)) {
            paint.setColor(Color.RED);
        } else {
            paint.setColor(Color.argb(255, 255, 189, 3));
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, (float) (measuredWidth / 30.0), (float) (measuredWidth / 30.0), paint);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) (measuredHeight / 7.0));
        canvas.drawRoundRect(rect, (float) (measuredWidth / 30.0), (float) (measuredWidth / 30.0), paint);
        
        if (icon == null) icon = this.getResources().getDrawable(R.drawable.mute);
        
        //Fit
        double aspectWidthPerHeight = ((double) 1) * ((double) icon.getIntrinsicWidth()) / ((double) icon.getIntrinsicHeight());
        int innerWidth, innerHeight;
        // Keeps the icon's proportions. A 200x100 icon in a 300x100 view is height-bound at
        // 200x100, then shrunk to 120x60 and placed at 90,20.
        if (measuredWidth > measuredHeight * aspectWidthPerHeight) {
            innerWidth = (int) (measuredHeight * aspectWidthPerHeight);
            innerHeight = measuredHeight;
        } else {
            innerWidth = measuredWidth;
            innerHeight = (int) (((double) 1) * innerWidth / aspectWidthPerHeight);
        }
        //Reduce a bit
        innerWidth = (int) (innerWidth * .6);
        innerHeight = (int) (innerHeight * .6);
        //Center
        int innerX = (int)((((double) 1) * (measuredWidth - innerWidth)) / 2);
        int innerY = (int)((((double) 1) * (measuredHeight - innerHeight)) / 2);
        icon.setBounds(innerX, innerY, innerX + innerWidth, innerY + innerHeight);
        icon.draw(canvas);

        if (countdown != -1) {
            // Rounds up, so 1200 ms shows 2 and any part of a second left still counts as one.
            int seconds = (int) Math.ceil(countdown / 1000.0);
            String text = String.valueOf(seconds);

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);

            int maxWidth = (int) (measuredWidth * 0.8);
            int maxHeight = (int) (measuredHeight * 0.8);

            if (text.length() >= 1) {
                // Grows the text size from 6 in steps of 1 until the wrapped layout is taller than
                // 80% of the view, then draws at the last size that fit. If size 6 already
                // overflows, 6 is still used.
                float scale = 6.0f;
                float realScale = scale;
                while (true) {
                    textPaint.setTextSize(scale);
                    StaticLayout sl = new StaticLayout(text, new TextPaint(textPaint), maxWidth, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0, false);
                    if (sl.getHeight() > maxHeight) {
                        canvas.save();
                        textPaint.setTextSize(realScale);
                        sl = new StaticLayout(text, new TextPaint(textPaint), maxWidth, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0, false);
                        // Centers the 80% box horizontally and the text vertically; restore undoes
                        // the translation.
                        canvas.translate((measuredWidth - maxWidth)/2, (measuredHeight - sl.getHeight())/2);
                        sl.draw(canvas);
                        canvas.restore();
                        break;
                    }
                    realScale = scale;
                    scale += 1.0f;
                }
            }
        }

        // Called last, so anything the parent class draws lands on top.
        super.onDraw(canvas);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returns the parent's result unchanged, adding only the pressed flag and a redraw.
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
