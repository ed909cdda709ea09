/*
 * Exercises crypto.EncryptionKeys directly: deriving a key from a password, the state, mode and
 * status values for sender and receiver, and what a tampered frame does. The @Before step clears
 * the sender flag, the key, the encryption state and the message queue, so each test starts
 * without a key. keyFor runs set-password then activate and returns the stored transmitter key.
 * posted looks for a queued message.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import crypto.EncryptionKeys;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the encryption jobs, on crypto.EncryptionKeys alone (the app is not started). */
@RunWith(RobolectricTestRunner.class)
public class EncryptionRulesTest {

	@Before
	public void noKey() {
		AppState.isSender = false;
		EncryptionKeys.setKey(null);
		EncryptionKeys.reset();
		AppState.messageQueue.clear();
	}

	/** The key this device would store for PASSWORD, as sender or receiver. */
	private static String keyFor(String password, boolean sender) {
		// Clearing the key and any pending new password first makes each call derive from PASSWORD
		// alone, independent of earlier calls.
		AppState.isSender = sender;
		EncryptionKeys.setKey(null);
		EncryptionKeys.unsetNewEncryptionPassword();
		EncryptionKeys.setPassword(password);
		EncryptionKeys.activate();
		return EncryptionKeys.getTransmitterKey();
	}

	/**
	 * Matches a queued PendingMessage whose what is the given number minus one, so posted(42)
	 * looks for what 41.
	 */
	private static boolean posted(int message) {
		for (Object m : AppState.messageQueue)
			if (((PendingMessage) m).message.what == message - 1)
				return true;
		return false;
	}

	@Test
	public void keyDerivation() {
		String sender = keyFor("secret123", true);
		assertNotNull(sender);
		// 32 decoded bytes make a 256-bit key.
		assertEquals("AES-256", 32, Base64.decode(sender, Base64.NO_WRAP).length);
		assertEquals("the same password gives the same key on both sides", sender, keyFor("secret123", false));
		assertNotEquals(sender, keyFor("secret124", false));
		// Seven characters, one short of the minimum of 8.
		assertNull("fewer than 8 characters make no key", keyFor("secret1", true));

		// the stored key is the one in use after a start (AppState loads it, initialize puts it in use)
		String stored = keyFor("secret123", true);
		// Sealed under the freshly derived key, before the key is cleared.
		byte[] sealed = new EncryptionKeys(null).encrypt("#10".getBytes());
		EncryptionKeys.setKey(null);
		// Only the stored string is put back; initialize must turn it into the key in use, or
		// decrypt could not open the earlier frame.
		EncryptionKeys.setTransmitterKey(stored);
		EncryptionKeys.initialize();
		assertTrue(EncryptionKeys.hasPassword());
		assertEquals("#10", new String(new EncryptionKeys(null).decrypt(sealed)));
	}

	@Test
	public void stateRules() {
		// sender: encrypts (1) with a key, else plain (0); with a key it takes only encrypted frames (mode 1)
		AppState.isSender = true;
		// Without a key, initialize leaves state, mode and status all at 0.
		EncryptionKeys.initialize();
		assertEquals(0, EncryptionKeys.getState());
		assertEquals(0, EncryptionKeys.getMode());
		assertEquals(0, EncryptionKeys.getStatus());
		keyFor("secret123", true);
		assertEquals(1, EncryptionKeys.getState());
		assertEquals(1, EncryptionKeys.getMode());
		assertEquals(1, EncryptionKeys.getStatus());
		// The key was cleared just before and activate then stores nothing, because the new
		// password was unset first.
		assertNull("no pending password is left to activate", keyAfterUnset());

		// receiver without a key: sends plain and never holds data; status unknown until the sender's first frame
		AppState.isSender = false;
		EncryptionKeys.setKey(null);
		// reset puts a keyless receiver's status back to -1.
		EncryptionKeys.reset();
		assertEquals(0, EncryptionKeys.getState());
		assertEquals(-1, EncryptionKeys.getStatus());
		// setMode gives the sender's mode: with 0 the receiver sends plain, with 1 it holds (-1).
		EncryptionKeys.setMode(0);
		assertEquals(0, EncryptionKeys.getState());
		assertEquals(0, EncryptionKeys.getStatus());
		EncryptionKeys.setMode(1);
		assertEquals("the sender encrypts: hold", -1, EncryptionKeys.getState());

		// receiver with a key: holds until it knows what the sender sends, then follows it
		keyFor("secret123", false);
		// After reset, a receiver with a key holds (-1) until setMode tells it what the sender
		// sends.
		EncryptionKeys.reset();
		assertEquals(-1, EncryptionKeys.getState());
		EncryptionKeys.setMode(1);
		assertEquals(1, EncryptionKeys.getState());
		assertEquals(1, EncryptionKeys.getStatus());
		EncryptionKeys.setMode(0);
		assertEquals(0, EncryptionKeys.getState());
	}

	/** A sender's new password dropped before it was set up (its dialog cancelled): activate changes nothing. */
	private static String keyAfterUnset() {
		// The order matters: the password is set, then unset before activate.
		EncryptionKeys.setKey(null);
		EncryptionKeys.setPassword("another99");
		EncryptionKeys.unsetNewEncryptionPassword();
		EncryptionKeys.activate();
		return EncryptionKeys.getTransmitterKey();
	}

	@Test
	public void tamperedFrame() {
		keyFor("secret123", false);
		// Mode 1 makes the receiver expect sealed frames from the sender.
		EncryptionKeys.setMode(1);
		byte[] sealed = new EncryptionKeys(null).encrypt("#10".getBytes());
		assertEquals("#10", new String(new EncryptionKeys(null).decrypt(sealed)));
		assertFalse(posted(42));

		// Flips one bit in the middle byte, e.g. byte 20 of a 40-byte frame, so decrypt must fail.
		sealed[sealed.length / 2] ^= 1;
		assertNull("a changed frame does not open", new EncryptionKeys(null).decrypt(sealed));
		assertTrue("the receiver asks for the password", posted(42));
		assertTrue(EncryptionKeys.isDecryptionFailing());
		assertEquals("and holds its own data", -1, EncryptionKeys.getState());

		// XOR with 1 a second time restores the original bytes exactly, so the frame opens again.
		sealed[sealed.length / 2] ^= 1;
		assertEquals("#10", new String(new EncryptionKeys(null).decrypt(sealed)));
		assertTrue("a frame that opens again closes the password dialogs", posted(43));
		assertFalse(EncryptionKeys.isDecryptionFailing());
		assertEquals(1, EncryptionKeys.getState());
	}
}
