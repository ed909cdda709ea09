/*
 * Runs one job on its own thread, chosen by type. Type 0 starts video on the ControllerService's
 * controller when it has one. Type 1 registers a SensorDisplayListener with SensorHub and starts
 * sensors. Any other type blinks a ViewPush2Listen.
 */
package com.torvofen;

final class ServiceActionThread extends Thread 
{
	// data
    final int type;

    // payload
	final Object object;

	public ServiceActionThread(int type, Object object) 
	{
		this.type = type;
		this.object = object;
	}

	@Override
	public final void run()
	{	
		switch (type)
		{
			case 0:				
				ControllerService that = (ControllerService) object;
								
				// start video
				if (that.controller != null)
					that.controller.startVideo(null);			
			break;
			
			case 1:					
				SensorDisplayListener listener = (SensorDisplayListener) object;
				
				// Adding the listener and starting sensors both happen within one hold of
				// SensorHub.lock.
				SensorHub.lock.lock();				
				SensorHub.listeners.add(listener);
				SensorHub.startSensors(true, true);
				SensorHub.lock.unlock();
			break;
			
			default:	
				// Redraws every 500 ms and reads blinking on each pass. Interrupts are ignored, so
				// only clearing blinking ends this thread.
				for (;;)
				{
					ViewPush2Listen view = (ViewPush2Listen) object;

					if (!view.blinking)
						break;
					
					// do redraw of Push2Listen button
					view.postInvalidate();

					// sleep for a while
					try 
					{
						Thread.sleep(500);
					} 
					catch (InterruptedException e) 
					{								
					}
				}
			break;
		}
	}
}
