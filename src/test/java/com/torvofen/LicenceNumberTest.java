/*
 * Opens the licence number dialog from the licence manager on a phone with no licence, and checks
 * that it reports no current number and hides the mail button.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceNumberTest {

	@Test
	public void theCurrentNumberIsNone() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone phone = new Phone().pref("serverHost", Peer.loopback()).start();
			phone.play("button:OK", "button:Accept", "tap:buttonLicenseManager");
			for (int i = 0; i < 30 && phone.view("layoutWaitConnecting").getVisibility() == View.VISIBLE; i++)
				phone.perform("wait:0.5");
			phone.perform("tap:buttonLicenseManagerLicenseNumber");
			String screen = phone.screen("licence number");
			// The message may appear only after the dialog hears back, so the screen is re-read
			// every half second of phone time, up to 30 times, until the message view shows up.
			for (int i = 0; i < 30 && !screen.contains("licenseNumber_message_curent_number"); i++)
				screen = phone.play("wait:0.5");
			// The two strings are joined with the two characters backslash and n, matching the
			// form in which the message appears in the screen text.
			String none = phone.activity().getString(R.string.LMO_LICENSE_NUMBER_Current_License_Number) + "\\n"
					+ phone.activity().getString(R.string.LMO_LICENSE_NUMBER_None);
			assertTrue(screen, screen.contains("#BabyPhoneAlertDialogFragment_licenseNumber_message_curent_number \"" + none + "\""));
			// with no number there is nothing to send by mail
			assertEquals(View.GONE,
					phone.view("BabyPhoneAlertDialogFragment_licenseNumber_button_send_current_number_by_mail").getVisibility());
		}
	}
}
