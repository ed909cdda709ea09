/*
 * Builds seven parcelable types from SafeParcel data, selected by kind: 0 LocationSettingsStates,
 * 1 ActivityTransitionResult, 2 zag, 3 ClientIdentity, 4 ConnectionTelemetryConfiguration, 5
 * ModuleAvailabilityResponse, and any other value ApiFeatureRequest. newArray and createFromParcel
 * use the same numbering, so the arrays and objects from one creator share a type. Each parse
 * reads fields by id up to the end offset from validateObjectHeader, keeps defaults for absent
 * fields, and finishes with ensureAtEnd before calling the type's constructor.
 */
package location;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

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

public final class LocationParcelCreator implements Parcelable.Creator {
    // Selects which parcelable type this creator builds.
    public final int kind;

    /**
     * kind is not checked, so 6, 7 or -1 all select ApiFeatureRequest, the same as the default
     * case in newArray.
     */
    public LocationParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        // These cases must stay aligned with the switch in createFromParcel. A new type needs a
        // case in both places.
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
                int statesEnd = SafeParcelReader.validateObjectHeader(parcel);
                // All six flags default to false, so a missing field reads as false. Ids 1 to 6
                // map in order to the six constructor arguments.
                boolean gpsUsable = false;
                boolean networkLocationUsable = false;
                boolean bleUsable = false;
                boolean gpsPresent = false;
                boolean networkLocationPresent = false;
                boolean blePresent = false;
                // Every branch below follows the same pattern. It loops until the position reaches
                // the end value from SafeParcelReader.validateObjectHeader and dispatches on the header's low 16 bits. Unknown
                // ids go to SafeParcelReader.skipUnknownField, and a later duplicate id overwrites an earlier one.
                while (parcel.dataPosition() < statesEnd) {
                    int readInt = parcel.readInt();
                    // Each case passes the whole header to the reader, so the reader consumes
                    // exactly that field's payload before the next header is read.
                    switch ((char) readInt) {
                        case 1:
                            gpsUsable = SafeParcelReader.readBoolean(parcel, readInt);
                            break;
                        case 2:
                            networkLocationUsable = SafeParcelReader.readBoolean(parcel, readInt);
                            break;
                        case 3:
                            bleUsable = SafeParcelReader.readBoolean(parcel, readInt);
                            break;
                        case 4:
                            gpsPresent = SafeParcelReader.readBoolean(parcel, readInt);
                            break;
                        case 5:
                            networkLocationPresent = SafeParcelReader.readBoolean(parcel, readInt);
                            break;
                        case 6:
                            blePresent = SafeParcelReader.readBoolean(parcel, readInt);
                            break;
                        default:
                            SafeParcelReader.skipUnknownField(parcel, readInt);
                            break;
                    }
                }
                // ensureAtEnd throws when the position differs from statesEnd. A field whose size
                // runs past the object's end therefore fails here instead of producing an object.
                SafeParcelReader.ensureAtEnd(parcel, statesEnd);
                return new LocationSettingsStates(gpsUsable, networkLocationUsable, bleUsable, gpsPresent, networkLocationPresent, blePresent);
            case 1:
                // Field 1 is a typed list of ActivityTransitionEvent, and each element is decoded
                // through that type's CREATOR. Field 2 is a Bundle. Both stay null when absent,
                // and the constructor gets the list before the bundle.
                int resultEnd = SafeParcelReader.validateObjectHeader(parcel);
                Bundle bundle = null;
                ArrayList events = null;
                while (parcel.dataPosition() < resultEnd) {
                    int resultHeader = parcel.readInt();
                    char resultField = (char) resultHeader;
                    if (resultField == 1) {
                        events = SafeParcelReader.createTypedList(parcel, resultHeader, ActivityTransitionEvent.CREATOR);
                    } else if (resultField != 2) {
                        SafeParcelReader.skipUnknownField(parcel, resultHeader);
                    } else {
                        bundle = SafeParcelReader.createBundle(parcel, resultHeader);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, resultEnd);
                // events is null when field 1 is absent, and the constructor receives it in that
                // state.
                return new ActivityTransitionResult(events, bundle);
            case 2:
                // Field 1 is a string list and field 2 is a string. The zag constructor takes them
                // in that order, with null for any field missing from the parcel.
                int signInEnd = SafeParcelReader.validateObjectHeader(parcel);
                ArrayList stringList = null;
                String text = null;
                while (parcel.dataPosition() < signInEnd) {
                    int signInHeader = parcel.readInt();
                    char signInField = (char) signInHeader;
                    if (signInField == 1) {
                        // createStringList returns a new ArrayList of the strings in this field's
                        // payload.
                        stringList = SafeParcelReader.createStringList(parcel, signInHeader);
                    } else if (signInField != 2) {
                        SafeParcelReader.skipUnknownField(parcel, signInHeader);
                    } else {
                        text = SafeParcelReader.createString(parcel, signInHeader);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, signInEnd);
                return new zag(stringList, text);
            case 3:
                // Field 1 carries the uid and field 2 the package name, and they are passed in
                // that order. A parcel with only field 2 gives uid 0.
                int identityEnd = SafeParcelReader.validateObjectHeader(parcel);
                String packageName = null;
                int uid = 0;
                while (parcel.dataPosition() < identityEnd) {
                    int identityHeader = parcel.readInt();
                    char identityField = (char) identityHeader;
                    // Ids decide the target variable, not field position. For example, fields sent
                    // as 2 = "pkg" and then 1 = 1000 still give ClientIdentity(1000, "pkg").
                    if (identityField == 1) {
                        uid = SafeParcelReader.readInt(parcel, identityHeader);
                    } else if (identityField != 2) {
                        SafeParcelReader.skipUnknownField(parcel, identityHeader);
                    } else {
                        packageName = SafeParcelReader.createString(parcel, identityHeader);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, identityEnd);
                return new ClientIdentity(uid, packageName);
            case 4:
                // Six fields of mixed types: a nested RootTelemetryConfiguration, two booleans,
                // two int arrays and an int. The arrays and the nested object stay null when
                // absent, and the int stays 0.
                int telemetryEnd = SafeParcelReader.validateObjectHeader(parcel);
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
                            // RootTelemetryConfiguration.CREATOR parses the nested object from the
                            // same parcel. The position is left after it before the next header is
                            // read.
                            rootTelemetryConfiguration = SafeParcelReader.createParcelable(parcel, telemetryHeader, RootTelemetryConfiguration.CREATOR);
                            break;
                        case 2:
                            invocationTelemetryEnabled = SafeParcelReader.readBoolean(parcel, telemetryHeader);
                            break;
                        case 3:
                            timingTelemetryEnabled = SafeParcelReader.readBoolean(parcel, telemetryHeader);
                            break;
                        case 4:
                            // Fields 4 and 6 have the same shape, so only the id separates
                            // allowlist from disallowlist.
                            allowlist = SafeParcelReader.createIntArray(parcel, telemetryHeader);
                            break;
                        case 5:
                            maxInvocationsLogged = SafeParcelReader.readInt(parcel, telemetryHeader);
                            break;
                        case 6:
                            disallowlist = SafeParcelReader.createIntArray(parcel, telemetryHeader);
                            break;
                        default:
                            SafeParcelReader.skipUnknownField(parcel, telemetryHeader);
                            break;
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, telemetryEnd);
                // Arguments follow ids 1 to 6, so maxInvocationsLogged (id 5) sits between the two
                // arrays.
                return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, invocationTelemetryEnabled, timingTelemetryEnabled, allowlist, maxInvocationsLogged, disallowlist);
            case 5:
                int availabilityEnd = SafeParcelReader.validateObjectHeader(parcel);
                boolean available = false;
                int availabilityStatus = 0;
                while (parcel.dataPosition() < availabilityEnd) {
                    int availabilityHeader = parcel.readInt();
                    char availabilityField = (char) availabilityHeader;
                    if (availabilityField == 1) {
                        // Field 1 is a boolean and field 2 an int. A missing field 2 leaves the
                        // status at 0.
                        available = SafeParcelReader.readBoolean(parcel, availabilityHeader);
                    } else if (availabilityField != 2) {
                        SafeParcelReader.skipUnknownField(parcel, availabilityHeader);
                    } else {
                        availabilityStatus = SafeParcelReader.readInt(parcel, availabilityHeader);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, availabilityEnd);
                // The argument order follows field ids 1 and 2.
                return new ModuleAvailabilityResponse(available, availabilityStatus);
            default:
                // Field 1 is a list of Feature read with Feature.CREATOR. Fields 3 and 4 are both
                // strings, so swapping their ids would swap sessionId and callingPackage without
                // any error.
                int featureEnd = SafeParcelReader.validateObjectHeader(parcel);
                ArrayList features = null;
                String sessionId = null;
                String callingPackage = null;
                // urgent stays false when field 2 is missing.
                boolean urgent = false;
                while (parcel.dataPosition() < featureEnd) {
                    int featureHeader = parcel.readInt();
                    char featureField = (char) featureHeader;
                    if (featureField == 1) {
                        features = SafeParcelReader.createTypedList(parcel, featureHeader, Feature.CREATOR);
                    } else if (featureField == 2) {
                        urgent = SafeParcelReader.readBoolean(parcel, featureHeader);
                    } else if (featureField == 3) {
                        sessionId = SafeParcelReader.createString(parcel, featureHeader);
                    } else if (featureField != 4) {
                        SafeParcelReader.skipUnknownField(parcel, featureHeader);
                    } else {
                        callingPackage = SafeParcelReader.createString(parcel, featureHeader);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, featureEnd);
                // Arguments follow ids 1 to 4: features, urgent, sessionId, callingPackage.
                return new ApiFeatureRequest(features, urgent, sessionId, callingPackage);
        }
    }
}
