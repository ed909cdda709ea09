/*
 * Thread that calls the controller's stopVideo once.
 */
package com.torvofen;

/**
 * Stops the controller's video on a separate thread
 */

final class VideoStopThread extends Thread
{
	final ControllerService service;

	VideoStopThread(ControllerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		// Runs stopVideo(true) off the caller's thread, and does nothing when no controller is
		// set.
		SessionController controller = service.controller;
		if (controller != null)
			controller.stopVideo(true);
	}
}
