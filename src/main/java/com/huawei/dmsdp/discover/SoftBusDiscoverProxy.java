/*
 * Discovers nearby devices through a soft bus discovery service and turns them into
 * InnerDMSDPDevice found and lost events sent to the filter's receiver. startDiscover resets
 * per-session state and then either starts scanning or binds the service, whose connection
 * callback starts scanning once bound. DiscoveryHandler runs on its own thread and repeats a scan
 * round every 5 seconds, up to 24 rounds; each round ages devices by a generation counter before
 * subscribing again over COAP and, when the filter asks for it, over BLE. Found TVs with a nonzero
 * capability byte are reported directly, and other LAN devices are queried over an auth channel
 * whose reply builds the device. The device maps are concurrent, the generation maps share
 * lockObj, and the flags are volatile because binder callbacks and the handler thread touch them.
 */
package com.huawei.dmsdp.discover;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.discover.DiscoverStateCallback;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.softbus.AuthMsgAdapter;
import com.huawei.hwddmp.client.DiscoverManager;
import com.huawei.hwddmp.discover.Capability;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.discover.DeviceType;
import com.huawei.hwddmp.discover.DiscoverMode;
import com.huawei.hwddmp.discover.ExchangeFreq;
import com.huawei.hwddmp.discover.ExchangeMedium;
import com.huawei.hwddmp.discover.IDiscoveryCallback;
import com.huawei.hwddmp.discover.SubscribeInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SoftBusDiscoverProxy
 */
public final class SoftBusDiscoverProxy implements DiscoverStateCallback {
    private static final String TAG = "SoftBusDiscoverProxy";

    /**
     * Message codes for DiscoveryHandler: START begins a new series of scan rounds, STOP clears
     * the generation maps and ends the series, and ON_START is the tick that reschedules itself
     * every 5 seconds.
     */
    private static final int WHAT_START_DISCOVERY = 11;

    private static final int WHAT_STOP_DISCOVERY = 12;

    private static final int WHAT_ON_START_DISCOVERY = 13;

    /**
     * Created lazily by getInstance, so every caller shares the same maps, flags and handler
     * thread.
     */
    private static SoftBusDiscoverProxy instance;

    /**
     * isConnect flag
     */
    public volatile boolean isConnected = false;

    /**
     * isDiscovering flag
     */
    volatile boolean isRunning = false;

    /**
     * isRegister flag
     */
    public volatile boolean isRegister = false;

    /**
     * DiscoverManager instance
     */
    DiscoverManager discoverManager;

    /**
     * discover protocol filter
     */
    DiscoverProtocolFilter mProtocolFilter;

    /**
     * softbus discover fail count
     */
    int discoverFailCount = 0;

    /**
     * Conext
     */
    private Context context = null;

    /**
     * Find ble device list
     */
    Map<String, DeviceInfo> bleDevices = new ConcurrentHashMap<String, DeviceInfo>(); // <hashcode, DeviceInfo>

    /**
     * Find other device list
     */
    Map<String, DeviceInfo> lanDevices = new ConcurrentHashMap<String, DeviceInfo>(); // <hashcode, DeviceInfo>

    /**
     * Find device list
     */
    Map<String, DeviceInfo> deviceFount = new ConcurrentHashMap<String, DeviceInfo>(); // <hashcode, DeviceInfo>

    /**
     * Find device list for txId for replay device data
     */
    Map<Long, String> replyDevices = new ConcurrentHashMap<Long, String>();

    /**
     * Bound to a HandlerThread's looper, so START, STOP and ON_START messages run one at a time,
     * in the order they were sent.
     */
    private DiscoveryHandler discoveryHandler = null;

    /**
     * Records the scan generation of each device's last sighting, so the handler can tell which
     * reported devices have gone silent.
     */
    DiscoveryMapManager mapManager = new DiscoveryMapManager();

    /**
     * DiscoveryMapManager class extend for discover
     */
    final class DiscoveryMapManager
    {
        /**
         * Reported devices, each valued by the generation it was last confirmed in. An entry is
         * reported lost once an aging pass runs with gen above that value.
         */
        final Map<InnerDMSDPDevice, Integer> mapDmsdpAndGen = new HashMap();

        /**
         * Generation of the last sighting of each DeviceInfo whose chosen first address is BLE.
         * Stale entries are dropped by checkExpiredRecord on every aging pass.
         */
        final Map<DeviceInfo, Integer> mapDeviceInfoBleAndGen = new HashMap();

        /**
         * Generation of the last sighting of each DeviceInfo whose chosen first address is LAN or
         * COAP. Stale entries are dropped the same way as in the BLE map.
         */
        final Map<DeviceInfo, Integer> mapDeviceInfoLanAndGen = new HashMap();

        /**
         * Guards the three plain HashMaps and gen. The discovery and reply callbacks write to them
         * and the handler thread iterates them, so any access must hold this lock.
         */
        final Object lockObj = new Object();

        /**
         * Number of the current scan round. Each aging pass raises it by one and a stop resets it
         * to 0. Example: a device stamped 1 survives the pass that runs with gen 1 and is dropped
         * by the pass that runs with gen 2.
         */
        int gen = 0;

        /**
         * DiscoveryMapManager constructor
         */
        public DiscoveryMapManager() {
            DmsdpLog.logDebug(TAG, "DiscoveryMapManager constructor");
        }

