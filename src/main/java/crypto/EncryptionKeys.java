/*
 * Holds the shared encryption state in static fields, written under the class lock, while each
 * link owns an instance with its own Cipher. setPassword turns a password into a key: the receiver
 * uses it at once, and the sender only after activate. finishSetup then clears the pending key and
 * saves. getState tells the links whether to hold, encrypt or send plain. decrypt moves the
 * receiver between failing and recovered, posting 42 or 43 once per change.
 */
package crypto;

import android.util.Base64;

import com.torvofen.AppState;
import com.torvofen.SessionController;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption of the peer data between sender and receiver (frame type 10).
 *
 * The key is made from a password of at least 8 characters with PBKDF2 and a fixed salt, so the
 * same password gives the same key on both devices. Each data frame is sealed with AES-GCM as
 * IV (12 bytes) + ciphertext + tag (16 bytes); a frame changed on the way does not decrypt.
 *
 * The static part holds the key of this device (stored as "keyTransmitterEncryption") and the
 * state of the session. The sender encrypts whenever it has a key and then takes only encrypted
 * frames. The receiver follows what the sender sends: plain frames set mode 0, encrypted ones mode
 * 1. While the receiver cannot decrypt the sender's frames, it holds its own data and asks for the
 * password (message 42); once frames decrypt again, or the sender sends plain, it closes those
 * dialogs (message 43). One instance per link does the encryption or decryption of that link.
 */
public final class EncryptionKeys {

    /**
     * Changing the salt, iteration count or key size changes every derived key, so devices built
     * with different values cannot decrypt each other.
     */
    private static final byte[] SALT = "com.torvofen.end-to-end-encryption".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    /**
     * A 12-byte IV and a 16-byte tag grow each frame by 28 bytes; for example, 100 bytes of data
     * become 128.
     */
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    /** Stored key of this device (Base64), or null when encryption is off. */
    private static volatile String transmitterKey;

    /** Key in use, made from {@link #transmitterKey}. */
    private static volatile SecretKey key;

    /** Key of the password being set up, until {@link #finishSetup()}. */
    private static volatile SecretKey newKey;

    /** Sender: 1 while it has a key. Receiver: what the sender sends, 0 plain, 1 encrypted, -1 not known yet. */
    private static volatile int mode = -1;

    /** Receiver: the sender's frames do not decrypt with this device's key (or there is none). */
    private static volatile boolean failed;

    /**
     * A new random IV is drawn from this shared generator for every frame.
     */
    private static final SecureRandom random = new SecureRandom();

    /** The link this instance works for. */
    final Thread link;

    /**
     * Created on first use and reused for every later frame of this instance.
     */
    private Cipher cipher;

    public EncryptionKeys(Thread link) {
        this.link = link;
    }

    // -------------------------------------------------------------------------
    // Key and set-up
    // -------------------------------------------------------------------------

    /**
     * Loads the stored key and sets the sender's state; runs before every session and after each
     * main screen is built. The receiver keeps what it saw of the sender until {@link #reset()}.
     */
    public static synchronized void initialize() {
        // A null or empty stored key gives a null key, so encryption is off; stored text that is
        // not Base64 also gives null.
        key = keyFromString(transmitterKey);
        if (AppState.isSender) {
            mode = key != null ? 1 : 0;
        }
    }

    public static String getTransmitterKey() {
        return transmitterKey;
    }

    /** Sets the stored key (from the preferences); {@link #initialize()} puts it in use. */
    public static void setTransmitterKey(String storedKey) {
        // Does not touch the key in use; until initialize runs, hasPassword and encrypt still use
        // the previous key.
        transmitterKey = storedKey;
    }

    /** Sets the key in use and the stored key; null turns encryption off. */
    public static synchronized void setKey(SecretKey newKeyInUse) {
        key = newKeyInUse;
        // Storing the raw key bytes as Base64 lets initialize rebuild the same key later without
        // the password.
        transmitterKey = newKeyInUse != null ? Base64.encodeToString(newKeyInUse.getEncoded(), Base64.NO_WRAP) : null;
        // A new key clears the receiver's failure flag, so the next frame decides afresh.
        failed = false;
        if (AppState.isSender) {
            mode = newKeyInUse != null ? 1 : 0;
        }
    }

    /** Whether this device has an encryption password (a key made from it). */
    public static boolean hasPassword() {
        return key != null;
    }

    /** Writes the key to the preferences. */
    public static void saveKey() {
        AppState.savePreferences();
    }

    /**
     * Takes a new password (at least 8 characters) and makes its key. The receiver uses it at once
     * for the links that it opens again; the sender with {@link #activate()}.
     */
    public static synchronized void setPassword(String password) {
        // Null or short passwords are ignored without notice; for example, 7 characters change
        // nothing.
        if (password == null || password.length() < 8) {
            return;
        }
        SecretKey derived = deriveKey(password);
        // A failed derivation also leaves the state unchanged.
        if (derived == null) {
            return;
        }
        newKey = derived;
        // The sender keeps its old key, or plain mode, until activate copies newKey in.
        if (!AppState.isSender) {
            setKey(derived);
        }
    }

    /** Sender: encrypts from now on with the key of the new password. */
    public static synchronized void activate() {
        // Without a pending password nothing changes, so a second call makes no difference.
        if (newKey != null) {
            setKey(newKey);
        }
    }

    /** Ends the set-up: the new password is no longer pending and the key is stored. */
    public static void finishSetup() {
        // Only clearing newKey is done under the lock; saveKey runs after it, outside the lock.
        synchronized (EncryptionKeys.class) {
            newKey = null;
        }
        saveKey();
    }

