/*
 * Static wrapper around the AudioManager and NotificationManager given to init, managing the
 * ringer mode and the music stream volume. When policy access is missing on API 24 and later, the
 * ringer mode is not set; instead, silence is emulated by muting the alarm, notification, ring and
 * system streams, and ringerOverridden is raised. Volumes are passed as fractions of maxVolume,
 * snapped, and the resulting stream index is remembered in lastVolume for restoreVolume.
 * getRingerMode and getCurrentVolume use audioManager unchecked, so init must have supplied one
 * first.
 */
package com.torvofen;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;

import java.util.concurrent.locks.ReentrantLock;

public final class RingerController {
    private static AudioManager audioManager = null;
    private static NotificationManager notificationManager;
    /**
     * Fair lock held across the ToneGenerator sequence in setVolume, so concurrent calls never
     * share toneGenerator.
     */
    private static ReentrantLock lock = new ReentrantLock(true);
    private static ToneGenerator toneGenerator;
    /**
     * A stream index, not a fraction; written by setVolume when correctVolume is set and read by
     * restoreVolume.
     */
    private static int lastVolume;
    private static boolean ringerOverridden = false;
    /**
     * The last mode requested through setRingerMode, reapplied by restoreRinger.
     */
    private static int ringerMode;
    /**
     * Maximum index of STREAM_MUSIC, cached by init; it is 0 until then.
     */
    static int maxVolume;

    static int getRingerMode() {
        return audioManager.getRingerMode();
    }

    public static int getCurrentVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    static boolean isAudioUnavailable() {
        return audioManager == null;
    }

    static boolean isRingerOverridden() {
        return ringerOverridden;
    }

    static void setRingerMode(int ringerMode) {
        // Without both managers the request is ignored and ringerMode is not recorded.
        if(audioManager != null && notificationManager != null) {
            RingerController.ringerMode = ringerMode;
            // On API 24 and later without notification policy access, SILENT mutes four streams
            // and any other mode unmutes them. Message 62 is posted only on this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                ringerOverridden = true;
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    if (audioManager != null) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    unmuteAllStreams();
                }

                SessionController.postMessage(62, null, false);
            } else {
                audioManager.setRingerMode(ringerMode);
                // The direct path clears the override flag, so stop logic in SilenceController no
                // longer treats the mode as emulated.
                ringerOverridden = false;
            }
        }
    }

    /**
     * Null arguments leave any previously stored manager in place.
     */
    static void init(AudioManager audioManager, NotificationManager notificationManager) {
        if(audioManager != null) {
            RingerController.audioManager = audioManager;
            RingerController.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        if(notificationManager != null) {
            RingerController.notificationManager = notificationManager;
        }
    }

    /**
     * Unmutes first, then reapplies the recorded mode, which mutes again if that mode was SILENT
     * on the emulated path.
     */
    static void restoreRinger() {
        unmuteAllStreams();
        setRingerMode(RingerController.ringerMode);
    }

    static void unmuteAllStreams() {
        if (audioManager != null) {
            try {
                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
            } catch (Exception ex) {
            }
        }
    }

    public static int getMaxVolume() {
        return maxVolume;
    }

    static int getLastVolume() {
        return lastVolume;
    }

    static void setLastVolume(int lastVolume) {
        RingerController.lastVolume = lastVolume;
    }

    static void restoreVolume() {
        // Skipped while silence is active, for senders, or outside the main session. For example,
        // lastVolume 9 with max 15 gives 0.6, which setVolume turns back into index 9.
        if (audioManager != null && !SilenceController.isActive() && !AppState.isSender && AppState.isInMainSession) {
            setVolume((double) lastVolume / maxVolume, false, false);
        }

    }

    static void setVolume(double volume, boolean showUi, boolean correctVolume) {
        if (audioManager != null) {
            // Clamps and snaps the fraction: above 1 becomes 1; values between 0.1 and 0.2 become
            // 0.2; 0.1 or less (including negatives) becomes 0. For example, 0.15 with max 15
            // becomes 0.2, which rounds to index 3.
            if (volume > 1.0D) {
                volume = 1.0D;
            }

            if (volume < 0.2D) {
                if (volume > 0.1D) {
                    volume = 0.2D;
                } else {
                    volume = 0.0D;
                }
            }

            int newVolume = (int) Math.round(volume * maxVolume);
            int currentVolume = getCurrentVolume();
            // An unchanged index skips everything below, including the preference save and the
            // noise-threshold update.
            if(newVolume != currentVolume) {
                // On isQnxRim the lock is held from the tone start, through the volume change and
                // a 50 ms pause, until the generator is released.
                if (AppState.isQnxRim()) {
                    lock.lock();

                    try {
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 1);
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_CONFIRM);
                    } catch (RuntimeException e) {

                    }
                }

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, showUi ? AudioManager.FLAG_SHOW_UI : 0);

                if (AppState.isQnxRim()) {

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {

                    }

                    if(toneGenerator != null) {
                        try {
                            toneGenerator.release();
                        }catch(RuntimeException ex) {}
                        toneGenerator = null;
                    }

                    lock.unlock();
                }

                if (correctVolume && !AppState.isSender && AppState.isInMainSession) {
                    int oldLastVolume = lastVolume;
                    // Reads back the index the system actually applied, which may differ from
                    // newVolume, and saves preferences only if it changed.
                    lastVolume = getCurrentVolume();
                    if(lastVolume != oldLastVolume) {
                        AppState.savePreferences();
                    }
                }

                // Crossing zero in either direction queues a noise-threshold update.
                if (currentVolume == 0 && newVolume != 0 || currentVolume != 0 && newVolume == 0) {
                    AppState.queueNoiseThreshold(true);
                }

            }
        }
    }
}
