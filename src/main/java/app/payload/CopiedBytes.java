/*
 * Holds a private copy of the first length bytes of a source array.
 */
package app.payload;

import protocol.Payload;

public final class CopiedBytes implements Payload {
    private byte[] data;

    public CopiedBytes(byte[] source, int length) {
        this.data = new byte[length];
        // Throws if length is negative or greater than source.length.
        System.arraycopy(source, 0, this.data, 0, length);
    }

    public final byte[] getData() {
        return this.data;
    }
}
