/*
 * The Phone is the receiver here, and two Peers play the sender and a trusted receiver. The first
 * sender session lets the Phone in with the code from loginSenderAgain(login, true). After the
 * Phone leaves, a new Peer logs in with the same login and false, and connecting to the latest
 * sender must then fail to reach the main view.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TemporaryReceiverNextSessionTest {

	@Test
	public void aTemporaryReceiverCannotConnectToTheSendersNextSession() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone receiver = new Phone().pref("serverHost", Peer.loopback()).start();
			String[] login;
			try (Peer sender = new Peer(); Peer trusted = new Peer()) {
				login = sender.loginSenderAddingReceiver();
				// A trusted receiver joins first; the phone is let in afterwards by a second login
				// of the same sender.
				trusted.loginReceiverByCode(login[4]);
				// a session that adds the phone temporarily
				receiver.play("button:OK", "button:Accept", "tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
						"type:editTextSenderPassword=" + sender.loginSenderAgain(login, true)[4],
						"tap:buttonStartConnectToSenderByEnteredPassword", "wait:3");
				assertEquals("main", AppState.currentViewName);
			}
			receiver.endSession();
			try (Peer sender = new Peer()) {
				// the next session, with trusted receivers only
				assertEquals("1", sender.loginSenderAgain(login, false)[1]);
				// Three seconds for the attempt to play out before the view is checked.
				receiver.play("tap:buttonStartAsReceiver", "tap:buttonStartConnectToLatestSender", "wait:3");
				assertNotEquals("main", AppState.currentViewName);
			}
		}
	}
}
