package location;

import android.os.IBinder;
import android.os.IInterface;

import ipc.BinderStub;

public abstract class LocationListenerStub extends BinderStub implements LocationListener {
    /**
     * Uses the same-process object when the descriptor matches, and otherwise wraps the binder in
     * a proxy.
     */
    public static LocationListener asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
        if (queryLocalInterface instanceof LocationListener) {
            return (LocationListener) queryLocalInterface;
        }
        return new LocationListenerProxy(iBinder);
    }
}