        /**
         * A 16-character id is treated as a short hash. If only one side has that length, the
         * other side is reduced with shortSha256 before comparing, so a full id matches its own
         * short form. When neither side has 16 characters, the ids must match exactly. Both
         * arguments must be non-null.
         */
        private static boolean isDeviceIdEqual(String deviceId1, String deviceId2) {
            if ((deviceId1.length() == 16) || (deviceId2.length() == 16)) {
                if (deviceId1.length() != 16) {
                    deviceId1 = CommonUtil.shortSha256(deviceId1);
                }
                if (deviceId2.length() != 16) {
                    deviceId2 = CommonUtil.shortSha256(deviceId2);
                }
                return deviceId1.equals(deviceId2);
            }
            return deviceId1.equals(deviceId2);
        }

        /**
         * Removes at most one entry, the first whose key has the same device id hash. This keeps a
         * single entry per hash even when a new DeviceInfo object is not equal to the stored key.
         */
        private static void removeSameItem(Map<DeviceInfo, Integer> list, DeviceInfo deviceInfo) {
            Set<Map.Entry<DeviceInfo, Integer>> entries = list.entrySet();
            Iterator<Map.Entry<DeviceInfo, Integer>> it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry<DeviceInfo, Integer> entry = it.next();
                if (entry.getKey().getDevIdHash().equals(deviceInfo.getDevIdHash())) {
                    it.remove();
                    break;
                }
            }
        }

