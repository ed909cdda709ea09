/*
 * When standby is on, fills the view white and draws text in black, as large as fits into a
 * centered tile 90% of each view dimension. The size is found by laying out the text at sizes
 * growing from 6 in steps of 1 until its height exceeds the tile, then drawing at the last size
 * that fit. When standby is off, only the inherited focus overlay is drawn.
 */
package com.torvofen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

public class ViewCameraPreviewStandbyOnOff extends ViewMeasuredFocusable {

    public ViewCameraPreviewStandbyOnOff(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewCameraPreviewStandbyOnOff(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Package-visible state; an empty text leaves only the white background.
     */
    String text = "";
    boolean standby = false;
    private float lineSpacingMultiplier = 1.0f;

    @SuppressLint("DrawAllocation")
    @Override
    protected final void onDraw(Canvas canvas) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (standby) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, measuredWidth, measuredHeight, paint);

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            // E.g. a 200x100 view gives a 180x90 tile.
            int tileWidth =  (int) (measuredWidth * 0.9);
            int tileHeight = (int) (measuredHeight * 0.9);
            if (text.length() >= 1) {
                // grow the text size until it no longer fits, then draw with the last size that did
                float textSize = 6;
                float prevTextSize = 6;
                StaticLayout textLayout;
                // Exits only once a layout is taller than the tile; if size 6 is already too tall,
                // prevTextSize is still 6, so the text is drawn at 6 and overflows. Each step
                // builds a new StaticLayout wrapped to tileWidth.
                while (true) {
                    paint.setTextSize(textSize);
                    textLayout = new StaticLayout(text, new TextPaint(paint), tileWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, 0.0f, false);
                    if (textLayout.getHeight() > tileHeight) {
                        canvas.save();
                        paint.setTextSize(prevTextSize);
                        textLayout = new StaticLayout(text, new TextPaint(paint), tileWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, 0.0f, false);
                        // Integer halves of the margin center the tile, e.g. (200-180)/2 = 10 and
                        // (100-90)/2 = 5; save/restore keeps the shift from reaching the focus
                        // overlay.
                        canvas.translate((measuredWidth - tileWidth) / 2, (measuredHeight - tileHeight) / 2);
                        textLayout.draw(canvas);
                        canvas.restore();
                        break;
                    } else {
                        prevTextSize = textSize;
                        textSize += 1;
                    }
                }
            }
        }

        super.onDraw(canvas);
    }



}
