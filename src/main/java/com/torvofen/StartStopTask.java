/*
 * Base for tasks whose start and stop must not repeat. Both methods are synchronized: start calls
 * doStart only while stopped and marks the task started only when doStart returns true, and stop
 * calls doStop only while started. A failed doStart therefore leaves the task stopped, so start
 * can simply be called again.
 */
package com.torvofen;

/*
 * StartStopTask
 * Base class for tasks that can be started and stopped
 */
abstract public class StartStopTask
{
	// a reading that stands for "not available"
	static public final Object notAvailable = new Object();
	
	// lifetime
	public boolean started = false;
	
	//
	protected String name;

	protected int sensorType = 0;
	
	public StartStopTask(String name)
	{
		this.name = name;
	}
	
	// do start
	public final synchronized void start()
	{
		if (started == false)
		{
			// start handler, no touch on error
			if (doStart() == true)
			{
				started = true;
			}
		}
	}

	// do stop
	public final synchronized void stop()
	{
		if (started == true)
		{			
			doStop();
			
			// set back flag here !!!
			started = false;
		}
	}
	
	// methods to be overridden
	protected abstract boolean doStart();
	
	protected abstract void doStop();
}
