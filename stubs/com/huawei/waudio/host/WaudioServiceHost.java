// Stand-in for the stereo service (com.huawei.waudio/.WaudioService, IWaudioService): it keeps
// whether stereo runs, the stereo and auto-stereo listeners by id, the applied parameters and the
// events it was sent.
package com.huawei.waudio.host;

import android.os.Bundle;
import android.os.IBinder;

import com.huawei.waudio.IAutoStereoListener;
import com.huawei.waudio.IStereoListener;
import com.huawei.waudio.IWaudioService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaudioServiceHost extends IWaudioService.Stub {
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
    public boolean startStereo(String id, Bundle config, IStereoListener listener) {
        if (!enabled || id == null) {
            return false;
        }
        registerStereoListener(id, listener);
        applyParams(config);
        running = true;
        return true;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
