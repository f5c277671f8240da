// Stand-in for the camera app's RapidCapture service (com.huawei.camera/
// com.huawei.rapidcapture.RapidCaptureService), which the watch camera binds once the watch has
// its preview surface. The code only binds it and calls nothing on its binder.
package com.huawei.rapidcapture;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class RapidCaptureService extends Service {
    private final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
