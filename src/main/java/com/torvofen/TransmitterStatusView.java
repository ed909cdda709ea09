/*
 * Draws a round status light with a thin black ring, whose fill follows status: 1 red, 2 yellow, 3
 * green, anything else white. requestControl starts a StatusUpdateThread bound to this view.
 * Detaching from the window clears that thread's running flag and drops the reference, so a later
 * requestControl starts a fresh thread.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class TransmitterStatusView extends ViewMeasured {

	protected int status = 0;

	String statusKey = null;
	StatusUpdateThread controlThread = null;

	public TransmitterStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

	
	/**
	 * Only one update thread runs at a time. A repeated call only resets statusKey.
	 */
	final void requestControl() {
		statusKey = "controlTransmitter";
		if (controlThread == null) {
			controlThread = new StatusUpdateThread(this);
			controlThread.start();
		}		
	}


	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (controlThread != null) {
			controlThread.running = false;
			controlThread = null;
		}
	}
	
    @Override
    protected final void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

		int viewWidth = measuredWidth;
        int viewHeight = measuredHeight;
        
        int diameter = Math.min(viewWidth, viewHeight);

		float offsetX = 0F;
		// The circle fits a box half the smaller side wide, at the left edge and centred
		// vertically. A 200x100 view gives diameter 100, offsetY (100 - 50) / 2 = 25, centre (25,
		// 50), border 5 and radius (50 - 2.5) * 0.5 = 23.75.
		double verticalSpace = viewHeight - diameter * 0.5;
		float offsetY = (float) (verticalSpace/2);

		Paint paint = new Paint();

		paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

		switch (status) {
		case 1:
	        paint.setColor(Color.RED);
			break;
		case 2:
	        paint.setColor(Color.YELLOW);
			break;
		case 3:
	        paint.setColor(Color.GREEN);
			break;
		default:
	        paint.setColor(Color.WHITE);
			break;
		}

		double halfDiameter = diameter/2.0;
		float centerX = offsetX + (float)((halfDiameter) * 0.5);
		float centerY = offsetY + (float)((halfDiameter) * 0.5);
		double border = diameter/20.0;
		float radius = (float) (((halfDiameter) - border / 2) * 0.5);

		canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) (0.5 * border));
        paint.setColor(Color.BLACK);
        
        canvas.drawCircle(centerX, centerY, radius, paint);
        
    }
    
    

	public TransmitterStatusView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
