// Stand-in for the soft bus's data-bus system service, which a device's service manager holds
// under the name "DdmpDataBusService". The code only looks it up to learn that the soft bus is
// there and calls nothing on it. The start registers it before the app runs.
package com.huawei.hwddmp.databus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class DdmpDataBusService extends Binder implements IInterface {
    public static final String NAME = "DdmpDataBusService";

    @Override
    public IBinder asBinder() {
        return this;
    }
}
