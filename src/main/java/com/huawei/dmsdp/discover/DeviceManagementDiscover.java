/*
 * Finds trusted devices through the device manager that advertise sink support and reports them to
 * the current discovery filter. DiscoverManagerProxy sets the filter and the discovering flag,
 * registers deviceStateListener and sends START_DISCOVERY. The handler thread then fetches the
 * trusted-device list and passes each entry on, through TrustedDeviceCallback, to addDevice.
 * Online events also reach addDevice while discovering is true. addDevice queries the
 * supportSinkService profile value, sets port properties and sends a found event. A 10-second
 * timeout or release runs stopDiscovery. stopDiscovery detaches the listener, tears the device
 * manager down once no listeners remain, and bumps discoverySession so that late profile answers
 * are ignored.
 */
package com.huawei.dmsdp.discover;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.discover.DiscoverStateCallback;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.softbus.SoftBusManager;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.dm.DeviceManagementUtil;
import com.huawei.dmsdp.util.dm.DmProxy;
import com.huawei.dmsdp.util.softbus.SoftBusManagerProxy;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * the sink device discover module
 */
public class DeviceManagementDiscover implements DiscoverStateCallback {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DeviceManagementDiscover instance = null;

    /**
     * Gates online events in deviceStateListener. DiscoverManagerProxy sets it, and stopDiscovery
     * clears it under this object's lock.
     */
    boolean discovering = false;

    DiscoverProtocolFilter discoverFilter = null;

    /**
     * Owns a dedicated looper thread, so START and STOP messages and the timeout run one at a
     * time, in order.
     */
    DiscoverHandler handler;

    /**
     * Maps capability bits to property keys. For example, supportService 0x20000005 has bits 1 and
     * 4 set, so the device gets properties 5001 and 5003 set to true.
     */
    private static Map<Integer,Integer> devicePortMap = new HashMap<Integer,Integer>(){
        {
            put(1, 5001);
            put(2, 5002);
            put(4, 5003);
            put(8, 5004);
        }
    };

    /**
     * Keyed by deviceId. It holds the devices reported in the current session and is cleared on
     * stop.
     */
    private Map<String, InnerDMSDPDevice> discoveredDevices = new HashMap<>(1);

    /**
     * Incremented by stopDiscovery so answers requested in an earlier session are dropped.
     */
    private int discoverySession = 0;

    private DeviceManagementDiscover() {
        // The thread must be started before getLooper, because the handler is bound to that
        // looper.
        HandlerThread thread = new HandlerThread(DiscoverHandler.class.getSimpleName());
        thread.start();
        handler = new DiscoverHandler(thread.getLooper());
    }

    public static DeviceManagementDiscover getInstance() {
        if (null == instance) {
            synchronized (DeviceManagementDiscover.class) {
                if (null == instance) {
                    instance = new DeviceManagementDiscover();
                }
            }
        }
        return instance;
    }

    @Override
    public void release() {
        // Stopping goes through the handler rather than a direct call, so it runs on the handler
        // thread after any START already queued.
        handler.sendMessage(handler.obtainMessage(DiscoverHandler.STOP_DISCOVERY, null));
    }

    @Override
    public boolean isAvailable() {
        return discovering;
    }

