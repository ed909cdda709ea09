/*
 * Walks the rate dialog through all four of its answers on a receiver phone joined to a Peer
 * sender. The session counter is seeded at 2, so joining makes this the third session, and the
 * last session start is pushed five minutes back so the idle check fires. After each answer the
 * test reads AppState flags and the last intent the phone started.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

	private static final String TITLE = "Do you like this app?";

	/**
	 * The newest of the phone's started intents, which is what the tapped button launched; it
	 * throws an index error if nothing was started.
	 */
	private static Intent lastStarted(Phone phone) {
		return phone.started.get(phone.started.size() - 1);
	}

	/** The rate dialog again, as the idle watchdog posts it. */
	private static void rateDialog(Phone receiver) throws Exception {
		SessionController.postMessage(58, null, false);
		receiver.perform("wait:0.5");
		assertTrue(receiver.shows(TITLE));
	}

	@Test
	public void theIdleWatchdogAsksForARatingAndEachButtonAnswers() throws Exception {
		try (StandInServer server = Peer.startServer(); Peer sender = new Peer()) {
			// two sessions were counted before: this one is the third
			Phone receiver = new Phone().pref("serverHost", Peer.loopback()).pref("rateAppNumberSessionStarts", "2").start();
			receiver.play("button:OK", "button:Accept");
			NotifySteps.joinReceiver(receiver, sender);
			assertEquals(3, AppState.rateAppNumberSessionStarts);
			assertFalse(receiver.shows(TITLE));
			// five quiet minutes pass
			AppState.rateAppTimeLastSessionStarted -= 5 * 60 * 1000;
			assertTrue(NotifySteps.await(receiver, 75, () -> receiver.shows(TITLE)));

			receiver.perform("tap:ALERT_RATE_APP_DIALOG_Rate_Now");
			assertEquals("samsungapps://ProductDetail/com.torvofen", lastStarted(receiver).getDataString());
			assertTrue(AppState.rateAppDontShowAgain);

			// The flag is cleared by hand before each following round, since the previous answer
			// set it.
			AppState.rateAppDontShowAgain = false;
			rateDialog(receiver);
			receiver.perform("tap:ALERT_RATE_APP_DIALOG_Rate_Later");
			// Rate Later moves the stored session start ahead, and being more than two days past
			// now is the check for the three-day delay.
			assertTrue("asked again in three days", AppState.rateAppTimeLastSessionStarted > System.currentTimeMillis() + 2 * 86400000L);
			assertFalse(AppState.rateAppDontShowAgain || receiver.shows(TITLE));

			rateDialog(receiver);
			receiver.perform("tap:ALERT_RATE_APP_DIALOG_Report_Problem");
			Intent mail = lastStarted(receiver).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("bugs@monitor-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertTrue(AppState.rateAppDontShowAgain);

			AppState.rateAppDontShowAgain = false;
			rateDialog(receiver);
			receiver.perform("button:Do_not_show_again");
			assertTrue(AppState.rateAppDontShowAgain);
			assertFalse(receiver.shows(TITLE));
		}
	}
}
