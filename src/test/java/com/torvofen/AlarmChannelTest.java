/*
 * Checks how the alarm notification follows AppState.notifyAlarmTypeString. After
 * AppState.initialize, each of the four per-type channels must carry the matching sound and
 * vibration. For every type the alarm must instead go out as notification id 2 on the silent
 * fallback channel, with AppState playing sound through ringtonePlayer and vibrating through
 * vibrator itself, and cancelAlarmNotification must undo all three. A sender must get no alarm,
 * and a television must get a looping alarmPlayer instead of a notification.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Which channel, sound and vibration the alarm notification gets from the notify-alarm-type setting. */
@RunWith(RobolectricTestRunner.class)
public class AlarmChannelTest {

	/**
	 * Prefix shared by every channel id; each lookup appends the alarm type and "_alarm".
	 */
	private static final String CHANNELS = "com.torvofen.notificationchannels.";

	@Test
	public void theSettingChoosesSoundAndVibration() {
		Context app = RuntimeEnvironment.getApplication();
		// the device's notification sound and the app's own alarm sound can be played
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AppState.initialize(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// the channels that the setting's values stand for (used below API 31)
		NotificationChannel both = nm.getNotificationChannel(CHANNELS + "sound_vibration_alarm");
		assertTrue(both.getSound() != null && both.shouldVibrate());
		NotificationChannel sound = nm.getNotificationChannel(CHANNELS + "sound_alarm");
		assertTrue(sound.getSound() != null && !sound.shouldVibrate());
		NotificationChannel vibration = nm.getNotificationChannel(CHANNELS + "vibration_alarm");
		assertTrue(vibration.getSound() == null && vibration.shouldVibrate());
		NotificationChannel silent = nm.getNotificationChannel(CHANNELS + "silent_alarm");
		assertTrue(silent.getSound() == null && !silent.shouldVibrate());

		// from API 31 the alarm goes on the fallback channel, and the app plays sound and vibration itself
		NotificationChannel fallback = nm.getNotificationChannel(CHANNELS + "fallback_alarm");
		assertTrue(fallback.getSound() == null && !fallback.shouldVibrate());
		// Each row holds the type string, then whether the ringtone must be playing and whether
		// the vibrator must run, as "true"/"false" for Boolean.parseBoolean.
		String[][] cases = { { "sound_vibration", "true", "true" }, { "sound", "true", "false" },
				{ "vibration", "false", "true" }, { "silent", "false", "false" } };
		for (String[] c : cases) {
			AppState.notifyAlarmTypeString = c[0];
			AppState.showPendingMessagesNotification();
			// The alarm is looked up as notification id 2, the id every assertion in this test
			// uses.
			Notification alarm = shadowOf(nm).getNotification(2);
			assertEquals(c[0], CHANNELS + "fallback_alarm", alarm.getChannelId());
			assertEquals(c[0], Boolean.parseBoolean(c[1]), AppState.ringtonePlayer != null && AppState.ringtonePlayer.isPlaying());
			assertEquals(c[0], Boolean.parseBoolean(c[2]), shadowOf(AppState.vibrator).isVibrating());
			// Cancelling inside the loop means the next case starts with no notification, no
			// player and no vibration, which the three assertions below confirm.
			AppState.cancelAlarmNotification();
			assertNull(c[0], shadowOf(nm).getNotification(2));
			assertNull(c[0], AppState.ringtonePlayer);
			assertFalse(c[0], shadowOf(AppState.vibrator).isVibrating());
		}

		// a sender raises no alarm
		AppState.notifyAlarmTypeString = "sound_vibration";
		AppState.isSender = true;
		AppState.showPendingMessagesNotification();
		assertNull(shadowOf(nm).getNotification(2));
		// isSender is cleared again so the television case below doesn't run as a sender.
		AppState.isSender = false;

		// a TV posts no notification: in the foreground the app's own alarm sound loops until cancelled
		ReflectionHelpers.setStaticField(AppState.class, "television", true);
		AppState.showPendingMessagesNotification();
		assertNull(shadowOf(nm).getNotification(2));
		assertNotNull(AppState.alarmPlayer);
		assertTrue(AppState.alarmPlayer.isPlaying() && AppState.alarmPlayer.isLooping());
		AppState.cancelAlarmNotification();
		assertNull(AppState.alarmPlayer);
	}
}
