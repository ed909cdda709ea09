// The app's own code, which the shrinker (R8) moved out into the outline class androidx.core.app.w_2:
// platform calls (android.app.NotificationChannel, API 26; Context.registerReceiver with flags, API 33)
// of the app; no AndroidX class has them.
package androidx.core.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class w_2 {

    /** The foreground-service channel of ControllerService. */
    public static NotificationChannel a(String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.main_foreground_service", name,
                NotificationManager.IMPORTANCE_LOW);
    }

    /** A channel without sound. */
    public static void c(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /** Registers a receiver of system broadcasts (API 33+ form). */
    public static void d(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** The sound-and-vibration alarm channel. */
    public static NotificationChannel e(String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.sound_vibration_alarm", name, 3);
    }
}
