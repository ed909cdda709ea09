/*
 * Runs one full sender session with a Peer receiver and ends it, then pins the quick-start
 * shortcut from the menu and launches it. The shortcut must start a session from the saved last
 * configuration, and a second launch while that session runs must be refused with a toast.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	@Test
	public void theQuickStartShortcutStartsThePreviousSession() throws Exception {
		try (StandInServer server = Peer.startServer()) {
			Phone sender = new Phone().pref("serverHost", Peer.loopback()).start();
			sender.play("button:OK", "button:Accept");
			try (Peer receiver = new Peer()) {
				receiver.loginReceiverByCode(NotifySteps.senderSession(sender));
				assertTrue(receiver.awaitReady(sender));
			}
			// Ended before pinning, so the shortcut launch below starts a new session instead of
			// meeting the first one.
			sender.endSession();

			String pinned = sender.play("menu:general_preferences_add_quickstart_shortcut_to_launcher");
			assertTrue(pinned, pinned.contains("[toast] Shortcut added."));
			List<ShortcutInfo> shortcuts = ((ShortcutManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.SHORTCUT_SERVICE)).getPinnedShortcuts();
			// The first pinned shortcut must be the one with the id AS_PREVIOUS_SESSION.
			assertEquals("AS_PREVIOUS_SESSION", shortcuts.get(0).getId());

			// The 3 s wait lets the session reach the main view before its state is read.
			sender.play("shortcut:AS_PREVIOUS_SESSION", "wait:3");
			assertEquals("main", AppState.currentViewName);
			assertEquals("bpm_sender_AllowTrustedReceiverOnly", AppState.startConfigurationLastSession);
			String again = sender.play("shortcut:AS_PREVIOUS_SESSION");
			assertTrue(again, again.contains("[toast] A session is already active. The shortcut was ignored."));
		}
	}
}
