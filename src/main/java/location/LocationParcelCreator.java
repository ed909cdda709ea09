package location;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.c0_2;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

/**
 * kind picks the type: 0 LocationSettingsStates, 1 ActivityTransitionResult, 2 zag, 3
 * ClientIdentity, 4 ConnectionTelemetryConfiguration, 5 ModuleAvailabilityResponse. Any other
 * value, including negatives, falls to ApiFeatureRequest in both methods, so a new kind must be
 * added to both switches.
 */
public final class LocationParcelCreator implements Parcelable.Creator {
    // Selects which parcelable type this creator builds.
    public final int kind;

    public LocationParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new LocationSettingsStates[size];
            case 1:
                return new ActivityTransitionResult[size];
            case 2:
                return new zag[size];
            case 3:
                return new ClientIdentity[size];
            case 4:
                return new ConnectionTelemetryConfiguration[size];
            case 5:
                return new ModuleAvailabilityResponse[size];
            default:
                return new ApiFeatureRequest[size];
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                int statesEnd = c0_2.H(parcel);
                boolean gpsUsable = false;
                boolean networkLocationUsable = false;
                boolean bleUsable = false;
                boolean gpsPresent = false;
                boolean networkLocationPresent = false;
                boolean blePresent = false;
                // Every branch below follows the same pattern. It loops until the position reaches
                // the end value from c0_2.H and dispatches on the header's low 16 bits. Unknown
                // ids go to c0_2.G, and a later duplicate id overwrites an earlier one.
                while (parcel.dataPosition() < statesEnd) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            gpsUsable = c0_2.t(parcel, readInt);
                            break;
                        case 2:
                            networkLocationUsable = c0_2.t(parcel, readInt);
                            break;
                        case 3:
                            bleUsable = c0_2.t(parcel, readInt);
                            break;
                        case 4:
                            gpsPresent = c0_2.t(parcel, readInt);
                            break;
                        case 5:
                            networkLocationPresent = c0_2.t(parcel, readInt);
                            break;
                        case 6:
                            blePresent = c0_2.t(parcel, readInt);
                            break;
                        default:
                            c0_2.G(parcel, readInt);
                            break;
                    }
                }
                c0_2.k(parcel, statesEnd);
                // A flag absent from the parcel stays false. The argument order follows field ids
                // 1 to 6.
                return new LocationSettingsStates(gpsUsable, networkLocationUsable, bleUsable, gpsPresent, networkLocationPresent, blePresent);
            case 1:
                int resultEnd = c0_2.H(parcel);
                Bundle bundle = null;
                ArrayList events = null;
                while (parcel.dataPosition() < resultEnd) {
                    int resultHeader = parcel.readInt();
                    char resultField = (char) resultHeader;
                    if (resultField == 1) {
                        events = c0_2.j(parcel, resultHeader, ActivityTransitionEvent.CREATOR);
                    } else if (resultField != 2) {
                        c0_2.G(parcel, resultHeader);
                    } else {
                        bundle = c0_2.c(parcel, resultHeader);
                    }
                }
                c0_2.k(parcel, resultEnd);
                // A missing field leaves events or bundle null, so the result may hold nulls.
                return new ActivityTransitionResult(events, bundle);
            case 2:
                int signInEnd = c0_2.H(parcel);
                ArrayList stringList = null;
                String text = null;
                while (parcel.dataPosition() < signInEnd) {
                    int signInHeader = parcel.readInt();
                    char signInField = (char) signInHeader;
                    if (signInField == 1) {
                        stringList = c0_2.h(parcel, signInHeader);
                    } else if (signInField != 2) {
                        c0_2.G(parcel, signInHeader);
                    } else {
                        text = c0_2.g(parcel, signInHeader);
                    }
                }
                c0_2.k(parcel, signInEnd);
                // Field 1 is the list and field 2 the text. Either may be null when absent.
                return new zag(stringList, text);
            case 3:
                int identityEnd = c0_2.H(parcel);
                String packageName = null;
                int uid = 0;
                while (parcel.dataPosition() < identityEnd) {
                    int identityHeader = parcel.readInt();
                    char identityField = (char) identityHeader;
                    if (identityField == 1) {
                        uid = c0_2.x(parcel, identityHeader);
                    } else if (identityField != 2) {
                        c0_2.G(parcel, identityHeader);
                    } else {
                        packageName = c0_2.g(parcel, identityHeader);
                    }
                }
                c0_2.k(parcel, identityEnd);
                // uid defaults to 0 and packageName to null when the parcel omits them.
                return new ClientIdentity(uid, packageName);
            case 4:
                int telemetryEnd = c0_2.H(parcel);
                int maxInvocationsLogged = 0;
                boolean invocationTelemetryEnabled = false;
                boolean timingTelemetryEnabled = false;
                int[] allowlist = null;
                int[] disallowlist = null;
                RootTelemetryConfiguration rootTelemetryConfiguration = null;
                while (parcel.dataPosition() < telemetryEnd) {
                    int telemetryHeader = parcel.readInt();
                    switch ((char) telemetryHeader) {
                        case 1:
                            rootTelemetryConfiguration = (RootTelemetryConfiguration) c0_2.f(parcel, telemetryHeader, RootTelemetryConfiguration.CREATOR);
                            break;
                        case 2:
                            invocationTelemetryEnabled = c0_2.t(parcel, telemetryHeader);
                            break;
                        case 3:
                            timingTelemetryEnabled = c0_2.t(parcel, telemetryHeader);
                            break;
                        case 4:
                            allowlist = c0_2.e(parcel, telemetryHeader);
                            break;
                        case 5:
                            maxInvocationsLogged = c0_2.x(parcel, telemetryHeader);
                            break;
                        case 6:
                            disallowlist = c0_2.e(parcel, telemetryHeader);
                            break;
                        default:
                            c0_2.G(parcel, telemetryHeader);
                            break;
                    }
                }
                c0_2.k(parcel, telemetryEnd);
                // Argument order matches field ids 1 to 6. Absent arrays stay null, absent flags
                // false, and an absent field 5 gives 0.
                return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, invocationTelemetryEnabled, timingTelemetryEnabled, allowlist, maxInvocationsLogged, disallowlist);
            case 5:
                int availabilityEnd = c0_2.H(parcel);
                boolean available = false;
                int availabilityStatus = 0;
                while (parcel.dataPosition() < availabilityEnd) {
                    int availabilityHeader = parcel.readInt();
                    char availabilityField = (char) availabilityHeader;
                    if (availabilityField == 1) {
                        available = c0_2.t(parcel, availabilityHeader);
                    } else if (availabilityField != 2) {
                        c0_2.G(parcel, availabilityHeader);
                    } else {
                        availabilityStatus = c0_2.x(parcel, availabilityHeader);
                    }
                }
                c0_2.k(parcel, availabilityEnd);
                // The constructor takes field 2 (status) before field 1 (available), the reverse
                // of the id order.
                return new ModuleAvailabilityResponse(availabilityStatus, available);
            default:
                int featureEnd = c0_2.H(parcel);
                ArrayList features = null;
                String sessionId = null;
                String callingPackage = null;
                boolean urgent = false;
                while (parcel.dataPosition() < featureEnd) {
                    int featureHeader = parcel.readInt();
                    char featureField = (char) featureHeader;
                    if (featureField == 1) {
                        features = c0_2.j(parcel, featureHeader, Feature.CREATOR);
                    } else if (featureField == 2) {
                        urgent = c0_2.t(parcel, featureHeader);
                    } else if (featureField == 3) {
                        sessionId = c0_2.g(parcel, featureHeader);
                    } else if (featureField != 4) {
                        c0_2.G(parcel, featureHeader);
                    } else {
                        callingPackage = c0_2.g(parcel, featureHeader);
                    }
                }
                c0_2.k(parcel, featureEnd);
                // The argument order follows field ids 1 to 4. urgent defaults to false, and the
                // list and strings default to null.
                return new ApiFeatureRequest(features, urgent, sessionId, callingPackage);
        }
    }
}
