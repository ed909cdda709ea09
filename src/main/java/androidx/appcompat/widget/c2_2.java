// The app's own code: androidx.appcompat.widget.c2_2, a helper class that the shrinker (R8) made by
// outlining an API 29 call of the app (Service.startForeground with a service type). It is no
// public AndroidX class and stands in for nothing.
package androidx.appcompat.widget;

import android.app.Notification;
import android.app.Service;

public final class c2_2 {

    /**
     * Puts the service in the foreground with notification id 1 (the id ControllerService uses
     * on older versions) and the given foreground service types.
     */
    public static void e(Service service, Notification notification, int foregroundServiceType) {
        service.startForeground(1, notification, foregroundServiceType);
    }
}
