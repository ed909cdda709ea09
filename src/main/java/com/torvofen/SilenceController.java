/*
 * Runs a timed silence. start saves the ringer mode, silences the ringer and the music volume, and
 * launches a SilenceTimerThread that calls stop when time runs out. stop restores the saved mode
 * and the volume, then posts message 21 with -1. A fair reentrant lock guards all state.
 */
package com.torvofen;

import android.media.AudioManager;

import java.util.concurrent.locks.ReentrantLock;

final class SilenceController {

    private static ReentrantLock lock = new ReentrantLock(true);
    private static SilenceTimerThread timer = null;
    /**
     * -999 marks that no mode has been saved yet.
     */
    private static int savedRingerMode = -999;
    private static boolean active = false;
    static boolean isActive() {
        lock.lock();
        try {
            return active;
        } finally {
            lock.unlock();
        }
    }

    static void start(long duration) {
        lock.lock();
        try {
            if(timer != null) {
                // Detaches the old timer; clearing restoreOnExit keeps it from calling stop and
                // ending the new silence.
                timer.restoreOnExit = false;
                timer.running = false;
                timer = null;
            }
            if (!RingerController.isAudioUnavailable()) {
                if(!active) {
                    // Saved only when silence was not already active, so restarting keeps the
                    // original mode.
                    savedRingerMode = RingerController.getRingerMode();
                }
                RingerController.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                RingerController.setVolume( 0.0D, false, false);
            }
            active = true;
            timer = new SilenceTimerThread();
            timer.running = true;
            timer.restoreOnExit = true;
            timer.endTime = (System.currentTimeMillis() + duration);
            timer.start();
        } finally {
            lock.unlock();
        }

    }

    static void stop() {
        lock.lock();
        try {
            if(timer != null) {
                timer.restoreOnExit = false;
                timer.running = false;
                timer = null;
            }
            if (active && !RingerController.isAudioUnavailable()) {
                // Restores the mode only if it is still silent or emulated, so a non-silent mode
                // set elsewhere meanwhile is kept.
                if (RingerController.getRingerMode() == AudioManager.RINGER_MODE_SILENT || RingerController.isRingerOverridden()) {
                    if(savedRingerMode != -999) {
                        RingerController.setRingerMode(savedRingerMode);
                    }
                }
            }
            active = false;
            // active is cleared first because restoreVolume does nothing while isActive returns
            // true.
            RingerController.restoreVolume();
            AppState.queueNoiseThreshold(false);
            AppState.removeMessagesOfType(21);
            SessionController.postMessage(21, -1L, false);
        } finally {
            lock.unlock();
        }
    }


}
