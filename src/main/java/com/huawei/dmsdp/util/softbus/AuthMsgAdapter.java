/*
 * Opens authenticated message channels to remote devices through the AuthMsgService of the soft
 * bus. openChannel builds a JSON connection description from a device's addresses, opens the
 * channel and records a ChannelInfo under the returned id. The single IAuthMsgListener then finds
 * that entry by channel id for open, close and message events and forwards each event to the
 * caller's Callback. When the service dies, initialized is cleared so that the next openChannel
 * registers the listener again.
 */
package com.huawei.dmsdp.util.softbus;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.hwddmp.authmsgservice.AuthMsgService;
import com.huawei.hwddmp.authmsgservice.IAuthMsgListener;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * authmsg adapter.
 *
 */
public final class AuthMsgAdapter {
    /**
     * Created lazily by the synchronized getInstance with the application context from DmsdpUtils.
     */
    private static AuthMsgAdapter instance;

    /**
     * Callback.
     */
    public interface Callback {
        /**
         * Channel opened.
         *
         * @param deviceId Device id.
         * @param channelId Channel id.
         */
        void onChannelOpened2(String deviceId, long channelId);

        /**
         * Channel closed.
         *
         * @param channelId Channel id.
         */
        void onChannelClosed2(long channelId);

        /**
         * on msg received.
         *
         * @param devIdHash Device id.
         * @param deviceId device id.
         * @param channelId Channel id.
         * @param data Received msg.
         */
        void onMsgReceived2(String devIdHash, String deviceId, long channelId, JSONObject data);
    }

    /**
     * Channel information.
     */
    static final class ChannelInfo {
        String devIdHash;

        String deviceId;

        Callback callback;

        /**
         * ChannelInfo.
         *
         * @param devIdHash DevIdHash.
         */
        public ChannelInfo(String devIdHash) {
            this.devIdHash = devIdHash;
            // deviceId starts as the hash and is replaced by the real device id when
            // onChannelOpened arrives.
            this.deviceId = devIdHash;
        }
    }

    private boolean initialized = false;

    private Context context;

    private AuthMsgService authMsgService;

    /**
     * Filled by openChannel and emptied by closeChannel and onChannelClosed; listener events for
     * ids not in it are logged and dropped.
     */
    private ConcurrentHashMap<Long, ChannelInfo> channelMap = new ConcurrentHashMap<>(1);

    private AuthMsgAdapter(Context context) {
        this.context = context;
        // Field initializers run before the constructor body, so listener is already assigned when
        // it is registered here.
        initAuthMsg();
    }

    private void initAuthMsg() {
        authMsgService = AuthMsgService.getInstance(context.getPackageName(), "com.huawei.dmsdp+dmsdp");
        // A non-zero result from addListener counts as failure; initialized stays false, so
        // openChannel retries the whole setup.
        if (authMsgService == null || authMsgService.addListener(listener) != 0) {
            DmsdpLog.logError("AuthMsgAdapter", "Init authmsg failed.");
            return;
        }
        initialized = true;
        DmsdpLog.logError("AuthMsgAdapter", "Init authmsg success.");
    }

    private IAuthMsgListener listener = new IAuthMsgListener() {
        @Override
        public void onChannelOpened(long channelId, String requestId, String deviceId, boolean isServer) {
            DmsdpLog.logInfo("AuthMsgAdapter", "on channel opened channelId:" + channelId
                + " requstId:" + requestId
                + " deviceId:" + CommonUtil.maskSensitive(deviceId));
            ChannelInfo info = channelMap.get(channelId);
            if (info == null) {
                DmsdpLog.logError("AuthMsgAdapter", "onChannelOpened id info is null");
                return;
            }

            // Stores the id reported by the service, so later onMsgReceived2 calls pass it
            // alongside the original hash.
            info.deviceId = deviceId;
            info.callback.onChannelOpened2(info.deviceId, channelId);
        }

        @Override
        public void onChannelClosed(long channelId, String requestId) {
            DmsdpLog.logInfo("AuthMsgAdapter", "on channel closed channelId:" + channelId + " requestId:" + requestId);
            ChannelInfo info = channelMap.get(channelId);
            if (info == null) {
                DmsdpLog.logError("AuthMsgAdapter", "onChannelClosed id info is null");
                return;
            }
            info.callback.onChannelClosed2(channelId);
            // The entry is removed only after the callback, so the callback sees its channel as
            // still registered.
            channelMap.remove(channelId);
        }

        @Override
        public void onMsgReceived(long channelId, byte[] data) {
            DmsdpLog.logInfo("AuthMsgAdapter", "onMsgReceived channelId:" + channelId);
            DmsdpLog.logInfo("AuthMsgAdapter", "Receive data from authmsg");
            // Payloads must be UTF-8 JSON text; anything that fails to parse is dropped before the
            // channel is looked up.
            String jsonStr = new String(data, StandardCharsets.UTF_8);
            JSONObject msgJson;
            try {
                msgJson = new JSONObject(jsonStr);
            } catch (JSONException e) {
                DmsdpLog.logError("AuthMsgAdapter", "JSON parse receive data fail.");
                return;
            }
            ChannelInfo info = channelMap.get(channelId);
            if (info == null) {
                DmsdpLog.logError("AuthMsgAdapter", "Receive data listen is null");
                return;
            }
            info.callback.onMsgReceived2(info.devIdHash, info.deviceId, channelId, msgJson);
        }

        @Override
        public void onServiceDied() {
            DmsdpLog.logInfo("AuthMsgAdapter", "on softbus auth service died.");
            // Only the flag is reset; authMsgService keeps its old reference until the next
            // openChannel calls initAuthMsg again.
            initialized = false;
        }
    };

