/*
 * Counts down to endTime, posting the remaining milliseconds as message 21 every 500 ms and
 * replacing the previous post. On expiry it calls SilenceController.stop, unless the controller
 * detached it.
 */
package com.torvofen;

final class SilenceTimerThread extends Thread {
    long endTime;
    volatile boolean running;
    volatile boolean restoreOnExit;

    public SilenceTimerThread() {
    }

    @Override
    public final void run() {
        while(running) {
            long timeLeft = endTime - System.currentTimeMillis();
            if(timeLeft > 0L) {
                AppState.removeMessagesOfType(21);
                SessionController.postMessage(21, timeLeft, false);
                try {
                    Thread.sleep(500L);
                } catch(InterruptedException ignore){
                }
            } else {
                running = false;
            }
        }

        // Detached timers have restoreOnExit cleared, so only the current timer ends the silence.
        if(restoreOnExit) {
            SilenceController.stop();
        }
    }
}
