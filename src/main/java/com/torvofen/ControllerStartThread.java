package com.torvofen;

final class ControllerStartThread extends Thread {
    public ControllerStartThread() {
    }

    @Override
    public final void run() {
        // Runs the refresh off the caller's thread.
        MicrophoneListeners.refresh();
    }
}
