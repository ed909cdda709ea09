/*
 * Lets the user view and set the shared audio onset threshold, AppState.audioOnsetThreshold, as a
 * marker on a wedge-shaped gauge. The gauge is drawn horizontally or vertically according to a
 * styled boolean attribute. Touch drags move the value, and so do arrow keys once the view has
 * been selected with the D-pad centre key; both go through setLevel, which clamps the value and
 * redraws. A changed value is then passed on with AppState.queueNoiseThreshold. While the view is
 * attached, an AudioMonitorThread runs against it, and onDraw shades the gauge up to fillFraction.
 * On a sender device the marker is neither drawn nor editable.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/*
Display configurable setting for audio threshold on each device
 */
public class AudioView extends ViewMeasuredFocusable {
    /**
     * Fraction of the gauge that is shaded, from 0 to 1, read on every draw. It starts at 0.2.
     */
    protected double fillFraction = 0.2;
    /**
     * Threshold captured at ACTION_DOWN, so that ACTION_UP can tell whether the drag changed it.
     */
    protected double touchStartValue = 0.0;
    /**
     * Chooses the marker fill: 3 draws green, 1 draws red, and any other value draws yellow.
     */
    protected int stateColorMode = 0;
    /**
     * Non-null only while the view is attached. Detaching stops the thread by clearing its running
     * flag.
     */
    AudioMonitorThread refreshThread = null;
    protected boolean vertical = false;

    boolean selected = false; // for remote control keys state

