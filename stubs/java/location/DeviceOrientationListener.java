package location;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/*
 * Stand-in for Play services' IDeviceOrientationListener binder interface, which the served
 * play-services-location 21.0.1 does not carry (nor its orientation value class), so the
 * orientation travels as a Bundle. DeviceOrientationListenerStub receives it as call 1, and
 * DeviceOrientationListenerProxy sends it.
 */
public interface DeviceOrientationListener extends IInterface {
    void onDeviceOrientationChanged(Bundle orientation) throws RemoteException;
}