    /**
     * Get instance.
     *
     * @return authmsg adapter instance.
     */
    public static synchronized AuthMsgAdapter getInstance() {
        if (instance == null) {
            instance = new AuthMsgAdapter(DmsdpUtils.getContext());
        }
        return instance;
    }

    /**
     * Open channel.
     *
     * @param deviceInfo Device info.
     * @param callback Callback.
     * @return Channel id.
     */
    public long openChannel(DeviceInfo deviceInfo, AuthMsgAdapter.Callback callback) {
        ArrayList<DeviceInfo> infoList = new ArrayList<>(1);
        infoList.add(deviceInfo);
        // A single device with isStrateg false, so selectConnectAddr prefers a COAP or BLE
        // address.
        return openChannel(infoList, callback, false);
    }

    /**
     * Open channel.
     *
     * @param deviceInfo device info.
     * @param callback Callback.
     * @param isStrateg strategy.
     * @return Channel id.
     */
    public long openChannel(List<DeviceInfo> deviceInfo, AuthMsgAdapter.Callback callback, boolean isStrateg) {
        // Returns -1, the same value the service uses for a failed open, so callers test a single
        // failure value.
        if (deviceInfo == null || deviceInfo.isEmpty()) {
            return -1;
        }
        JSONObject authInfo = buildAuthInfo(deviceInfo, isStrateg);
        // buildAuthInfo returns an empty object when no usable address exists or the connect type
        // is unsupported, and this turns that into -1.
        if (authInfo.length() == 0) {
            DmsdpLog.logError("AuthMsgAdapter", "authInfo is null, channel open failed!");
            return -1;
        }

        // The request string is "LAN" for Wi-Fi or COAP targets and "BLE" otherwise, followed by
        // four random alphanumeric characters, for example LAN plus four such characters.
        final String prefix = authInfo.has("WIFI_IP") || authInfo.has("COAP_DEVICE_ID") ? "LAN" : "BLE";
        String cmd = prefix + CommonUtil.randomAlphanumeric(4);

        // Registers the listener again if the first attempt failed or the service died.
        if (!initialized) {
            initAuthMsg();
        }
        if (authMsgService == null) {
            DmsdpLog.logError("AuthMsgAdapter", "authMsgService is null, channel open failed!");
            return -1;
        }

        long channelId = authMsgService.openChannel(authInfo, cmd);
        if (channelId == -1) {
            DmsdpLog.logError("AuthMsgAdapter", "Open channel failed");
            return channelId;
        }

        // The hash of the first device in the list identifies the channel, even when a second
        // device supplied BLE details.
        ChannelInfo info = new ChannelInfo(deviceInfo.get(0).getDevIdHash());
        info.callback = callback;

        channelMap.put(channelId, info);

        DmsdpLog.logInfo("AuthMsgAdapter", "Open channel result " + channelId);
        return channelId;
    }

    /**
     * Close channel.
     *
     * @param channelId Channel id.
     */
    public void closeChannel(long channelId) {
        DmsdpLog.logInfo("AuthMsgAdapter", "Close channel " + channelId);
        // Negative ids, including -1 from a failed open, are ignored.
        if (channelId < 0) {
            return;
        }

        if (authMsgService != null) {
            authMsgService.closeChannel(channelId);
        }

        // Removed even when the service is null; if the service later reports this channel closed,
        // the entry is gone, so onChannelClosed2 is not called.
        channelMap.remove(channelId);
    }

