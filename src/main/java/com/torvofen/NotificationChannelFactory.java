package com.torvofen;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannelFactory {
    /**
     * The id is fixed and the importance is IMPORTANCE_DEFAULT. channelName becomes the visible name.
     */
    public static NotificationChannel createVibrationChannel(String channelName) {
        return new NotificationChannel("com.torvofen.notificationchannels.vibration_alarm", channelName, NotificationManager.IMPORTANCE_DEFAULT);
    }
}
