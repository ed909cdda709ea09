/*
 * Drives the licence manager of a started Phone against the local server. Activating "1234" must
 * show the invalid-format alert, and activating a well-formed UUID must then show the
 * no-licence-found alert. The activate helper opens the licence manager, waits out the connecting
 * overlay, opens the number dialog, types the number, presses Activate and polls until the
 * expected alert text is on screen.
 */
package com.torvofen;

import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivateLicenceNumberTest {

	@Test
	public void invalidFormatThenUnknownNumber() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone phone = new Phone().pref("serverHost", Peer.loopback()).start();
			phone.play("button:OK", "button:Accept");
			String invalid = phone.activity().getString(
					R.string.LMO_LICENSE_NUMBER_Entered_license_number_has_an_invalid_format_Try_again);
			String screen = activate(phone, "1234", invalid);
			// The screen dump puts shown texts in quotes, so the quoted form matches the alert's
			// text itself.
			assertTrue(screen, screen.contains("\"" + invalid + "\""));
			// The first alert is dismissed so the second activation can start again from the
			// licence manager.
			phone.perform("button:OK");
			String notFound = phone.activity().getString(
					R.string.LMO_LICENSE_NUMBER_No_license_found_for_the_entered_license_number);
			screen = activate(phone, "123e4567-e89b-12d3-a456-426614174000", notFound);
			assertTrue(screen, screen.contains("\"" + notFound + "\""));
		}
	}

	/** Opens the licence number dialog, enters the number, activates it and waits for the alert. */
	private static String activate(Phone phone, String number, String alert) throws Exception {
		phone.perform("tap:buttonLicenseManager");
		// Each wait loop is capped at 30 half-second steps, about 15 s, so an overlay that never
		// hides or a dialog that never opens ends the loop and a later step or assertion fails
		// instead of hanging.
		for (int i = 0; i < 30 && phone.view("layoutWaitConnecting").getVisibility() == View.VISIBLE; i++)
			phone.perform("wait:0.5");
		phone.perform("tap:buttonLicenseManagerLicenseNumber");
		for (int i = 0; i < 30 && !phone.screen("").contains("licenseNumber_newLicenseInputText"); i++)
			phone.perform("wait:0.5");
		String screen = phone.play("type:BabyPhoneAlertDialogFragment_licenseNumber_newLicenseInputText=" + number,
				"button:" + phone.activity().getString(R.string.LMO_LICENSE_NUMBER_Activate_License));
		for (int i = 0; i < 30 && !screen.contains(alert); i++)
			screen = phone.play("wait:0.5");
		return screen;
	}
}
