/*
 * Runs one job on its own thread, chosen by type. Type 0 starts video on the ControllerService's
 * controller when it has one. Any other type removes a SessionController from SensorHub.listeners
 * and then calls stopSensorsIfIdle, both within one hold of SensorHub.lock.
 */
package com.torvofen;

final class ServiceRemoveThread extends Thread 
{
	// data
    final int type;

    // payload 
	final Object item;

	public ServiceRemoveThread(int type, Object item) 
	{
		this.type = type;
		this.item = item;
	}

	@Override
	public final void run()
	{	
		switch (type)
		{
			case 0:
				ControllerService that = (ControllerService) item;
								
				// start video
				if (that.controller != null)
					that.controller.startVideo(null);			
			break;
			
			default:
				SessionController listener = (SessionController) item;
				
				SensorHub.lock.lock();				
				SensorHub.listeners.remove(listener);
				SensorHub.stopSensorsIfIdle();
				SensorHub.lock.unlock();
		}
	}
}
