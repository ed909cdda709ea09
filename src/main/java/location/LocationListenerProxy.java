package location;

import android.os.IBinder;

/**
 * Package-private constructor, so instances are created only inside this package, as asInterface
 * does.
 */
public final class LocationListenerProxy extends com.google.android.gms.internal.location.a_2 implements LocationListener {
    LocationListenerProxy(IBinder iBinder) {
        super(iBinder);
    }
}
