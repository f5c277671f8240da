/*
 * Keeps a process-wide table of devices reported by discovery events and replays it to apps that
 * register a discover listener. The constructor registers this object with the shared DmsdpUtils
 * instance so onDiscoverEvent receives DiscoverEvents; a found event adds or refreshes an entry
 * and a lost event removes it. registerListener sends system apps the devices connected in
 * DeviceManager right away. Other apps get the discovered table later on the DmsdpUtils handler,
 * with ids mapped through DeviceIdConverter unless the caller has permission or a trusted package.
 * findDevice, getDevices and removeDevice share the devices map and findCount under this
 * instance's lock.
 */
package com.huawei.dmsdp.manage;

import android.os.Handler;
import android.os.RemoteException;

import com.google.common.eventbus.Subscribe;
import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.security.PermissionManager;
import com.huawei.dmsdp.util.permission.LocalPermission;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.IDiscoverListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local Device Manager
 */
public class LocalDeviceManager {
    private static final String TAG = "LocalDiscoveryDeviceManager";

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile LocalDeviceManager instance;

    /**
     * Keyed by deviceId, so a repeat discovery updates one record instead of adding another.
     */
    private Map<String, DiscoveryRecord> devices = new ConcurrentHashMap<>();

    /**
     * Counts every found event, repeats included, and is only logged.
     */
    private int findCount = 0;

    private LocalDeviceManager() {
        DmsdpLog.logDebug(TAG, "init");
        // This runs once, because the constructor is called only under getInstance's lock when no
        // instance exists.
        DmsdpUtils.getSharedInstance().register(this);
    }

    /**
     * 获取LocalDeviceManager实例
     *
     * @return LocalDeviceManager 实例
     */
    public static LocalDeviceManager getInstance() {
        DmsdpLog.logInfo(TAG, "getInstance");
        if (instance == null) {
            synchronized (LocalDeviceManager.class) {
                if (instance == null) {
                    instance = new LocalDeviceManager();
                }
            }
        }
        return instance;
    }

    private synchronized void findDevice(InnerDMSDPDevice device) {
        if (device == null) {
            DmsdpLog.logError(TAG, "findDevice device is null");
            return;
        }

        if (devices == null) {
            DmsdpLog.logError(TAG, "mDiscoverys device is null");
            return;
        }

        // findCount rises even for a known device, while the record's count tracks repeats of one
        // id. Example: three found events for id A leave one entry with count 3 and lastSeen set
        // to the third event's time.
        findCount++;
        DmsdpLog.logInfo(TAG, "findDevice find num is " + findCount);
        long now = System.currentTimeMillis();
        if (devices.containsKey(device.deviceId)) {
            DiscoveryRecord record = devices.get(device.deviceId);
            record.count++;
            record.lastSeen = now;
        } else {
            devices.put(device.deviceId, new DiscoveryRecord(device, 1, now));
        }
    }

    /**
     * 获取设备列表
     *
     * @return 设备列表
     */
    private synchronized List<InnerDMSDPDevice> getDevices() {
        // Builds a new list under the lock, so notifyListeners iterates a snapshot that later
        // found or lost events cannot change.
        List<InnerDMSDPDevice> deviceList = new ArrayList<>();
        DmsdpLog.logInfo(TAG, "mDiscoverys zie is " + devices.size());
        for (Map.Entry<String, DiscoveryRecord> entry : devices.entrySet()) {
            if (entry != null && entry.getValue() instanceof DiscoveryRecord) {
                deviceList.add(entry.getValue().device);
            }
        }
        return deviceList;
    }

    /**
     * 注册监听器，给应用上报设备列表
     *
     * @param receiver 上报接口
     * @param uid 应用uid
     */
    public final void registerListener(IDiscoverListener receiver, int uid) {
        DmsdpLog.logInfo(TAG, "Lock onDeviceFound ");
        Handler handler = DmsdpUtils.getHandler();
        // Without the handler nothing is reported, not even to system apps, because this check
        // comes first.
        if (handler == null) {
            DmsdpLog.logError(TAG, "addSubReceiver handler is null");
            return;
        }
        // 系统应用处理
        if (LocalPermission.checkSystemApp(uid)) {
            // System apps get the devices connected in DeviceManager, not the discovered table,
            // sent on the calling thread with raw ids; a RemoteException for one device is logged
            // and the rest are still sent.
            for (InnerDMSDPDevice device : DeviceManager.getInstance().connectedDevices.values()) {
                try {
                    receiver.onDeviceFound(DeviceConverter.toSdkDevice(device));
                } catch (RemoteException e) {
                    DmsdpLog.logError(TAG, "registerHwCameraListener error:" + e.getLocalizedMessage());
                }
            }
        } else {
            // Other apps are served later on the handler thread, so registerListener returns
            // before any onDeviceFound call.
            handler.post(() -> notifyListeners(uid, receiver));
        }
    }

