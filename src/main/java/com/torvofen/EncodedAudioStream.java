/*
 * Socket connection for audio that carries fixed 33-byte encoded frames. On the outgoing side,
 * encodeSamples encodes each sample buffer into the frameQueue ring, and peekData drains up to 20
 * frames into one payload once at least 10 are waiting. On the incoming side, onMessageReceived
 * splits a payload into 33-byte frames and writes them into the playback thread's ring. Both rings
 * drop their oldest frames when full. A frame of any other size stops the service and posts an
 * error alert.
 */
package com.torvofen;

final class EncodedAudioStream extends SocketConnectionThread {
    /**
     * Outgoing ring of encoded frames. It is null before initQueue and after close, and every
     * method checks for that.
     */
    AudioJitterBuffer frameQueue;
    /**
     * Scratch space for one frame copied out of the ring. It must be assigned before peekData runs
     * and must be large enough to hold a frame.
     */
    byte[] frameBuffer;
    /**
     * Staging area for a payload. peekData writes up to 20 frames into it, which is 660 bytes.
     */
    byte[] pendingBytes;
    AudioPlaybackThread playbackThread;

    public EncodedAudioStream(boolean replaceQueued, SessionController owner, int mode, String deviceId, String statusKey) {
        super(replaceQueued, owner, mode, deviceId, statusKey);
    }

    @Override
    final int pendingCount() {
        if (frameQueue != null) {
            return frameQueue.available();
        }
        return -1;
    }

    @Override
    final void enqueueData(byte[] data) {
        // Audio enters only through encodeSamples as short samples, so the base class's byte path
        // is rejected outright.
        throw new RuntimeException("Function messageQueueAddElement should never be called for Audio with byte[] instead of short[]");
    }

    @Override
    final byte[] peekData() {
        int count;
        byte[] result;
        byte[] peekQueue = pendingBytes;
        byte[] frameTmp = frameBuffer;
        AudioJitterBuffer queue = frameQueue;
        // With fewer than 10 frames waiting it returns null, so frames go out in batches instead
        // of one at a time.
        if (queue != null && queue.available() >= 10) {
            count = 0;
            do {
                int len;
                AudioJitterBuffer ab = frameQueue;
                ab.lock.lock();
                // A frame is readable only when the write position is ahead of the read position
                // and the ring was not released. Positions grow without bound and are reduced
                // modulo capacity to find a slot.
                if (ab.writePos > ab.readPos && !ab.released) {
                    int slot = ab.readPos % ab.capacity;
                    ab.lastFrameLength = ab.lengths[slot];
                    System.arraycopy(ab.frames[slot], 0, frameTmp, 0, ab.lastFrameLength);
                    ab.readPos++;
                    ab.lock.unlock();
                    len = ab.lastFrameLength;
                } else {
                    ab.lock.unlock();
                    len = -1;
                }
                if (len > 0) {
                    // Every outgoing frame must be exactly 33 bytes. Any other size stops the
                    // service, posts alert 526 and returns null, so nothing from this batch is
                    // sent.
                    if (len != 33) {
                        AppState.stopControllerService(false);
                        SessionController.postMessage(34, null, false);
                        SessionController.postMessage(38, new String[]{AppState.getStringResource(R.string.ALERT_AUDIO_ERROR_526_Title), AppState.getStringResource(R.string.ALERT_AUDIO_ERROR_526_Message)}, true);
                        return null;
                    }
                    System.arraycopy(frameTmp, 0, peekQueue, count * 33, 33);
                    count++;
                }
            } while (count < 20 && frameQueue.available() > 0);
            // Copied into an array of the exact size, so the caller gets only the filled part of
            // pendingBytes.
            byte[] resultQueue = new byte[(count * 33)];
            System.arraycopy(peekQueue, 0, resultQueue, 0, (count * 33));
            result = resultQueue;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    final void removeData(byte[] available) {
    }

    @Override
    final void initQueue() {
        // Until this runs, encodeSamples and peekData find no queue and do nothing.
        frameQueue = new AudioJitterBuffer(false);
    }

    @Override
    public final void onMessageReceived(byte[] data) {
        // Incoming audio is dropped until startPlaybackThread has created a playback thread.
        if (playbackThread != null && data != null) {
            // A payload that is not a whole number of frames, such as 100 bytes, stops the service
            // and posts alert 527. No part of it is played.
            if (data.length % 33 != 0) {
                AppState.stopControllerService(false);
                SessionController.postMessage(34, null, false);
                SessionController.postMessage(38, new String[]{AppState.getStringResource(R.string.ALERT_AUDIO_ERROR_527_Title), AppState.getStringResource(R.string.ALERT_AUDIO_ERROR_527_Message)}, true);
                return;
            }
            int frameCount = data.length / 33;
            if (frameCount > 0) {
                for (int i = 0; i < frameCount; i++) {
                    byte[] frame = new byte[33];
                    System.arraycopy(data, i * 33, frame, 0, 33);
                    // The field is read again for each frame, so after a restart replaces the
                    // thread the remaining frames go to the new one, and after close they are
                    // dropped.
                    AudioPlaybackThread writer = playbackThread;
                    if (writer != null) {
                        AudioJitterBuffer ab = writer.queue;
                        int capacity = ab.capacity;
                        ab.lock.lock();
                        if (!ab.released) {
                            System.arraycopy(frame, 0, ab.frames[ab.writePos % capacity], 0, 33);
                            ab.lengths[ab.writePos % capacity] = 33;
                            ab.writePos++;
                            // When the ring is full, the read position moves so that capacity − 1
                            // frames stay unread, which drops the oldest. For example, capacity 8,
                            // writePos 10 and readPos 2 give 10 − 2 = 8, so readPos becomes 10 − 7
                            // = 3.
                            if (ab.writePos - ab.readPos >= capacity) {
                                ab.readPos = ab.writePos - (capacity - 1);
                            }
                        }
                        ab.lock.unlock();
                    }
                }
            }
        }
    }

    final void encodeSamples(short[] shortBuffer) {
        AudioJitterBuffer ab = frameQueue;
        if (ab != null) {
            int numSamples = shortBuffer.length;
            int capacity = ab.capacity;
            ab.lock.lock();
            if (!ab.released) {
                // The codec writes straight into the next slot and returns the encoded size. That
                // size becomes the slot's length, which peekData later checks against 33.
                int encodedSize = ab.codec.encode(shortBuffer, 0, ab.frames[ab.writePos % capacity], numSamples);
                ab.lastFrameLength = encodedSize;
                ab.lengths[ab.writePos % capacity] = encodedSize;
                ab.writePos++;
                if (ab.writePos - ab.readPos >= capacity) {
                    ab.readPos = ab.writePos - (capacity - 1);
                }
            }
            ab.lock.unlock();
        }
    }

    final void startPlaybackThread() {
        // A running playback thread is told to stop and is replaced by a new one, never reused.
        if (playbackThread != null) {
            playbackThread.playing = false;
            playbackThread = null;
        }
        AudioPlaybackThread thread = new AudioPlaybackThread();
        thread.playing = true;
        thread.samplesWritten = 0;
        thread.lastWritten = 0;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        thread.queue = new AudioJitterBuffer(true);
        thread.start();
        playbackThread = thread;
    }

    @Override
    final void close() {
        // The base connection closes first. Then playback stops and the outgoing ring is released
        // and cleared, so later encodeSamples calls find no queue and return.
        super.close();
        if (playbackThread != null) {
            playbackThread.playing = false;
            playbackThread = null;
        }
        if (frameQueue != null) {
            frameQueue.release();
            frameQueue = null;
        }
    }
}
