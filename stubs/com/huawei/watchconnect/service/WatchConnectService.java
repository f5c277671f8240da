// Stand-in for the watch-connect app's service (com.huawei.watchconnect/.service.WatchConnectService,
// IWatchConnectedService), the watch's camera as a remote camera of this device: it keeps the
// registered camera listeners and the preview surface it is given, and whether the camera runs;
// a stopped camera tells its listeners.
package com.huawei.watchconnect.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import com.huawei.common.service.HwCameraListener;
import com.huawei.common.service.IWatchConnectedService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchConnectService extends Service {
    public final List<HwCameraListener> listeners = new CopyOnWriteArrayList<>();
    public volatile Surface surface;
    public volatile boolean running;

    private final IWatchConnectedService.Stub binder = new IWatchConnectedService.Stub() {
        @Override
        public void startCamera(int mode) {
            running = true;
        }

        @Override
        public int setPreviewSurface(Surface previewSurface) {
            surface = previewSurface;
            return 0;
        }

        @Override
        public void stopCamera(int mode) throws RemoteException {
            running = false;
            for (HwCameraListener listener : listeners) {
                listener.onCameraStopped();
            }
        }

        @Override
        public int registerCameraListener(HwCameraListener listener) {
            listeners.add(listener);
            return 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