    /**
     * Queries the sink capability of the device and reports it when supported.
     */
    final synchronized void addDevice(InnerDMSDPDevice device) {
        // Only devices whose profile answer has already been recorded are skipped; a device still
        // waiting for its answer is not in the map yet.
        if (discoveredDevices.containsKey(device.deviceId)) {
            return;
        }
        // Captures the session so the asynchronous answer can tell whether a stop happened in
        // between.
        final int requestSession = discoverySession;
        ProfileOperator minOperator = ProfileOperator.getInstance();
        String characterName = "supportSinkService";
        // The result comes back later through setProperty. addDevice itself returns right after
        // issuing the request.
        minOperator.getDevice(device.deviceId, characterName, new ProfileOperator.PropertyUpdater() {
            @Override
            public void setProperty(String character, Object value) {
                if (!character.equals("supportSinkService")) {
                    DmsdpLog.logWarning("DeviceManagementDiscover","character don't care:"+character);
                    return;
                }
                if (value == null) {
                    DmsdpLog.logWarning("DeviceManagementDiscover","character not found:"+character);
                    return;
                }
                // Assumes the profile value is an Integer; any other type would fail this cast.
                int supportService = (Integer)value;
                // The bit 0x20000000 must be set. For example, a value of 0x00000003 is rejected
                // and no port properties are applied.
                if ((supportService & 0x20000000) != 0x20000000) {
                    DmsdpLog.logWarning("DeviceManagementDiscover", "device not support dv:" + device.deviceName);
                    return;
                }
                // Each map entry is checked independently, so a device can get several port
                // properties.
                devicePortMap.forEach((flag, port) -> applyFlag(supportService, device, flag, port));

                // reuse the business id of an already connected device
                if (DeviceManager.getInstance().connectedDevices.get(device.deviceId) != null) {
                    InnerDMSDPDevice connDev = DeviceManager.getInstance().connectedDevices.get(device.deviceId);
                    DmsdpLog.logInfo("DeviceManagementDiscover", "the businessid is " + connDev.businessId);
                    device.businessId = connDev.businessId;
                }

                // The outer instance is the monitor because this code runs in an anonymous class;
                // addDevice and stopDiscovery lock the same object.
                synchronized (DeviceManagementDiscover.this) {
                    // An answer requested in session 3 arrives after a stop has raised the counter
                    // to 4, so it is dropped without recording or reporting.
                    if (requestSession != discoverySession) {
                        return;
                    }
                    discoveredDevices.put(device.deviceId, device);
                    ProfileManager.getInstance().putDevice(device);
                    // Without a filter the device is still recorded but no event is sent.
                    if (discoverFilter != null) {
                        DiscoverEvent.send(device, 1, discoverFilter.receiver);
                    }
                }
            }

            private static void applyFlag(int supportService, InnerDMSDPDevice device, Integer devicePortId,
                                   Integer service) {
                // Requires every bit of the flag. Since each key in devicePortMap is a single bit,
                // this means that bit is set.
                if ((supportService & devicePortId) == devicePortId) {
                    device.putProperty(service, true);
                }
            }
        });
    }

    /**
     * Detaches the state listener and resets the discovery state.
     */
    private void stopDiscovery() {
        DmProxy dmProxy = DmProxy.getInstance();
        DmProxy.DeviceStateListener2 listener = deviceStateListener;
        // Removal takes dmProxy.lock, the same lock DiscoverManagerProxy holds when adding this
        // listener.
        synchronized (dmProxy.lock) {
            if (dmProxy.listeners.contains(listener)) {
                dmProxy.listeners.remove(listener);
            }
        }
        // The device manager is shared with other listeners, so it is only unregistered and
        // uninitialized once the last one is gone.
        if (dmProxy.hasNoListeners()) {
            dmProxy.deviceManager.unregisterDeviceStateCallback(DmsdpUtils.getDmsdpPackageName(), dmProxy.deviceStateCallback);
            dmProxy.deviceManager.unInitDeviceManager(DmsdpUtils.getDmsdpPackageName(), dmProxy.initCallback);
        }
        // The reset and the session increment happen under the lock that addDevice's answer uses,
        // so no answer slips in halfway through the reset.
        synchronized (this) {
            discovering = false;
            discoveredDevices.clear();
            discoverFilter = null;
            discoverySession++;
        }
    }

    class DiscoverHandler extends Handler {

        /**
         * DiscoverManagerProxy sends code 1, which is START_DISCOVERY, and release sends
         * STOP_DISCOVERY.
         */
        static final int STOP_DISCOVERY = 0x2;

        static final int START_DISCOVERY = 0x1;

