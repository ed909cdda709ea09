/*
 * Checks the battery-optimisation dialog of a sender session. The dialog shows once, and its OK
 * opens a request whose data names the app's package. It does not come back when the main screen
 * is rebuilt. It does come back once AppState.batteryPromptShown is cleared. After "Do not show
 * again" it stays away for good, because that choice is stored in preferences.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DozeDialogTest {

	private static final String DOZE = "Battery optimisation may stop the session";

	/**
	 * The last dialog in the phone's list is taken as the topmost; an empty list makes get throw.
	 */
	private static Dialog topDialog(Phone phone) {
		return phone.dialogs().get(phone.dialogs().size() - 1);
	}

	@Test
	public void theBatteryOptimisationDialogShowsOnce() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept");
			NotifySteps.senderSession(sender);
			assertTrue(sender.shows(DOZE));
			// the session's other dialogs come over it
			for (int i = 0; i < 5 && !Phone.screenOf(topDialog(sender).getWindow().getDecorView()).contains(DOZE); i++)
				sender.perform("button:OK");
			// This OK is pressed on the battery dialog itself, which starts an intent carrying the
			// app's package URI.
			sender.perform("button:OK");
			assertEquals("package:com.torvofen", sender.started.get(sender.started.size() - 1).getDataString());
			// the main screen is built again: the dialog is not asked again
			sender.play("home", "open");
			assertFalse(sender.shows(DOZE));

			// a new process of the app may ask again, until "do not show again"
			AppState.batteryPromptShown = false;
			// With the flag cleared, leaving and reopening the app asks again.
			sender.play("home", "open");
			assertTrue(sender.shows(DOZE));
			sender.perform("button:Do_not_show_again");
			// Clearing the flag again shows that only the stored preference now keeps the dialog
			// away.
			AppState.batteryPromptShown = false;
			sender.play("home", "open");
			assertFalse(sender.shows(DOZE));
			assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
					.getBoolean("dozeDialogDoNotShowAgain", false));
		}
	}
}
