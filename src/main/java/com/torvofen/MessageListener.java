/*
 * Declares callbacks for single bytes, read progress, blocks, messages and the stream closing.
 */
package com.torvofen;

interface MessageListener
{	
	void onByteReceived(byte b);
	
	void onProgress();
	
	void onBlockReceived(byte[] array);
	
	void onMessageReceived(byte[] message);
	
	void onStreamClosed();
}
