/*
 * Plays decoded audio through an 8 kHz mono 16-bit streaming AudioTrack on its own thread. While
 * fewer than 240 ms of samples wait unplayed, each pass takes one frame from the shared jitter
 * buffer under its lock, decodes it with the buffer's codec and writes it. When no frame is ready
 * and the track runs low, it writes silence instead. queue must be set and playing true before
 * start; once playing is cleared, the track and buffer are released.
 */
package com.torvofen;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class AudioPlaybackThread extends Thread {
    /**
     * Total samples the track has accepted; subtracting the playback head gives the samples still
     * queued in the track.
     */
    int samplesWritten;
    AudioJitterBuffer queue;
    AudioTrack track;
    boolean playing;
    int lastWritten;

    @Override
    public final void run() {
        AudioJitterBuffer buffer = queue;
        int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        if (this.track.getState() == AudioTrack.STATE_INITIALIZED) {
            this.track.play();
            short[] samples = new short[160];
            short[] silence = new short[160];
            int writeMark;
            // 240 ms of audio at 8 kHz
            double end = 8000 * 1;
            end = end / 1000 * 240;
            // Target lead in samples: 8000 / 1000 * 240 = 1920, with half of that, 960, as the
            // point below which silence is added.
            int initialDeadline = (int) end;
            while (playing) {
                writeMark = -1;
                int total = samplesWritten - this.track.getPlaybackHeadPosition();
                if (total < initialDeadline) {
                    FifoLock q = buffer.lock;
                    q.lock();
                    // Priming holds playback until 25 frames are buffered; once cleared here, this
                    // loop never sets it again.
                    if (buffer.priming && buffer.writePos - buffer.readPos >= 25)
                        buffer.priming = false;
                    if (buffer.writePos > buffer.readPos && !buffer.released && !buffer.priming) {
                        writeMark = buffer.codec.decode(buffer.frames[buffer.readPos % buffer.capacity],
                                samples,
                                buffer.lengths[buffer.readPos % buffer.capacity]);
                        buffer.lastFrameLength = writeMark;
                        ++buffer.readPos;
                        q.unlock();
                    } else {
                        q.unlock();
                    }
                    if (writeMark > 0) {
                        total = track.write(samples, 0, writeMark);
                        if (total > 0)
                            samplesWritten += total;
                        AppState.lastAudioPlayedTime = System.currentTimeMillis();
                        lastWritten = samplesWritten;
                    } else if (total < initialDeadline / 2) {
                        total = track.write(silence, 0, 160);
                        if (total > 0)
                            samplesWritten += total;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException exception) {
                            exception.printStackTrace();
                        }
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        } else {
            AppState.stopControllerService(false);
            SessionController.postMessage(34, null, false);
            SessionController.postMessage(38, new String[]
                    {AppState.getStringResource(R.string.ALERT_AUDIOPLAYBACK_INIT_FAILED_Title),
                            AppState.getStringResource(R.string.ALERT_AUDIOPLAYBACK_INIT_FAILED_Message)}, true);
        }
        // AudioTrack.stop throws IllegalStateException on a track that failed to initialize; it is
        // ignored so that release still runs.
        try {
            this.track.stop();
        } catch (IllegalStateException illegalStateException) {
        }
        this.track.release();
        buffer.release();
    }

    public AudioPlaybackThread() {}
}
