package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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
				trusted.loginReceiverByCode(login[4]);
				// a session that adds the phone temporarily: 0_<uid>_1_0_<tan>_<build>
				sender.command("0_" + login[2] + "_1_0_" + login[6] + "_5.6");
				receiver.play("button:OK", "button:Accept", "tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
						"type:editTextSenderPassword=" + sender.reply("!0_", 10).split("_")[4],
						"tap:buttonStartConnectToSenderByEnteredPassword", "wait:3");
				assertEquals("main", AppState.currentViewName);
			}
			receiver.endSession();
			try (Peer sender = new Peer()) {
				// the next session, with trusted receivers only
				sender.command("0_" + login[2] + "_0_0_" + login[6] + "_5.6");
				assertTrue(sender.reply("!0_", 10).startsWith("!0_1_"));
				receiver.play("tap:buttonStartAsReceiver", "tap:buttonStartConnectToLatestSender", "wait:3");
				assertNotEquals("main", AppState.currentViewName);
			}
		}
	}
}