    public AudioView(final Context context, final AttributeSet attrs) { this(context, attrs, 0); }
    public AudioView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Orientation comes from the first entry of ThemeAttrs.singleAttrIds and defaults to
        // horizontal.
        if (context != null) {
            final TypedArray theme = context.obtainStyledAttributes(attrs, ThemeAttrs.singleAttrIds);
            vertical = theme.getBoolean(0, false);
            theme.recycle();
        }
        // Only non-sender devices can take focus, and focus is what lets the D-pad keys reach
        // onKeyDown.
        if (!AppState.isSender) setFocusable(true);
    }

    /**
     * Clamps the value to the range 0.1 to 0.95 before storing it, so 0.02 becomes 0.1. It redraws
     * only when the stored threshold actually changes.
     */
    protected final void setLevel(double value) {
        if (value < 0.1) value = 0.1;
        if (value > 0.95) value = 0.95;
        if (AppState.audioOnsetThreshold != value) {
            AppState.audioOnsetThreshold = value;
            postInvalidate();
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The guard keeps one thread per attach. After a detach the field is null, so the next
        // attach starts a fresh thread.
        if (refreshThread == null) {
            refreshThread = new AudioMonitorThread(this);
            refreshThread.start();
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (refreshThread != null) {
            refreshThread.running = false;
            refreshThread = null;
        }
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        if (vertical) {
            // VERTICAL MODE
            float yBlack = (float) ((1.0 - fillFraction) * measuredHeight);
            float yRed = (float) (measuredHeight * (1.0 - AppState.audioOnsetThreshold));

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(Color.GRAY);
            // Outline of the gauge: full width at the top, narrowing to 30% of the width at the
            // bottom.
            Path path = new Path();
            path.moveTo(0, measuredHeight);
            path.lineTo(0, 0);
            path.lineTo(measuredWidth, 0);
            path.lineTo(measuredWidth * .3f, measuredHeight);
            path.lineTo(0, measuredHeight);
            path.close();
            canvas.drawPath(path, paint);

            paint.setColor(Color.DKGRAY);
            path = new Path();
            path.moveTo(0, measuredHeight);
            path.lineTo(0, yBlack);
            // The right edge of the shaded part sits on the gauge's slanted side at yBlack. With
            // height 100 and fillFraction 0.2, yBlack is 80 and x is the width minus 0.7 × width ×
            // 0.8, which is 0.44 of the width.
            path.lineTo((float) (measuredWidth - measuredWidth * .7 * yBlack / measuredHeight), yBlack);
            path.lineTo(measuredWidth * .3f, measuredHeight);
            path.lineTo(0, measuredHeight);
            path.close();
            canvas.drawPath(path, paint);

            if (!AppState.isSender) {
                switch (stateColorMode) {
                    case 3:
                        paint.setColor(Color.GREEN);
                        break;
                    case 1:
                        paint.setColor(Color.RED);
                        break;
                    default:
                        paint.setColor(Color.YELLOW);
                        break;
                }
                // While the view is focused, the selected state paints the marker purple and hides
                // the focus border. When unselected, the border stays as the focus cue.
                if (isFocused()) {
                    if (selected) paint.setColor(Color.argb(255, 110, 105, 255));
                    showBorder = !selected;
                }
                // The marker is a band 4% of the height tall, centred on the threshold. It is
                // filled first and then outlined in black.
                canvas.drawRect(1, (float) (yRed - measuredHeight * .02), measuredWidth - 1, (float) (yRed + measuredHeight * .02), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawRect(1, (float) (yRed - measuredHeight * .02), measuredWidth - 1, (float) (yRed + measuredHeight * .02), paint);
            }
        } else {
            // HORIZONTAL MODE
            float xBlack = (float) (fillFraction * measuredWidth);
            float xRed = (float) (AppState.audioOnsetThreshold * measuredWidth);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(Color.GRAY);
            // Horizontal gauge: full height at the right edge, tapering to 30% of the height at
            // the left edge.
            Path path = new Path();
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
            path.lineTo(xBlack, measuredHeight);
            // The top edge of the shaded part follows the slanted side. With fillFraction 0.2,
            // xBlack is 0.2 of the width, and the top lies at 0.7 − 0.14 = 0.56 of the height,
            // measured from the top.
            path.lineTo(xBlack, (float) (.7 - 0.7 / measuredWidth * xBlack) * measuredHeight);
            path.lineTo(0, measuredHeight * .7f);
            path.lineTo(0, measuredHeight);
            path.close();
            canvas.drawPath(path, paint);

            if (!AppState.isSender) {
                switch (stateColorMode) {
                    case 3:
                        paint.setColor(Color.GREEN);
                        break;
                    case 1:
                        paint.setColor(Color.RED);
                        break;
                    default:
                        paint.setColor(Color.YELLOW);
                        break;
                }
                if (isFocused()) {
                    if (selected) paint.setColor(Color.argb(255, 110, 105, 255));
                    showBorder = !selected;
                }
                canvas.drawRect((float) (xRed - measuredWidth * .02), 1, (float) (xRed + measuredWidth * .02), measuredHeight - 1, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawRect((float) (xRed - measuredWidth * .02), 1, (float) (xRed + measuredWidth * .02), measuredHeight - 1, paint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        if (!AppState.isSender) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartValue = AppState.audioOnsetThreshold;
            }
            // The touch position becomes a fraction rounded to hundredths, inverted in vertical
            // mode. A touch at y 30 on a height of 100 gives 1 − 0.30 = 0.70.
            final double dX = vertical
                    ? 1.0 - (double) Math.round(1.0 * event.getY() / measuredHeight * 100.0) / 100.0
                    : (double) Math.round(1.0 * event.getX() / measuredWidth * 100.0) / 100.0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    setLevel(dX);
                    break;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A drag queues the new threshold only if it ends on a different value than it
                // began with.
                if (AppState.audioOnsetThreshold != touchStartValue) AppState.queueNoiseThreshold(true);
            }
        }
        // Events are consumed even on senders, where they change nothing.
        return true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The centre key toggles selection. Arrow keys adjust the level only while the view is
        // selected; otherwise they go to the default handling, so focus can move.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            selected ^= true;
            postInvalidate();
        } else if (selected && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            double oldThreshold = AppState.audioOnsetThreshold;
            double change = 0.05; // 5%
            // Up and right raise the level by 0.05, while left and down lower it. From 0.93, up
            // gives 0.98, which setLevel clamps to 0.95.
            double newLevel = AppState.audioOnsetThreshold;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    newLevel += change;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    newLevel -= change;
                    break;
            }
            setLevel(newLevel);
            // The comparison runs after clamping, so a key press at either limit queues nothing.
            if (AppState.audioOnsetThreshold != oldThreshold) AppState.queueNoiseThreshold(true);
            postInvalidate();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
