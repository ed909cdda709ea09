package com.torvofen;

final class AudioTransmitterMonitor extends Thread {

    boolean running;

    AudioTransmitterMonitor() {
        this.running = true;
    }

    @Override
    public final void run() {
        boolean lastIsProcessingCall = false;
        while(running) {
            Integer callState = (Integer)AppState.linkStatus.get("audioTransmitter");
            // Polls the cached "audioTransmitter" value every 10 ms. Message 19 is posted whenever
            // the "equals 3" state flips, in either direction.
            boolean active = callState != null && callState.intValue() == 3;
            if(active != lastIsProcessingCall) {
                if(running) {
                    SessionController.postMessage(19, null, false);
                }
            }
            try {
                Thread.sleep(10L);
            } catch(InterruptedException ignore){
            }
            lastIsProcessingCall = active;
        }

    }
}
