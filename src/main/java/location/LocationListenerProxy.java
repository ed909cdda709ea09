/*
 * Proxy for ILocationListener over a binder. zzd writes the Location and sends call 1, and zze
 * sends an empty call 2. LocationListenerStub dispatches these codes to the methods of the same
 * names.
 */
package location;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.location.zzu;

public final class LocationListenerProxy extends com.google.android.gms.internal.location.zza implements zzu {
    LocationListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationListener");
    }

    @Override
    public final void zzd(Location location) throws RemoteException {
        Parcel data = zza();
        com.google.android.gms.internal.location.zzc.zzd(data, location);
        zzc(1, data);
    }

    @Override
    public final void zze() throws RemoteException {
        zzc(2, zza());
    }
}
