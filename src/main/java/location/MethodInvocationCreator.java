package location;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.c0_2;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.location.zzbx;

/**
 * kind 0 builds zzbx. Any other value builds MethodInvocation in both newArray and
 * createFromParcel.
 */
public final class MethodInvocationCreator implements Parcelable.Creator {
    // Selects which parcelable type this creator builds.
    public final int kind;

    public MethodInvocationCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new zzbx[size];
            default:
                return new MethodInvocation[size];
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                int valuesEnd = c0_2.H(parcel);
                int firstValue = 0;
                int secondValue = 0;
                int thirdValue = 0;
                int fourthValue = 0;
                // Four int fields with ids 1 to 4, passed to the constructor in id order. An
                // absent field stays 0, unknown ids go to c0_2.G, and a repeated id keeps the last
                // value.
                while (parcel.dataPosition() < valuesEnd) {
                    int readInt = parcel.readInt();
                    char valuesField = (char) readInt;
                    if (valuesField != 1) {
                        if (valuesField != 2) {
                            if (valuesField != 3) {
                                if (valuesField != 4) {
                                    c0_2.G(parcel, readInt);
                                } else {
                                    fourthValue = c0_2.x(parcel, readInt);
                                }
                            } else {
                                thirdValue = c0_2.x(parcel, readInt);
                            }
                        } else {
                            secondValue = c0_2.x(parcel, readInt);
                        }
                    } else {
                        firstValue = c0_2.x(parcel, readInt);
                    }
                }
                c0_2.k(parcel, valuesEnd);
                return new zzbx(firstValue, secondValue, thirdValue, fourthValue);
            default:
                int invocationEnd = c0_2.H(parcel);
                int methodKey = 0;
                String callingModuleId = null;
                String callingEntryPoint = null;
                long startTimeMillis = 0;
                long endTimeMillis = 0;
                int resultStatusCode = 0;
                int connectionResultStatusCode = 0;
                int serviceId = 0;
                // Unlike the other counters, this one starts at -1, so a parcel without field 9
                // gives -1 rather than 0.
                int latencyMillis = -1;
                while (parcel.dataPosition() < invocationEnd) {
                    int invocationHeader = parcel.readInt();
                    switch ((char) invocationHeader) {
                        case 1:
                            methodKey = c0_2.x(parcel, invocationHeader);
                            break;
                        case 2:
                            resultStatusCode = c0_2.x(parcel, invocationHeader);
                            break;
                        case 3:
                            connectionResultStatusCode = c0_2.x(parcel, invocationHeader);
                            break;
                        case 4:
                            startTimeMillis = c0_2.y(parcel, invocationHeader);
                            break;
                        case 5:
                            endTimeMillis = c0_2.y(parcel, invocationHeader);
                            break;
                        case 6:
                            callingModuleId = c0_2.g(parcel, invocationHeader);
                            break;
                        case 7:
                            callingEntryPoint = c0_2.g(parcel, invocationHeader);
                            break;
                        // The char literals '\b' and '\t' are field ids 8 and 9. Fields 4 and 5
                        // are longs and are read with c0_2.y rather than c0_2.x.
                        case '\b':
                            serviceId = c0_2.x(parcel, invocationHeader);
                            break;
                        case '\t':
                            latencyMillis = c0_2.x(parcel, invocationHeader);
                            break;
                        default:
                            c0_2.G(parcel, invocationHeader);
                            break;
                    }
                }
                c0_2.k(parcel, invocationEnd);
                // The arguments follow field ids 1 to 9 in order.
                return new MethodInvocation(methodKey, resultStatusCode, connectionResultStatusCode, startTimeMillis, endTimeMillis, callingModuleId, callingEntryPoint, serviceId, latencyMillis);
        }
    }
}
