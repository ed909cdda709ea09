package location;

import android.os.IBinder;
import android.os.IInterface;

import ipc.BinderStub;

public abstract class LocationCallbackStub extends BinderStub implements LocationCallback {
    /**
     * Uses the same-process object when the descriptor matches, and otherwise wraps the binder in
     * a proxy.
     */
    public static LocationCallback asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
        if (queryLocalInterface instanceof LocationCallback) {
            return (LocationCallback) queryLocalInterface;
        }
        return new LocationCallbackProxy(iBinder);
    }
}
