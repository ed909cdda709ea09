/*
 * Starts the controller service twice as a sender that mutes on start, then destroys it. The
 * ringer must go silent, and the mode restored at the end must be the normal one from before the
 * first start, not the silent one that start left. AppState is set up directly, without the
 * phone's screens.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The sender's ringer is silent while its session runs, and is given back as it was when the service ends. */
@RunWith(RobolectricTestRunner.class)
public class SenderRingerTest {

	@Test
	public void aSecondStartKeepsTheRingerModeFromBeforeTheFirst() {
		Context app = RuntimeEnvironment.getApplication();
		// Android allows switching into silent mode only with notification policy access, so it is
		// granted first.
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Only writes the serverHost pref; this phone is never started.
		new Phone().pref("serverHost", Peer.loopback());
		AppState.initialize(app);
		AppState.isSender = true;
		AppState.muteSenderOnStartMainView = true;
		ServiceController<ControllerService> service = Robolectric.buildService(ControllerService.class).create();
		Intent start = new Intent("startController").putExtra("extraData", "1_sender");
		service.withIntent(start).startCommand(0, 1);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		service.withIntent(start).startCommand(0, 2);
		service.destroy();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}
}
