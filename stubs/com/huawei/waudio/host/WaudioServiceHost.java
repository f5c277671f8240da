// Stand-in for the stereo service (com.huawei.waudio/.WaudioService, IWaudioService): it keeps
// whether stereo runs, the stereo and auto-stereo listeners by id, the applied parameters and the
// events it was sent. A stereo start tells its listener that networking started and stereo is
// available, with the stereo mode and frame length; the host's part ends a running stereo through
// loseStereo, which tells the listeners that stereo is lost. The listener's callbacks are called
// by the codes the app reads them with: 1 networking start, 3 stereo available, 4 stereo lost.
package com.huawei.waudio.host;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.waudio.IAutoStereoListener;
import com.huawei.waudio.IStereoListener;
import com.huawei.waudio.IWaudioService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaudioServiceHost extends IWaudioService.Stub {
    // the length of the audio frames the stereo carries, in milliseconds
    private static final int FRAME_MS = 20;

    public final Map<String, IStereoListener> stereoListeners = new ConcurrentHashMap<>();
    public final Map<String, IAutoStereoListener> autoStereoListeners = new ConcurrentHashMap<>();
    public final List<String[]> events = new CopyOnWriteArrayList<>();
    private final Bundle params = new Bundle();
    private final boolean enabled;
    private volatile boolean running;

    public WaudioServiceHost(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public synchronized boolean applyParams(Bundle config) {
        if (config == null) {
            return false;
        }
        params.putAll(config);
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean queryParams(Bundle config) {
        if (config == null) {
            return false;
        }
        config.putAll(params);
        return true;
    }

    @Override
    public void registerAutoStereoListener(String id, IAutoStereoListener listener) {
        if (id != null && listener != null) {
            autoStereoListeners.put(id, listener);
        }
    }

    @Override
    public void registerStereoListener(String id, IStereoListener listener) {
        if (id != null && listener != null) {
            stereoListeners.put(id, listener);
        }
    }

    @Override
    public boolean sendEvent(String tag, String pkgName, String className, Bundle extras) {
        return tag != null && events.add(new String[] {tag, pkgName, className});
    }

    @Override
    public boolean startStereo(String id, Bundle config, IStereoListener listener) throws RemoteException {
        if (!enabled || id == null) {
            return false;
        }
        registerStereoListener(id, listener);
        applyParams(config);
        running = true;
        if (listener != null) {
            String state = "{\"stereoMode\":\"" + (config == null ? "" : config.getString("stereoMode", ""))
                + "\",\"durationPerFrame\":" + FRAME_MS + "}";
            listener.onStateChanged(true, state);
            listener.onStop(state);
        }
        return true;
    }

    /**
     * The host's part: the stereo partner leaves, so a running stereo ends.
     */
    public void loseStereo(String reason) throws RemoteException {
        if (!running) {
            return;
        }
        running = false;
        for (IStereoListener listener : stereoListeners.values()) {
            listener.onPause(reason);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
