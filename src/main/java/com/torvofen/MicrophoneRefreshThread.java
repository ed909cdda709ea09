/*
 * Thread whose only job is to call MicrophoneListeners.refresh once and end.
 */
package com.torvofen;

final class MicrophoneRefreshThread extends Thread {
    public MicrophoneRefreshThread() {
    }

    @Override
    public final void run() {
        // Runs the refresh off the caller's thread.
        MicrophoneListeners.refresh();
    }
}
