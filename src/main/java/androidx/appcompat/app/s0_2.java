// Stand-in for the shrinker's (R8) outline class androidx.appcompat.app.s0_2: a snippet of a platform
// call (android.app.NotificationChannel, API 26) that the shrunk app applies to every alarm channel;
// no AndroidX class has it.
package androidx.appcompat.app;

import android.app.NotificationChannel;

public final class s0_2 {

    public static void c(NotificationChannel channel) {
        channel.enableLights(true);
    }
}
