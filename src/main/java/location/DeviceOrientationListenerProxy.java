/*
 * Sends orientation Bundles across a binder. The descriptor and call code 1 must match
 * DeviceOrientationListenerStub, or the receiving side will not dispatch the call.
 */
package location;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DeviceOrientationListenerProxy extends com.google.android.gms.internal.location.zza implements DeviceOrientationListener {
    DeviceOrientationListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.IDeviceOrientationListener");
    }

    @Override
    public final void onDeviceOrientationChanged(Bundle orientation) throws RemoteException {
        Parcel data = zza();
        com.google.android.gms.internal.location.zzc.zzd(data, orientation);
        zzc(1, data);
    }
}
