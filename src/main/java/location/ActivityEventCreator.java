package location;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.c0_2;

import com.google.android.gms.common.Feature;
import com.google.android.gms.location.ActivityTransitionEvent;

/**
 * kind 0 builds ActivityTransitionEvent. Any other value builds Feature in both methods.
 */
public final class ActivityEventCreator implements Parcelable.Creator {
    // Selects which parcelable type this creator builds.
    public final int kind;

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
                int eventEnd = c0_2.H(parcel);
                long elapsedRealtimeNanos = 0;
                int activityType = 0;
                int transitionType = 0;
                // Field 3 is a long and is read with c0_2.y, while ids 1 and 2 are ints. Unknown
                // ids go to c0_2.G, and missing fields stay 0.
                while (parcel.dataPosition() < eventEnd) {
                    int readInt = parcel.readInt();
                    char eventField = (char) readInt;
                    if (eventField == 1) {
                        activityType = c0_2.x(parcel, readInt);
                    } else if (eventField != 2) {
                        if (eventField != 3) {
                            c0_2.G(parcel, readInt);
                        } else {
                            elapsedRealtimeNanos = c0_2.y(parcel, readInt);
                        }
                    } else {
                        transitionType = c0_2.x(parcel, readInt);
                    }
                }
                c0_2.k(parcel, eventEnd);
                return new ActivityTransitionEvent(activityType, transitionType, elapsedRealtimeNanos);
            default:
                int featureEnd = c0_2.H(parcel);
                String name = null;
                // version starts at -1, so a parcel lacking field 3 yields -1, while a missing
                // legacyVersion yields 0.
                long version = -1;
                int legacyVersion = 0;
                while (parcel.dataPosition() < featureEnd) {
                    int featureHeader = parcel.readInt();
                    char featureField = (char) featureHeader;
                    if (featureField == 1) {
                        name = c0_2.g(parcel, featureHeader);
                    } else if (featureField == 2) {
                        legacyVersion = c0_2.x(parcel, featureHeader);
                    } else if (featureField != 3) {
                        c0_2.G(parcel, featureHeader);
                    } else {
                        version = c0_2.y(parcel, featureHeader);
                    }
                }
                c0_2.k(parcel, featureEnd);
                // The constructor takes field 2 (legacyVersion) first, then field 1 (name), then
                // field 3 (version), which is not the id order.
                return new Feature(legacyVersion, name, version);
        }
    }
}
