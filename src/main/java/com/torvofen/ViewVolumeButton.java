/*
 * Text button that draws a black plus for mode 1 or a minus for mode 0 over its normal content,
 * with the mode read from a styled attribute.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ViewVolumeButton extends ViewAutoResizeTextButton {
    /**
     * A value other than 0 or 1 draws no sign.
     */
    int mode;

    public ViewVolumeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    final protected void onDraw(Canvas canvas) {
        // super draws first, so the sign sits on top of the button's own content.
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is height/10, and each arm reaches height/4 from the centre on both axes, so
        // the sign's size follows the height only. For example, 200x80 gives stroke 8 and a
        // horizontal bar from x 80 to 120 at y 40. For the plus it also gives a vertical bar from
        // y 20 to 60 at x 100.
        paint.setStrokeWidth((float) (measuredHeight / 10.0));
        switch (mode){
        case 1:
            // plus sign
            canvas.drawLine((float) (measuredWidth / 2.0), (float) (measuredHeight / 2.0 - measuredHeight / 4.0), (float) (measuredWidth/2.0), (float) (measuredHeight / 2.0 + measuredHeight / 4.0), paint);
            canvas.drawLine((float) (measuredWidth / 2.0 - measuredHeight / 4.0), (float) (measuredHeight / 2.0), (float) (measuredWidth / 2.0 + measuredHeight / 4.0), (float) (measuredHeight / 2.0), paint);
            break;
        case 0:
            // minus sign
            canvas.drawLine((float) (measuredWidth / 2.0 - measuredHeight / 4.0), (float) (measuredHeight / 2.0), (float) (measuredWidth / 2.0 + measuredHeight / 4.0), (float) (measuredHeight / 2.0), paint);
            break;
        }
    }

    public ViewVolumeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, ThemeAttrs.lastAttrIds);
        // Index 0 of ThemeAttrs.lastAttrIds; absent means 0, the minus sign.
        this.mode = attributes.getInt(0, 0);
        attributes.recycle();
    }

}
