/*
 * Keeps a ViewTimerText showing elapsed time on its own thread until running is cleared. While the
 * view's startTime is 0 it enqueues a timer-state request every second. Once startTime is set, it
 * writes hh:mm plus the view's text every five seconds and keeps elapsedMillis for the UI to read.
 */
package com.torvofen;

final class TimerUpdateThread extends Thread 
{
	// data
	final ViewTimerText view;
	
	// lifetime
	volatile boolean running = true;
	
	// allow access to timer from UI
	long elapsedMillis = 0;
	

	TimerUpdateThread(ViewTimerText view) 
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
				if (view.startTime == 0)
				{
					// request the timer state
					AppState.enqueueCommand("guiRequestTimerState", null);
				}							
				else
				{		
					// show elapsed time as hh:mm
					elapsedMillis = System.currentTimeMillis() - view.startTime;

					AutoResizeTextView v = view.textView; 
					// Hours are not wrapped at 24: 5400000 ms gives 90 minutes, which is 1 hour
					// and 90 - 60 = 30 minutes, shown as 01:30, and 25 hours shows as 25:00.
					if (v != null)
						v.setText(String.format("%02d:%02d", (elapsedMillis / 1000 / 60 / 60), (elapsedMillis / 1000 / 60) - (elapsedMillis / 1000 / 60 / 60) * 60) + " | " + view.text);
				}
								
				// startTime is read again here, so a start time that arrived during this pass
				// switches to the five-second interval right away.
				if (view.startTime == 0)
					Thread.sleep(1000);
				else
					Thread.sleep(5000);
			}			
			catch (InterruptedException e)
			{					
			}			
		}		
	}	
}
