/*
 * Reads microphone frames queued by onAudioData, applies the mic boost, and takes each frame's
 * highest positive sample as its peak. Until a boost is known, it calibrates: background peaks for
 * 5 seconds, a beep, tone peaks until 8 seconds, then a multiplier from the two. Once calibrated,
 * it forwards audio to the encoder, reports the rounded level, and calls requestPlayback or
 * stopAudio on the controller after runs of loud or quiet frames. running gates both the callback
 * and the loop.
 */
package com.torvofen;

import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Consumes microphone frames through a 25-slot ring in buffer. onAudioData writes at slot writePos %
 * 25 and run() reads at slot readPos % 25, so writePos minus readPos is the number of unread frames.
 */
final class SoundMonitorThread extends Thread implements AudioSink {
    /**
     * Consecutive frames whose peak ratio exceeded loudThreshold; any quieter frame resets it, and
     * quietCount counts the opposite run.
     */
    int loudCount;
    AudioFrameRing buffer;
    int quietCount;
    /**
     * Compared with the absolute peak ratio, which runs from 0 to about 1.
     */
    double loudThreshold;
    SessionController controller;
    /**
     * Read once into level when run() starts, so later changes do not reach a running loop;
     * rounded levels below it are reported as 0.
     */
    double silenceThreshold;
    /**
     * Frames counted since the last level report, reset to 1 on each report.
     */
    int repeatCount;
    /**
     * A negative value replaces level reports with command 12 at most every 8 seconds. A value of
     * 1 or more spaces reports at least that many frames apart.
     */
    int repeatLimit;
    long lastAlertTime;
    boolean running;
    /**
     * Forces the next level report, and on a quiet frame while connecting in mode 1, a stopAudio
     * call; it is cleared after one calibrated frame.
     */
    boolean resetPending;

    boolean calibrating;
    /**
     * Start of calibration; the beep comes on the first frame after 5000 ms and the result after
     * 8000 ms.
     */
    long calibrationStartTime;
    boolean toneSent;
    /**
     * Time of the last calibration prompt; prompts come at most once a minute.
     */
    long lastCalibrationPromptTime;
    /**
     * Tone-phase peaks, sorted at the end so the 80th percentile serves as the tone level.
     */
    ArrayList toneSamples;
    /**
     * Background peaks from the first 5 seconds; after sorting, the 90th percentile serves as the
     * noise level.
     */
    ArrayList samples;

    public SoundMonitorThread() {
        lastCalibrationPromptTime = 0;
    }

    @Override
    public final void onAudioData(short[] samples)
    {
        // Frames are dropped while running is false.
        if (running) {
            short[] buf = samples.clone();
            AudioFrameRing frames = buffer;
            if (frames != null) {
                int segLength = buf.length;
                FifoLock l = frames.lock;
                l.lock();
                // released is set during shutdown, just before the slot arrays are nulled, so a late
                // callback drops its frame instead of writing into a freed ring.
                if (!frames.released) {
                    System.arraycopy(buf, 0, frames.slots[frames.writePos % 25], 0, segLength);
                    frames.lengths[frames.writePos % 25] = segLength;
                    // When the writer gets 25 frames ahead, the reader is pushed forward so at
                    // most 24 frames stay unread and the oldest are dropped. Example: writePos 40,
                    // readPos 15 gives readPos 16.
                    if (++frames.writePos - frames.readPos >= 25)
                        frames.readPos = frames.writePos - 24;
                }
                l.unlock();
            }
        }
    }

