/*
 * Receiving side of ILocationListener. Subclasses implement zzd and zze, and zza routes incoming
 * calls to them. asInterface returns either the in-process listener or a LocationListenerProxy
 * wrapped around a remote binder.
 */
package location;

import android.location.Location;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.location.zzb;
import com.google.android.gms.internal.location.zzc;
import com.google.android.gms.location.zzu;

public abstract class LocationListenerStub extends zzb implements zzu {
    public LocationListenerStub() {
        super("com.google.android.gms.location.ILocationListener");
    }

    public static zzu asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
        if (queryLocalInterface instanceof zzu) {
            return (zzu) queryLocalInterface;
        }
        return new LocationListenerProxy(iBinder);
    }

    // Call 1 delivers a location (zzd), call 2 zze. Unknown calls are not handled.
    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                // The Location is unparcelled with Location.CREATOR, and zzc.zzb is applied to
                // data before zzd runs. The listener is therefore called only after both steps
                // return.
                Location location = (Location) zzc.zza(data, Location.CREATOR);
                zzc.zzb(data);
                zzd(location);
                return true;
            case 2:
                zze();
                return true;
            default:
                return false;
        }
    }
}
