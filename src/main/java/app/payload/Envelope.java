/*
 * Pairs a full copy of a byte array with CopiedBytes metadata; the metadata is kept by reference.
 */
package app.payload;

import protocol.Payload;

public final class Envelope implements Payload {
    private byte[] data;
    private CopiedBytes meta;

    public Envelope(CopiedBytes meta, byte[] source) {
        this.data = new byte[source.length];
        this.meta = meta;
        // Later writes to source do not affect this copy.
        System.arraycopy(source, 0, this.data, 0, this.data.length);
    }

    public final byte[] getData() {
        return this.data;
    }

    public final Payload getMeta() {
        return this.meta;
    }
}
