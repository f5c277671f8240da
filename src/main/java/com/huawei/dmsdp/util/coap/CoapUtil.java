/*
 * Discovers nearby devices over the Emcom onehop channel, registered under module "dmsdp".
 * startDiscover begins a device find, and each reported device carrying the DMSDP capability bit
 * is cached in deviceMap and connected to. On connect success a type-2 request is sent, and the
 * peer's type-2 reply fills in its type, name and capability properties, which are passed to the
 * discover listener before disconnecting. connectDevice instead records connectingDeviceId, so its
 * connect success sends the local name (type 1). Incoming type-3 messages go to ReceiverManager
 * and all other types go to the state callback. A timer clears the cache and discovery flags 5
 * seconds after each successful find start.
 */
package com.huawei.dmsdp.util.coap;

import android.content.Context;
import android.emcom.IOnehopCallback;
import android.emcom.OnehopDeviceInfo;
import android.emcom.OnehopSendDataPara;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.discover.DiscoverEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.softbus.AuthMsgAdapter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoapUtil {
    private static CoapUtil instance;

    /**
     * Keyed by the raw onehop device id, while each value's deviceId is the parsed UDID. An entry
     * marks a device as already handled in the current discovery window, and the map is emptied by
     * clearDeviceMap and by a fresh startDiscover.
     */
    Map<String, InnerDMSDPDevice> deviceMap = new ConcurrentHashMap<>();
    EmcomManagerEx emcomManager;

    /**
     * Holds the JSON id string built by connectDevice, e.g. {"UDID":"abc"}, so the connect-state
     * callback can tell a requested connect apart from a discovery connect.
     */
    volatile String connectingDeviceId;

    /**
     * discoverRunning gates the device-list callback, while discoverActive is true only between a
     * successful find start and the 5-second clear.
     */
    public volatile boolean discoverRunning = false;
    private volatile boolean discoverActive = false;

    private DiscoverProtocolFilter discoverListener;
    private AuthMsgAdapter.Callback stateCallback = null;

    /**
     * Created on the first successful find and reused for later timers.
     */
    private ScheduledExecutorService timerExecutor = null;

    /**
     * Registered with Emcom in the constructor, so these methods run on whatever thread the
     * service calls back on and touch shared state outside the class's synchronized methods.
     */
    private IOnehopCallback onehopCallback = new IOnehopCallback.Stub() {
        public final void onOnehopSendStateUpdated(String info) {
            DmsdpLog.logInfo("PROXY_CoapUtil", "CoapDiscover onOnehopSendStateUpdated.");
        }

        public final String onOnehopCommonCallback(String info) {
            DmsdpLog.logInfo("PROXY_CoapUtil", "CoapDiscover onOnehopCommonCallback.");
            return "";
        }

        public final void onOnehopDeviceListChanged(List<OnehopDeviceInfo> deviceList) {
            DmsdpLog.logDebug("PROXY_CoapUtil",
                    "onOnehopDeviceListChanged Coap DiscoverRunning:" + CoapUtil.this.discoverRunning);
            // Device lists that arrive while no discovery was requested are ignored.
            if (!CoapUtil.this.discoverRunning) {
                return;
            }
            if (deviceList != null && !deviceList.isEmpty()) {
                for (OnehopDeviceInfo oneDevice : deviceList) {
                    // Entries with an empty id or a device type of 0 are rejected before the
                    // capability check.
                    if (TextUtils.isEmpty(oneDevice.deviceId) || oneDevice.deviceType == 0) {
                        DmsdpLog.logWarning("PROXY_CoapUtil", "Wrong device info, oneDevice:" + oneDevice.toString());
                    } else if (oneDevice.capabilityBitmapNum <= 0 || (oneDevice.capabilityBitmap[0] & 32) == 0) {
                        // bit 0x20 of the first capability word marks a DMSDP device
                        DmsdpLog.logWarning("PROXY_CoapUtil",
                                "Capability is not DMSDP device:" + oneDevice.toString());
                    } else if (CoapUtil.this.deviceMap.containsKey(oneDevice.deviceId)) {
                        // Deduplicates within the 5-second window, so a repeated list does not
                        // trigger a second connect.
                        DmsdpLog.logDebug("PROXY_CoapUtil", "Already send discover msg in 5s,device id.");
                    } else {
                        InnerDMSDPDevice device = null;
                        if (oneDevice == null) {
                            device = null;
                        } else {
                            // The cached device gets type 0 until the peer's type-2 reply arrives,
                            // and startDiscover's replay skips type-0 entries, so silent devices
                            // are never reported.
                            String udid = CoapUtil.parseUdid(oneDevice.deviceId);
                            device = new InnerDMSDPDevice(udid, 0);
                            device.deviceName = oneDevice.deviceName;
                            device.businessId = 4;
                            device.putProperty(1013, Integer.valueOf(64));
                        }
                        if (device == null) {
                            DmsdpLog.logWarning("PROXY_CoapUtil", "ConverterProxy device info is null:" + DmsdpUtils.maskSensitive(oneDevice.deviceName));
                        } else {
                            DmsdpLog.logDebug("PROXY_CoapUtil", "onOnehopDeviceListChanged, deviceName=" + DmsdpUtils.maskSensitive(device.deviceName) + ", deviceId=" + DmsdpUtils.maskSensitive(device.deviceId));
                            // Cached before connecting, so a list arriving during the connect
                            // already sees this device as handled.
                            CoapUtil.this.deviceMap.put(oneDevice.deviceId, device);
                            JSONObject optionObj = new JSONObject();
                            try {
                                optionObj.put("encrypt", 0);
                            } catch (JSONException e) {
                                DmsdpLog.logError("PROXY_CoapUtil", "connectDeviceInner json fail.");
                                // Skips the connect for this device only; the rest of the list is
                                // still processed.
                                continue;
                            }
                            // The outcome arrives later in onOnehopDeviceConnectStateChanged.
                            CoapUtil.this.emcomManager.onehopConnectDevice(oneDevice.deviceId, "dmsdp", 1, optionObj.toString());
                        }
                    }
                }
            }
        }

        public final void onOnehopDeviceConnectStateChanged(String deviceStateInfo) {
            DmsdpLog.logInfo("PROXY_CoapUtil", "CoapDiscover onOnehopDeviceConnectStateChanged.");
            try {
                JSONObject stateObj = new JSONObject(deviceStateInfo);
                // getString throws when "deviceId" is missing, which lands in the catch below;
                // optInt yields 0 for a missing "state", the same value as success.
                String peerDeviceId = stateObj.getString("deviceId");
                int state = stateObj.optInt("state");
                if (state == 0) {
                    DmsdpLog.logInfo("PROXY_CoapUtil", "Onehop connect success");
                    // A connect requested through connectDevice sends the local name, and any
                    // other connect is a discovery connect that asks the peer for its info.
                    if (peerDeviceId.equals(CoapUtil.this.connectingDeviceId)) {
                        CoapUtil.this.syncDeviceName(peerDeviceId);
                        CoapUtil.this.connectingDeviceId = null;
                    } else {
                        CoapUtil.this.requestDiscoverInfo(peerDeviceId);
                    }
                }
            } catch (JSONException e) {
                DmsdpLog.logError("PROXY_CoapUtil", "JSON parse fail.");
            }
        }

        public final void onOnehopDataReceived(String peerDeviceId, int moduleId, byte[] data, int len, String info) {
            DmsdpLog.logInfo("PROXY_CoapUtil", "CoapDiscover onOnehopDataReceived.");
            // Null ids and ids longer than 1024 characters are dropped before parsing.
            if (peerDeviceId != null && peerDeviceId.length() <= 1024) {
                CoapUtil.this.handleData(peerDeviceId, data);
            }
        }
    };

    private CoapUtil() {
        this.emcomManager = EmcomManagerEx.getInstance();
        // The registration result is only logged, and construction continues either way.
        int res = this.emcomManager.onehopRegisterModule("dmsdp", this.onehopCallback);
        DmsdpLog.logDebug("PROXY_CoapUtil", "onehopRegisterModule result is:" + res);
    }

    /**
     * The static synchronized method and the inner block lock the same CoapUtil.class monitor,
     * which is reentrant.
     */
    public static synchronized CoapUtil getInstance() {
        CoapUtil coapUtil;
        synchronized (CoapUtil.class) {
            if (instance == null) {
                instance = new CoapUtil();
            }
            coapUtil = instance;
        }
        return coapUtil;
    }

    /**
     * Runs on the timer thread and ends the discovery window, so the next startDiscover starts a
     * new find instead of replaying the cache.
     */
    private synchronized void clearDeviceMap() {
        DmsdpLog.logDebug("PROXY_CoapUtil", "start deviceMap clear timer.");
        this.deviceMap.clear();
        this.discoverRunning = false;
        this.discoverActive = false;
    }

    /**
     * The listener is replaced on every call. If a window is still active, devices already typed
     * by a reply are re-sent to the new receiver, and no second find is started.
     */
    public final synchronized void startDiscover(DiscoverProtocolFilter parameter) {
        DmsdpLog.logDebug("PROXY_CoapUtil", "startDiscover,is Coap DiscoverRunning:" + this.discoverRunning);
        if (parameter == null) {
            return;
        }
        this.discoverListener = parameter;
        this.discoverRunning = true;
        if (this.discoverActive) {
            DmsdpLog.logDebug("PROXY_CoapUtil", "Coap discover is running!");
            Collection<InnerDMSDPDevice> values = this.deviceMap.values();
            for (InnerDMSDPDevice device : values) {
                if (device.deviceType != 0) {
                    DiscoverEvent.send(device, 1, parameter.receiver);
                }
            }
            return;
        }
        // Emptying the cache lets every device be connected and queried again in the new window.
        this.deviceMap.clear();
        int res = this.emcomManager.onehopStartDeviceFind("dmsdp", true);
        DmsdpLog.logDebug("PROXY_CoapUtil", "startDiscover result is:" + res);
        // Only a zero result opens the window and schedules the clear. For example, a find started
        // at t=0 clears the map and both flags at t=5 s, after which device lists are ignored
        // until startDiscover runs again.
        if (res == 0) {
            this.discoverRunning = true;
            this.discoverActive = true;
            Runnable runnable = this::clearDeviceMap;
            if (this.timerExecutor == null) {
                this.timerExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            this.timerExecutor.schedule(runnable, 5, TimeUnit.SECONDS);
        }
        DmsdpLog.logDebug("PROXY_CoapUtil", "Discover is Coap DiscoverRunning:" + this.discoverRunning);
    }

    public final synchronized void connectDevice(String deviceId, AuthMsgAdapter.Callback callback) {
        // The latest callback replaces any earlier one and receives messages of every type other
        // than 2 and 3, from any peer.
        this.stateCallback = callback;
        JSONObject idObj = new JSONObject();
        JSONObject optionObj = new JSONObject();
        try {
            idObj.put("UDID", deviceId);
            optionObj.put("encrypt", 0);
        } catch (JSONException e) {
            DmsdpLog.logError("PROXY_CoapUtil", "create json fail.");
            return;
        }
        // Stored as the exact string passed to onehopConnectDevice so the callback's string
        // comparison can match it.
        this.connectingDeviceId = idObj.toString();
        this.emcomManager.onehopConnectDevice(idObj.toString(), "dmsdp", 1, optionObj.toString());
    }

    public final synchronized void disconnectDevice(String deviceId) {
        JSONObject idObj = new JSONObject();
        JSONObject optionObj = new JSONObject();
        try {
            idObj.put("UDID", deviceId);
            optionObj.put("encrypt", 0);
        } catch (JSONException e) {
            DmsdpLog.logError("PROXY_CoapUtil", "create json fail.");
            return;
        }
        this.emcomManager.onehopDisconnectDevice(idObj.toString(), "dmsdp", 1, optionObj.toString());
    }

    /**
     * Decodes the bytes as UTF-8 JSON and dispatches on "type". A type-2 reply only updates a
     * device still present in deviceMap, so after the timer clears the map the reply is dropped
     * but the peer is still disconnected.
     */
    final synchronized void handleData(String deviceId, byte[] dataBytes) {
        JSONObject jsonObject = null;
        String deviceData = new String(dataBytes, StandardCharsets.UTF_8);
        try {
            jsonObject = new JSONObject(deviceData);
        } catch (JSONException e) {
            DmsdpLog.logError("PROXY_CoapUtil", "handleData JSON parse fail.");
        }
        if (jsonObject == null) {
            DmsdpLog.logError("PROXY_CoapUtil", "handleData jsonObject is null.");
            return;
        }
        if (!jsonObject.has("type")) {
            DmsdpLog.logError("PROXY_CoapUtil", "there is no 'type' in jsonObject");
            return;
        } else if (jsonObject.optInt("type") == 2) {
            if (this.deviceMap.containsKey(deviceId)) {
                InnerDMSDPDevice innerDMSDPDevice = this.deviceMap.get(deviceId);
                // Both "deviceType" and "name" are required; the boolean capability keys default
                // to false when absent.
                if ((jsonObject.has("deviceType") && jsonObject.has("name")) ? false : true) {
                    DmsdpLog.logError("PROXY_CoapUtil", "discover device is illegal.");
                } else {
                    innerDMSDPDevice.deviceType = jsonObject.optInt("deviceType");
                    innerDMSDPDevice.deviceName = jsonObject.optString("name");
                    innerDMSDPDevice.putProperty(5004, Boolean.valueOf(jsonObject.optBoolean("display")));
                    innerDMSDPDevice.putProperty(5001, Boolean.valueOf(jsonObject.optBoolean("camera")));
                    innerDMSDPDevice.putProperty(5002, Boolean.valueOf(jsonObject.optBoolean("mic")));
                    innerDMSDPDevice.putProperty(5003, Boolean.valueOf(jsonObject.optBoolean("speaker")));
                    if (jsonObject.has("extendMode")) {
                        innerDMSDPDevice.putProperty(5030, Boolean.valueOf(jsonObject.optBoolean("extendMode")));
                    }
                    DmsdpLog.logDebug("PROXY_CoapUtil",
                            "handleData device is found, deviceName=" + DmsdpUtils.maskSensitive(innerDMSDPDevice.deviceName) + ", deviceId=" + DmsdpUtils.maskSensitive(innerDMSDPDevice.deviceId));
                    // Uses the listener saved by the most recent startDiscover.
                    DiscoverEvent.send(innerDMSDPDevice, 1, this.discoverListener.receiver);
                }
            }
            // disconnectDevice wraps its argument back into {"UDID":...}, so the raw id is first
            // reduced to its UDID.
            disconnectDevice(parseUdid(deviceId));
        } else if (jsonObject.optInt("type") == 3) {
            String stateMessage = jsonObject.toString();
            try {
                byte[] stateMessageByte = stateMessage.getBytes("UTF-8");
                DmsdpLog.logDebug("PROXY_CoapUtil", "device status msg sync");
                // Forwards the re-serialized JSON rather than the original bytes.
                ReceiverManager.getInstance().dispatchDataReceive(4, null, 26, stateMessageByte);
            } catch (UnsupportedEncodingException e2) {
                DmsdpLog.logError("PROXY_CoapUtil", "handleMessage ERROR");
            }
            disconnectDevice(parseUdid(deviceId));
        } else {
            DmsdpLog.logError("PROXY_CoapUtil", "key type is other");
            if (this.stateCallback == null) {
                DmsdpLog.logError("PROXY_CoapUtil", "State callback is null.");
                return;
            }
            this.stateCallback.onMsgReceived2("", parseUdid(deviceId), -1L, jsonObject);
        }
    }

    /**
     * Sends {"type":2}, and the peer's answer comes back through handleData's type-2 branch.
     */
    final synchronized void requestDiscoverInfo(String peerDeviceId) {
        DmsdpLog.logInfo("PROXY_CoapUtil", "requestDiscoverInfo, discover device.");
        JSONObject nameObj = new JSONObject();
        try {
            nameObj.put("type", 2);
        } catch (JSONException e) {
            DmsdpLog.logError("PROXY_CoapUtil", "create type json fail.");
            return;
        }
        sendData(peerDeviceId, nameObj);
    }

    final synchronized void syncDeviceName(String deviceId) {
        DmsdpLog.logInfo("PROXY_CoapUtil", "Onehop send data to remote.");
        Context context = DmsdpUtils.getContext();
        if (context == null) {
            DmsdpLog.logError("PROXY_CoapUtil", "syncDeviceName context is null.");
            return;
        }
        // Falls back to the local device name when the global setting is empty or absent.
        String appName = Settings.Global.getString(context.getContentResolver(), "unified_device_name");
        if (TextUtils.isEmpty(appName)) {
            DmsdpLog.logError("PROXY_CoapUtil", "UNIFIED_DEVICE_NAME is invalid.");
            appName = DeviceManager.getInstance().localDevice.deviceName;
        }
        JSONObject nameObj = new JSONObject();
        try {
            nameObj.put("type", 1);
            nameObj.put("name", appName);
            nameObj.put("version", 2);
            nameObj.put("encryptAlg", 1);
        } catch (JSONException e) {
            DmsdpLog.logError("PROXY_CoapUtil", "create name json fail.");
            return;
        }
        sendData(deviceId, nameObj);
    }

    /**
     * Sends an unencrypted type-1 payload for module "dmsdp", with len taken from the encoded
     * bytes; for example, {"type":2} gives 10 bytes.
     */
    private void sendData(String deviceId, JSONObject nameObj) {
        OnehopSendDataPara para = new OnehopSendDataPara();
        para.deviceId = deviceId;
        try {
            para.data = nameObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError("PROXY_CoapUtil", "onehopSendData get byte fail:" + nameObj.toString());
            return;
        }
        para.encrypt = false;
        para.hasContinue = true;
        para.type = 1;
        para.moduleName = "dmsdp";
        para.len = para.data.length;
        this.emcomManager.onehopSendData(para);
    }

    /**
     * Accepts either a JSON id or a plain id. For example, {"UDID":"abc"} yields "abc", while
     * "abc", which is not JSON, throws, gets logged and is returned unchanged, as is a JSON object
     * lacking "UDID".
     */
    public static String parseUdid(String deviceId) {
        try {
            String udid = new JSONObject(deviceId).getString("UDID");
            if (udid != null) {
                return udid;
            }
        } catch (JSONException e) {
            DmsdpLog.logInfo("PROXY_CoapUtil", "Parse json id fail.");
        }
        return deviceId;
    }
}
