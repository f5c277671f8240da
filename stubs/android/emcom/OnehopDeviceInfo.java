// Stand-in for the vendor framework's android.emcom.OnehopDeviceInfo (a device found over the
// one-hop link).
package android.emcom;

import java.util.Arrays;

public class OnehopDeviceInfo {
    public String deviceId;
    public String deviceName;
    public int deviceType;
    public int capabilityBitmapNum;
    public int[] capabilityBitmap = new int[0];

    @Override
    public String toString() {
        return "OnehopDeviceInfo{deviceType=" + deviceType + ", capabilityBitmap="
                + Arrays.toString(capabilityBitmap) + "}";
    }
}