    /**
     * Send msg data.
     *
     * @param channelId Channel id.
     * @param data Data.
     */
    public void sendMsg(long channelId, byte[] data) {
        DmsdpLog.logDebug("AuthMsgAdapter", "Send msg data with channel " + channelId);
        // No check against channelMap is made; the id goes straight to the service.
        if (authMsgService != null) {
            authMsgService.sendMsg(channelId, data);
        }
    }

    private static JSONObject buildAuthInfo(List<DeviceInfo> deviceInfo, boolean isStrateg) {
        JSONObject authInfo = new JSONObject();
        // Only the first device picks the connect type; a second entry matters only for LAN.
        DeviceInfo targetInfo = deviceInfo.get(0);
        if (targetInfo == null) {
            return authInfo;
        }
        ConnectAddr bleAddr = null;
        ConnectAddr connectAddr = selectConnectAddr(targetInfo, isStrateg);
        if (connectAddr == null) {
            return authInfo;
        }
        DmsdpLog.logInfo("AuthMsgAdapter", "deviceInfo connect type is "
                + connectAddr.getConnectType());
        try {
            switch (connectAddr.getConnectType()) {
                case LAN:
                    DmsdpLog.logInfo("AuthMsgAdapter", "select wifi ip and port channel info");
                    final String ip = connectAddr.getAddress();
                    final int port = connectAddr.getPort();
                    // A LAN address needs a non-empty IP and a positive port; otherwise the object
                    // stays empty and the open fails.
                    if (TextUtils.isEmpty(ip) || port <= 0) {
                        DmsdpLog.logError("AuthMsgAdapter", "address is empty or port is less than 0");
                        return authInfo;
                    }
                    authInfo.put("WIFI_IP", ip);
                    authInfo.put("WIFI_PORT", port);
                    // With two devices, the second device's selected address and hash are added,
                    // so one request carries both Wi-Fi and BLE details.
                    if (deviceInfo.size() > 1) {
                        DeviceInfo bleInfo = deviceInfo.get(1);
                        if (bleInfo != null) {
                            bleAddr = selectConnectAddr(bleInfo, false);
                            if (bleAddr != null) {
                                authInfo.put("DEVICE_ID", bleInfo.getDevIdHash());
                                authInfo.put("BLE_MAC", bleAddr.getAddress());
                                authInfo.put("IS_PERFORMANCE_MODE", true);
                                DmsdpLog.logInfo("AuthMsgAdapter", "Append ble info:"
                                    + CommonUtil.maskSensitive(bleAddr.getAddress()));
                            }
                        }
                    }
                    break;
                case BLE:
                    DmsdpLog.logInfo("AuthMsgAdapter", "select ble channel info:"
                        + CommonUtil.maskSensitive(connectAddr.getAddress()));
                    authInfo.put("DEVICE_ID", targetInfo.getDevIdHash());
                    authInfo.put("BLE_MAC", connectAddr.getAddress());
                    authInfo.put("IS_PERFORMANCE_MODE", true);
                    break;
                case COAP:
                    DmsdpLog.logInfo("AuthMsgAdapter", "select coap channel info COAP_DEVICE_ID");
                    authInfo.put("COAP_DEVICE_ID", targetInfo.getDevIdHash());
                    break;
                default:
                    DmsdpLog.logError("AuthMsgAdapter", "connectType is not supported,connectType:"
                            + connectAddr.getConnectType());
                    return authInfo;
            }

            // BUS_NAME is added only after a supported type filled its fields, since every failing
            // branch returns earlier.
            authInfo.put("BUS_NAME", "com.huawei.dmsdp+dmsdp");
        } catch (JSONException e) {
            DmsdpLog.logError("AuthMsgAdapter", "JSONException: create auth channel fail");
        }
        return authInfo;
    }

    private static ConnectAddr selectConnectAddr(DeviceInfo deviceInfo, boolean isStrateg) {
        // COAP is preferred by default and LAN when isStrateg is true; BLE is accepted in both
        // cases.
        ConnectType priorityType = ConnectType.COAP;
        if (isStrateg) {
            priorityType = ConnectType.LAN;
        }
        List<ConnectAddr> connectAddrs = deviceInfo.getConnectAddrs();
        for (ConnectAddr connectAddr : connectAddrs) {
            // List order decides: the first address that is either the preferred type or BLE wins,
            // so for [BLE, LAN] with isStrateg true the BLE address is returned.
            if (connectAddr.getConnectType() == priorityType || connectAddr.getConnectType() == ConnectType.BLE) {
                return connectAddr;
            }
        }
        // With no preferred or BLE address, the first address is used whatever its type, and
        // buildAuthInfo then handles or rejects it.
        return deviceInfo.getConnectAddrs().get(0);
    }
}
