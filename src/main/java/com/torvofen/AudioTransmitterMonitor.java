/*
 * Polls the "audioTransmitter" entry of AppState.linkStatus every 10 ms and posts message 19 each
 * time its equality to 3 flips. The loop runs until running is cleared.
 */
package com.torvofen;

final class AudioTransmitterMonitor extends Thread {

    boolean running;

    AudioTransmitterMonitor() {
        this.running = true;
    }

    @Override
    public final void run() {
        boolean lastActive = false;
        while(running) {
            Integer transmitterState = (Integer)AppState.linkStatus.get("audioTransmitter");
            boolean active = transmitterState != null && transmitterState.intValue() == 3;
            // Only transitions post. A missing entry counts as inactive, and the running check
            // skips posting once stopping has begun.
            if(active != lastActive) {
                if(running) {
                    SessionController.postMessage(19, null, false);
                }
            }
            try {
                Thread.sleep(10L);
            } catch(InterruptedException ignore){
            }
            lastActive = active;
        }

    }
}
