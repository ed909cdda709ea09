/*
 * Parses SafeParcel-encoded objects of the type chosen by kind, and newArray uses the same choice
 * so array element types match. Both branches scan tagged fields up to the end offset returned by
 * validateObjectHeader and keep defaults for absent fields. They then confirm the end with
 * ensureAtEnd and call the constructor with the values in field-id order.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.location.zzaj;

/**
 * kind 0 builds zzaj (UserPreferredSleepWindow). Any other value builds MethodInvocation in both newArray and
 * createFromParcel.
 */
public final class MethodInvocationCreator implements Parcelable.Creator {
    // Selects which parcelable type this creator builds.
    public final int kind;

    /**
     * kind is stored as given, with no range check.
     */
    public MethodInvocationCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new zzaj[size];
            default:
                return new MethodInvocation[size];
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                int valuesEnd = SafeParcelReader.validateObjectHeader(parcel);
                int firstValue = 0;
                int secondValue = 0;
                int thirdValue = 0;
                int fourthValue = 0;
                // Four int fields with ids 1 to 4, passed to the constructor in id order. An
                // absent field stays 0, unknown ids go to SafeParcelReader.skipUnknownField, and a repeated id keeps the last
                // value.
                while (parcel.dataPosition() < valuesEnd) {
                    int readInt = parcel.readInt();
                    char valuesField = (char) readInt;
                    if (valuesField != 1) {
                        if (valuesField != 2) {
                            if (valuesField != 3) {
                                if (valuesField != 4) {
                                    SafeParcelReader.skipUnknownField(parcel, readInt);
                                } else {
                                    fourthValue = SafeParcelReader.readInt(parcel, readInt);
                                }
                            } else {
                                thirdValue = SafeParcelReader.readInt(parcel, readInt);
                            }
                        } else {
                            secondValue = SafeParcelReader.readInt(parcel, readInt);
                        }
                    } else {
                        firstValue = SafeParcelReader.readInt(parcel, readInt);
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, valuesEnd);
                // For example, a parcel holding only id 3 = 22 and then id 1 = 7 produces zzaj(7,
                // 0, 22, 0).
                return new zzaj(firstValue, secondValue, thirdValue, fourthValue);
            default:
                int invocationEnd = SafeParcelReader.validateObjectHeader(parcel);
                // Nine fields, ids 1 to 9. Every default is 0 or null except latencyMillis, which
                // starts at -1. A parcel without field 9 therefore gives latency -1, not 0.
                int methodKey = 0;
                String callingModuleId = null;
                String callingEntryPoint = null;
                long startTimeMillis = 0;
                long endTimeMillis = 0;
                int resultStatusCode = 0;
                int connectionResultStatusCode = 0;
                int serviceId = 0;
                // This -1 differs from every other default here, so a latency of 0 in the result
                // always came from the parcel.
                int latencyMillis = -1;
                while (parcel.dataPosition() < invocationEnd) {
                    int invocationHeader = parcel.readInt();
                    switch ((char) invocationHeader) {
                        case 1:
                            methodKey = SafeParcelReader.readInt(parcel, invocationHeader);
                            break;
                        case 2:
                            resultStatusCode = SafeParcelReader.readInt(parcel, invocationHeader);
                            break;
                        case 3:
                            connectionResultStatusCode = SafeParcelReader.readInt(parcel, invocationHeader);
                            break;
                        case 4:
                            startTimeMillis = SafeParcelReader.readLong(parcel, invocationHeader);
                            break;
                        case 5:
                            endTimeMillis = SafeParcelReader.readLong(parcel, invocationHeader);
                            break;
                        case 6:
                            // Fields 6 and 7 are both strings and stay null when absent. Their
                            // ids, not their order in the parcel, decide which variable gets each
                            // one.
                            callingModuleId = SafeParcelReader.createString(parcel, invocationHeader);
                            break;
                        case 7:
                            callingEntryPoint = SafeParcelReader.createString(parcel, invocationHeader);
                            break;
                        // The char literals '\b' and '\t' are field ids 8 and 9. Fields 4 and 5
                        // are longs and are read with SafeParcelReader.readLong rather than SafeParcelReader.readInt.
                        case '\b':
                            serviceId = SafeParcelReader.readInt(parcel, invocationHeader);
                            break;
                        case '\t':
                            latencyMillis = SafeParcelReader.readInt(parcel, invocationHeader);
                            break;
                        default:
                            SafeParcelReader.skipUnknownField(parcel, invocationHeader);
                            break;
                    }
                }
                // ensureAtEnd throws if the loop stops anywhere but invocationEnd, so a field
                // whose declared size crosses the object's end is rejected.
                SafeParcelReader.ensureAtEnd(parcel, invocationEnd);
                // Constructor order differs from declaration order and follows ids 1 to 9.
                // resultStatusCode (id 2) comes before the long times (ids 4 and 5), and the two
                // strings (ids 6 and 7) follow them.
                return new MethodInvocation(methodKey, resultStatusCode, connectionResultStatusCode, startTimeMillis, endTimeMillis, callingModuleId, callingEntryPoint, serviceId, latencyMillis);
        }
    }
}
