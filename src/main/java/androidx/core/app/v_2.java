// The app's own code, which the shrinker (R8) moved out into the outline class androidx.core.app.v_2:
// platform calls (android.app.NotificationChannel, API 26; Context.registerReceiver with flags, API 33)
// of the app; no AndroidX class has them.
package androidx.core.app;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class v_2 {

    /** No vibration unless a pattern is set afterwards. */
    public static void b(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    /** Registers a receiver of system broadcasts (API 33+ form). */
    public static void d(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
