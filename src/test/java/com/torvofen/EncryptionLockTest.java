/*
 * Sets a password through the lock icon on a sender and checks that the session then runs sealed.
 * A too-short password is refused. The "Setting up encryption..." progress dialog appears and the
 * icon turns locked. A sealed "#10" gets a type-10 answer whose text cannot be read on the wire. A
 * snapshot asked for over a second video link arrives sealed as well. lock reads which drawable
 * resource the status icon was created from.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EncryptionLockTest {

	static int lock(Phone phone) {
		// Robolectric's shadow records the resource id a drawable was loaded from, which is
		// compared with lock_locked or lock_unlocked.
		return shadowOf(((ImageView) phone.view("viewEndToEndEncryptionStatus")).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void lockIconSetsThePasswordAndTheSessionRunsEncrypted() throws Exception {
		try (StandInServer server = Peer.startServer(); VideoLinks v = VideoLinks.sender("back")) {
			Phone phone = v.phone;
			assertEquals(R.drawable.lock_unlocked, lock(phone));
			String screen = phone.play("tap:viewEndToEndEncryptionStatus");
			assertTrue(screen, screen.contains("The receiver will be asked for the same password."));
			screen = phone.play("button:OK, activate encryption", "type:=short", "button:OK, activate encryption");
			assertTrue(screen, screen.contains("The password is too short. It needs at least 8 characters."));

			// The first OK closes the too-short alert; the valid password follows.
			phone.play("button:OK", "type:=secret123", "button:OK, activate encryption", "wait:1");
			boolean settingUp = false;
			// getShownDialogs also returns dialogs shown earlier, so the progress dialog is found
			// even after it was dismissed. Its message is read from the private mMessage field.
			for (Dialog d : ShadowDialog.getShownDialogs())
				settingUp |= d instanceof android.app.ProgressDialog
						&& "Setting up encryption...".equals(String.valueOf((Object) ReflectionHelpers.getField(d, "mMessage")));
			assertTrue("the setting-up progress showed", settingUp);
			for (int i = 0; i < 40 && lock(phone) != R.drawable.lock_locked; i++)
				phone.perform("wait:0.25");
			assertEquals(R.drawable.lock_locked, lock(phone));
			// Drains frames until none arrives for 0.5 s, so the next read is the answer to this
			// command.
			while (v.peer.data("", 0.5) != null) {
				// what the sender sent before
			}

			// a command and its answer, both sealed; the answer is not readable on the wire
			v.peer.sendFrame(10, Sealed.seal("#10"));
			Peer.Frame answer = v.peer.data("", 10);
			assertNotNull(answer);
			assertEquals(10, answer.type);
			// The raw bytes must not contain "aTM_"; only the opened bytes do.
			assertTrue(answer.text(), !answer.text().contains("aTM_"));
			assertTrue(new String(Sealed.open(answer.body), "UTF-8").startsWith("aTM_"));

			// a snapshot over the video link, sealed as well
			v.peer.sendFrame(10, Sealed.seal("#2"));
			// The sealed "#2" makes the sender answer with an "sVT_" message; the third field
			// split at '_' is used, e.g. "sVT_x_y" gives "y".
			String dest = Sealed.await(phone, v.peer, "sVT_").split("_")[2];
			v.video = new Peer();
			// A second peer joins the video link with command 3, the session uid and that field,
			// and must be answered "!3_1".
			v.video.command("3_" + v.uid + "_" + dest);
			v.awaitReply(v.video, "!3_1");
			v.peer.sendFrame(10, Sealed.seal("vS_64_48_90_0_200_15000_default"));
			Peer.Frame frame = null;
			// Up to 120 rounds of a 0.1 s read plus a 0.25 s wait, about 42 s in all.
			for (int i = 0; i < 120 && (frame = v.video.data("", 0.1)) == null; i++)
				phone.perform("wait:0.25");
			assertNotNull("a snapshot came", frame);
			assertEquals(10, frame.type);
			// The raw frame must not read as an image; only the opened bytes do.
			assertNull("the wire carries no picture", VideoLinks.image(frame.body));
			assertNotNull("the opened frame is the picture", VideoLinks.image(Sealed.open(frame.body)));
		}
	}
}
