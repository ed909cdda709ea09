/*
 * Streams camera preview frames as JPEGs over a SocketConnectionThread and shows JPEGs received
 * from the other side. The constructor starts a VideoFrameEncoder that waits for work, creates two
 * wake locks and starts the connection thread. On the sender, onTick waits until every capture
 * setting is known and then posts message 2 once. onPreviewFrame then copies frames to the encoder
 * at most once per frameInterval and ends capture when the deadline set by startStreaming or
 * startBackgroundMode passes.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.PowerManager;

final class VideoTransmitter extends SocketConnectionThread implements Camera.PreviewCallback, Camera.PictureCallback
{	
	// scheduling
	long lastSendTime = 0;	
	// not armed until startStreaming/startBackgroundMode: the thread's onTick may run before (2-minute timeout)
	long deadline = Long.MAX_VALUE;

	// capture settings (is required to store temporarily because we do not know when they are reached)
	int targetWidth = -1;
	/**
	 * Each capture setting starts at -1 or null, and onTick treats that as not yet received;
	 * jpegQuality only has to differ from -1, while the sizes, interval and timeout must be
	 * positive.
	 */
	int targetHeight = -1;	
	int jpegQuality = -1;
	long frameInterval = -1;
	long timeout = -1;
	String resolutionSetting = null;
	boolean equalize = false;
	// to start setter only once
	boolean needsStart = true;
	
	// limit the frame size by the resolution setting
	boolean scaleToReceiver = false;
	
	// wakes the screen while video is sent
	PowerManager.WakeLock wakeLock = null;

	// for push to talk, background video
	PowerManager.WakeLock timedWakeLock = null;

	// to discard flawed frames in the beginning
	int frameCounter = 0;
	
	// object locks
	FifoLock frameGate = new FifoLock();
	    
	// the encoder thread
	VideoFrameEncoder frameEncoder;
	
	VideoTransmitter(SessionController owner, int mode, String deviceId)
	{
		super(true, owner, mode, deviceId, "videoTransmitter");
		
	    // The encoder starts with waiting set, so its first pass blocks until onPreviewFrame hands
	    // it a frame; its output goes to enqueueData on this transmitter.
	    VideoFrameEncoder encoder = new VideoFrameEncoder();
	    encoder.running = true;
	    encoder.frameSink = this;
	    encoder.waiting = true;
	    
	    // lower the priority of the current thread
	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
	    // The priority call above applies to the thread running this constructor.
	    encoder.start();
	    frameEncoder = encoder;
		
		// reset wakelock
		wakeLock = null;

		if (AppState.appContext != null)
			wakeLock = ((PowerManager) AppState.appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "VideoTransmitter");

		// timed push to talk
		timedWakeLock = null;

		if (AppState.appContext != null)
			timedWakeLock = ((PowerManager) AppState.appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "VideoTransmitter2");
		
	    start();
	}
	
	// frame from the remote side
	@Override
	public final void onMessageReceived(byte[] bytes)
	{
		if (bytes != null)
		{
	        // decodeByteArray returns null for bytes that are not an image, and that null is still
	        // posted.
	        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	        SessionController.postMessage(1, bm, false);
	        // a snapshot is there to stretch: show the stretch button (hidden when new settings go out)
	        SessionController.postMessage(29, null, false);
		}
	}
	
	@Override
	final void close()
	{
		// base class first !!!
		super.close();
		
		// stop background process
	    if (frameEncoder != null)
	    {
	    	synchronized (frameEncoder)
	    	{
	    		// Both flags are cleared and notify is called under the encoder's monitor, so its
	    		// wait loop wakes and exits, and a frame still being converted is not enqueued.
	    		frameEncoder.waiting = false;
	    		frameEncoder.running = false;
	    		frameEncoder.notify();
	    	}
	
	    	frameEncoder = null;
	    }
		
		// release wakelock
		if (wakeLock != null)
		{			
			if (wakeLock.isHeld())
			{
				wakeLock.release();
				wakeLock = null;
			}

		}
		
		// remove timed wake lock
		timedWakeLock = null;
	}
	
	@Override
	final void onTick()
	{
		// Only a sender with an owner acts. While deadline is still Long.MAX_VALUE the elapsed
		// time is hugely negative, so the stop below fires only 120 s after a deadline set by a
		// start call.
		if (owner != null && AppState.isSender == true)
		{
			// start streaming -> configure receiver -> start receiver
			if (needsStart)
			{
				// retrieve all settings from receiver				
				if (targetWidth > 0 && targetHeight > 0 && jpegQuality != -1 && frameInterval > 0 && timeout > 0 && resolutionSetting != null)
				{
					// always wake up !
			    	if (wakeLock != null && wakeLock.isHeld() == false)
			    		wakeLock.acquire();
					
					// reset it !
					frameCounter = 0;

					// remove single start / stop message from queue
					AppState.removeMessagesOfType(2);

					// Stale type 2 messages were removed just before, so only this one stays
					// queued, and clearing needsStart keeps later ticks from posting it again.
					// Until every setting is known, each tick sends command 6 instead.
					SessionController.postMessage(2, this, false);														
				
					// no more required
					needsStart = false;
				}
				else
				{
					// retrieve settings from receiver
					owner.sendControlCommand(6, true);
				}
			}
			
			// check for general timeout - 2 minutes
			if (System.currentTimeMillis() - deadline > 120000)
				this.owner.stopVideo(true);
		}
	}

	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) 
	{				
		// A frame whose first eleven bytes are all zero counts as empty; a shorter frame is
		// checked only as far as it goes.
		boolean hasPixels = false;
		
		// look for a non-zero byte at the start of the frame
		for (int i = 0; i <= 10; i++)
		{
			if (i < data.length && data[i] != 0)
			{
				hasPixels = true;
				break;
			}
		}
	
		// counter
		int xframeCounter = frameCounter;
		
		// skip the first frames and empty frames, unless many frames were seen already
		if (xframeCounter > 1 && (hasPixels	|| xframeCounter > 25))		
		{
			// Frames 0 and 1 are always dropped, and empty frames are dropped until the counter
			// passes 25. After that a frame is used only if an encoder exists and frameInterval
			// has passed since lastSendTime: with an interval of 1000 after a send at 5000, frames
			// from 6000 on qualify. While frameInterval is -1 there is no limit.
			sendFrame: if (frameEncoder != null && System.currentTimeMillis() >= lastSendTime + frameInterval)
			{			
				VideoFrameEncoder encoder = frameEncoder;
				
				// prepare snapshot params
				int width = camera.getParameters().getPreviewSize().width;
				int height = camera.getParameters().getPreviewSize().height;
				int tWidth = this.targetWidth; 
				int tHeight = this.targetHeight;
				int quality = this.jpegQuality; 			
		        boolean equalizeHistogram = this.equalize;
		        boolean scaleByDevice = this.scaleToReceiver; 
		        long device_frameInterval  = this.frameInterval;
		        String device_resolutionSetting = this.resolutionSetting;
		        
		        // set worker thread so ready to work
				synchronized(encoder)
				{
					// ready to get data
		    	    if (encoder.waiting == true)
		    	    {
						if (data != null)
						{
							// The frame is copied so the encoder can keep it after this callback
							// returns.
							encoder.pendingFrame = new byte[data.length];
							System.arraycopy(data, 0, encoder.pendingFrame, 0, data.length);
						}
						else
							encoder.pendingFrame = null;	
						
						encoder.frameWidth = width;
						encoder.frameHeight = height;
																		
						encoder.targetWidth = tWidth;
						encoder.targetHeight = tHeight;
						
						// In streaming mode the target is capped by the resolution setting. In
						// auto mode the cap comes from frameInterval: below 1000 ms 160x120, 1000
						// to 4999 320x240, 5000 to 14999 640x480, and from 15000 no cap.
						if (scaleByDevice)
						{
							int maxWidth = 9999999;
							int maxHeight = 9999999;
										
							// no limit
							if ("matchReceiverResolution".equals(device_resolutionSetting))
							{
								maxWidth = 9999999;
								maxHeight = 9999999;
							}
							
							else if ("320x240".equals(device_resolutionSetting))
							{
								maxWidth = 320;
								maxHeight = 240;
							}
							else if ("640x480".equals(device_resolutionSetting))
							{
								maxWidth = 640;
								maxHeight = 480;
							}
							else if ("1280x720".equals(device_resolutionSetting))
							{
								maxWidth = 1280;
								maxHeight = 720;
							}
								
							// auto mode - limit derived from the frame interval
							else
							{
								if (device_frameInterval < 1000)
								{
									maxWidth = 160; 
									maxHeight = 120; 
								}
								else if (device_frameInterval >= 5000)
								{
									if (device_frameInterval >= 15000)
									{
										maxWidth = 9999999;
										maxHeight = 9999999;
									}
									else
									{
										maxWidth = 640;
										maxHeight = 480; 
									}
								}
								else
								{
									maxWidth = 320;
									maxHeight = 240; 
								}
							}
																					
							// check if we must scale down and not exceed max, not upscale !
							if (encoder.targetWidth >= encoder.targetHeight)
				    		{
				    			// The aspect ratio is kept and targets only shrink: 1280x720 under
				    			// 640x480 gives min(0.5, 0.667) = 0.5, so 640x360.
				    			double scaleFactor = Math.min((double) maxWidth / encoder.targetWidth, (double) maxHeight / encoder.targetHeight);
				    			if (scaleFactor < 1.0)
				    			{
									encoder.targetWidth = (int) (encoder.targetWidth * scaleFactor);
									encoder.targetHeight = (int) (encoder.targetHeight * scaleFactor);		    				
				    			}					    		
				    		}		
							else
				    		{
								// Portrait targets swap the caps, so 720x1280 under 640x480 gives
								// min(480/720, 640/1280) = 0.5, so 360x640.
								double scaleFactor = Math.min((double) maxHeight / encoder.targetWidth, (double) maxWidth / encoder.targetHeight);
				    			if (scaleFactor < 1.0)
				    			{
									encoder.targetWidth = (int) (encoder.targetWidth * scaleFactor);
									encoder.targetHeight = (int) (encoder.targetHeight * scaleFactor);		    				
				    			}					    		
				    		}																					
						}
														
						encoder.jpegQuality = quality;
				        encoder.equalizeHistogram = equalizeHistogram;

						// SET LIVE here			        
				        encoder.waiting = false;
						// Clearing waiting and notifying hands the frame over. Until the encoder
						// sets waiting again, later frames take the break below and are dropped
						// without updating lastSendTime or checking the deadline.
						encoder.notify();
		    	    }
		    	    // encoder still busy with the previous frame
		    	    else
		    	    	break sendFrame;
				}
				
				// save current time
				lastSendTime = System.currentTimeMillis();
				
				// wrap it
				frameGate.lock();  
				{
					// The check runs under frameGate, so it does not interleave with
					// startStreaming or startBackgroundMode resetting the deadline and mode. After
					// startBackgroundMode the deadline is already due, so the first frame handed
					// over ends the preview.
					if (System.currentTimeMillis() >= deadline)
					{
						// The preview callback is cleared here only when the camera is still held
						// and stopCameraPreview reports failure.
						if (AppState.isCameraReleased == false && AppState.stopCameraPreview() == false)
				    		camera.setPreviewCallback(null);  

						if (owner != null && scaleToReceiver)
						{
							// Command 5 goes out only in streaming mode, where scaleToReceiver is
							// true.
							owner.sendControlCommand(5, true);
						}
												
						// release wakelock
						if (wakeLock != null && wakeLock.isHeld())
							wakeLock.release();
					}							
				}
				// release frame arrived lock
				frameGate.unlock();					
			}		
		}
		
		// The counter grows on every frame, skipped ones included, so the 25-frame fallback is
		// reached even when every frame is empty.
		frameCounter++;
	}
	
	//
	@Override
	public final void onPictureTaken(byte[] data, Camera camera)
	{						
	}
	
	// Push2Talk and video stream start from MENU
	final void startStreaming()
	{
		// get lock
		frameGate.lock();
		{
			// A timeout still at -1 leaves no deadline. needsStart makes onTick post the start
			// again, and the timed wake lock wakes the screen for 60 s.
			if (timeout != -1)
				deadline = System.currentTimeMillis() + timeout;
			else
				deadline = Long.MAX_VALUE;

			needsStart = true;
			scaleToReceiver = true;
			
			if (timedWakeLock != null)
				timedWakeLock.acquire(60000);
		}
		frameGate.unlock();		
	}
	
	final void startBackgroundMode()
	{
		// get lock
		frameGate.lock();
		{
				// The deadline is now, so the first frame sent after this ends capture, and the
				// screen is woken for 30 s only.
				deadline = System.currentTimeMillis();

			needsStart = true;
			scaleToReceiver = false;
			
			if (timedWakeLock != null)
				timedWakeLock.acquire(30000);
		}
		frameGate.unlock();		
	}
}
