package location;

import android.os.IBinder;
import android.os.IInterface;

import ipc.BinderStub;

public final class DeviceOrientationListenerStub extends BinderStub implements DeviceOrientationListener {
    /**
     * Returns the same-process object if this binder has one registered under this descriptor.
     * Otherwise it wraps the binder in a proxy. A null binder throws NullPointerException.
     */
    public static DeviceOrientationListener asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.IDeviceOrientationListener");
        if (queryLocalInterface instanceof DeviceOrientationListener) {
            return (DeviceOrientationListener) queryLocalInterface;
        }
        return new DeviceOrientationListenerProxy(iBinder);
    }
}
