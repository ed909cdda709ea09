/*
 * Checks the first launch. Both the agreement and the new-features dialogs show, and accepting
 * them stores 1 under firstStartupAlertDialogAcceptedVersion. A restart then opens the
 * sender/receiver pick screen with no dialog.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void agreementAndNewFeaturesShowOnceThenThePickScreen() throws Exception {
		Phone phone = new Phone().start();
		String first = phone.screen("start");
		assertTrue(first, first.contains("\"Agreement\""));
		assertTrue(first, first.contains("\"New features\""));

		phone.play("button:OK", "button:Accept");
		// With -1 as the default, a missing preference fails the check instead of passing it.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("firstStartupAlertDialogAcceptedVersion", -1));
		String again = phone.play("restart");
		assertFalse(again, again.contains("[dialog]"));
		assertEquals("pick_sender_receiver", AppState.currentViewName);
		assertTrue(again, again.contains("#buttonStartAsSender"));
	}
}
