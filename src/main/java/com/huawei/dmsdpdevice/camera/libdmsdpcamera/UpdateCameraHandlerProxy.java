/*
 * Fans camera status, info and feature updates out to every registered IUpdateCameraHandler and
 * returns the sum of their return values. CameraHandler.registerCameraStatusHandler adds a client
 * here and then sets this proxy as the status handler of both the Android and native camera
 * handlers, so their reports reach all clients. Handlers are only added here, never removed.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.IUpdateCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class distributes camera status and msg to the registered handlers
 *
 */
public class UpdateCameraHandlerProxy implements IUpdateCameraHandler {
    /**
     * Makes the containsKey check and the put in addUpdateCameraHandler one step, so two
     * concurrent adds with the same key cannot both pass the check.
     */
    private final Object cameraLock = new Object();

    private ConcurrentHashMap<String, IUpdateCameraHandler> mHandlerMap = new ConcurrentHashMap<>(1);

    /**
     * Get the singleton instance
     *
     * @return proxy instance
     */
    public final static UpdateCameraHandlerProxy getInstance() {
        return UpdateCameraHandlerProxy.UpdateCameraHandlerProxyHolder.INSTANCE;
    }

    public void addUpdateCameraHandler(IUpdateCameraHandler updateCallback) {
        if (updateCallback == null) {
            return;
        }
        // Handlers are keyed by toString(), so a second handler whose toString() matches an
        // existing key is dropped, and adding the same object again has no effect.
        String name = updateCallback.toString();
        synchronized (cameraLock) {
            if (mHandlerMap.containsKey(name)) {
                return;
            }
            mHandlerMap.put(name, updateCallback);
        }
    }

    @Override
    public int updateCameraStatus(String cameraId, DMSDPServiceStatus serviceStatus, CameraType type) {
        int ret = 0;
        // Iterating a ConcurrentHashMap does not throw if a handler is added meanwhile; the new
        // handler may or may not be called. As in the two methods below, return codes add up:
        // handlers returning 0 and -1 give -1.
        for (ConcurrentHashMap.Entry<String, IUpdateCameraHandler> entry : mHandlerMap.entrySet()) {
            IUpdateCameraHandler value = entry.getValue();
            if (value != null) {
                ret += value.updateCameraStatus(cameraId, serviceStatus, type);
            }
        }
        return ret;
    }

    @Override
    public int updateCameraInfo(String cameraId, CameraInfoItem item, CameraType type) {
        int ret = 0;
        for (ConcurrentHashMap.Entry<String, IUpdateCameraHandler> entry : mHandlerMap.entrySet()) {
            IUpdateCameraHandler value = entry.getValue();
            if (value != null) {
                ret += value.updateCameraInfo(cameraId, item, type);
            }
        }
        return ret;
    }

    @Override
    public int updateCameraFeature(int featureType, byte[] featureData) {
        int ret = 0;
        for (ConcurrentHashMap.Entry<String, IUpdateCameraHandler> entry : mHandlerMap.entrySet()) {
            IUpdateCameraHandler value = entry.getValue();
            if (value != null) {
                ret += value.updateCameraFeature(featureType, featureData);
            }
        }
        return ret;
    }

    static class UpdateCameraHandlerProxyHolder {
        private static final UpdateCameraHandlerProxy INSTANCE = new UpdateCameraHandlerProxy();

        private UpdateCameraHandlerProxyHolder() {
        }
    }
}
