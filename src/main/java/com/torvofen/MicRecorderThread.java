/*
 * Recording thread that opens the microphone at 8000 Hz, mono, 16-bit and hands 160-sample buffers
 * to MicrophoneListeners until running is cleared. Creating the recorder is retried every 500 ms
 * until a deadline. If that fails, the thread posts message 20 when the device has no microphone,
 * and sends a full failure report otherwise. A read error stops the thread and, up to three times
 * in a row, starts a refresh thread. The retry counter goes back to zero each time a buffer is
 * dispatched.
 */
package com.torvofen;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;

final class MicRecorderThread extends Thread {
    /**
     * Volatile because this thread writes it while MicrophoneListeners polls it from another
     * thread.
     */
    volatile boolean finished;
    /**
     * Cleared from outside to stop the loop. run also clears it itself on a read error or a
     * constant first buffer.
     */
    volatile boolean running;
    AudioRecord audioRecord;

    public MicRecorderThread() {
        finished = false;
        running = false;
        audioRecord = null;
    }

    static boolean isMicAvailable() {
        PackageManager packageManager = AppState.packageManager;
        // The KFSOWI model counts as having no microphone, whatever the package manager says. With
        // no package manager, any other model counts as having one.
        if (packageManager != null && !packageManager.hasSystemFeature("android.hardware.microphone") || "KFSOWI".equalsIgnoreCase(Build.MODEL)) {
            return false;
        }
        return true;
    }

    static void reportMicFailure() {
        // The control message is queued, the service stopped and the alerts posted, and only then
        // is audio permission requested again.
        AppState.enqueueCommand("sendControlMessageAudioMicFailed", null);
        AppState.stopControllerService(false);
        SessionController.postMessage(34, null, false);
        SessionController.postMessage(38, new String[]{AppState.getStringResource(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Title), AppState.getStringResource(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Message)}, true);
        AppState.requestRecordAudioPermission(BabyPhone.PERMISSION_REQUEST_RECORD_AUDIO);
    }

    /**
     * Blocks until the buffer is full. Zero-length reads are tolerated for up to 3 seconds without
     * data. With no microphone feature they fail at once as NoMicrophoneException.
     */
    final void readFully(short[] buffer) throws IOException {
        int offset = 0;
        long lastSample = System.currentTimeMillis();
        do {
            // Each read asks only for the remaining part; for example, 160 samples arriving as 100
            // and then 60 fill the buffer in two passes.
            int read = audioRecord.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                throw new IOException("Error reading from Mic");
            } else if (read == 0) {
                if (!isMicAvailable()) {
                    throw new NoMicrophoneException("Device has no microphone");
                } else if (System.currentTimeMillis() - lastSample > 3000) {
                    throw new IOException("Error reading from Mic - not received any data for 3 seconds");
                }
            } else {
                offset += read;
                // The 3-second limit counts from the last successful read, so slow but steady
                // input never times out.
                lastSample = System.currentTimeMillis();
            }
        } while (offset < buffer.length);
    }

    @Override
    public final void run() {
        // Urgent audio priority for this recording thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            // The init deadline is 7 seconds, shortened to 1 second when an AudioSampleForwarder
            // is registered.
            long deadline = System.currentTimeMillis() + 7000;
            if (MicrophoneListeners.hasSampleForwarder()) {
                deadline = System.currentTimeMillis() + 1000;
            }
            while (running && System.currentTimeMillis() < deadline) {
                int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    break;
                }
                // A recorder that failed to initialize is released before the 500 ms wait and the
                // next attempt.
                audioRecord.release();
                audioRecord = null;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Thread.sleep interrupted during mic initialization retry - safe to ignore
                }
            }
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                if (audioRecord != null) {
                    audioRecord.release();
                    audioRecord = null;
                }
                // If the thread was stopped during the attempts, nothing is reported.
                if (running) {
                    if (!isMicAvailable()) {
                        SessionController.postMessage(20, null, false);
                    } else {
                        reportMicFailure();
                    }
                }
            } else {
                audioRecord.startRecording();
                boolean firstBuffer = true;
                // 160 samples at 8000 Hz make 20 ms of audio per dispatch.
                short[] buffer = new short[160];
                while (running) {
                    try {
                        readFully(buffer);
                        if (firstBuffer) {
                            // a constant first buffer on a device without a microphone means no real input
                            short[] sorted = new short[160];
                            System.arraycopy(buffer, 0, sorted, 0, 160);
                            Arrays.sort(sorted);
                            // After sorting, equal first and last values mean every sample in the
                            // buffer is the same.
                            if (sorted[0] == sorted[159] && !isMicAvailable()) {
                                SessionController.postMessage(20, null, false);
                                running = false;
                            }
                            firstBuffer = false;
                        }
                        // Checked again because the first-buffer test may have just cleared
                        // running.
                        if (running) {
                            MicrophoneListeners.dispatch(buffer);
                        }
                    } catch (IOException e) {
                        // Any read error ends this thread; recovery, if any, happens on a new
                        // thread.
                        running = false;
                        try {
                            audioRecord.stop();
                        } catch (IllegalStateException ex) {
                            // AudioRecord.stop() can throw IllegalStateException during shutdown - safe to ignore
                        }
                        audioRecord.release();
                        audioRecord = null;
                        if (e instanceof NoMicrophoneException) {
                            SessionController.postMessage(20, null, false);
                        } else if (MicrophoneListeners.retryCount < 3) {
                            MicrophoneListeners.retryCount += 1;
                            new MicrophoneRefreshThread().start();
                        } else {
                            reportMicFailure();
                        }
                    }
                }
                // Normal stop path, where the recorder is stopped and released. After a read error
                // it is already null here.
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (IllegalStateException e) {
                        // AudioRecord.stop() can throw IllegalStateException during shutdown - safe to ignore
                    }
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        } finally {
            // Set last, even when the thread ends with an exception, because stopRecorder spins
            // until this flag is set.
            finished = true;
        }
    }
}