        /**
         * expire not ready device
         *
         * @param mapDeviceInfoAndGen mapDeviceInfoAndGen
         */
        final void checkExpiredRecord(Map<DeviceInfo, Integer> mapDeviceInfoAndGen) {
            // The caller must hold lockObj. Drops every record stamped below the current gen. A
            // record stamped with the current gen, meaning one seen since the last increment, is
            // kept.
            Iterator iter = mapDeviceInfoAndGen.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int expectedGen = ((Integer) entry.getValue()).intValue();
                if (this.gen - expectedGen > 0) {
                    iter.remove();
                }
            }
        }

        /**
         * Stamps a discovered DeviceInfo with the current generation in the map for its medium. It
         * also refreshes the stamp of an already reported InnerDMSDPDevice with the same id, which
         * keeps that device from being reported lost. Infos with no address, or with an
         * unsupported first address type, are ignored.
         */
        public final void addDevice(DeviceInfo deviceInfo) {
            if (deviceInfo == null) {
                return;
            }
            List<ConnectAddr> connectAddrs = deviceInfo.getConnectAddrs();
            if ((connectAddrs == null) || (connectAddrs.isEmpty())) {
                DmsdpLog.logError(TAG, "onDeviceInfoFound: connectAddrs list is empty");
                return;
            }
            ConnectAddr address = null;
            for (ConnectAddr addr : connectAddrs) {
                if ((addr.getConnectType() == ConnectType.LAN) || (addr.getConnectType() == ConnectType.BLE)) {
                    address = addr;
                    break;
                }
            }
            // Moves the first LAN or BLE address to the front of the list, so that address decides
            // the medium map below. If the list has neither type, its order is left as it was.
            if (address != null) {
                connectAddrs.remove(address);
                connectAddrs.add(0, address);
            }
            ConnectType firstConnectType = connectAddrs.get(0).getConnectType();
            synchronized (this.lockObj)
            {
                Map mapSameConnectDevice = null;
                // COAP and LAN both go to the LAN map, and BLE goes to its own map. Any other type
                // returns before anything is stamped.
                switch (firstConnectType)
                {
                    case COAP:
                    case LAN:
                        mapSameConnectDevice = this.mapDeviceInfoLanAndGen;
                        break;
                    case BLE:
                        mapSameConnectDevice = this.mapDeviceInfoBleAndGen;
                        break;
                    default:
                        DmsdpLog.logWarning(SoftBusDiscoverProxy.TAG, "Device type is not supported," + "deviceType:" + firstConnectType);
                        return;
                }
                // A DeviceInfo that is not yet a key replaces an older object with the same hash.
                // A key that is already present is only restamped by the put below.
                if (!mapSameConnectDevice.containsKey(deviceInfo))
                {
                    DmsdpLog.logDebug(SoftBusDiscoverProxy.TAG, "DeviceFound:" + deviceInfo.getPublishName() + " ConnectType:" + Arrays.toString(deviceInfo.getConnectAddrs()
                        .toArray()));
                    removeSameItem(mapSameConnectDevice, deviceInfo);
                }
                mapSameConnectDevice.put(deviceInfo, gen);

                // Only refreshes the stamp of an existing reported device. New devices are added
                // through addEntry after their capabilities are known.
                InnerDMSDPDevice existedDevice = null;
                for (InnerDMSDPDevice entry : this.mapDmsdpAndGen.keySet()) {
                    if ((deviceInfo != null) && (entry != null) && (!TextUtils.isEmpty(deviceInfo.getDevIdHash())) && (isDeviceIdEqual(deviceInfo.getDevIdHash(),
                        entry.deviceId))) {
                        existedDevice = entry;
                        break;
                    }
                }
                if (existedDevice != null) {
                    this.mapDmsdpAndGen.put(existedDevice, gen);
                }
            }
        }

        /**
         * add deviceinfo
         *
         * @param device deviceinfo
         */
        public final void addEntry(InnerDMSDPDevice device) {
            // Under the lock, an existing entry whose id matches the new device is removed and its
            // key object is put back with the current gen, in place of the new object. The found
            // event therefore carries the earlier object for a device that is already known. The
            // event is sent outside the lock.
            synchronized (lockObj)
            {
                Object entries = mapDmsdpAndGen.entrySet();

                for (Iterator iter = ((Set)entries).iterator(); iter.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)iter.next();
                    InnerDMSDPDevice dev = (InnerDMSDPDevice)entry.getKey();

                    boolean isRoute = dev == null ? false : isDeviceIdEqual(device.deviceId, dev.deviceId);
                    if (isRoute)
                    {
                        iter.remove();
                        device = (InnerDMSDPDevice)entry.getKey();
                        break;
                    }
                }

                mapDmsdpAndGen.put(device, gen);
            }
            DiscoverEvent.send(device, 1, mProtocolFilter.receiver);
        }
    }

    /**
     * DiscoveryHandler class extend for softbus discover
     */
    class DiscoveryHandler extends Handler {
        /**
         * Counts the rounds of the current series. It is reset to 1 by START and raised by each
         * ON_START tick.
         */
        private int mScanCount = 1;

        /**
         * DiscoveryHandler constructor
         *
         * @param looper looper
         */
        public DiscoveryHandler(Looper looper) {
            super(looper);
        }

        /**
         * Every branch runs on the handler thread. START and ON_START each run an aging pass and
         * then resubscribe, and STOP ends the series by removing the pending tick.
         */
        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logDebug("SoftBusDiscoverProxy", "DiscoveryHandler " + msg.what);
            switch (msg.what) {
                case WHAT_START_DISCOVERY:
                    // startScan stamps each START with a new sequence number. A START that was
                    // queued before a newer startScan call carries an old number and is ignored.
                    if (msg.arg1 == mScanSeq) {

                        DmsdpLog.logDebug(TAG, "onStartDiscovery");
                        // Aging pass: any reported device whose stamp is below gen gets a lost
                        // event (code 2). Its id is then reduced to a short hash to remove it from
                        // the BLE map and from the LAN map, where keys are compared by their short
                        // hash.
                        synchronized (mapManager.lockObj) {
                            Set<Map.Entry<InnerDMSDPDevice, Integer>> dmsdpEntries = mapManager.mapDmsdpAndGen.entrySet();
                            Iterator iterDmsdp = dmsdpEntries.iterator();
                            while (iterDmsdp.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterDmsdp.next();
                                int expiredGen = ((Integer) entry.getValue()).intValue();
                                if (mapManager.gen - expiredGen > 0) {
                                    DmsdpLog.logInfo(TAG, "one device lost " + ((InnerDMSDPDevice) entry.getKey()).deviceName);
                                    DiscoverEvent.send((InnerDMSDPDevice) entry.getKey(), 2, mProtocolFilter.receiver);
                                    InnerDMSDPDevice dmsdpDevice = (InnerDMSDPDevice) entry.getKey();
                                    if ((dmsdpDevice != null) && (dmsdpDevice.deviceId != null)) {
                                        String devHash = dmsdpDevice.deviceId;
                                        // A 16-character id is already a short hash and is used as
                                        // is. Any other length is reduced with shortSha256 first.
                                        if (devHash.length() != 16) {
                                            devHash = CommonUtil.shortSha256(devHash);
                                        }
                                        removeLanDevice(devHash);
                                        bleDevices.remove(devHash);
                                    }
                                    iterDmsdp.remove();
                                }
                            }
                            // Both medium maps are aged against the same gen before it is raised.
                            // Sightings that arrive during the coming round are then stamped with
                            // the new value.
                            mapManager.checkExpiredRecord(mapManager.mapDeviceInfoBleAndGen);
                            mapManager.checkExpiredRecord(mapManager.mapDeviceInfoLanAndGen);
                            mapManager.gen += 1;
                        }


                        //发起LAN discover
                        startWifiDiscovery();
                        // The BLE subscription is added only when the filter enables soft bus,
                        // while the COAP subscription always runs.
                        if (mProtocolFilter.isUseSoftBus) {
                            startBleDiscovery();
                        }

                        // Restarts the count for this series and schedules the first tick, 5
                        // seconds from now.
                        mScanCount = 1;
                        sendMessageDelayed(obtainMessage(WHAT_ON_START_DISCOVERY), 5000L);
                    }
                    break;

                case WHAT_ON_START_DISCOVERY:
                    // Without a discover manager the tick does nothing and does not reschedule, so
                    // the series ends.
                    if (discoverManager != null) {
                        DmsdpLog.logInfo(SoftBusDiscoverProxy.TAG, "onStartDiscovery mScanCount:" + mScanCount);
                        // rescan every 5 seconds, stop after 24 rounds
                        mScanCount += 1;
                        // Trace: the count starts at 1 and tick k sets it to k+1, so tick 24, at
                        // 120 seconds, stops. Ticks 1 to 23 each run a round, which together with
                        // the START round makes 24.
                        if (mScanCount > 24) {
                            DmsdpLog.logDebug(SoftBusDiscoverProxy.TAG, "onStopDiscovery.");
                            // Ending the series clears every generation map and resets gen. No
                            // further lost events are sent for devices reported in this series,
                            // and no tick is rescheduled.
                            DiscoveryMapManager mapManagerRef = mapManager;
                            synchronized (mapManagerRef.lockObj) {
                                mapManagerRef.mapDmsdpAndGen.clear();
                                mapManagerRef.mapDeviceInfoLanAndGen.clear();
                                mapManagerRef.mapDeviceInfoBleAndGen.clear();
                                mapManagerRef.gen = 0;
                            }
                            if (mProtocolFilter.isUseSoftBus) {
                                // Subscription id 1 is the one startBleDiscovery registers.
                                discoverManager.stopDiscovery("com.huawei.dmsdp+dmsdp", 1);
                            }
                            return;
                        }
                        DmsdpLog.logDebug("SoftBusDiscoverProxy", "onStartDiscovery");
                        // The aging pass and resubscription are the same as in START.
                        synchronized (mapManager.lockObj) {
                            Set<Map.Entry<InnerDMSDPDevice, Integer>> dmsdpEntries = mapManager.mapDmsdpAndGen.entrySet();
                            Iterator iterDmsdp = dmsdpEntries.iterator();
                            while (iterDmsdp.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterDmsdp.next();
                                int expiredGen = ((Integer) entry.getValue()).intValue();
                                if (mapManager.gen - expiredGen > 0) {
                                    DmsdpLog.logInfo(TAG, "one device lost " + ((InnerDMSDPDevice) entry.getKey()).deviceName);
                                    DiscoverEvent.send((InnerDMSDPDevice) entry.getKey(), 2, mProtocolFilter.receiver);
                                    InnerDMSDPDevice dmsdpDevice = (InnerDMSDPDevice) entry.getKey();
                                    if ((dmsdpDevice != null) && (dmsdpDevice.deviceId != null)) {
                                        String devHash = dmsdpDevice.deviceId;
                                        if (devHash.length() != 16) {
                                            devHash = CommonUtil.shortSha256(devHash);
                                        }
                                        removeLanDevice(devHash);
                                        bleDevices.remove(devHash);
                                    }
                                    iterDmsdp.remove();
                                }
                            }
                            mapManager.checkExpiredRecord(mapManager.mapDeviceInfoBleAndGen);
                            mapManager.checkExpiredRecord(mapManager.mapDeviceInfoLanAndGen);
                            mapManager.gen += 1;
                        }
                        startWifiDiscovery();
                        if (mProtocolFilter.isUseSoftBus) {
                            startBleDiscovery();
                        }
                        // The tick reschedules itself. It stops only through STOP, the 24-round
                        // limit or a null manager.
                        sendMessageDelayed(obtainMessage(WHAT_ON_START_DISCOVERY), 5000L);
                    }
                    break;
                case WHAT_STOP_DISCOVERY:
                    // Removing the pending tick ends the current series before the maps are
                    // cleared.
                    removeMessages(WHAT_ON_START_DISCOVERY);
                    DmsdpLog.logDebug(SoftBusDiscoverProxy.TAG, "onStopDiscovery.");
                    DiscoveryMapManager mapManagerRef = mapManager;
                    synchronized (mapManagerRef.lockObj) {
                        mapManagerRef.mapDmsdpAndGen.clear();
                        mapManagerRef.mapDeviceInfoLanAndGen.clear();
                        mapManagerRef.mapDeviceInfoBleAndGen.clear();
                        mapManagerRef.gen = 0;
                    }
                    // Stops only the BLE subscription, with id 1, and only when soft bus is
                    // enabled.
                    if (mProtocolFilter.isUseSoftBus) {
                        discoverManager.stopDiscovery("com.huawei.dmsdp+dmsdp", 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Raised before each START is sent, so only the latest START survives the sequence check in
     * handleMessage.
     */
    int mScanSeq = 0;

    /**
     * Fires when bindDiscoverService finishes. With discovery running, a full scan series starts.
     * With only the register flag set, a single COAP subscription is made without the handler
     * loop.
     */
    private DiscoverManager.ServiceConnectionCallBack mConnectionCallback = new DiscoverManager.ServiceConnectionCallBack() {
        public final void onServiceConnected() {
            DmsdpLog.logInfo(TAG, "bind softbus discovery service success");
            SoftBusDiscoverProxy.this.isConnected = true;
            // Covers a startDiscover call made before the service was bound; startDiscover then
            // only called bindService.
            if (SoftBusDiscoverProxy.this.isRunning) {
                SoftBusDiscoverProxy.this.startScan();
            } else if (SoftBusDiscoverProxy.this.isRegister) {
                SoftBusDiscoverProxy.this.startWifiDiscovery();
            } else {
                DmsdpLog.logError(TAG, "SoftBusDiscover does not running and registered");
            }
        }

        public final void onServiceDisconnected() {
            DmsdpLog.logInfo(TAG, "softbus discovery service disconnected");
            // Clearing the flag makes the next startDiscover bind the service again and makes
            // release skip posting STOP.
            SoftBusDiscoverProxy.this.isConnected = false;
        }
    };

    /**
     * softBus DiscoverCallback extends
     */
    private IDiscoveryCallback mDiscoveryCallback = new IDiscoveryCallback.Stub() {
        // Filters out phones and pads, stamps the sighting, and deduplicates per medium and across
        // media. TVs that carry a nonzero first capability byte are then reported. Other LAN
        // devices are queried over an auth channel, and the reply handler reports them.
        public final void onDeviceFound(DeviceInfo deviceInfo) throws RemoteException {
            // After release, sightings are dropped and nothing is stamped, so nothing new is
            // reported.
            if (!SoftBusDiscoverProxy.this.isRunning) {
                DmsdpLog.logError(SoftBusDiscoverProxy.TAG, "Discovery is not running.");
                return;
            }
            if ((deviceInfo.getDeviceType() == DeviceType.SMART_PHONE) || (deviceInfo.getDeviceType() == DeviceType.SMART_PAD)) {
                DmsdpLog.logError(SoftBusDiscoverProxy.TAG, "Device is phone or pad:" + CommonUtil.maskSensitive(deviceInfo.getPublishName()));
                return;
            }
            mapManager.addDevice(deviceInfo);
            // Every accepted sighting, whatever its medium, is kept here by hash. This map is not
            // cleared by startDiscover and is read by findDevices.
            deviceFount.put(deviceInfo.getDevIdHash(), deviceInfo);
            List connectAddrs = deviceInfo.getConnectAddrs();
            if ((connectAddrs == null) || (connectAddrs.isEmpty())) {
                return;
            }
            // The first connect address decides the medium. That address is the one addDevice
            // moved to the front when the list it reordered is this same list.
            boolean isBle = ((ConnectAddr)connectAddrs.get(0)).getConnectType() == ConnectType.BLE;
            Map<String, DeviceInfo> mapDevice = isBle ? SoftBusDiscoverProxy.this.bleDevices : SoftBusDiscoverProxy.this.lanDevices;
            // A hash already in this map only has its DeviceInfo refreshed. Capability parsing and
            // channel opening happen once per hash while it stays in the map, until the maps are
            // cleared or the device is reported lost.
            if (mapDevice.containsKey(deviceInfo.getDevIdHash())) {
                mapDevice.put(deviceInfo.getDevIdHash(), deviceInfo);
                return;
            }

            // Addresses are masked with maskSensitive before they are logged.
            List ipList = (List)deviceInfo.getConnectAddrs().stream().map(addr -> maskAddress(addr)).collect(Collectors.toList());

            DmsdpLog.logInfo(SoftBusDiscoverProxy.TAG, "Softbus device:" + CommonUtil.maskSensitive(deviceInfo.getDevIdHash()) + ", name:" + CommonUtil
                .maskSensitive(deviceInfo.getPublishName()) + ", conntype:" + deviceInfo.getConnectAddrs() + ", ipList:" + ipList);
            // Stored before the cross-medium checks, so the hash is kept in its medium map even
            // when one of the checks returns early.
            mapDevice.put(deviceInfo.getDevIdHash(), deviceInfo);
            if (isBle) {
                // BLE keys are compared with the short hash of each LAN key. A BLE sighting of a
                // device already known over LAN is not processed again.
                boolean hasFound = false;
                for (String key : SoftBusDiscoverProxy.this.lanDevices.keySet()) {
                    String oldDevIDHash = CommonUtil.shortSha256(key);
                    if (deviceInfo.getDevIdHash().equalsIgnoreCase(oldDevIDHash)) {
                        hasFound = true;
                        break;
                    }
                }
                if (hasFound) {
                    DmsdpLog.logInfo(SoftBusDiscoverProxy.TAG, "Device is same in lan " + CommonUtil.maskSensitive(deviceInfo.getDevIdHash()));
                    return;
                }
            } else {
                // The LAN hash is reduced with shortSha256 and compared with BLE keys, so a device
                // already known over BLE is not processed again through LAN.
                String shortDevIdHash = CommonUtil.shortSha256(deviceInfo.getDevIdHash());
                boolean hasFoundRefresh = false;
                for (String oldDevIDHash : SoftBusDiscoverProxy.this.bleDevices.keySet()) {
                    if (shortDevIdHash.equalsIgnoreCase(oldDevIDHash)) {
                        hasFoundRefresh = true;
                        break;
                    }
                }
                if (hasFoundRefresh) {
                    DmsdpLog.logInfo(SoftBusDiscoverProxy.TAG, "Device is same in ble " + CommonUtil.maskSensitive(deviceInfo.getDevIdHash()));
                    return;
                }
            }
            boolean isFound = false;
            // Only TVs can be reported straight from broadcast data, and only when their DVKIT
            // entry has a nonzero first byte.
            if ((deviceInfo.getDeviceType() == DeviceType.SMART_TV) || (deviceInfo.getDeviceType() == DeviceType.THIRD_TV)) {
                if (deviceInfo.getCustDataMap() == null) {
                    DmsdpLog.logWarning(SoftBusDiscoverProxy.TAG, "custData map is null");
                } else {
                    byte[] custData = (byte[])deviceInfo.getCustDataMap().get(Capability.DVKIT);
                    if ((custData == null) || (custData.length == 0)) {
                        DmsdpLog.logWarning(SoftBusDiscoverProxy.TAG, "custData is null");
                    } else {
                        DmsdpLog.logInfo(SoftBusDiscoverProxy.TAG, "custData is " + custData[0]);
                        // Each property below is one bit of this byte. Example: 0x09 has bits 1
                        // and 8 set, so 5004 and 5001 are true, while 5002 and 5043 are false.
                        if (custData[0] != 0) {
                            isFound = true;
                            int type = SoftBusDiscoverProxy.toDeviceTypeCode(deviceInfo.getDeviceType());

                            InnerDMSDPDevice device = new InnerDMSDPDevice(deviceInfo.getDevIdHash(), type);
                            device.businessId = 4;
                            device.deviceName = deviceInfo.getPublishName();
                            device.putProperty(5004, Boolean.valueOf(SoftBusDiscoverProxy.hasFlag(custData[0], 8)));
                            device.putProperty(5001, Boolean.valueOf(SoftBusDiscoverProxy.hasFlag(custData[0], 1)));
                            device.putProperty(5002, Boolean.valueOf(SoftBusDiscoverProxy.hasFlag(custData[0], 2)));
                            device.putProperty(5003, Boolean.valueOf(true));
                            device.putProperty(5043, Boolean.valueOf(SoftBusDiscoverProxy.hasFlag(custData[0], 16)));
                            // The value set here follows only the soft bus switch. The reply path
                            // also requires a positive version before it uses 512.
                            if (mProtocolFilter.isUseSoftBus) {
                                device.putProperty(1013, Integer.valueOf(512));
                            } else {
                                device.putProperty(1013, Integer.valueOf(64));
                            }
                            if (deviceInfo.getDeviceType() == DeviceType.SMART_TV) {
                                device.putProperty(5040, Boolean.valueOf(true));
                                device.putProperty(5019, Boolean.valueOf(true));
                            }
                            if (isBle) {
                                device.putProperty(5041, Boolean.valueOf(true));
                            }
                            // Reported immediately with the current generation, and no channel is
                            // opened for this device.
                            mapManager.addEntry(device);

                            DmsdpLog.logDebug(TAG, "Discover device deviceName=" + CommonUtil.maskSensitive(device.deviceName) + ", deviceId=" + CommonUtil.maskSensitive(device.deviceId));
                        }
                    }
                }
            }
            // LAN devices without usable broadcast data are asked over an auth channel. BLE
            // devices in that case are not reported here and are not kept in the BLE map.
            if ((!isFound) && (!isBle)) {
                // The channel outcome comes back through replyCallback, which requests the
                // device's discover data.
                SoftBusDiscoverProxy.this.messenger.openChannel(deviceInfo, SoftBusDiscoverProxy.this.replyCallback);
            } else if (!isFound) {
                // The BLE hash is removed so that a later BLE sighting of the same device passes
                // the containsKey check and is evaluated again.
                SoftBusDiscoverProxy.this.bleDevices.remove(deviceInfo.getDevIdHash());
            }
        }

        private static String maskAddress(ConnectAddr addr) {
            return CommonUtil.maskSensitive(addr.getAddress());
        }

        public final void onDiscoverySuccess(int subscribeId) throws RemoteException {
            DmsdpLog.logInfo(TAG, "onDiscoverySuccess");
        }

        // Only the first failure after each startDiscover is acted on, because startDiscover
        // resets the count. Later failures are only logged.
        public final void onDiscoverFailed(int subscribeId, String reason) throws RemoteException {
            DmsdpLog.logError(TAG, "onDiscoverFailed:" + reason);
            if (discoverFailCount > 0) {
                return;
            }
            discoverFailCount += 1;
            // Only this reason schedules a retry, 20 ms later on the shared utility handler.
            if ("ERR_ADVERTISER_EXECUTE".equals(reason)) {
                DmsdpUtils.getHandler().postDelayed(this::retryBleDiscover, 20L);
            }
        }

        // Skips the retry if release ran in the meantime. Otherwise it stops subscription id 1 and
        // subscribes over BLE again.
        private void retryBleDiscover()
        {
            DmsdpLog.logInfo(TAG, "Retry ble discover");
            if (!isRunning) {
                return;
            }

            discoverManager.stopDiscovery("com.huawei.dmsdp+dmsdp", 1);
            startBleDiscovery();
        }
    };

    /**
     * AuthMsgAdapter replayCallback
     */
    AuthMsgAdapter.Callback replyCallback = new AuthMsgAdapter.Callback() {
        // Maps the channel sequence to the device id so startDiscover can close the channel later.
        // It then sends a request of type 2, which a valid reply must echo.
        @Override
        public final void onChannelOpened2(String deviceId, long seq) {
            replyDevices.put(seq, deviceId);
            DmsdpLog.logInfo(TAG, "requestDiscoverInfo, discover device.");
            JSONObject jsonObject = new JSONObject();
            try {
                // put with an int key and value does not normally throw, but the checked exception
                // must still be caught.
                jsonObject.put("type", 2);
            } catch (JSONException e) {
                DmsdpLog.logError(TAG, "create type json fail.");
                return;
            }
            SoftBusDiscoverProxy.this.messenger.sendMsg(seq, jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        }

        // Builds a device from the JSON reply, reports it, and closes the channel. Replies whose
        // type is not 2, and replies with no matching DeviceInfo, are dropped.
        @Override
        public final void onMsgReceived2(String deviceId, String uuid, long replySeq, JSONObject replyData) {
            DmsdpLog.logDebug(TAG, "Receive discover reply:" + replyData.toString());
            if (replyData.optInt("type") != 2) {
                DmsdpLog.logError(TAG, "Data type is not discover");
                return;
            }
            DeviceInfo deviceInfo;
            // When the uuid equals the channel's device id, the device is looked up in the LAN
            // map. Otherwise it counts as a BLE device, which is skipped if its uuid is already a
            // LAN key.
            if (deviceId.equals(uuid)) {
                deviceInfo = SoftBusDiscoverProxy.this.lanDevices.get(deviceId);
            } else {
                if (SoftBusDiscoverProxy.this.lanDevices.containsKey(uuid)) {
                    DmsdpLog.logInfo(TAG, "Ble device is exist in lan devices");
                    return;
                }
                deviceInfo = SoftBusDiscoverProxy.this.bleDevices.get(deviceId);
            }
            if (deviceInfo == null) {
                DmsdpLog.logError(TAG, "Deviceinfo is null");
                return;
            }
            SoftBusDiscoverProxy session = SoftBusDiscoverProxy.this;
            // A missing or zero deviceType falls back to the code derived from the discovered
            // device type.
            int type = replyData.optInt("deviceType");
            if (type == 0) {
                type = SoftBusDiscoverProxy.toDeviceTypeCode(deviceInfo.getDeviceType());
            }
            // The reported device is keyed by the reply's uuid, not by the id the channel was
            // opened with.
            InnerDMSDPDevice device = new InnerDMSDPDevice(uuid, type);
            device.businessId = 4;
            device.deviceName = deviceInfo.getPublishName();
            device.putProperty(5004, Boolean.valueOf(replyData.optBoolean("display")));
            device.putProperty(5001, Boolean.valueOf(replyData.optBoolean("camera")));
            device.putProperty(5002, Boolean.valueOf(replyData.optBoolean("mic")));
            device.putProperty(5003, Boolean.valueOf(replyData.optBoolean("speaker")));
            if (replyData.has("extendMode")) {
                device.putProperty(5030, Boolean.valueOf(replyData.optBoolean("extendMode")));
            }

            // 512 is used only when soft bus is enabled and the reply's version is above zero.
            // Otherwise 64 is used.
            if ((!session.mProtocolFilter.isUseSoftBus) || (replyData.optInt("version") <= 0)) {
                device.putProperty(1013, Integer.valueOf(64));
            } else {
                device.putProperty(1013, Integer.valueOf(512));
            }
            device.putProperty(5040, Boolean.valueOf(replyData.optBoolean("collaboration")));
            if (deviceInfo.getDeviceType() == DeviceType.SMART_TV) {
                device.putProperty(5019, Boolean.valueOf(true));
            }
            // A device already reported under an id matching the uuid keeps its earlier object,
            // but its stamp is refreshed.
            mapManager.addEntry(device);

            DmsdpLog.logDebug(TAG, "Discover device deviceName=" + CommonUtil.maskSensitive(device.deviceName) + ", deviceId=" + CommonUtil.maskSensitive(device.deviceId));
            // After a successful reply the channel is closed and its sequence is dropped, so
            // startDiscover will not close it again.
            SoftBusDiscoverProxy.this.messenger.closeChannel(replySeq);
            SoftBusDiscoverProxy.this.replyDevices.remove(Long.valueOf(replySeq));
        }

        // Closing is not tracked here. Entries in replyDevices are cleared only by a successful
        // reply or by startDiscover.
        @Override
        public final void onChannelClosed2(long channelId) {}
    };

    /**
     * Shared auth-channel adapter. It is used to open channels to LAN devices, to send the
     * discover request and to close channels.
     */
    AuthMsgAdapter messenger;

    /**
     * SoftBus constructor
     */
    private SoftBusDiscoverProxy() {
        DmsdpLog.logDebug("SoftBusDiscoverProxy", "init SoftBusDiscover");
        // The context is taken once and is later passed to each DiscoverManager that bindService
        // creates.
        this.context = CommonUtil.getContext();
        messenger = AuthMsgAdapter.getInstance();
        // The handler thread is started before its looper is read, so getLooper returns a live
        // looper for the handler.
        HandlerThread mThread = new HandlerThread(DiscoveryHandler.class.getSimpleName());
        mThread.start();
        this.discoveryHandler = new DiscoveryHandler(mThread.getLooper());
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized SoftBusDiscoverProxy getInstance() {
        if (instance == null) {
            instance = new SoftBusDiscoverProxy();
        }
        return instance;
    }

    /**
     * Collects the known DeviceInfo objects for an id. A 16-character id is treated as a short
     * hash: the LAN entry whose key hashes to it comes first, then the deviceFount entry. Any
     * other id gives its deviceFount entry, then the BLE entry under its short hash. The
     * deviceFount lookup is added even when it is null, so the list can hold a null element.
     */
    public final List<DeviceInfo> findDevices(String deviceId) {
        List<DeviceInfo> result = new ArrayList<DeviceInfo>();
        if (deviceId == null) {
            return result;
        }
        if (deviceId.length() == 16) {
            for (Map.Entry<String,DeviceInfo> entry : this.lanDevices.entrySet()) {
                String foundDevIDHash = CommonUtil.shortSha256(entry.getKey());
                if (deviceId.equalsIgnoreCase(foundDevIDHash)) {
                    DmsdpLog.logInfo(TAG, "Use lan for ble device");
                    result.add(entry.getValue());
                    break;
                }
            }
            // When no LAN key matches, the list contains only this lookup, which may be null.
            result.add(deviceFount.get(deviceId));
            return result;
        } else {
            result.add(deviceFount.get(deviceId));
            deviceId = CommonUtil.shortSha256(deviceId);
            DeviceInfo deviceInfo = bleDevices.get(deviceId);
            if (deviceInfo != null) {
                result.add(deviceInfo);
            }
            return result;
        }
    }

    /**
     * start softbus discover
     *
     * @param protocolFilter DiscoverProtocolFilter
     */
    public final void startDiscover(DiscoverProtocolFilter protocolFilter) {
        DmsdpLog.logInfo(TAG, "startDiscover");
        if (protocolFilter == null) {
            DmsdpLog.logError(TAG, "DiscoverProtocolFilter is null");
            return;
        }
        // The filter is kept for the whole session and is read by the handler and the callbacks,
        // for example isUseSoftBus and receiver.
        mProtocolFilter = protocolFilter;

        // The medium maps and the failure count are reset per session. deviceFount and the
        // generation maps are not cleared here; the generation maps are cleared by the STOP that
        // startScan sends.
        lanDevices.clear();
        bleDevices.clear();
        discoverFailCount = 0;
        // Channels still waiting for a reply from an earlier session are closed before their
        // sequences are forgotten.
        for (Map.Entry<Long,String> entry : replyDevices.entrySet()) {
            messenger.closeChannel(entry.getKey().longValue());
        }
        replyDevices.clear();

        // Both flags are set before binding, so the connection callback can see them and start the
        // scan itself.
        isRunning = true;
        isRegister = true;
        if (isConnected) {
            startScan();
        } else {
            bindService();
        }
    }

    /**
     * Posts STOP only when the service is connected, since the handler's STOP uses
     * discoverManager. isRunning is cleared in every case, which makes onDeviceFound drop further
     * sightings.
     */
    @Override
    public final void release() {
        DmsdpLog.logDebug(TAG, "stopDiscover");
        if (isConnected) {
            DmsdpLog.logDebug(TAG, "stopDiscoveryImpl.");
            this.discoveryHandler.sendEmptyMessage(WHAT_STOP_DISCOVERY);
        }
        isRunning = false;
    }

    /**
     * Reports isRunning only, so availability ends at release even if the service stays bound.
     */
    @Override
    public final boolean isAvailable() {
        return isRunning;
    }

    /**
     * Pad gives 2, phone gives 1, either TV type gives 3, and every other type gives 5.
     */
    static int toDeviceTypeCode(DeviceType deviceType) {
        int deviceCode = 5;
        switch (deviceType)
        {
            case SMART_PAD:
                deviceCode = 2;
                break;
            case SMART_PHONE:
                deviceCode = 1;
                break;
            case SMART_TV:
            case THIRD_TV:
                deviceCode = 3;
                break;
        }
        return deviceCode;
    }

    /**
     * bindService
     */
    public final void bindService() {
        // Each call creates a new DiscoverManager and starts binding. Scanning begins from
        // mConnectionCallback, not from this method.
        DmsdpLog.logInfo(TAG, "bind discover service.");
        this.discoverManager = new DiscoverManager(this.context, this.mConnectionCallback);
        this.discoverManager.bindDiscoverService();
    }

    /**
     * removeLanDevice deviceId
     * @param deviceId deviceId
     */
    private void removeLanDevice(String deviceId) {
        // LAN keys are full hashes and deviceId is a short one, so each key is reduced with
        // shortSha256 and compared without regard to case. Only the first match is removed.
        Set<Map.Entry<String, DeviceInfo>> entries = this.lanDevices.entrySet();
        String removeKey = null;
        for (Map.Entry<String, DeviceInfo> entry : entries)
        {
            String keyHash = CommonUtil.shortSha256(entry.getKey());
            if (deviceId.equalsIgnoreCase(keyHash)) {
                DmsdpLog.logInfo(TAG, "find in lan, remove");
                removeKey = entry.getKey();
                break;
            }
        }
        if (removeKey != null) {
            this.lanDevices.remove(removeKey);
        }
    }

    /**
     * Sending STOP first ends any running series and clears the generation maps. The START that
     * follows carries a new sequence, so the handler ignores any older START still in the queue.
     */
    final void startScan() {
        DmsdpLog.logDebug(TAG, "startDiscovery.");
        this.discoveryHandler.sendEmptyMessage(WHAT_STOP_DISCOVERY);
        Message msg = this.discoveryHandler.obtainMessage(WHAT_START_DISCOVERY);
        msg.arg1 = (++this.mScanSeq);
        this.discoveryHandler.sendMessage(msg);
    }

    /**
     * start wifi discover
     */
    public final void startWifiDiscovery() {
        // Active COAP subscription with id 0 for DVKIT capability, with sightings delivered to
        // mDiscoveryCallback. discoverManager must be set, which bindService does. The result is
        // only logged.
        SubscribeInfo subscribeInfo = new SubscribeInfo.Builder().setSubscribeId(0).setDiscoverMode(DiscoverMode.ACTIVE).isSameAccount(false).isWakeRemote(false)
            .setExchangeMedium(ExchangeMedium.COAP).setExchangeFreq(ExchangeFreq.SUPER_HIGH).setCapability(Capability.DVKIT).build();
        String result = String.valueOf(this.discoverManager.startDiscovery("com.huawei.dmsdp+dmsdp", subscribeInfo, this.mDiscoveryCallback));
        DmsdpLog.logDebug(TAG, "Softbus discover wifi , result " + result);
    }

    /**
     * Active BLE subscription with id 1, the id that STOP and the retry stop. It uses the same
     * capability and callback as the COAP subscription.
     */
    final void startBleDiscovery() {
        int bleSubscribeId = 1;
        SubscribeInfo subscribeInfo = new SubscribeInfo.Builder().setSubscribeId(bleSubscribeId).setDiscoverMode(DiscoverMode.ACTIVE).isSameAccount(false).isWakeRemote(false)
            .setExchangeMedium(ExchangeMedium.BLE).setExchangeFreq(ExchangeFreq.VERY_HIGH).setCapability(Capability.DVKIT).
            build();
        String result = String.valueOf(this.discoverManager.startDiscovery("com.huawei.dmsdp+dmsdp", subscribeInfo, this.mDiscoveryCallback));
        DmsdpLog.logDebug(TAG, "Softbus discover ble , result " + result);
    }

    /**
     * True only when every bit of destFlag is set in src. Example: src 0x0B with flag 2 gives 0x0B
     * & 2 = 2, so true; with flag 16 it gives 0, so false.
     */
    static boolean hasFlag(byte src, int destFlag) {
        return (src & destFlag) == destFlag;
    }
}
