/*
 * Bundles a CopiedBytes header, an int code and a byte array into one payload, without checking
 * any of them.
 */
package app.payload;

import protocol.Payload;

public final class ResponsePayload implements Payload {
    private byte[] data;
    private int code;
    private CopiedBytes header;

    public ResponsePayload(CopiedBytes header, int code, byte[] data) {
        this.header = header;
        // Unlike Envelope, data is kept by reference, not copied.
        this.data = data;
        this.code = code;
    }

    public final CopiedBytes getHeader() {
        return header;
    }

    public final int getCode() {
        return code;
    }

    public final byte[] getData() {
        return data;
    }
}
