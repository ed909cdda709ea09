/*
 * Polls AppState.getRecentLevel every 25 ms until running is cleared and clamps the value to 0..1.
 * It stores the value in the view's level and calls postInvalidate from this thread only when the
 * value changed. Interrupts are printed and the loop goes on.
 */
package com.torvofen;

final class MicVolumeUpdaterThread extends Thread
{
	// data
	final ViewMicSensitivityCheckRecordingVolume view;
	
	// lifetime
	boolean running = true;

	MicVolumeUpdaterThread(ViewMicSensitivityCheckRecordingVolume view)
	{
		this.view = view;
	}

	@Override
	public final void run() 
	{				
		// loop until stopped
		while (running) 
		{			
			try
			{
				// get level
				double newLevel = AppState.getRecentLevel();
				if (newLevel < 0)
					newLevel = 0;
				if (newLevel > 1.0)
					newLevel = 1.0;

				// store and redraw on change
				if (view.level != newLevel)
				{
					view.level = newLevel;
					view.postInvalidate();
				}

				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}			
		}		
	}	
}
