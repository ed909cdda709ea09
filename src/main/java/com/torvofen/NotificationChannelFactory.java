package com.torvofen;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    /**
     * The id is fixed and importance 3 is IMPORTANCE_DEFAULT. str becomes the visible name.
     */
    public static NotificationChannel createVibrationChannel(String str) {
        return new NotificationChannel("com.torvofen.notificationchannels.vibration_alarm", str, 3);
    }
}
