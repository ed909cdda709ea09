/*
 * Checked exception carrying only a message, raised when a reply field cannot be decoded.
 */
package codec;

/**
 * Thrown by PayloadDecoder.decode for a reply field that is not standard Base64.
 */
public class PayloadDecodeException extends Exception {
    public PayloadDecodeException(String message) {
        super(message);
    }
}
