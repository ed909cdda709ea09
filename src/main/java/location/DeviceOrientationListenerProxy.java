package location;

import android.os.IBinder;

/**
 * Package-private constructor, so instances are created only inside this package, as asInterface
 * does.
 */
public final class DeviceOrientationListenerProxy extends com.google.android.gms.internal.location.a_2 implements DeviceOrientationListener {
    DeviceOrientationListenerProxy(IBinder iBinder) {
        super(iBinder);
    }
}