    /** Drops a new password that was not set up. */
    public static synchronized void unsetNewEncryptionPassword() {
        newKey = null;
    }

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    /**
     * -1: hold the data (the receiver does not know yet whether the sender encrypts, or cannot
     * decrypt it); 1: encrypt (frame type 10); 0: plain (type 0).
     */
    public static int getState() {
        if (AppState.isSender) {
            return key != null ? 1 : 0;
        }
        int m = mode;
        // Example for the receiver: the sender encrypts (mode 1) and the key works, giving 1; with
        // no key or failing frames it gives -1 and the data is held.
        if (m == 1) {
            return (key != null && !failed) ? 1 : -1;
        }
        if (m == 0) {
            return 0;
        }
        // Mode still unknown: with a key the receiver waits for the first frame (-1), and without
        // one it sends plain (0).
        return key != null ? -1 : 0;
    }

    public static int getMode() {
        return mode;
    }

    /** Receiver: records whether the sender's last frame was plain (0) or encrypted (1). */
    public static void setMode(int newMode) {
        int oldMode = mode;
        // Only a switch to plain while failing posts 43; setting mode 1 posts nothing, because
        // decrypt handles that case.
        mode = newMode;
        // The sender sends plain again: a password prompt is no longer needed.
        if (newMode == 0 && oldMode != 0 && failed) {
            failed = false;
            SessionController.postMessage(43, null, false);
        }
    }

    /** Receiver: the sender's data cannot be decrypted (wrong or missing password). */
    public static boolean isDecryptionFailing() {
        return !AppState.isSender && failed;
    }

    // -------------------------------------------------------------------------
    // UI side
    // -------------------------------------------------------------------------

    /** Forgets what was seen of the last session (start screen). */
    public static synchronized void reset() {
        // The sender keeps its key, so after reset it still encrypts; the receiver forgets which
        // mode the sender used.
        failed = false;
        newKey = null;
        if (AppState.isSender) {
            mode = key != null ? 1 : 0;
        } else {
            mode = -1;
        }
    }

    /** For the lock icon: 1 encryption on, 0 off, anything else not known. */
    public static int getStatus() {
        if (AppState.isSender) {
            return key != null ? 1 : 0;
        }
        int m = mode;
        if (m == 1) {
            return (key != null && !failed) ? 1 : -1;
        }
        // Unlike getState, an unknown mode gives -1 even without a key, so the icon shows unknown
        // until the first frame.
        return m == 0 ? 0 : -1;
    }

    /** Lock icon clicked: shows the encryption dialog (set, change or remove the password). */
    public static void showEncryptionDialog() {
        // Removing queued 42 messages first means repeated clicks do not queue several dialog
        // requests.
        AppState.removeMessagesOfType(42);
        SessionController.postMessage(42, null, false);
    }

    // -------------------------------------------------------------------------
    // Per link
    // -------------------------------------------------------------------------

    /** Encrypts one data frame body; null while there is no key yet (the frame is sent later). */
    public byte[] encrypt(byte[] data) {
        // Read once into a local, so a key change during the call cannot mix two keys.
        SecretKey k = key;
        if (k == null || data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher c = cipher();
            // A new init with a fresh IV is needed per frame, since Java's GCM cipher rejects a
            // second encryption under the same key and IV.
            c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = c.doFinal(data);
            // Layout: IV first, then the ciphertext with the tag that doFinal appends; decrypt
            // reads the parts back in this order.
            byte[] out = new byte[IV_BYTES + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_BYTES);
            System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            // A cipher failure also returns null, which callers cannot tell apart from having no
            // key.
            return null;
        }
    }

    /** Decrypts one frame body; null when it does not decrypt with this device's key. */
    public byte[] decrypt(byte[] data) {
        SecretKey k = key;
        byte[] plain = null;
        // Frames shorter than 28 bytes (12 IV + 16 tag) are not tried and count as failing.
        if (k != null && data != null && data.length >= IV_BYTES + TAG_BITS / 8) {
            try {
                Cipher c = cipher();
                // The IV is taken from the first 12 bytes, and doFinal checks the tag over the
                // rest, so a wrong key or a changed byte throws AEADBadTagException, a
                // GeneralSecurityException.
                c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
                plain = c.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            } catch (GeneralSecurityException e) {
                plain = null;
            }
        }
        // Only the receiver tracks failure, and 42 or 43 are posted only on a change: ten bad
        // frames in a row post a single 42, and the first good frame after them posts a single 43.
        if (!AppState.isSender) {
            if (plain == null && !failed) {
                failed = true;
                AppState.removeMessagesOfType(42);
                SessionController.postMessage(42, null, false);
            } else if (plain != null && failed) {
                failed = false;
                SessionController.postMessage(43, null, false);
            }
        }
        return plain;
    }

    private Cipher cipher() throws GeneralSecurityException {
        if (cipher == null) {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        }
        return cipher;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    static SecretKey deriveKey(String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, KEY_BITS);
            // PBKDF2 with HMAC-SHA1 at 10000 iterations gives 256 bits, used directly as an AES
            // key.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] raw = factory.generateSecret(spec).getEncoded();
            // Clears the spec's copy of the password once the key bytes are out.
            spec.clearPassword();
            return new SecretKeySpec(raw, "AES");
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static SecretKey keyFromString(String stored) {
        if (stored == null || stored.length() == 0) {
            return null;
        }
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which returns null and
            // leaves encryption off.
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