    @Override
    public final void run() {
        // Urgent audio priority for this monitor thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Starts above any r, which is at most about 1, so the first frame that reaches the report
        // check is reported.
        double priorPeak = 2.0;
        double level = silenceThreshold;
        short[] audioBuf = new short[160];
        int cursor;

        while (running) {
            // Stays -1 when no frame was read, which skips processing and sleeps 50 ms.
            cursor = -1;
            short sample;

            AudioFrameRing qbuf = buffer;
            FifoLock qlck = qbuf.lock;
            qlck.lock();
            if (qbuf.writePos > qbuf.readPos && !qbuf.released) {
                qbuf.frameLength = qbuf.lengths[qbuf.readPos % 25];
                System.arraycopy(qbuf.slots[qbuf.readPos % 25], 0, audioBuf, 0, qbuf.frameLength);
                qbuf.readPos++;
                qlck.unlock();
                cursor = qbuf.frameLength;
            } else
                qlck.unlock();

            sample = 0;
            // -1 means the microphone boost has not been calibrated yet
            double realGain = AppState.audioMicBoostMultiplier;
            if (AppState.audioMicBoostMultiplier == -1)
               realGain = 1.0;

            // Scales and clamps each sample to the short range; example: gain 3.0 turns 20000 into
            // 60000, which is stored as 32767. sample ends as the largest positive value, so a
            // frame of only negative samples gives 0.
            for (int i = 0; i < cursor; ++i) {
                double val = realGain * audioBuf[i];
                if (val > Short.MAX_VALUE)
                    audioBuf[i] = Short.MAX_VALUE;
                else if (val < Short.MIN_VALUE)
                    audioBuf[i] = Short.MIN_VALUE;
                else
                    audioBuf[i] = (short) val;

                if (audioBuf[i] > sample)
                    sample = audioBuf[i];
            }

            if (cursor > 0) {
                if (AppState.audioMicBoostMultiplier == -1) {
                    boolean calibrationRequested = AppState.micCalibrationRequested;
                    // Calibration runs only while calibrating is set and no new start is requested.
                    if (!calibrationRequested && calibrating) {
                        // calibration: record the background level, then the level while a tone plays
                        if (toneSent == false) {
                            // Before 5 s each peak goes to samples; the first frame after 5 s
                            // plays the beep instead, and its own peak is not recorded.
                            if (System.currentTimeMillis() - calibrationStartTime > 5000) {
                                // The volume is saved as a fraction of the maximum (6 of 15 gives
                                // 0.4) and restored after the tone, even when the tone failed.
                                double currentVolume = RingerController.getCurrentVolume();
                                currentVolume = 1.0 * currentVolume / RingerController.getMaxVolume();
                                RingerController.setVolume(1.0, false, false);
                                try {
                                    ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                                    tone.startTone(ToneGenerator.TONE_PROP_BEEP);
                                    try {
                                        Thread.sleep(150);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    tone.release();
                                } catch (RuntimeException ex) {
                                    AppState.audioMicBoostMultiplier = -1;
                                    AppState.savePreferences();
                                    AppState.micCalibrationPending = false;
                                    AppState.stopControllerService(false);
                                    SessionController.postMessage(34, null, false);
                                    SessionController.postMessage(38, new String[]{AppState.getStringResource(R.string.ALERT_TONEGENERATOR_INIT_FAILED_Title), AppState.getStringResource(R.string.ALERT_TONEGENERATOR_INIT_FAILED_Message)}, true);
                                }
                                RingerController.setVolume(currentVolume, false, false);
                                toneSent = true;
                            } else
                                samples.add(Integer.valueOf(sample));
                        } else {
                            // Peaks are recorded before the time check, so toneSamples holds at
                            // least one entry when the result is computed.
                            toneSamples.add(Integer.valueOf(sample));
                            if (System.currentTimeMillis() - calibrationStartTime > 8000) {
                                double currentVolume = RingerController.getCurrentVolume();
                                currentVolume = 1.0 * currentVolume / RingerController.getMaxVolume();
                                RingerController.setVolume(1.0, false, false);
                                try {
                                    ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                                    tone.startTone(ToneGenerator.TONE_PROP_ACK);
                                    try {
                                        Thread.sleep(150);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    tone.release();
                                } catch (RuntimeException ex) {
                                    AppState.audioMicBoostMultiplier = -1;
                                    AppState.savePreferences();
                                    AppState.micCalibrationPending = false;
                                    AppState.stopControllerService(false);
                                    SessionController.postMessage(34, null, false);
                                    SessionController.postMessage(38, new String[]{AppState.getStringResource(R.string.ALERT_TONEGENERATOR_INIT_FAILED_Title), AppState.getStringResource(R.string.ALERT_TONEGENERATOR_INIT_FAILED_Message)}, true);
                                }
                                RingerController.setVolume(currentVolume, false, false);
                                Collections.sort(toneSamples);
                                Collections.sort(samples);
                                // Percentile indices; example: 30 tone peaks use index 24 and 50
                                // background peaks use index 45.
                                int toneReference = (int) toneSamples.get(8 * toneSamples.size() / 10);
                                int referenceSamples = (int) samples.get(9 * samples.size() / 10);
                                int result;
                                double boostMultiplier;

                                // Result 0 means the tone level exceeded twice the background, 1
                                // that it did not, and 2 that both were 0 or both 1. A zero
                                // background with a nonzero tone divides to infinity and counts as
                                // 0.
                                result = ((1.0 * toneReference) / referenceSamples) > 2 ? 0 : 1;

                                if (toneReference == 0 && referenceSamples == 0) {
                                    result = 2;
                                }
                                if (toneReference == 1 && referenceSamples == 1) {
                                    result = 2;
                                }
                                if (result == 0) {
                                    // Scales the tone level to 16384, half of full scale; example:
                                    // toneReference 4096 gives a multiplier of 4.0.
                                    boostMultiplier = Math.abs(-16384 / (1.0 * toneReference));
                                    if (boostMultiplier > 0) {
                                        AppState.audioMicBoostMultiplier = boostMultiplier;
                                        AppState.savePreferences();
                                    }
                                }
                                calibrating = false;
                                SessionController.postMessage(13, result, false);

                            }
                        }
                    } else if (calibrationRequested) {
                        // A request starts calibration with fresh lists and start time, and
                        // restarts it if one is already running.
                        AppState.micCalibrationRequested = false;
                        calibrating = true;
                        toneSent = false;
                        calibrationStartTime = System.currentTimeMillis();
                        toneSamples = new ArrayList<Integer>();
                        samples = new ArrayList<Integer>();
                    } else if (System.currentTimeMillis() - lastCalibrationPromptTime > 60000L &&
                            !AppState.micCalibrationPending) {
                        // Prompts only in the main session, when no calibration is pending and the
                        // controlTransmitter count is at least 2; any queued message 12 is removed
                        // before a new one is posted.
                        int acceptSize = 2;
                        Integer existingEntries = (Integer) AppState.linkStatus.get("controlTransmitter");
                        if (AppState.isInMainSession == true && existingEntries != null && existingEntries >= acceptSize) {
                            AppState.removeMessagesOfType(12);
                            SessionController.postMessage(12, null, false);
                            lastCalibrationPromptTime = System.currentTimeMillis();
                        }
                    }
                } else {
                    EncodedAudioStream stream;
                    if (this.controller != null &&
                            (stream = this.controller.audioConnection) != null) {
                        // Audio goes to the encoder unless the controller is in mode 3.
                        if (this.controller.mode != 3) {
                            stream.encodeSamples(audioBuf);
                        }
                    }
                    // sample is never negative, so ratio lies between about -1 and 0; example:
                    // peak 16384 gives -0.5, then r 0.5 after rounding to two places.
                    double ratio = (double) sample / Short.MIN_VALUE;  // scale peak by the short range
                    double r = Math.round(Math.abs(ratio) * 100) / 100.0;
                    if (r < level)
                        r = 0.0;  // reject low signal
                    AppState.setRecentLevel(r);
                    if (repeatLimit < 0) {
                        if (System.currentTimeMillis() - lastAlertTime > 8000L) {
                            controller.sendControlCommand(12, true);
                            lastAlertTime = System.currentTimeMillis();
                        }
                    } else {
                        // Once the count reaches repeatLimit, a report goes out in three cases: r
                        // is above level and differs from the last report by more than 0.05, r
                        // fell below it, or a reset is pending. Queued a_ messages are removed
                        // first, so only the newest level waits.
                        if (repeatCount < repeatLimit && !resetPending) {
                            repeatCount++;
                        } else if ((r > level && Math.abs(r - priorPeak) > 0.05) || (r < priorPeak) || resetPending) {
                            controller.removeQueuedMessages("a_", true);
                            controller.sendRaw("a_" + r);
                            repeatCount = 1;
                            priorPeak = r;
                        }
                    }
                    // Uses the unrounded ratio rather than r.
                    if (Math.abs(ratio) > loudThreshold) {
                        loudCount++;
                        quietCount = 0;
                    } else {
                        loudCount = 0;
                        quietCount++;
                    }
                    if (resetPending) {
                        if (quietCount > 0 &&
                                this.controller.connecting &&
                                this.controller.mode == 1)
                            this.controller.stopAudio(true);
                        resetPending = false;
                    }
                    // Six loud frames in a row call requestPlayback when not connecting; 201 quiet
                    // frames in a row call stopAudio while connecting in mode 1.
                    if (loudCount > 5 && !controller.connecting)
                        this.controller.requestPlayback();
                    if (quietCount > 200 &&
                            this.controller.connecting &&
                            this.controller.mode == 1)
                        this.controller.stopAudio(true);
                }
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Unregistering first stops new callbacks. released is then set under the lock so a callback
        // already running cannot write after the arrays are nulled.
        MicrophoneListeners.unregister(this);
        this.controller = null;
        AudioFrameRing frames = buffer;
        if (frames != null) {
            FifoLock l = frames.lock;
            l.lock();
            frames.released = true;

            for (int q = 0; q < 25; ++q)
                frames.slots[q] = null;

            frames.slots = null;
            frames.lengths = null;
            l.unlock();
            buffer = null;
        }
    }
}
