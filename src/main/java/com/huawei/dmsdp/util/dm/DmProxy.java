/*
 * Wraps the process-wide DeviceManager. initDeviceManager registers with it and blocks until
 * initCallback reports success. deviceStateCallback turns online and offline events into
 * InnerDMSDPDevice updates for every registered DeviceStateListener2. The listener set is shared
 * between threads and guarded by lock, and notifications iterate over a copy taken under that
 * lock. checkDevice is a static helper that converts one entry of a discovered list and hands it
 * to a DeviceFoundCallback.
 */
package com.huawei.dmsdp.util.dm;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.hwdevicemanager.DeviceManager;
import com.huawei.hwdevicemanager.IDeviceStateCallback;
import com.huawei.hwdevicemanager.IInitCallback;
import com.huawei.systemserver.dmaccessservice.common.DeviceBasicInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DmProxy {
    private static final String TAG = "DMProxy";

    private static final int FAIL = -1;

    private static final int SUCCEED = 0;

    /**
     * Returned by the init call when the manager was already set up; treated as success without
     * waiting.
     */
    private static final int DEVICE_MANAGER_INITIALIZED = 20015;

    /**
     * Upper bound in milliseconds that initDeviceManager blocks for the success callback.
     */
    private static final int AWAIT_INIT_MS = 10000;

    private static volatile DmProxy instance = null;

    /**
     * Single-use latch: once a successful init callback counts it down, every later await returns
     * at once.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    public DeviceManager deviceManager = null;

    /**
     * Guards listeners; each read of the set in this class takes it.
     */
    public final Object lock = new Object();

    public Set<DeviceStateListener2> listeners = new HashSet<DeviceStateListener2>(1);

    private ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>(1);

    /**
     * Events for devices that toDeviceInfo rejects, such as non-phones or an unresolvable UDID,
     * reach no listener.
     */
    public IDeviceStateCallback deviceStateCallback = new IDeviceStateCallback() {
        @Override
        public void onDeviceOnline(DeviceBasicInfo device) {
            InnerDMSDPDevice deviceInfo = DeviceManagementUtil.toDeviceInfo(device);
            if (deviceInfo != null) {
                // Listeners run on a copy outside the lock, so a listener may change the set
                // during its own callback without a ConcurrentModificationException or blocking on
                // lock.
                snapshotListeners().forEach(listener -> notifyOnline(deviceInfo, listener));
            }
        }

        private static void notifyOnline(InnerDMSDPDevice deviceInfo, DeviceStateListener2 listener) {
            listener.onDeviceStateChanged(deviceInfo, DeviceManagementUtil.DeviceStateEvent.DM_DEVICE_ONLINE);
        }

        @Override
        public void onDeviceOffline(DeviceBasicInfo device) {
            InnerDMSDPDevice deviceInfo = DeviceManagementUtil.toDeviceInfo(device);
            if (deviceInfo != null) {
                snapshotListeners().forEach(listener -> notifyOffline(deviceInfo, listener));
            }
        }

        private static void notifyOffline(InnerDMSDPDevice deviceInfo, DeviceStateListener2 listener) {
            listener.onDeviceStateChanged(deviceInfo, DeviceManagementUtil.DeviceStateEvent.DM_DEVICE_OFFLINE);
        }
    };

    public IInitCallback initCallback = new IInitCallback() {
        @Override
        public void onInitDone(int status) {
            // Only status 0 releases a waiting initDeviceManager; a failure status is just logged,
            // so the waiter runs into its timeout.
            if (status == SUCCEED) {
                initLatch.countDown();
                DmsdpLog.logDebug(TAG, "init device manager success");
            } else {
                DmsdpLog.logError(TAG, "init device manager failed, result code = " + status);
            }
        }

        @Override
        public void onException(int exceptionCode) {
            DmsdpLog.logError(TAG, "init device manager occurs exception, error code = " + exceptionCode);
        }
    };

    private DmProxy() {
        deviceManager = DeviceManager.getInstance(CommonUtil.getContext());
    }

    public static DmProxy getInstance() {
        if (instance == null) {
            synchronized (DmProxy.class) {
                if (instance == null) {
                    instance = new DmProxy();
                }
            }
        }
        return instance;
    }

    public int initDeviceManager() {
        if (deviceManager == null) {
            DmsdpLog.logError(TAG, "get DM instance is null");
            return FAIL;
        }
        // Any result other than success or the already-initialized code fails at once; success
        // means the real outcome arrives later through initCallback.
        int initResult = deviceManager.initDeviceManager(DmsdpUtils.getDmsdpPackageName(), initCallback);
        if (initResult == DEVICE_MANAGER_INITIALIZED) {
            DmsdpLog.logDebug(TAG, "device manager service already initialized, return.");
            return SUCCEED;
        } else if (initResult != SUCCEED) {
            DmsdpLog.logDebug(TAG, "invoke device manager init interface failed, result code = " + initResult);
            return FAIL;
        }
        try {
            // Gives up after 10000 ms if onInitDone never reports success, for example after a
            // failure status or an exception callback.
            if (!initLatch.await(AWAIT_INIT_MS, TimeUnit.MILLISECONDS)) {
                DmsdpLog.logDebug(TAG, "can not get device manger init lock");
                return FAIL;
            }
        } catch (InterruptedException e) {
            DmsdpLog.logError(TAG, "interrupt when waiting init finish");
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return FAIL;
        }
        return SUCCEED;
    }

    public static void checkDevice(DeviceFoundCallback foundCallback, List<DeviceBasicInfo> deviceList, int index) {
        // Valid indexes are 0 to size - 1: for a list of 3, index 3 or -1 is logged and ignored,
        // and an empty list rejects every index.
        if (index < 0 || index > deviceList.size() - 1) {
            DmsdpLog.logError(TAG, "checkDeviceByDM number OutOfSize");
            return;
        }
        DeviceBasicInfo device = deviceList.get(index);
        // Non-phone entries are skipped silently; a phone whose UDID cannot be resolved is not
        // reported either, because toDeviceInfo returns null.
        if (device.getDeviceType() == DeviceBasicInfo.DeviceType.PHONE) {
            DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH, "found DM device %s", device.getDeviceName()));
            InnerDMSDPDevice deviceInfo = DeviceManagementUtil.toDeviceInfo(device);
            if (deviceInfo != null) {
                foundCallback.onDeviceFound(deviceInfo);
            }
        }
    }

    public boolean hasNoListeners() {
        synchronized (lock) {
            return listeners.isEmpty();
        }
    }

    private List<DeviceStateListener2> snapshotListeners() {
        List<DeviceStateListener2> collected = new ArrayList<DeviceStateListener2>(1);
        synchronized (lock) {
            listeners.forEach(item -> collectListener(collected, item));
            return collected;
        }
    }

    private static void collectListener(List<DeviceStateListener2> collected, DeviceStateListener2 item) {
        collected.add(item);
    }

    public interface DeviceStateListener2 {
        void onDeviceStateChanged(InnerDMSDPDevice device, DeviceManagementUtil.DeviceStateEvent state);
    }

    public interface DeviceFoundCallback {
        void onDeviceFound(InnerDMSDPDevice device);
    }
}
