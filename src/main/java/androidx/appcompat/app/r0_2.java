// The app's own code, which the shrinker (R8) moved out into the outline class androidx.appcompat.app.r0_2:
// a platform call (android.app.NotificationChannel, API 26) of the app; no AndroidX class has it.
package androidx.appcompat.app;

import android.app.NotificationChannel;

public final class r0_2 {

    /** The fallback alarm channel (sound and vibration are played by hand). */
    public static NotificationChannel c(String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.fallback_alarm", name, 3);
    }
}
