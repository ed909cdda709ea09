/*
 * Turns on encryption on a sender with one password and keeps a "#10" command sealed under it. It
 * then changes the password. The stored key must change and the lock must stay locked. The old
 * sealed command must get no "aTM_" answer, while a newly sealed one gets one. storedKey reads the
 * key from the default preferences and is shared with EncryptionRemovalTest.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EncryptionChangePasswordTest {

	/**
	 * Returns null while no key is stored.
	 */
	static String storedKey() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("keyTransmitterEncryption", null);
	}

	@Test
	public void changedPasswordMakesANewKeyAndTheOldOneNoLongerOpens() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.sender("back")) {
			Phone phone = v.phone;
			phone.play("tap:viewEndToEndEncryptionStatus", "button:OK, activate encryption", "type:=secret123",
					"button:OK, activate encryption");
			// The key is polled, up to 40 times 0.25 s (10 s), because it can be stored after the
			// dialog action returns.
			for (int i = 0; i < 40 && storedKey() == null; i++)
				phone.perform("wait:0.25");
			String first = storedKey();
			assertNotNull(first);
			// Sealed before the change, so it carries the first password's key.
			byte[] oldCommand = Sealed.seal("#10");

			String screen = phone.play("tap:viewEndToEndEncryptionStatus");
			// The doubled backslash matches line breaks, which the screen text shows as a literal
			// backslash followed by n.
			assertTrue(screen, screen.contains("End-to-end encryption is active.\\n\\nDo you want to change the password?"));
			screen = phone.play("button:Change password");
			assertTrue(screen, screen.contains("Keep current password"));
			phone.play("type:=another99", "button:Change password");
			// Waits, again up to 10 s, until the stored key differs from the first.
			for (int i = 0; i < 40 && first.equals(storedKey()); i++)
				phone.perform("wait:0.25");
			assertNotEquals(first, storedKey());
			assertEquals(R.drawable.lock_locked, EncryptionLockTest.lock(phone));

			// a command sealed with the old password is not taken, one with the new password is
			while (v.peer.data("", 0.5) != null) {
				// what the sender sent before
			}
			v.peer.sendFrame(10, oldCommand);
			// Eight reads of up to 0.25 s, about 2 s. Any frame that arrives in that time must not
			// open to an "aTM_" answer.
			for (int i = 0; i < 8; i++) {
				Peer.Frame f = v.peer.data("", 0.25);
				assertTrue("no answer to the old key", f == null || !new String(Sealed.open(f.body), "UTF-8").startsWith("aTM_"));
			}
			v.peer.sendFrame(10, Sealed.seal("#10"));
			// The command sealed under the new password must get an answer starting with "aTM_".
			Sealed.await(phone, v.peer, "aTM_");
		}
	}
}
