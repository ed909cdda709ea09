// The app's own code, which the shrinker (R8) moved out into the outline class androidx.appcompat.app.s0_2:
// a platform call (android.app.NotificationChannel, API 26) that the app applies to every alarm channel;
// no AndroidX class has it.
package androidx.appcompat.app;

import android.app.NotificationChannel;

public final class s0_2 {

    public static void c(NotificationChannel channel) {
        channel.enableLights(true);
    }
}
