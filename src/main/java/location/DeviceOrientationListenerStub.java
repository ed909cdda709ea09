/*
 * Receiving side of the orientation listener binder interface. Subclasses implement
 * onDeviceOrientationChanged, and zza unpacks incoming call 1 into a Bundle before calling it.
 * asInterface returns the listener directly when queryLocalInterface finds one, and otherwise
 * wraps the binder in DeviceOrientationListenerProxy.
 */
package location;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.location.zzb;
import com.google.android.gms.internal.location.zzc;

public abstract class DeviceOrientationListenerStub extends zzb implements DeviceOrientationListener {
    public DeviceOrientationListenerStub() {
        super("com.google.android.gms.location.IDeviceOrientationListener");
    }

    /**
     * iBinder must be non-null, because queryLocalInterface is called on it directly. The
     * descriptor string must equal the one passed to super in the constructor.
     */
    public static DeviceOrientationListener asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.IDeviceOrientationListener");
        if (queryLocalInterface instanceof DeviceOrientationListener) {
            return (DeviceOrientationListener) queryLocalInterface;
        }
        return new DeviceOrientationListenerProxy(iBinder);
    }

    // Call 1 delivers an orientation. Unknown calls are not handled.
    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            Bundle orientation = (Bundle) zzc.zza(data, Bundle.CREATOR);
            zzc.zzb(data);
            onDeviceOrientationChanged(orientation);
            return true;
        }
        return false;
    }
}
