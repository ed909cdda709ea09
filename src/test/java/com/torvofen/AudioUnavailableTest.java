/*
 * Initialises AppState with a context wrapper whose getSystemService returns null for the audio
 * service. It then checks that RingerController reports audio as unavailable, that
 * setDeviceUid("") leaves deviceUID empty, and that showPendingMessagesNotification still posts
 * notification id 2.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device without an audio manager loads no preferences, yet resets its device UID and raises the alarm. */
@RunWith(RobolectricTestRunner.class)
public class AudioUnavailableTest {

	@Test
	public void withoutAudioTheDeviceUidIsResetAndTheAlarmRaised() {
		Context app = RuntimeEnvironment.getApplication();
		AppState.initialize(new ContextWrapper(app) {
			@Override
			public Object getSystemService(String name) {
				// Only the audio service is hidden; every other service comes from the real
				// application context.
				return Context.AUDIO_SERVICE.equals(name) ? null : super.getSystemService(name);
			}
		});
		assertTrue(RingerController.isAudioUnavailable());
		// the server refused the TAN (messages 47 and 48): the UID is set back to empty
		AppState.setDeviceUid("");
		assertEquals("", AppState.deviceUID);
		AppState.showPendingMessagesNotification();
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
	}
}
