/*
 * Holds a fixed set of 160-byte frame slots with a length per slot, plus an AudioCodec and a
 * FifoLock that guards the positions and the teardown. available() reports writePos minus readPos.
 * release() frees the arrays and closes the codec, and only the first call does this work.
 */
package com.torvofen;

final class AudioJitterBuffer {
    byte[][] frames;
    int[] lengths;
    int readPos = 0;
    int writePos = 0;
    int capacity = 25;
    int lastFrameLength;
    AudioCodec codec;
    boolean priming;
    boolean released = false;
    FifoLock lock;

    public AudioJitterBuffer(boolean priming) {
        if (priming) {
            // In priming mode the buffer has 50 slots, so the 25-frame wait in available() fills
            // at most half of them.
            capacity = 50;
        }
        this.priming = priming;
        frames = new byte[capacity][160];
        lengths = new int[capacity];
        codec = new AudioCodec();
        lock = new FifoLock();
    }

    final public void release() {
        lock.lock();
        if (!released) {
            if (frames != null) {
                for (int n = 0; n < capacity; n++) {
                    frames[n] = null;
                }
            }
            frames = null;
            lengths = null;
            codec.close();
        }
        released = true;
        lock.unlock();
    }

    final public int available() {
        int available = 0;
        lock.lock();
        available = writePos - readPos;
        lock.unlock();
        // While priming, fewer than 25 buffered frames read as 0, and the first call that sees 25
        // or more clears priming for good. For example, 24 returns 0 and 25 returns 25.
        if(priming){
            if(available < 25){
                return 0;
            }
            priming = false;
        }
        return available;
    }
}
