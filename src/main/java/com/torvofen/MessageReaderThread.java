/*
 * Reads framed records from an input stream on its own thread, started by the constructor, and
 * hands them to a SocketConnectionThread. Each record starts with one type byte. Types 0, 10, 100
 * and 101 are followed by a four-byte length and a payload, and any other byte is delivered alone.
 * Types 10 and 101 are decrypted by a lazily created EncryptionKeys; 0 and 10 go to
 * onMessageReceived, while 100 and 101 go to onBlockReceived. The first IOException ends the loop,
 * and then onStreamClosed is called once.
 */
package com.torvofen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import crypto.EncryptionKeys;

final class MessageReaderThread extends Thread 
{
	InputStream input;
	byte[] message;
	byte[] header;
	byte[] typeByte;
	ByteBuffer headerBuffer;
    boolean running = true;
	EncryptionKeys decoder = null;
	SocketConnectionThread handler;
	    
	MessageReaderThread(InputStream input, SocketConnectionThread handler) 
	{
		this.input = input;
		this.handler = handler;

		header = new byte[4]; // A byte is 8 bits so header is 32 bits
		headerBuffer = ByteBuffer.allocate(4);
		
		typeByte = new byte[1];
		// The thread starts last, so run already sees input, handler and the preallocated header
		// buffers.
		start();
	}

	// reads until the buffer is full or the thread is stopped
	final void readFully(byte[] buffer) throws IOException 
	{
		int length = buffer.length;
		int position = 0;

		try 
        {
			do 
			{
				int result = input.read(buffer, position, (length - position));
				if (result == -1)
					throw new IOException("Receiver InputStream closed");

				position += result;
                handler.onProgress();
			} 
			while (position < length && running);
		} 
        catch (NullPointerException e) 
        {
			// A null input stream shows up as a NullPointerException, which is turned into an
			// IOException so that run stops the same way as on a closed stream.
			throw new IOException("Receiver InputStream closed due to NullPointerException");
		}
	}

	// reads a message of the given length, growing the buffer as data arrives
	private byte[] readMessage(int length) throws IOException
	{
		// A negative length, which is any header with its top bit set, is rejected before anything
		// is allocated.
		if (length < 0)
			throw new IOException("Invalid message length: " + length);

		// The buffer starts at no more than 65536 bytes and doubles, capped at length, only when
		// it is full, so a large header does not allocate everything up front; for length 200000
		// it grows to 131072 and then to 200000.
		byte[] buffer = new byte[Math.min(length, 65536)];
		int position = 0;

		try
		{
			do
			{
				if (position == buffer.length && position < length)
					buffer = Arrays.copyOf(buffer, (int) Math.min(length, buffer.length * 2L));

				int result = input.read(buffer, position, (buffer.length - position));
				if (result == -1)
					throw new IOException("Receiver InputStream closed");

				position += result;
				handler.onProgress();
			}
			while (position < length && running);
		}
		catch (NullPointerException e)
		{
			throw new IOException("Receiver InputStream closed due to NullPointerException");
		}

		// Growth is capped at length, so a completed loop returns an array of exactly length
		// bytes; length 0 yields an empty array after one zero-length read.
		return buffer;
	}

	@Override
	public final void run() 
	{		
		byte[] xheader = header;
	    ByteBuffer xheaderBuffer = headerBuffer;
		byte[] xtypeByte = typeByte;
				
	    // loop
		while (running) 
		{
			try 
			{
                // retrieve type
				readFully(xtypeByte);
                byte type = xtypeByte[0];

                // any other type is passed on as a single command byte
                if (type != 0 && type != 10 && type != 100 && type != 101)
                {
                	handler.onByteReceived(type);
                	continue;
                }
                
				// retrieve size
				readFully(xheader);
				// The header is copied into the ByteBuffer and read at index 0 in its default
				// big-endian order, so bytes 00 00 01 00 give a length of 256.
				xheaderBuffer.clear();
				xheaderBuffer.put(xheader);
                
				// retrieve data
				message = readMessage(xheaderBuffer.getInt(0));				
				
				// handle the message as command            
				switch (xtypeByte[0])
				{
					// plain
					case 0:
					{
						// On the receiving side a plain message switches the shared encryption
						// mode to 0. On the sender, plain messages are delivered only while the
						// mode is already 0.
						if (AppState.isSender == false)
							EncryptionKeys.setMode(0);

						if (EncryptionKeys.getMode() == 0)
							handler.onMessageReceived(message);
					}
					break;
					
					// encrypted message
					case 10:
					{			
						// An encrypted message likewise switches a receiver to mode 1. The decoder
						// is built on first use and reused for every later encrypted record.
						if (AppState.isSender == false)
							EncryptionKeys.setMode(1);
																
						if (decoder == null)
							decoder = new EncryptionKeys(handler);
						
						message = decoder.decrypt(message);						
						handler.onMessageReceived(message);		
					}
					break;					
					
					// plain block
					case 100:					
						handler.onBlockReceived(message);	
					break;
					
					// encrypted block
					case 101:
					{						
						if (decoder == null)
							decoder = new EncryptionKeys(handler);
						
						message = decoder.decrypt(message);						
						handler.onBlockReceived(message);	
					}
					break;
				}

			}
			catch (IOException e) 
			{
				// disable immediately
				running = false;
				// The exception only clears running; the while test then exits, and onStreamClosed
				// below is reached.
				e.printStackTrace();
			}
		}
		
		
		if (handler != null)
			handler.onStreamClosed();
	}
}
