// Stand-in for the vendor framework's android.emcom.IOnehopCallback (binder callback of the emcom
// one-hop link: found devices, link states and received data).
package android.emcom;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

public interface IOnehopCallback extends IInterface {
    void onOnehopSendStateUpdated(String info);

    String onOnehopCommonCallback(String info);

    void onOnehopDeviceListChanged(List<OnehopDeviceInfo> deviceList);

    void onOnehopDeviceConnectStateChanged(String deviceStateInfo);

    void onOnehopDataReceived(String peerDeviceId, int moduleId, byte[] data, int len, String info);

    abstract class Stub extends Binder implements IOnehopCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
