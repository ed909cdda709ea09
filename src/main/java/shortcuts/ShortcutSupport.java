package shortcuts;

import android.content.Context;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

/**
 * Pins launcher shortcuts. Hands on to androidx.core's ShortcutManagerCompat, which also covers the
 * launchers before API 26.
 */
public final class ShortcutSupport {

    private ShortcutSupport() {
    }

    /** True when the default launcher accepts a request to pin a shortcut. */
    public static boolean isSupported(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /** Asks the launcher to pin the shortcut; false when the request could not be made. */
    public static boolean requestPinShortcut(Context context, ShortcutInfoCompat shortcut) {
        return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }
}
