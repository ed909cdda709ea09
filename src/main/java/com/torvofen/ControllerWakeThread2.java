package com.torvofen;

//
final class ControllerWakeThread2 extends Thread
{
	// owner
	final ControllerService service;

	ControllerWakeThread2(ControllerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		// stop video
		if (service.controller != null)
		{
			service.controller.stopVideo(true);
		}
	}
}
