/*
 * Lets a dialog pass the system-sent release of the D-pad center key to a ViewTalkBack as a touch
 * release. It returns true to consume that key and false for any other key, so the dialog handles
 * the rest normally.
 */
package com.torvofen;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

//
final class TalkBackKeyListener implements DialogInterface.OnKeyListener
{
	// data
	final View view;

	TalkBackKeyListener(View view)
	{
		this.view = view;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// check if we must redirect the event
		if (view != null)
		{
			// The view given to the constructor must be a ViewTalkBack, because it is cast here on
			// every key.
			ViewTalkBack that = (ViewTalkBack) view;

			// forward the release of the center key as a touch release
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP && (event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0)
			{			
				// The synthetic ACTION_UP uses the view's lastKeyTime as its down time, the
				// current uptime as its event time and position 0,0.
				MotionEvent upEvent = MotionEvent.obtain(that.lastKeyTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
				that.dispatchTouchEvent(upEvent);
				return true;
			}
		}
		
		return false;
	}
}
