/*
 * Converts a camera preview frame to a JPEG on its own thread and hands it to a VideoTransmitter.
 * The producer fills pendingFrame, the sizes, quality and equalize flag under this object's
 * monitor, then clears waiting and notifies. The loop builds an ARGB bitmap, either equalized grey
 * or full colour from NV21, then downscales, rotates, compresses and enqueues it. It sets waiting
 * again before blocking in wait. Clearing running and waiting together, followed by notify, ends
 * the thread.
 */
package com.torvofen;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

final class VideoFrameEncoder extends Thread 
{
	int frameWidth;
	int frameHeight;
	int targetWidth;
	int targetHeight;
	int jpegQuality;
	byte[] pendingFrame;
	boolean equalizeHistogram;
	VideoTransmitter frameSink;
	boolean waiting;
	boolean running;

	public VideoFrameEncoder()
	{
	}
		
    @Override
    public final void run() 
    {				
    	// loop until stopped
    	while (running) 
    	{
    		try
    		{
    			if (pendingFrame != null)
    			{
	    	    	Bitmap previewBitmap = null;
	   				
	    			// scale whole frame when frame is too big
	    			double scale;
	    			// When frame and target have the same orientation, widths are compared with
	    			// widths; otherwise they are compared crosswise. Frame 640x480 with target
	    			// 320x240 gives 0.5, while target 320x480 gives min(320/480, 480/640) = 0.667.
	    			// Only a factor below 1 is applied later, so frames are never enlarged.
	    			if ((frameWidth >= frameHeight && targetWidth >= targetHeight) || (frameWidth <= frameHeight && targetWidth <= targetHeight))
	    				scale = Math.min((double)targetWidth / (double)frameWidth, (double)targetHeight / (double)frameHeight); 
	    			else
	    				scale = Math.min((double)targetWidth / (double)frameHeight, (double)targetHeight / (double)frameWidth);

	    			byte[] frame = pendingFrame;
	    			if (frame != null)
	    			{						
	    				// equalize histogram or render full frame
	    				if (equalizeHistogram)
	    				{
	    					// get monochrome RGB bitmap from the luminance values
	    					int[] colors = new int[frameWidth * frameHeight];
	    					    						
	    			        // A 256-bin histogram of the first frameWidth * frameHeight bytes, the
	    			        // luminance plane, is turned into a running total, so each entry
	    			        // counts the pixels at or below that value.
	    			        int[] rgbArrayHisto = new int[256];
	    			        
	    			        for (int i = 0; i < 256; i++) 
	    			            rgbArrayHisto[i] = 0;
	    			 
	    			        for (int j = 0; j < colors.length; j++) 
	    			            rgbArrayHisto[pendingFrame[j] & 0xff]++;
	    			 
	    			        for (int i = 1; i < 256; i++) 
	    			            rgbArrayHisto[i] = rgbArrayHisto[i - 1] + rgbArrayHisto[i];
	    			        
	    					for (int i = 0; i < colors.length; i++)     					
	    					{
	    						// equalize
	    						int pos = pendingFrame[i] & 0xff;
	    					    // Each pixel becomes its cumulative count scaled to 0..255: a
	    					    // value reached by half of all pixels maps to 128, and the
	    					    // brightest value present maps to 256, which is capped at 255.
	    					    int equalized = Math.min(rgbArrayHisto[(pos & 0xff)] * 256 / colors.length, 255);

	    						// convert YUV to RGB
	    					    int r, g, b;
	    					    int y1 = (equalized & 0xff) - 16;
	    					    if (y1 < 0)
	    					    	y1 = 0;
			
	    						r = (1192 * y1);								
	    						g = r;							
	    						b = r;
	    											
	    						if (r < 0)
	    							r = 0;
	    						else if (r > 262143)
	    							r = 262143;
	    						if (g < 0)
	    							g = 0;
	    						else if (g > 262143)
	    							g = 262143;
	    						if (b < 0)
	    							b = 0;
	    						else if (b > 262143)
	    							b = 262143;

	    						// Bits 10 to 17 of each channel fill its colour byte, so 262143
	    						// gives 0xff in all three (white) and 0 gives black; equalized 255
	    						// gives y1 239 and r 284888, which clips to white.
	    						colors[i] = 0xFF000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);	
	    					}
	    					
	    					// convert to bitmap
	    					previewBitmap = Bitmap.createBitmap(colors, frameWidth, frameHeight, Bitmap.Config.ARGB_8888); 
	    				}
	   					
	    				else
	    				{
	    					// convert NV21 frame to RGB bitmap
	    					int[] colors = new int[frameWidth * frameHeight];

	    					int R, Ra, Rb;
	    					int G, Ga, Gb, Gc;
	    					int B, Ba, Bb;

	    					int x, y, uvx, uvy, c, d, e;
	    					// The luminance plane comes first, then interleaved chroma pairs
	    					// starting at off, with one chroma row for every two image rows. The
	    					// frame must therefore hold at least frameWidth * frameHeight * 3 / 2
	    					// bytes.
	    					int off = frameWidth * frameHeight;
	    					for (y = 0; y < frameHeight; y++)
	    					{
	    						uvy = off + (y >> 1) * frameWidth;
	    						d = 0;
	    						e = 0;
	    		
	    						for (x = 0; x < frameWidth; x++)
	    						{
	    							// take the y value
	    							c = (frame[x + y * frameWidth] & 0xff) - 16;
	    							if (c < 0)
	    								c = 0;

	    							// take u, v values when on even position
	    							if ((x & 0x01) == 0)
	    							{
	    								// On even columns the next two chroma bytes are read: the
	    								// first into d, which feeds red and green, and the second
	    								// into e, which feeds blue and green. Odd columns reuse
	    								// them, so one pair covers two pixels.
	    								d = (frame[uvx = uvy++] & 0xff) - 128;
	    								e = (frame[uvx = uvy++] & 0xff) - 128;
	    							}

	    							// calculate RGB values
	    							Ra = 1192 * c;
	    							R = Ra + (1634 * d);
	    							G = Ra - (833 * d) - (400 * e);
	    							B = Ra + (2066 * e);

	    							// clip it
	    							if (R < 0)
	    								R = 0;
	    							else if (R > 262143)
	    								R = 262143;
	    							if (G < 0)
	    								G = 0;
	    							else if (G > 262143)
	    								G = 262143;
	    							if (B < 0)
	    								B = 0;
	    							else if (B > 262143)
	    								B = 262143;

	    							// color output
	    							colors[x + y * frameWidth] = 0xFF000000 | ((R << 6) & 0xff0000) | ((G >> 2) & 0xff00) | ((B >> 10) & 0xff);
	    						}
	    					}

	    					// convert to bitmap
	    					previewBitmap = Bitmap.createBitmap(colors, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
	    				}
	    			}
	    			
					// image scaling if required
	    			if (previewBitmap != null)
	    			{
	    				// scale it to the right size if required
		                if (scale < 1.00d)
		                	previewBitmap = Bitmap.createScaledBitmap(previewBitmap, (int)((double)frameWidth * scale), (int)((double)frameHeight * scale), true);			                
			                       				
		    			// get preference for receiver rotation
		    			int rotationPref = 0;	    			

	   					// The rotation is the sender camera orientation plus the natural rotation
	   					// for the front camera, and minus it for the back camera. Orientation 90
	   					// with natural rotation 0 rotates by 90 degrees; a result of 0 skips the
	   					// extra bitmap.
	   					int rotationPrefSender = AppState.cameraOrientation;
	   							
	    				if (AppState.isFrontCamera)
	    					rotationPref = rotationPrefSender + BabyPhone.naturalRotation;
	    				else 
	    					rotationPref = rotationPrefSender - BabyPhone.naturalRotation;
		    			    				
		    			// rotate the image, but only if required
		    			if (rotationPref != 0)
		    			{
							Matrix rotMatrix = new Matrix();
							rotMatrix.setRotate(rotationPref);
							previewBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), rotMatrix, true);	    		                
		    			}	    		 
	    				
	                	// send it
	    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	            previewBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
	    	            byte[] jpegData = baos.toByteArray();

	    	            // Enqueuing, dropping pendingFrame and setting waiting happen under the
	    	            // monitor and only while running, so once close has cleared running no
	    	            // further frame is sent.
	    	            synchronized (this)
		    			{
	    	            	// still running ? 
	    	            	if (running)
	    	            	{
	    	            		frameSink.enqueueData(jpegData);
	    	            		pendingFrame = null;
	    	            		waiting = true;
	    	            	}
		    			}
	    			}
    			}
	        	
    	        // The wait sits in a loop, so the thread sleeps until the producer clears waiting
    	        // or close clears running, even if wait returns early.
    	        synchronized (this)
    	        {	         
    	            // wait for next data
    	            while (running && waiting)
    	                wait();
    	        }    		
			} 
    		catch (InterruptedException e) 
    		{
				e.printStackTrace();
			}
    	}
    }
}
