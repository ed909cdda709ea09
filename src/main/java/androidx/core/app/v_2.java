// Stand-in for the shrinker's (R8) outline class androidx.core.app.v_2: snippets of platform calls
// (android.app.NotificationChannel, API 26; Context.registerReceiver with flags, API 33) that the
// shrunk app calls; no AndroidX class has them.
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
