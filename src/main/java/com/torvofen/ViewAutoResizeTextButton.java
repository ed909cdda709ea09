/*
 * Draws a button behind the auto-resized text: a rounded fill chosen by state, a black rounded
 * border, and a translucent white overlay when focused. The superclass then draws the text in the
 * textColor set here. onTouchEvent keeps the pressed state in step with touches, so the fill turns
 * red while the button is held.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewAutoResizeTextButton extends AutoResizeTextView  {

	public ViewAutoResizeTextButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	@Override
	protected void onDraw(Canvas canvas) {
 	    
    	Paint paint = new Paint();

        paint.setAntiAlias(true);

		// Corners use width/30 and the border stroke height/7; half the stroke lies outside the
		// view's rectangle, so a 300x70 button gets 10 px corners and about 5 px of visible
		// border.
		RectF bgRect = new RectF(0, 0, this.measuredWidth, this.measuredHeight);

        if (!this.isEnabled()) {
        	paint.setColor(Color.argb(255, 220, 220, 220));
        	textColor = Color.GRAY;
        }
        else {

	        // Draw the inner orange/red rectangle:
	        if (this.isPressed()) {
	        	paint.setColor(Color.RED);
	        	textColor = Color.BLACK;
	        } else {
	        	paint.setColor(Color.argb(255, 255, 189, 3));
	        	textColor = Color.BLACK;
	        }

        }

        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(bgRect, (float) (this.measuredWidth/30.0), (float) (this.measuredWidth/30.0), paint);

        // Draw the outer rectangle:
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) (this.measuredHeight/7.0));
        canvas.drawRoundRect(bgRect, (float) (this.measuredWidth/30.0), (float) (this.measuredWidth/30.0), paint);


	    if (this.isFocused()) {
	    	paint.setColor(Color.argb(140, 255, 255, 255));
	    	paint.setStyle(Paint.Style.FILL);

			canvas.drawRect(bgRect, paint);
	    }

		// Drawn last, so the text lies above the background and the focus overlay.
		super.onDraw(canvas);
	}


	@Override
	public final boolean  onTouchEvent (MotionEvent event)
	{	

		boolean paintIt = super.onTouchEvent(event);
		// A disabled button never takes the pressed state; the superclass result is returned
		// either way.
		if (this.isEnabled()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.setPressed(true);
				this.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				this.setPressed(false);
				this.invalidate();
				break;
	
			default:
				break;
			}
		}
		
		return paintIt;
	}


	public ViewAutoResizeTextButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }


}
