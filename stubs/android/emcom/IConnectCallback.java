// Stand-in for the vendor framework's android.emcom.IConnectCallback (binder callback through
// which the emcom connection manager asks to disconnect a device).
package android.emcom;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IConnectCallback extends IInterface {
    void disconnectDevice(String deviceId, String reason);

    abstract class Stub extends Binder implements IConnectCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
