/*
 * Publishes on the nearby service over BLE and turns its device found and lost callbacks into
 * discovery events for the caller's filter. The class is a single shared instance. startDiscover
 * stores the filter, drops stale nearby summaries and publishes with one listener object. release
 * unpublishes that same listener. The running flag records whether a publish is active, and
 * isAvailable reports it.
 */
package com.huawei.dmsdp.discover;

import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.discover.DiscoverStateCallback;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.NearbyDeviceConverter;
import com.huawei.dmsdp.util.NearbyUtilProxy;
import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyConfig;
import com.huawei.nearbysdk.NearbyDevice;
import com.huawei.nearbysdk.PublishListener;

import java.util.Iterator;
import java.util.Map;

/**
 * Discovers devices over BLE by publishing through the nearby service.
 */
public final class BleDiscover implements DiscoverStateCallback {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static BleDiscover instance = new BleDiscover();

    /**
     * One listener instance serves both publish and unPublish, so release can detach exactly what
     * startDiscover attached.
     */
    private PublishListener publishListener = new BlePublishListener();

    /**
     * Set to true just before publish. It goes back to false when publish throws SecurityException
     * or when release finds an adapter.
     */
    private boolean running = false;

    /**
     * Written by startDiscover and read inside the listener callbacks to find the receiver that
     * gets the events.
     */
    private DiscoverProtocolFilter discoverFilter;

    private BleDiscover() {
    }

    public static BleDiscover getInstance() {
        return instance;
    }

    /**
     * @param filter discover filter whose receiver gets the found and lost devices
     */
    public void startDiscover(DiscoverProtocolFilter filter) {
        DmsdpLog.logDebug("BleDiscover", "startDiscover");
        NearbyAdapter nearbyAdapter = NearbyUtilProxy.InstanceHolder.getInstance().getAdapter();
        if (null == nearbyAdapter) {
            DmsdpLog.logError("BleDiscover", "could not get nearbyAdapter!");
            return;
        }
        if (filter == null) {
            DmsdpLog.logError("BleDiscover", "DiscoverProtocolFilter is null");
            return;
        }
        // Stored before publish so that callbacks arriving right after publishing already see this
        // filter's receiver.
        this.discoverFilter = filter;

        // drop nearby summaries whose first entry is older than the limit
        DeviceIdConverter idConverter = DeviceIdConverter.InstanceHolder.getInstance();
        DmsdpLog.logDebug("IdConverter", "clearNearbySummary");
        Long now = System.currentTimeMillis();
        // Entries are removed through the iterator itself, which lets the map shrink during the
        // loop without a ConcurrentModificationException.
        Iterator<Map.Entry<String, Map<String, Long>>> iterator = idConverter.nearbySummaries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map<String, Long> summary = iterator.next().getValue();
            // A null or empty summary has no timestamp to check, so it is kept.
            if (summary != null && summary.size() > 0) {
                // Only the first entry in the summary map's iteration order decides its age. For
                // example, a value two days before now gives 172800000 > 86400000, and the whole
                // summary is removed.
                Long summaryTime = summary.entrySet().iterator().next().getValue();
                // now comes from currentTimeMillis, so the difference is in milliseconds: one day
                // is 86400000.
                if (now - summaryTime > 86400000L) {
                    iterator.remove();
                }
            }
        }
        // Set before publish, and cleared again when publish throws SecurityException.
        running = true;
        try {
            // The business id 9 passed here is the same value the listener callbacks require
            // before they forward a device.
            nearbyAdapter.publish(NearbyConfig.BusinessTypeEnum.AllType, 9, 1, publishListener);
        } catch (SecurityException e) {
            running = false;
            DmsdpLog.logError("BleDiscover", "publish error:" + e.getLocalizedMessage());
        }
    }

    /**
     * @see com.huawei.common.discover.DiscoverStateCallback#release()
     */
    @Override
    public void release() {
        DmsdpLog.logDebug("BleDiscover", "stopDiscover");
        NearbyAdapter nearbyAdapter = NearbyUtilProxy.InstanceHolder.getInstance().getAdapter();

        if (null == nearbyAdapter) {
            DmsdpLog.logError("BleDiscover", "stop discover, but could not get nearbyAdapter!");
            return;
        }
        // If the adapter is unavailable, the method returns before this line and running keeps its
        // previous value.
        nearbyAdapter.unPublish(publishListener);
        running = false;
    }

    /**
     * check ble discover is running
     *
     * @return running state
     */
    @Override
    public boolean isAvailable() {
        return running;
    }

    /**
     * implements nearby PublishListener for ble device searching
     */
    private final class BlePublishListener implements PublishListener {
        /**
         * Status and local-device changes are ignored; only found and lost devices produce events.
         */
        @Override
        public void onStatusChanged(int errorCode) {
        }

        @Override
        public void onDeviceFound(NearbyDevice device) {
            InnerDMSDPDevice dmsdpDevice = NearbyDeviceConverter.convertNearbyDevice(device);

            // Devices with any other business id are dropped. Found devices are sent as event 1.
            if (dmsdpDevice.businessId == 9) {
                DiscoverEvent.send(dmsdpDevice, 1, discoverFilter.receiver);
            }
        }

        @Override
        public void onLocalDeviceChange(int state) {
        }

        @Override
        public void onDeviceLost(NearbyDevice device) {
            InnerDMSDPDevice dmsdpDevice = NearbyDeviceConverter.convertNearbyDevice(device);

            if (dmsdpDevice.businessId == 9) {
                // Lost devices go to the same receiver as event 2.
                DiscoverEvent.send(dmsdpDevice, 2, discoverFilter.receiver);
            }
        }
    }
}
