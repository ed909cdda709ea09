/*
 * Receiving side of the ILocationCallback binder interface, paired with LocationCallbackProxy
 * through the shared descriptor and call codes. Subclasses implement zzd, zze and zzf. zza decodes
 * each incoming parcel and calls one of them. asInterface uses the in-process object instead of a
 * proxy when one is registered under the descriptor.
 */
package location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.location.zzb;
import com.google.android.gms.internal.location.zzc;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.zzr;

public abstract class LocationCallbackStub extends zzb implements zzr {
    public LocationCallbackStub() {
        super("com.google.android.gms.location.ILocationCallback");
    }

    /**
     * Returns the local zzr when queryLocalInterface finds an object of that type. If it finds
     * nothing, or an object of another type, the binder is wrapped in a new LocationCallbackProxy.
     */
    public static zzr asInterface(IBinder iBinder) {
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
        if (queryLocalInterface instanceof zzr) {
            return (zzr) queryLocalInterface;
        }
        return new LocationCallbackProxy(iBinder);
    }

    // Call 1 delivers a LocationResult (zze), call 2 a LocationAvailability (zzd), call 3 zzf.
    // Unknown calls are not handled.
    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                LocationResult result = (LocationResult) zzc.zza(data, LocationResult.CREATOR);
                zzc.zzb(data);
                zze(result);
                return true;
            case 2:
                LocationAvailability availability = (LocationAvailability) zzc.zza(data, LocationAvailability.CREATOR);
                zzc.zzb(data);
                zzd(availability);
                return true;
            case 3:
                zzf();
                return true;
            default:
                return false;
        }
    }
}
