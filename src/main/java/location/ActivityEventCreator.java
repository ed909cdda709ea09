/*
 * Rebuilds objects from SafeParcel-encoded data for one of two types chosen by kind: 0 for
 * ActivityTransitionEvent, and any other value for Feature. newArray and createFromParcel switch
 * on the same value, so a creator's arrays always match the objects it builds. Each parse reads
 * the object header to get its end offset, walks tagged fields until the position reaches that
 * end, and then checks the position with ensureAtEnd before calling the constructor.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.Feature;
import com.google.android.gms.location.ActivityTransitionEvent;

public final class ActivityEventCreator implements Parcelable.Creator {
    // Selects which parcelable type this creator builds.
    public final int kind;

    /**
     * kind is fixed at construction and is not range-checked, so 1, 5 and -1 all take the Feature
     * branch.
     */
    public ActivityEventCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new ActivityTransitionEvent[size];
            default:
                return new Feature[size];
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                int eventEnd = SafeParcelReader.validateObjectHeader(parcel);
                long elapsedRealtimeNanos = 0;
                int activityType = 0;
                int transitionType = 0;
                // Field 3 is a long and is read with SafeParcelReader.readLong, while ids 1 and 2 are ints. Unknown
                // ids go to SafeParcelReader.skipUnknownField, and missing fields stay 0.
                while (parcel.dataPosition() < eventEnd) {
                    int readInt = parcel.readInt();
                    // The full header stays in readInt because SafeParcelReader needs its upper
                    // bits for the field's size; the char cast only chooses the branch.
                    char eventField = (char) readInt;
                    if (eventField == 1) {
                        activityType = SafeParcelReader.readInt(parcel, readInt);
                    } else if (eventField != 2) {
                        if (eventField != 3) {
                            SafeParcelReader.skipUnknownField(parcel, readInt);
                        } else {
                            elapsedRealtimeNanos = SafeParcelReader.readLong(parcel, readInt);
                        }
                    } else {
                        transitionType = SafeParcelReader.readInt(parcel, readInt);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, eventEnd);
                // Constructor order is activityType, transitionType, elapsedRealtimeNanos, which
                // is ids 1, 2 and 3 in turn.
                return new ActivityTransitionEvent(activityType, transitionType, elapsedRealtimeNanos);
            default:
                // Feature's defaults differ from the event's. version starts at -1 and
                // legacyVersion at 0, so a parcel with only field 1 yields a Feature with the
                // name, legacyVersion 0 and version -1.
                int featureEnd = SafeParcelReader.validateObjectHeader(parcel);
                String name = null;
                long version = -1;
                int legacyVersion = 0;
                while (parcel.dataPosition() < featureEnd) {
                    int featureHeader = parcel.readInt();
                    char featureField = (char) featureHeader;
                    if (featureField == 1) {
                        name = SafeParcelReader.createString(parcel, featureHeader);
                    } else if (featureField == 2) {
                        legacyVersion = SafeParcelReader.readInt(parcel, featureHeader);
                    } else if (featureField != 3) {
                        SafeParcelReader.skipUnknownField(parcel, featureHeader);
                    } else {
                        version = SafeParcelReader.readLong(parcel, featureHeader);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, featureEnd);
                // The argument order follows field ids 1 to 3.
                return new Feature(name, legacyVersion, version);
        }
    }
}