        /**
         * Ten seconds in milliseconds, used as the postDelayed delay for the timeout.
         */
        static final int INTERVAL_DISCOVERY = 10*1000;

        /**
         * Runs on the handler thread, so the timeout stop is ordered with the other messages.
         */
        private final Runnable timeoutTask = new Runnable() {
                @Override
                public void run() {
                    DmsdpLog.logInfo("DeviceManagementDiscover", String.format(Locale.ENGLISH, "Come to discover time end."));
                    stopDiscovery();
                }
        };

        DiscoverHandler(Looper looper) {
            super(looper);
        }

        DeviceManagementDiscover getDiscover() {
            return DeviceManagementDiscover.this;
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo("DeviceManagementDiscover",
                    String.format(Locale.ENGLISH, "handleMessage: %d", msg.what));
            switch (msg.what) {
                case START_DISCOVERY:
                    // Removing before reposting restarts the window, so each START gives 10
                    // seconds from the latest start.
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, INTERVAL_DISCOVERY);
                    DmProxy dmProxy = DmProxy.getInstance();
                    TrustedDeviceCallback callback = new TrustedDeviceCallback(this);
                    DmsdpLog.logInfo("DMProxy", "getTrustDevices in");
                    SoftBusManager softBusManager = SoftBusManagerProxy.getInstance(CommonUtil.getContext());
                    softBusManager.connectDeviceManager();
                    softBusManager.deviceManager.setDnPolicy(2, 60000L);
                    // The timeout was already posted, so even on this early return discovery still
                    // stops after 10 seconds.
                    if (dmProxy.deviceManager == null) {
                        DmsdpLog.logError("DMProxy", "get DM instance is null");
                        return;
                    }
                    try {
                        Bundle bundle = new Bundle();
                        List trustedDeviceList = dmProxy.deviceManager.getTrustedDeviceList(DmsdpUtils.getDmsdpPackageName(),
                                bundle);
                        if (trustedDeviceList == null) {
                            DmsdpLog.logError("DMProxy", "trust device list from DM is null");
                            return;
                        }
                        int size = trustedDeviceList.size();
                        DmsdpLog.logInfo("DMProxy", String.format(Locale.ENGLISH, "found device size %d", size));
                        for (int i = 0; i < size; i++) {
                            // Each entry is examined by index from the raw list; devices that
                            // checkDevice passes on reach addDevice through the callback.
                            DmProxy.checkDevice(callback, trustedDeviceList, i);
                        }
                    } catch (NoClassDefFoundError e) {
                        DmsdpLog.logError("DMProxy", "DM NoClassDefFoundError." + e.getLocalizedMessage());
                    }
                    break;
                case STOP_DISCOVERY:
                    // The timeout is cancelled first so it does not run stopDiscovery a second
                    // time.
                    handler.removeCallbacks(timeoutTask);
                    stopDiscovery();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only online events add devices, and only while discovering is true. Offline events are
     * logged, and no lost event is sent.
     */
    DmProxy.DeviceStateListener2 deviceStateListener = new DmProxy.DeviceStateListener2() {
        @Override
        public void onDeviceStateChanged(InnerDMSDPDevice deviceInfo, DeviceManagementUtil.DeviceStateEvent state) {
            if (state == DeviceManagementUtil.DeviceStateEvent.DM_DEVICE_ONLINE) {
                DmsdpLog.logInfo("DeviceManagementDiscover", String.format(Locale.ENGLISH,
                        "device %s online", deviceInfo.deviceName));
                if (discovering) {
                    addDevice(deviceInfo);
                }
            } else if (state == DeviceManagementUtil.DeviceStateEvent.DM_DEVICE_OFFLINE) {
                DmsdpLog.logInfo("DeviceManagementDiscover", String.format(Locale.ENGLISH, "device %s offline",
                        deviceInfo.deviceName));
            } else {
                DmsdpLog.logWarning("DeviceManagementDiscover", String.format(Locale.ENGLISH, "state don't care"));
            }
        }
    };
}
