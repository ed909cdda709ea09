/*
 * Background loop that drives an AudioView from the recent audio level until running is cleared.
 * On a receiver (not isSender), it keeps a ring of 30 loud-or-quiet samples and compares their
 * loud share with 0.4. It posts message 14 when a loud phase begins and 15 when it ends. On every
 * pass it clamps the level into the view's fillFraction and copies the audioTransmitter link
 * status into stateColorMode, invalidating the view only on change. It polls every 125 ms as
 * sender and every 500 ms otherwise.
 */
package com.torvofen;

/*
 * Audio monitor thread to update the audio level view
 */
final class AudioMonitorThread extends Thread {
    final AudioView view;
    /**
     * Cleared from outside to end run; it is checked once per pass, so the thread exits within one
     * sleep period.
     */
    boolean running = true;
    /**
     * Ring of the last 30 receiver samples; true means the level exceeded audioOnsetThreshold. At
     * 500 ms per pass it spans about 15 s.
     */
    boolean[] levelSamples = new boolean[30];
    int sampleIndex = 0;
    /**
     * True from posting 14 until posting 15, so each loud phase yields exactly one 14, followed
     * later by one 15.
     */
    boolean alarmSent = false;

    AudioMonitorThread(AudioView view) {
        this.view = view;

    }

    @Override
    public final void run() {
        AudioView audioView = this.view;

        double fillFraction;
        int i, j, previousMode;

        // clear buffer of audio levels
        for (i = 0; i < levelSamples.length; ++i) {
            levelSamples[i] = false;
        }


        while (this.running) {
            try {
                if (!AppState.isSender) {
                    if (sampleIndex >= levelSamples.length) {
                        sampleIndex = 0;
                    }

                    if (AppState.isProgressDialogShown()) {
                        // While a progress dialog is shown, samples count as quiet, so a long
                        // dialog drains the ring and can end a loud phase.
                        levelSamples[sampleIndex] = false;
                    } else {
                        levelSamples[sampleIndex] = (AppState
                                .getRecentLevel() > AppState.audioOnsetThreshold);
                    }

                    ++sampleIndex;

                    // share of loud samples in the buffer
                    for (i = j = 0; i < levelSamples.length; ++i) {
                        if (levelSamples[i]) {
                            ++j;
                        }
                    }
                    // Example: 13 loud samples of 30 give 0.433, which is above 0.4; 12 give
                    // exactly 0.4, which counts as quiet.
                    fillFraction = j * 1.0 / levelSamples.length;

                    if (fillFraction > 0.4) {
                        // Also needs more than 15 s since lastAudioPlayedTime. alarmSent sends message
                        // 14 once per loud phase, and sends 15 only after a 14.
                        if (System.currentTimeMillis() - AppState.lastAudioPlayedTime > 15000L) {
                            if(alarmSent == false)
                            {
                                AppState.removeMessagesOfType(14);
                                SessionController.postMessage(14, null, true);
                                alarmSent = true;
                            }
                        }
                    } else {
                        if(alarmSent)
                        {
                            AppState.removeMessagesOfType(15);
                            SessionController.postMessage(15, null, false);
                            alarmSent = false;
                        }
                    }
                }

                // fillFraction is reused here for the displayed level. It is independent of the
                // loud share computed above and runs for sender and receiver alike.
                if ((fillFraction = AppState.getRecentLevel()) < 0.0)
                    fillFraction = 0.0;
                if (fillFraction > 1.0)
                    fillFraction = 1.0;
                if (audioView.fillFraction != fillFraction) {
                    audioView.fillFraction = fillFraction;
                    audioView.postInvalidate();
                }

                Integer st = (Integer) AppState.linkStatus.get("audioTransmitter");
                if (st != null) {
                    i = st.intValue();
                    previousMode = audioView.stateColorMode;

                    // Statuses outside 0..3 are ignored and the previous color mode is kept.
                    if (i >= 0 && i <= 3)
                        audioView.stateColorMode = i;

                    if (previousMode != audioView.stateColorMode) {
                        audioView.postInvalidate();
                    }
                }

                if (AppState.isSender) {
                    Thread.sleep(125);
                } else {
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short; the loop keeps running until running is
                // false.
                e.printStackTrace();
            }
        }
    }
}
