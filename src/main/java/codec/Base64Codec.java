/*
 * Converts between bytes and standard Base64 text. The text's form is checked before decoding, so
 * malformed input raises InvalidBase64Exception instead of being partly decoded.
 */
package codec;

import android.util.Base64;

/**
 * Standard Base64 (alphabet A-Z a-z 0-9 + /, '=' padding, no line breaks). The output never holds
 * '_', which separates the fields of a server command. android.util.Base64 is used because
 * java.util.Base64 only exists from API 26, and minSdk is 21.
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws InvalidBase64Exception {
        // android.util.Base64 skips characters outside the alphabet, so the form is checked first.
        if (text.length() % 4 != 0 || !text.matches("[A-Za-z0-9+/]*={0,2}")) {
            // Example: a 5-character text fails the length test, and "ab=c" fails the pattern
            // because '=' may only come at the end, at most twice.
            throw new InvalidBase64Exception("not standard Base64");
        }
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Any error the platform decoder still reports is rethrown as the checked exception,
            // keeping its message.
            throw new InvalidBase64Exception(e.getMessage());
        }
    }
}
