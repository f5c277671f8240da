/*
 * Polls the cloud once per second on its own thread and disconnects tracked devices that no longer
 * appear in the current home's device list. Each tick runs checkHilinkDevice, which sends a
 * HiLinkKit query when the tick counter reaches maxCount. DiscoverCallback compares the result,
 * via DeviceIdParser, with deviceIds, then re-arms the counter: a short random delay after a
 * failure, fifteen ticks after a successful pass.
 */
package com.huawei.dmsdp.util.hilink;

import android.text.TextUtils;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.hilink.framework.kit.HiLinkKit;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.constant.Sources;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceCheckThread extends Thread {
    /**
     * Volatile so a write from another thread reaches the loop; only this flag ends it, because an
     * interrupt is just logged.
     */
    public volatile boolean stopped = false;

    private int checkCount = 0;

    /**
     * Both counters start at zero, so the first tick matches and queries at once.
     */
    private int maxCount = 0;

    public CopyOnWriteArrayList<String> deviceIds = new CopyOnWriteArrayList<>();

    private String homeId = "";

    /**
     * Getting the singleton here creates it on first use, which starts proxy setup and the homeId
     * lookup.
     */
    private HiLinkProxyManager proxyManager = HiLinkProxyManager.getInstance(DmsdpUtils.getContext());

    public DeviceCheckThread() {
        super.setName("DeviceCheckThread");
    }

    @Override
    public void run() {
        DmsdpLog.logDebug("DeviceCheckThread", "device check thread start");
        while (!stopped) {
            DmsdpLog.logDebug("DeviceCheckThread", "start to check hilinkdevice");
            checkHilinkDevice();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                DmsdpLog.logError("DeviceCheckThread", "device check thread interrupt exception: " + e);
            }
        }

        DmsdpLog.logDebug("DeviceCheckThread", "device check thread done");
    }

    /**
     * 添加需要检查的设备
     *
     * @param deviceId deviceId
     */
    public void addDevice(String deviceId) {
        this.deviceIds.add(deviceId);
    }

    /**
     * 随机MaxCount
     */
    private synchronized void randomizeMaxCount() {
        // nextInt(5) gives 0 to 4, so the next attempt comes 1 to 5 ticks out; a draw of 2 makes
        // maxCount 3.
        maxCount = (new SecureRandom()).nextInt(5) + 1;
        checkCount = 0;
    }

    private synchronized void resetMaxCount() {
        maxCount = 15;
        checkCount = 0;
    }

    private synchronized void checkHilinkDevice() {
        // Once a query is sent, the increment below moves checkCount past maxCount, so no new
        // query fires until a reset sets both counters back.
        if (checkCount == maxCount) {
            DiscoverCallback discoverCallback = new DiscoverCallback();
            homeId = proxyManager.homeId;
            if (TextUtils.isEmpty(homeId)) {
                DmsdpLog.logDebug("DeviceCheckThread", "in startDiscover, the homeId is empty");
                // With maxCount 3, this tick ends at checkCount 1, and the equality is met again
                // three ticks later.
                randomizeMaxCount();
            } else {
                HiLinkKit.queryDevices(Sources.DataSource.FROM_CLOUD, homeId, discoverCallback);
            }
        }
        DmsdpLog.logDebug("DeviceCheckThread", "checkHilinkDevice，mCount is: " + checkCount
            + "mMaxCount is :" + maxCount);
        ++checkCount;
    }

    final class DiscoverCallback implements ResultCallback<List<HiLinkDeviceEntity>> {
        private DiscoverCallback() {
        }

        @Override
        public void onResult(int resultCode, String msg, List<HiLinkDeviceEntity> devices) {
            // Every failure path uses the random short delay instead of fifteen ticks, so a failed
            // query is retried sooner.
            if (resultCode != 0) {
                DmsdpLog
                    .logError("DeviceCheckThread", "errorCode: " + resultCode + ", msg: " + msg);
                randomizeMaxCount();
                return;
            }
            DmsdpLog.logDebug("DeviceCheckThread", "get devices success");
            if (devices == null) {
                DmsdpLog.logError("DeviceCheckThread", "get device obj is null");
                randomizeMaxCount();
                return;
            }

            DeviceIdParser parser = new DeviceIdParser();
            if (!parser.parseDevices(devices)) {
                randomizeMaxCount();
                return;
            }

            // Size is read once; ids added through addDevice during this loop are checked on the
            // next pass.
            for (int i = 0, size = deviceIds.size(); i < size; i++) {
                String deviceId = deviceIds.get(i);
                if (parser.containsDevice(deviceId)) {
                    continue;
                }
                InnerDMSDPDevice dmsdpDevice =
                    DeviceManager.getInstance().connectedDevices.get(deviceId);
                if (dmsdpDevice != null) {
                    DmsdpLog
                        .logInfo("DeviceCheckThread",
                            "this device is remove from huawei account by user, disconnect it: " + DmsdpUtils
                                .maskSensitive(deviceId));
                    ChannelManagerProxy.getInstance()
                        .disconnectDevice(9, dmsdpDevice);
                }
            }
            resetMaxCount();
        }
    }
}
