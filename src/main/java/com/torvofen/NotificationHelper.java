/*
 * Factory helpers for notification objects that need API 26 or later. One creates a
 * default-importance channel with a fixed id for silent alarms. The other creates a vibration
 * waveform that repeats from its start.
 */
package com.torvofen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.VibrationEffect;

public final class NotificationHelper {
    public static NotificationChannel createSilentAlarmChannel(String channelName) {
            return new NotificationChannel(
                    "com.torvofen.notificationchannels.silent_alarm",
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
    }

    public static VibrationEffect createVibrationWaveform(long[] vibrationArray) {
        // A repeat index of 0 loops the whole timing pattern until the vibration is cancelled.
        return VibrationEffect.createWaveform(vibrationArray, 0);
    }

}
