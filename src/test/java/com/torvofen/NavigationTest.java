/*
 * Walks the sender and receiver branches of the start screens, checking AppState.currentViewName
 * after each tap and each back. Connecting with an empty password must show an error without
 * leaving the screen. The last back from the first screen must finish the activity.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void eachStartScreenOpensAndBackLeadsUp() throws Exception {
		Phone phone = new Phone().start();
		phone.play("button:OK", "button:Accept", "tap:buttonStartAsSender");
		assertEquals("start_as_sender", AppState.currentViewName);
		phone.play("tap:buttonStartAddNewTrustedReceiver");
		assertEquals("start_as_sender_add_receiver", AppState.currentViewName);
		phone.play("back");
		assertEquals("start_as_sender", AppState.currentViewName);
		phone.play("back", "tap:buttonStartAsReceiver");
		assertEquals("start_as_receiver", AppState.currentViewName);
		phone.play("tap:buttonStartEnterSenderPassword");
		assertEquals("start_as_receiver_enter_password", AppState.currentViewName);

		String empty = phone.play("tap:buttonStartConnectToSenderByEnteredPassword");
		assertTrue(empty, empty.contains("\"Error\""));
		assertEquals("start_as_receiver_enter_password", AppState.currentViewName);

		// OK closes the error dialog, and the two backs then climb from the password screen
		// through start_as_receiver to the first screen.
		phone.play("button:OK", "back", "back");
		assertEquals("pick_sender_receiver", AppState.currentViewName);
		phone.play("back");
		assertTrue(phone.activity().isFinishing());
	}
}
