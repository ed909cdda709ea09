/*
 * Draws a rounded button filled amber, or red while pressed, with a black border and the talkback
 * drawable centred at three quarters of its largest aspect-correct size. Touch DOWN and UP set the
 * pressed state and redraw. A D-pad centre key press becomes a synthetic touch DOWN, so it presses
 * the button the same way.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class ViewTalkBack extends ViewMeasuredFocusable {
    /**
     * Loaded on first draw and kept in a static field, so all instances share one Drawable, and
     * its bounds are set again on each draw.
     */
    private static Drawable icon;

    @Override
    final protected void onDraw(Canvas canvas) {
        final int contentWidth = measuredWidth;
        final int contentHeight = measuredHeight;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF textBounds = new RectF(0, 0, contentWidth, contentHeight);
        if (isPressed()) {
            paint.setColor(Color.RED);
        } else {
            paint.setColor(Color.argb(255, 255, 189, 3));
        }
        paint.setStyle(Paint.Style.FILL);
        // The corner radius is one 30th of the width on both axes.
        canvas.drawRoundRect(textBounds, (float) (contentWidth / 30.0), (float) (contentWidth / 30.0), paint);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // The border stroke is centred on the view's edge, so about half of its height/7 width
        // lies outside the view bounds.
        paint.setStrokeWidth((float) (contentHeight / 7.0));
        canvas.drawRoundRect(textBounds, (float) (contentWidth / 30.0), (float) (contentWidth / 30.0), paint);
        if (icon == null) {
            icon = this.getResources().getDrawable(R.drawable.talkback);
        }
        {
            final double aspectRatio = (double) icon.getIntrinsicWidth() * 1.0f / icon.getIntrinsicHeight();
            int iconWidth = 0;
            int iconHeight = 0;
            // Example: a 200x100 view and a 64x64 icon (ratio 1). Since 200 > 100, the fit is
            // 100x100, scaled by 0.75 to 75x75, and placed at left 62 and top 12 after truncation.
            if (contentWidth > ((double) contentHeight * aspectRatio)) {
                // constrain to height
                iconWidth = (int) (contentHeight * aspectRatio);
                iconHeight = contentHeight;
            } else {
                iconWidth = contentWidth;
                iconHeight = (int) (iconWidth / aspectRatio);
            }
            final double desiredSize = 0.75;
            int drawWidth = (int) (iconWidth * desiredSize);
            int drawHeight = (int) (iconHeight * desiredSize);
            int iconLeft = (int) ((contentWidth - drawWidth) / 2.0);
            int iconTop = (int) ((contentHeight - drawHeight) / 2.0);
            icon.setBounds(iconLeft, iconTop, iconLeft + drawWidth, iconTop + drawHeight);
            icon.draw(canvas);
        }
        super.onDraw(canvas);
    }

    public ViewTalkBack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewTalkBack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Uptime in ms of the most recent D-pad centre press.
     */
    long lastKeyTime = 0L;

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

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            lastKeyTime = SystemClock.uptimeMillis();
            // The synthetic DOWN event uses the current time and coordinates 0,0. It goes through
            // normal touch dispatch, reaching onTouchEvent unless a touch listener takes it.
            // Returning true consumes the key.
            dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
