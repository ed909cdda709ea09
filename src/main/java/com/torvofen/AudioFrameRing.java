/*
 * Plain holder of ring-buffer state for microphone frames with no behaviour of its own, so users
 * must keep the fields consistent under the lock.
 */
package com.torvofen;

/**
 * Ring of microphone frames under a FifoLock: the slots, their lengths, the read and write
 * positions and the length of the frame read last.
 */
final class AudioFrameRing {
    public AudioFrameRing() {
    }

    int frameLength;
    int[] lengths;
    short[][] slots;
    int readPos;
    int writePos;
    boolean released;
    FifoLock lock;
}
