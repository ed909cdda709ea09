/*
 * Sends location callbacks over a binder under the ILocationCallback descriptor. Each method takes
 * a parcel from zza, writes its argument with zzc.zzd, and passes the parcel to zzc with a fixed
 * code. LocationCallbackStub maps that code back to the method of the same name.
 */
package location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.zzr;

public final class LocationCallbackProxy extends com.google.android.gms.internal.location.zza implements zzr {
    LocationCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationCallback");
    }

    @Override
    public final void zzd(LocationAvailability availability) throws RemoteException {
        Parcel data = zza();
        com.google.android.gms.internal.location.zzc.zzd(data, availability);
        zzc(2, data);
    }

    @Override
    public final void zze(LocationResult result) throws RemoteException {
        Parcel data = zza();
        com.google.android.gms.internal.location.zzc.zzd(data, result);
        zzc(1, data);
    }

    @Override
    public final void zzf() throws RemoteException {
        // zzf has no payload, so the parcel from zza goes out as call 3 with nothing written to
        // it.
        zzc(3, zza());
    }
}
