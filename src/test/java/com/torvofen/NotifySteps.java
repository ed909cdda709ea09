/*
 * Shared helpers for the Robolectric tests: they drive a Phone through the sender or receiver
 * start screens, read the status bar, and let simulated time pass until something holds.
 * senderSession reads the pairing code off the printed screen through Peer.codeOn. joinReceiver
 * works the other way round: a Peer logs in as the sender, and the phone types the code from the
 * reply and connects. It then waits until the Peer's reader has seen the ready byte.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Steps that the tests of notifications, the drawer, shortcuts, TV and the remaining dialogs share. */
final class NotifySteps {

	/**
	 * Only static helpers live here, so no instance is ever made.
	 */
	private NotifySteps() {
	}

	/** Starts a sender's session that adds a receiver permanently; returns the code its screen shows. */
	static String senderSession(Phone sender) throws Exception {
		sender.play("tap:buttonStartAsSender", "allow:RECORD_AUDIO", "tap:buttonStartAddNewTrustedReceiver");
		// The two-second wait lets the session set up before the screen, which play returns after
		// its last action, is read for the code.
		String screen = sender.play("tap:buttonStartAddTrustedReceiverPermanently", "wait:2");
		assertEquals("main", AppState.currentViewName);
		// codeOn gives null when the screen shows no "receiver: " followed by digits, so callers
		// get null rather than an exception.
		return Peer.codeOn(screen);
	}

	/** A receiver that joined the sender {@code sender} plays, by its code; it shows the main screen. */
	static void joinReceiver(Phone receiver, Peer sender) throws Exception {
		// Field 4 of the reply split on '_' is typed as the code, the same index
		// Peer.joinAsReceiver uses.
		String code = sender.loginSenderAddingReceiver()[4];
		receiver.play("tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
				"type:editTextSenderPassword=" + code, "tap:buttonStartConnectToSenderByEnteredPassword", "wait:3");
		assertEquals("main", AppState.currentViewName);
		// awaitReady gives up after 40 half-second steps, 20 s of settled time.
		assertTrue(sender.awaitReady(receiver));
	}

	/** The notification with this id in the status bar, or null. */
	static Notification notification(int id) {
		// The shadow manager returns null when no notification was posted under this id.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Lets time pass until the condition holds, for at most {@code seconds}; whether it holds. */
	static boolean await(Phone phone, double seconds, BooleanSupplier condition) throws Exception {
		// The condition is tested before each half-second wait, so one that already holds costs no
		// time; seconds 1.5 gives i < 3, at most three waits. Each "wait:0.5" returns without
		// perform's extra 300 ms settle.
		for (int i = 0; i < seconds * 2 && !condition.getAsBoolean(); i++)
			phone.perform("wait:0.5");
		return condition.getAsBoolean();
	}
}
