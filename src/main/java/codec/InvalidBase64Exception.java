/*
 * Checked exception carrying only a message, raised when decoding text that fails the Base64
 * checks.
 */
package codec;

/**
 * Thrown by Base64Codec.decode for text that is not standard Base64.
 */
public class InvalidBase64Exception extends Exception {
    public InvalidBase64Exception(String message) {
        super(message);
    }
}
