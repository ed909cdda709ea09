/*
 * Draws a battery gauge with an optional label across the top, a horizontal battery outline, and
 * the level as a whole percentage below. The outline has its terminal on the left and a blue fill
 * that grows from the right. Everything sits in a box with a width-to-height ratio of 0.9, fitted
 * and centered in the view. Both texts go through drawText, which picks the largest whole-number
 * text size that fits its band. The label is read from the layout attributes once, at
 * construction.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Battery gauge drawn from AppState.remoteBatteryLevel, read as a 0..1 fraction. A negative value draws
 * nothing.
 */
public class ViewRemoteDeviceBatteryLevel extends ViewMeasured {

    /**
     * Multiplies the fitted box; at 1.0 the box fills the view's limiting side.
     */
    protected float scale = 1.0f;

    private float lineSpacing = 1;

    /**
     * Null leaves the top band empty; the percentage keeps its place.
     */
    protected String label = null;

    public ViewRemoteDeviceBatteryLevel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewRemoteDeviceBatteryLevel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray styled = context.obtainStyledAttributes(attrs, ThemeAttrs.mainAttrIds);
            if (styled != null) {
                final int typedArrayCount = styled.getIndexCount();
                for (int typedArrayIndex = 0; typedArrayIndex < typedArrayCount; typedArrayIndex++) {
                    int attr = styled.getIndex(typedArrayIndex);
                    switch (attr) {
                        // This is an index into ThemeAttrs.mainAttrIds, not an attribute id.
                        // Entry 4 supplies the optional label.
                        case R.styleable.attrMain_text: //label
                            label = (String) styled.getText(attr);
                            break;
                    }
                }
                // The typed array must not be read after recycling.
                styled.recycle();
            }
        }
    }

    /**
     * Grows the text size from 6 in steps of 1 until the layout wrapped at maxWidth is taller than
     * maxHeight, then draws at the last size that fit. The left edge is at x, centered vertically
     * in the band from y to y+maxHeight. The paint is left in FILL style at that size, and the
     * canvas is moved back by the same amounts.
     */
    final void drawText(String inputText, int maxWidth, int maxHeight, float x, float y, Layout.Alignment alignment, Canvas canvas, Paint textPaint) {
        String text = inputText;
        if (text.length() >= 1) {
            textPaint.setStyle(Paint.Style.FILL);
            float scale = 6.0f;
            float realScale = scale;
            while (true) {
                textPaint.setTextSize(scale);
                StaticLayout sl = new StaticLayout(text, new TextPaint(textPaint), maxWidth, alignment, lineSpacing, 0, false);
                if (sl.getHeight() > maxHeight) {
                    textPaint.setTextSize(realScale);
                    sl = new StaticLayout(text, new TextPaint(textPaint), maxWidth, alignment, lineSpacing, 0, false);
                    canvas.translate(x,
                                     y + (maxHeight - sl.getHeight())/2);
                    sl.draw(canvas);
                    canvas.translate(-x,
                                     -(y + (maxHeight - sl.getHeight())/2));
                    break;
                }
                realScale = scale;
                scale += 1.0f;
            }
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint;

        float remoteDeviceLevel = AppState.remoteBatteryLevel;
        if (remoteDeviceLevel >= 0) {
            //Fit
            int innerWidth, innerHeight;
            // A 200x100 view is height-bound, giving a 90x100 box at 55,0. A 50x100 view is
            // width-bound, giving 50 wide and 50/0.9 = 55 high.
            if (measuredWidth > measuredHeight * 0.9) {
                innerWidth = (int) (measuredHeight * 0.9 * scale);
                innerHeight = (int) (measuredHeight * scale);
            } else {
                innerWidth = (int) (measuredWidth * scale);
                innerHeight = (int) (innerWidth / 0.9);
            }

            float innerX = (float)((((double) 1) * (measuredWidth - innerWidth)) / 2);
            float innerY = (float)((((double) 1) * (measuredHeight - innerHeight)) / 2);

            paint = new Paint();
            paint.setAntiAlias(true);

            float textPad = 0;
            // A twenty-fifth of the box width; it is applied only after the text is drawn.
            float strokeWidth = (float) (innerWidth / 25.0);

            if (label != null) {
                drawText(label, (int) (.9 * innerWidth), (int) (.3 * innerHeight), innerX + .05f * innerWidth, innerY, Layout.Alignment.ALIGN_NORMAL, canvas, paint);
            }

            // Truncates, so 0.567 shows 56%.
            String levelText = ((int) (remoteDeviceLevel * 100)) + "%";
            drawText(levelText, (int) (.9 * innerWidth), (int) (.3 * innerHeight), innerX + .10f * innerWidth, innerY + .7f * innerHeight, Layout.Alignment.ALIGN_CENTER, canvas, paint);

            paint.setStrokeWidth(strokeWidth);
            // Terminal and body together span 70% of the box width, centered in the view. The
            // terminal takes the left 15%, and the body lies between 35% and 65% of the box
            // height.
            int batteryRectWidth = (int)(innerWidth * 0.7);

            float barX = (float)((((double) 1) * (measuredWidth - batteryRectWidth)) / 2);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);
            // The fill starts 85% of the width times the empty fraction into the body. With width
            // 70 and level 0.5, it runs from 10.5+29.75 = 40.25 to 70 past barX, so level 1 fills
            // the body. textPad is 0, so subtracting it changes nothing.
            canvas.drawRect(barX + batteryRectWidth * 0.15f + batteryRectWidth * 0.85f * (1 - remoteDeviceLevel), innerY + innerHeight * 0.35f, barX + batteryRectWidth + batteryRectWidth * 0.00f, innerY + innerHeight * 0.65f - textPad, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(barX + batteryRectWidth * 0.15f,
                    innerY + innerHeight * 0.35f,
                    barX + batteryRectWidth + batteryRectWidth * 0.00f,
                    innerY + innerHeight * 0.65f - textPad,
                    paint);
            canvas.drawRect(barX, innerY + innerHeight * 0.44f, barX + batteryRectWidth * 0.15f, innerY + innerHeight * 0.56f - textPad, paint);
        }
    }

}