    /**
     * Each device in the snapshot goes to the receiver either as is or as its outer device from
     * DeviceIdConverter; a null outer device is skipped, and a RemoteException on one device does
     * not stop the others.
     */
    private void notifyListeners(int uid, IDiscoverListener receiver) {
        String appPackageName = DmsdpUtils.getContext().getPackageManager().getNameForUid(uid);
        for (InnerDMSDPDevice device : getDevices()) {
            try {
                // 系统应用、白名单应用，不需要转deviceId
                if (LocalPermission.checkPermission(uid) || DeviceIdConverter.isTrustedPackage(appPackageName)) {
                    DmsdpLog.logInfo(TAG, "system or whitelist apk, no need convert device id: " + uid);
                    receiver.onDeviceFound(DeviceConverter.toSdkDevice(device));
                } else {
                    // 第三方应用，需要转deviceId
                    boolean isMeetimeApp = PermissionManager.checkMeetimeOrCameraSign(
                            DmsdpUtils.getContext(), appPackageName);
                    DmsdpLog.logInfo(TAG, "third party apk, need convert id? " + !isMeetimeApp
                            + ",appUid:" + uid);
                    // The mapping for this inner id is added first, with the signature check
                    // result, so that getOuterDevice below can resolve it.
                    DeviceIdConverter.InstanceHolder.getInstance().addOuterDeviceId(device.deviceId,
                            isMeetimeApp);
                    DMSDPDevice outerDevice = DeviceIdConverter.InstanceHolder.getInstance()
                            .getOuterDevice(DeviceConverter.toSdkDevice(device));
                    if (outerDevice == null) {
                        DmsdpLog.logError(TAG, "outerDevice is null");
                        continue;
                    }
                    receiver.onDeviceFound(outerDevice);
                }
            } catch (RemoteException e) {
                DmsdpLog.logError(TAG, "registerHwCameraListener error:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Lost events for unknown ids change nothing; the lock makes the check and the remove atomic
     * with respect to findDevice.
     */
    private synchronized void removeDevice(InnerDMSDPDevice device) {
        if (device == null) {
            DmsdpLog.logError(TAG, "onDeviceLost device is null");
            return;
        }
        if (devices != null && devices.containsKey(device.deviceId)) {
            devices.remove(device.deviceId);
        }
    }

    /**
     * 处理发现事件
     *
     * @param event 发现事件
     */
    @Subscribe
    public void onDiscoverEvent(DiscoverEvent event) {
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH, "onDiscoverEvent event=%d", event.eventType));
        if (event == null) {
            DmsdpLog.logError(TAG, "handleDiscoverEvent. event is null");
            return;
        }

        // payload must be non-null for any event to be handled, although only event.device is read
        // below.
        if (event.payload == null) {
            DmsdpLog.logError(TAG, "handleDiscoverEvent. receiver is null");
            return;
        }
        DmsdpLog.logInfo(TAG, "handleDiscoverEvent event:" + event);
        // 1: 发现设备, 2: 设备丢失
        switch (event.eventType) {
            case 1:
                findDevice(event.device);
                break;
            case 2:
                removeDevice(event.device);
                break;
            default:
                break;
        }
    }

    /**
     * One entry per device id; on repeat finds the stored device stays the first one seen, and
     * only count and lastSeen change.
     */
    static final class DiscoveryRecord {
        InnerDMSDPDevice device;

        /**
         * Number of found events for this id since it was added.
         */
        int count;

        /**
         * Wall-clock milliseconds of the most recent found event for this id.
         */
        long lastSeen;

        DiscoveryRecord(InnerDMSDPDevice device, int count, long lastSeen) {
            this.device = device;
            this.count = count;
            this.lastSeen = lastSeen;
        }
    }
}
