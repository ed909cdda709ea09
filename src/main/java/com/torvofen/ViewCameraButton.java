/*
 * Draws an outline camera icon, centred and kept at a width-to-height ratio of 1.375, scaled by a
 * factor from the view's attributes. The icon is stroked red while pressed and black otherwise.
 * Touch events set and clear the pressed state and redraw, and iconOnlyWhenPressed hides the icon
 * until the button is pressed.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewCameraButton extends ViewMeasuredFocusable {


	protected float scale;

	public ViewCameraButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	@Override
	protected final void onDraw(Canvas canvas) {
		int parentWidth = measuredWidth;
		int parentHeight = measuredHeight;

		int cameraWidth;
		int cameraHeight;

		// Example at scale 1: a 220x100 view is wider than 137.5, so the icon is 137x100 with
		// offsetX 41.5; a 100x100 view gives a 100x72 icon with offsetY 14.
		if (parentWidth > 1.375 * parentHeight) {
			//area is wider than the icon's aspect ratio: fit to height
			cameraHeight = (int) (parentHeight * scale);
			cameraWidth = (int) (1.375 * parentHeight * scale);

		} else {
			//area is narrower than the icon's aspect ratio: fit to width
			cameraWidth = (int) (parentWidth * scale);
			cameraHeight = (int) (cameraWidth / 1.375);
		}


		float offsetX = (float) ((parentWidth - cameraWidth)/2.0);
		float offsetY = (float) ((parentHeight - cameraHeight)/2.0);


		Paint paint = new Paint();
		
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 1/25 of the icon width; outer edges are inset by half of it so the stroke
        // stays inside the icon box.
        float strokeWidth = (float) (cameraWidth/25.0);
        float strokeWidthOffset = (float) (strokeWidth/2.0);
        paint.setStrokeWidth(strokeWidth);
       

	    if (this.isPressed()) {
	    	paint.setColor(Color.RED);
	    } else {
	    	paint.setColor(Color.BLACK);
	    }

	    // With iconOnlyWhenPressed set, this code draws nothing until the button is pressed.
	    if (iconOnlyWhenPressed && !this.isPressed()) {

	    }
	    else {
	    	//draw icon to screen

	    	float bodyOffsetY = 0.13F * cameraHeight + offsetY;
	    	// Every shape is placed by fractions of the icon box: a body from 13% of the height
	    	// down, a small top block from 8% to 21% of the width, a rectangle at 71–91% width and
	    	// 24–45% height, and two rings centred at (45%, 60%) with radii of 16% and 22% of the
	    	// width.
	    	float rect1StackL = (0.08F * cameraWidth) + offsetX;
	    	float rect1StackR = (0.21F * cameraWidth) + offsetX;
	    	float rect1StackT = strokeWidthOffset + offsetY;
	    	float rect1StackB = bodyOffsetY;

	    	canvas.drawRect(offsetX + strokeWidthOffset, bodyOffsetY, cameraWidth + offsetX - strokeWidthOffset, cameraHeight + offsetY - strokeWidthOffset, paint);

	    	canvas.drawRect(rect1StackL, rect1StackT, rect1StackR, rect1StackB, paint);

	    	canvas.drawRect((0.71F * cameraWidth) + offsetX, (0.24F * cameraHeight) + offsetY, (0.91F * cameraWidth) + offsetX, (0.45F * cameraHeight) + offsetY, paint);

	    	float circle1stX = (0.45F * cameraWidth) + offsetX;
	    	float circle1stY = (0.60F * cameraHeight) + offsetY;

	    	canvas.drawCircle(circle1stX, circle1stY, (0.16F * cameraWidth), paint);
	    	canvas.drawCircle(circle1stX, circle1stY, (0.22F * cameraWidth), paint);
	    }


		super.onDraw(canvas);
	}
	
	
	@Override
	public final boolean  onTouchEvent (MotionEvent event)
	{	
		boolean paintIt = super.onTouchEvent(event);
		// Unlike the text button, the pressed state follows touches even when the view is
		// disabled; the superclass result is returned unchanged.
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
				    
	    return paintIt;

	}


	protected boolean iconOnlyWhenPressed;

	public ViewCameraButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Index 1 gives scale (default 1) and index 0 gives iconOnlyWhenPressed (default false).
		TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.firstPairAttrIds);

		scale = a.getFloat(1, 1F);
		iconOnlyWhenPressed = a.getBoolean(0, false);
		a.recycle();
	}
}
