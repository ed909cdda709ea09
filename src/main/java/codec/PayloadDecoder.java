/*
 * Decodes a reply field through Base64Codec and turns its InvalidBase64Exception into
 * PayloadDecodeException with the same message, so callers deal with a single exception type.
 */
package codec;

/**
 * Decodes one '_'-separated field of a server reply: standard Base64, as Base64Codec writes it.
 */
public final class PayloadDecoder {
    private PayloadDecoder() {
    }

    public static byte[] decode(String field) throws PayloadDecodeException {
        try {
            return Base64Codec.decode(field);
        } catch (InvalidBase64Exception e) {
            throw new PayloadDecodeException(e.getMessage());
        }
    }
}
