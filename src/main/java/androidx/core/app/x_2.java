// The app's own code, which the shrinker (R8) moved out into the outline class androidx.core.app.x_2:
// platform calls (android.app.NotificationChannel, API 26) of the app; no AndroidX class has them.
package androidx.core.app;

import android.app.NotificationChannel;

public final class x_2 {

    /** Outlined sequence with no visible effect, called before each channel is made. */
    public static void b() {
    }

    /** The sound-only alarm channel. */
    public static NotificationChannel a(String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.sound_alarm", name, 3);
    }
}
