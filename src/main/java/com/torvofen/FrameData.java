package com.torvofen;

/**
 * Plain frame data holder: size, palette, pixel rows and a FifoLock.
 */
final class FrameData {
    public FrameData() {
    }

    int count;
    int[] palette;
    short[][] pixels;
    int width;
    int height;
    boolean dirty;
    FifoLock lock;
}
