/*
 * Draws a block of text at the largest whole font size that still fits, optionally with a drawable
 * at the left edge. The constructor reads text, colour, alignment, height fraction and drawable
 * settings from styled attributes, and setText stores new text and redraws. onDraw first scales
 * the drawable to keep its aspect ratio inside its share of the view. It then grows the font size
 * from 6 one point at a time, laying the text out with StaticLayout, until the text would exceed
 * heightFraction of the view's height, and draws the last size that fit.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

/** Auto Resize Text View */

public class AutoResizeTextView extends ViewMeasuredFocusable {
    protected CharSequence text;
    protected Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Zero means no colour was set, in which case onDraw uses black.
     */
    int textColor = 0;
    Paint paint = new Paint();
    private float lineSpacing = 1.0f;
    /**
     * Fraction of the view height that the laid-out text may fill.
     */
    protected float heightFraction = 1.0f;
    protected Drawable drawable = null;
    /**
     * Share of the view height reserved for the drawable; the next field gives its share of the
     * width.
     */
    protected float drawableHeightRatio = 1.0f;
    protected float drawableWidthRatio = 0.1f;

    public AutoResizeTextView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        showFill = false;
        if (attrs != null) { // read in values from styles
            final TypedArray theme = context.obtainStyledAttributes(attrs, ThemeAttrs.mainAttrIds);
            if (theme != null) {
                int count = theme.getIndexCount();
                for (int i = 0; i < count; i++) {
                    int key = theme.getIndex(i);
                    if (key == R.styleable.attrMain_text) {
                        setText(theme.getText(key));
                    } else if (key == R.styleable.attrMain_textColor) {
                        textColor = theme.getColor(key, textColor);
                    } else if (key == R.styleable.attrMain_textAlign) {
                        // defaults to left (normal)
                        final String textAlign = theme.getString(key);
                        // Only "center" and "right" are recognised, ignoring case. Any other value
                        // keeps left alignment.
                        if (textAlign != null && textAlign.equalsIgnoreCase("center")) {
                            alignment = Layout.Alignment.ALIGN_CENTER;
                        } else if (textAlign != null && textAlign.equalsIgnoreCase("right")) {
                            alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        }
                    } else if (key == R.styleable.attrMain_heightFraction) {
                        heightFraction = theme.getFloat(key, heightFraction);
                    } else if (key == R.styleable.attrMain_drawable) {
                        final int d = theme.getResourceId(key, -1);
                        // A result of -1 marks a missing resource and leaves drawable null.
                        if (d != -1) drawable = ContextCompat.getDrawable(context, d);
                    } else if (key == R.styleable.attrMain_drawableHeightRatio) {
                        drawableHeightRatio = theme.getFloat(key, drawableHeightRatio);
                    } else if (key == R.styleable.attrMain_drawableWidthRatio) {
                        drawableWidthRatio = theme.getFloat(key, drawableWidthRatio);
                    }
                }
                theme.recycle();
            }
        }
    }
    public final void setText(final CharSequence text) {
        this.text = text;
        postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Nothing is painted while the text is empty or the view has no size, not even the
        // drawable or the inherited drawing.
        if (text != null && 0 != text.length() && measuredHeight > 0 && measuredWidth > 0) {
            paint.setAntiAlias(true);
            int drawableWidth = 0;
            if (drawable != null) {
                double imageRatio = 1.0 * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight(); // width:height
                drawableWidth = (int) (measuredWidth * drawableWidthRatio); // proportion of the bitmap
                int drawableHeight = (int) (measuredHeight * drawableHeightRatio); // proportion of the bitmap
                int drawableWidthInner = drawableWidth; // proportion of the bitmap but adjust for button padding, if we're a button etc ...
                // Example: a 200 × 50 button with a width ratio of 0.1 reserves 20 pixels.
                // Subtracting 10 from each side of the box leaves 10 × 40, and a square image
                // becomes 10 × 10, drawn at (5, 20).
                if (this instanceof ViewAutoResizeTextButton) {
                    // buttons keep a margin around the drawable so it stays clear of the border
                    drawableHeight -= (int) (measuredHeight * 0.2);
                    drawableWidthInner -= (int) (measuredHeight * 0.2);
                    if (drawableHeight < 0) drawableHeight = 1;
                    if (drawableWidthInner < 0) drawableWidthInner = 1;
                }
                // Whichever side is too long for the image's aspect ratio is shrunk, so the image
                // fits the box without distortion.
                boolean proportionOneLessThanTwo = drawableWidthInner > drawableHeight * imageRatio;
                if (proportionOneLessThanTwo) { // keep the image ratio, narrowing the width
                    drawableWidthInner = (int) (drawableHeight * imageRatio);
                } else { // keep the image ratio, reducing the height
                    drawableHeight = (int) (drawableWidthInner / imageRatio);
                }
                int x1 = (int) ((drawableWidth - drawableWidthInner) / 2.0);
                int y1 = (int) ((measuredHeight - drawableHeight) / 2.0);
                drawable.setBounds(x1, y1, x1 + drawableWidthInner, y1 + drawableHeight);
                drawable.draw(canvas);
            }
            if (textColor != 0) {
                paint.setColor(textColor);
            } else {
                paint.setColor(Color.BLACK);
            }
            paint.setStyle(Paint.Style.FILL);
            float textSizeCurrent = 6.0f;
            // The text gets 90% of the width left over after the drawable.
            final int layoutWidth = (int)((measuredWidth - drawableWidth)* 0.9); // allow space on each edge if drawing
            final int textHeightMax = (int)(measuredHeight * heightFraction);
            // The search runs upward, and textSizeCurrent holds the last size whose layout fit. If
            // even size 6 is too tall, size 6 is used.
            for (float textSize = 6.0f; ; textSize++) {
                paint.setTextSize(textSize);
                int textHeight = new StaticLayout(text, new TextPaint(paint), layoutWidth, alignment, lineSpacing, 0.0f, false).getHeight();
                if (textHeight > textHeightMax) {
                    paint.setTextSize(textSizeCurrent);
                    StaticLayout layout = new StaticLayout(text, new TextPaint(paint), layoutWidth, alignment, lineSpacing, 0.0f, false);
                    canvas.save();
                    if (alignment == Layout.Alignment.ALIGN_NORMAL) {
                        // Layouts are centred vertically. Normal alignment starts just right of
                        // the drawable.
                        canvas.translate(drawableWidth, (measuredHeight - layout.getHeight()) / 2);
                    } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                        // align right
                        canvas.translate(measuredWidth - layout.getWidth(), (measuredHeight - layout.getHeight()) / 2);
                    } else {
                        // center in the space right of the drawable
                        canvas.translate(drawableWidth + (measuredWidth - drawableWidth - layout.getWidth()) / 2, (measuredHeight - layout.getHeight()) / 2);
                    }
                    layout.draw(canvas);
                    canvas.restore();
                    // The inherited drawing runs after the text, so it paints over it.
                    super.onDraw(canvas);
                    break;
                }
                textSizeCurrent = textSize;
            }
        }
    }
}
