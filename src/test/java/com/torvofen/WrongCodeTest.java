package com.torvofen;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WrongCodeTest {

	@Test
	public void aWrongCodeGetsTheInvalidPasswordAlert() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			String code = sender.loginSenderAddingReceiver()[4];
			String wrong = code.equals("111111") ? "222222" : "111111";
			Phone receiver = new Phone().pref("serverHost", Peer.loopback()).start();
			String screen = receiver.play("button:OK", "button:Accept", "tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
					"type:editTextSenderPassword=" + wrong, "tap:buttonStartConnectToSenderByEnteredPassword", "wait:3");
			assertTrue(screen, !"main".equals(AppState.currentViewName));
			assertTrue(screen, screen.contains(AppState.appContext.getString(R.string.ALERT_PASSWORD_INVALID_Message)));
		}
	}
}
