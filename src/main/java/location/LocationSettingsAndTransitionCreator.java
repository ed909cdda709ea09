/*
 * Decodes LocationSettingsResult for kind 0 and ActivityTransitionRequest for any other kind, both
 * from SafeParcel data. newArray makes the same choice, so its element type matches what
 * createFromParcel returns. Each branch bounds its field loop by the end offset from
 * validateObjectHeader and verifies that end with ensureAtEnd.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

import java.util.ArrayList;

public final class LocationSettingsAndTransitionCreator implements Parcelable.Creator {
    // Selects which parcelable type this creator builds.
    public final int kind;

    /**
     * kind is stored unchecked, and only 0 behaves differently from the default.
     */
    public LocationSettingsAndTransitionCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new LocationSettingsResult[size];
            default:
                return new ActivityTransitionRequest[size];
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                int resultEnd = SafeParcelReader.validateObjectHeader(parcel);
                // Both nested objects start as null, so a result parcel without field 1 yields a
                // null status.
                LocationSettingsStates states = null;
                Status status = null;
                // Fields may come in any order. The char cast keeps the header's low 16 bits as
                // the field id, so 0x00040002 selects field 2. Unknown ids go to SafeParcelReader.skipUnknownField, and a
                // repeated id overwrites the earlier value.
                while (parcel.dataPosition() < resultEnd) {
                    int readInt = parcel.readInt();
                    char resultField = (char) readInt;
                    if (resultField != 1) {
                        if (resultField != 2) {
                            SafeParcelReader.skipUnknownField(parcel, readInt);
                        } else {
                            // createParcelable hands this field's payload to
                            // LocationSettingsStates.CREATOR and leaves the position after it.
                            states = SafeParcelReader.createParcelable(parcel, readInt, LocationSettingsStates.CREATOR);
                        }
                    } else {
                        status = SafeParcelReader.createParcelable(parcel, readInt, Status.CREATOR);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, resultEnd);
                // Status (id 1) comes before states (id 2) in the constructor call.
                return new LocationSettingsResult(status, states);
            default:
                // Four fields: two typed lists (ActivityTransition for id 1, ClientIdentity for id
                // 3) and two strings (ids 2 and 4). All default to null, and the constructor takes
                // them in id order.
                int requestEnd = SafeParcelReader.validateObjectHeader(parcel);
                String attributionTag = null;
                ArrayList clientIdentities = null;
                String tag = null;
                ArrayList transitions = null;
                while (parcel.dataPosition() < requestEnd) {
                    int requestHeader = parcel.readInt();
                    char requestField = (char) requestHeader;
                    if (requestField == 1) {
                        // Each element is read with ActivityTransition.CREATOR. An absent field
                        // leaves transitions null, not empty.
                        transitions = SafeParcelReader.createTypedList(parcel, requestHeader, ActivityTransition.CREATOR);
                    } else if (requestField == 2) {
                        tag = SafeParcelReader.createString(parcel, requestHeader);
                    } else if (requestField == 3) {
                        clientIdentities = SafeParcelReader.createTypedList(parcel, requestHeader, ClientIdentity.CREATOR);
                    } else if (requestField != 4) {
                        SafeParcelReader.skipUnknownField(parcel, requestHeader);
                    } else {
                        // Ids 2 and 4 are both strings, so only the id keeps tag and
                        // attributionTag apart.
                        attributionTag = SafeParcelReader.createString(parcel, requestHeader);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, requestEnd);
                return new ActivityTransitionRequest(transitions, tag, clientIdentities, attributionTag);
        }
    }
}
