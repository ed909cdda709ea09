/*
 * Wraps an OutputStream and records the wall-clock time of the last successful write; the time is
 * 0 until the first write. Close and flush pass straight through and don't touch the time.
 */
package com.torvofen;

import java.io.IOException;
import java.io.OutputStream;

final class TrackedOutputStream {
    private OutputStream out;
    long lastWriteTime;

    TrackedOutputStream(OutputStream out) {
        this.out = out;
        this.lastWriteTime = 0L;
    }

    public final void closeStream() throws IOException { out.close(); }
    public final void flushStream() throws IOException { out.flush(); }

    public final void writeBytes(byte bytes[]) throws IOException {
        out.write(bytes);
        // Updated only after write returns, so a write that throws leaves the previous time in
        // place.
        lastWriteTime = System.currentTimeMillis();
    }
}
