// Stand-in for the shrinker's (R8) outline class androidx.appcompat.app.r0_2: a snippet of a platform
// call (android.app.NotificationChannel, API 26) that the shrunk app calls; no AndroidX class has it.
package androidx.appcompat.app;

import android.app.NotificationChannel;

public final class r0_2 {

    /** The fallback alarm channel (sound and vibration are played by hand). */
    public static NotificationChannel c(String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.fallback_alarm", name, 3);
    }
}
