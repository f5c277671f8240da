/*
 * Handles the authorization exchange with a peer over data channel 5. An incoming message of type
 * 4 carrying auth and policy cancels the timeout and, through ProfileHelper, compares the pair
 * with stored profiles. A matching record or status 0 grants access at once; otherwise the pair is
 * remembered and a policy dialog is shown, and the user's choice decides the reply. Replies of
 * type 5 and auth requests of type 6 are built and sent on a dedicated HandlerThread by
 * AuthHandler, which also arms a 5-second timeout. Every send, disconnect and profile update acts
 * on the public authDevice field, which callers set, rather than on the device that sent the data.
 */
package com.huawei.dmsdp.auth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.channel.DataListener;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.profile.ProfileHelper;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.profile.a.b.a_2;
import com.huawei.profile.profile.DeviceProfile;

import com.json.core.JsonException;
import com.json.core.JsonObject;
import com.json.core.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HmsAuthManager2 {
    private static final String TAG = "PROXY_HmsAuthManager";
    ChannelManagerProxy connManager = null;
    /**
     * Device whose authorization is in progress; it is never assigned here, so callers set it
     * before requests or replies are sent.
     */
    public InnerDMSDPDevice authDevice = null;
    AuthHandler handler = null;
    private ProfileHelper profileManager = new ProfileHelper(DmsdpUtils.getContext());

    private HmsAuthManager2() {
        DmsdpLog.logInfo(TAG, "init");
        // AuthHandler runs on this dedicated thread, so replies are built and sent off the thread
        // that receives data.
        HandlerThread thread = new HandlerThread(AuthHandler.class.getSimpleName());
        thread.start();
        handler = new AuthHandler(thread.getLooper());
        connManager = ChannelManagerProxy.getInstance();
        // Field initializers such as dataListener run before this constructor body, so the
        // listener registered for channel 5 is already non-null.
        connManager.setDataListener(5, dataListener);
    }

    private DataListener dataListener = new DataListener() {
        @Override
        public final void onDataReceived(InnerDMSDPDevice device, byte[] data) {
            DmsdpLog.logInfo(TAG, "onDataReceived:");
            String jStr = "";
            try {
                jStr = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DmsdpLog.logError(TAG, "Invalid data to convert.");
                return;
            }

            try {
                // parse JSON
                JsonObject jsonObj = JsonUtil.parse(jStr);
                int type = jsonObj.getInt("type");
                DmsdpLog.logInfo(TAG, "Receive data type:" + type);
                switch (type) {
                    // Type 4 carries the peer's auth status; both the auth and policy keys must be
                    // present, otherwise the message is logged and dropped.
                    case 4:
                        if (jsonObj.containsKey("auth")
                            && jsonObj.containsKey("policy")) {
                            int status = jsonObj.getInt("auth");
                            int policy = jsonObj.getInt("policy");
                            // Cancels the timeout armed by MSG_AUTH_DEVICE before the profile
                            // check runs.
                            handler.removeCallbacks(authTimeout);
                            profileManager.execute((client, connected) ->
                                checkAuthStatus(status, policy, device.deviceId, device.deviceName,
                                client, connected));
                        } else {
                            DmsdpLog.logError(TAG, "invalid auth");
                        }
                        break;
                    default:
                        break;
                }
            } catch (JsonException e) {
                DmsdpLog.logError(TAG, "JSON parse receive data fail.");
                return;
            }
        }
    };

    /**
     * Posted 5 seconds after an auth request is sent; disconnects authDevice on channel 10 unless
     * it is null.
     */
    final Runnable authTimeout = new Runnable() {
        @Override
        public final void run() {
            DmsdpLog.logInfo(TAG, "Come to auth timeout.");
            if (authDevice == null) {
                DmsdpLog.logError(TAG, "Auth device is null.");
                return;
            }
            connManager.disconnectDevice(10, authDevice);
        }
    };

    /**
     * Decides in order: a stored profile with the same status, policy and device id grants at
     * once; status 0 grants; otherwise the pair is stored and a dialog is shown. Every path
     * returns true.
     */
    private Boolean checkAuthStatus(int status, int policy, String deviceId, String deviceName,
        a_2 client, Boolean connected) {
        List<String> list = new ArrayList<>();
        list.add("dmsdp");
        List<DeviceProfile> deviceList = client.a(
            ProfileOperator.getInstance().getDeviceTypeCode(authDevice), list);
        if (deviceList != null) {
            for (DeviceProfile profile : deviceList) {
                // Values are compared as strings, so a stored "0" matches status 0, while a
                // missing key becomes "null" and never matches a number.
                if (String.valueOf(profile.c().get("hmsAuthStatus"))
                    .equals(String.valueOf(status))
                    && String.valueOf(profile.c().get("hmsAuthPolicy"))
                        .equals(String.valueOf(policy))
                    && profile.d().equals(authDevice.deviceId)) {
                    DmsdpLog.logInfo(TAG, "device has been authenticated:"
                        + DmsdpUtils.maskSensitive(deviceId));
                    postMessage(AuthHandler.MSG_SEND_AUTH_RESULT, 0);
                    ChannelManagerProxy.sendChannelOpenedEvent(authDevice,
                        10,
                        2);
                    return true;
                }
            }
        }

        if (status == 0) {
            DmsdpLog.logInfo(TAG, "auth granted");
            postMessage(AuthHandler.MSG_SEND_AUTH_RESULT, 0);
            if (authDevice != null) {
                ChannelManagerProxy.sendChannelOpenedEvent(authDevice,
                    10,
                    2);
            } else {
                DmsdpLog.logError(TAG, "connectinfo is null");
            }
            return true;
        }
        // Example: status -1 with policy 2 disconnects authDevice, but the pair is still stored
        // and the dialog is still shown.
        if (status == -1 && policy == 2) {
            DmsdpLog.logInfo(TAG, "auth deny");
            connManager.disconnectDevice(10, authDevice);
        }
        AuthResult result = new AuthResult();
        result.status = status;
        result.policy = policy;
        // Stored under the sender's deviceId, but authDoneListener reads it by
        // authDevice.deviceId, so both must be the same device for the profile to be refreshed.
        authResults.put(deviceId, result);
        DmsdpUtils.getHandler().post(() -> startDeviceAuth(status, policy, deviceName));
        return true;
    }

    /**
     * Choice 0 sends result 0, opens the channel and writes the stored status and policy into the
     * profile, so the next checkAuthStatus matches directly; any other choice sends result 1.
     */
    private AuthDialogManager.PolicyCallback authDoneListener = new AuthDialogManager.PolicyCallback() {
        @Override
        public final void onPolicySelected(int policy) {
            if (policy == 0) {
                postMessage(AuthHandler.MSG_SEND_AUTH_RESULT, 0);
                if (authDevice != null) {
                    ChannelManagerProxy.sendChannelOpenedEvent(authDevice,
                        10, 2);
                    if (authResults.containsKey(authDevice.deviceId)) {
                        AuthResult authResult = authResults.get(authDevice.deviceId);
                        Map<String, Object> profileMap = new HashMap<>();
                        profileMap.put("hmsAuthStatus",
                            String.valueOf(authResult.status));
                        profileMap.put("hmsAuthPolicy",
                            String.valueOf(authResult.policy));
                        ProfileOperator.getInstance().refreshDevice(authDevice, profileMap);
                        authResults.remove(authDevice.deviceId);
                    } else {
                        DmsdpLog.logError(TAG, "device auth result not found");
                    }
                } else {
                    DmsdpLog.logError(TAG, "connectinfo is null");
                }
            } else {
                postMessage(AuthHandler.MSG_SEND_AUTH_RESULT, 1);
            }
        }
    };

    /**
     * Pending status and policy for each device id while the dialog is open; an entry is removed
     * once a grant has been written to the profile.
     */
    ConcurrentHashMap<String, AuthResult> authResults = new ConcurrentHashMap<>();
    static final class AuthResult {
        int status;
        int policy;
    }

    /**
     * Holder idiom: the instance, and with it the HandlerThread, is created the first time
     * getInstance is called.
     */
    public static final class SingletonHolder {
        private static final HmsAuthManager2 INSTANCE = new HmsAuthManager2();

        public static HmsAuthManager2 getInstance() {
            return INSTANCE;
        }
    }

    class AuthHandler extends Handler {
        public static final int MSG_AUTH_DEVICE = 2;
        public static final int MSG_SEND_AUTH_RESULT = 1;

        AuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo(TAG, "handleMessage: " + msg.what);
            switch (msg.what) {
                case MSG_SEND_AUTH_RESULT:
                    // msg.obj must be an Integer; the callers here pass 0 for a grant and 1 for a
                    // rejection.
                    int status = (int) msg.obj;
                    JsonObject json = new JsonObject();
                    try {
                        json.put("type", 5);
                        json.put("result", status);
                    } catch (JsonException e) {
                        DmsdpLog.logError(TAG, "create server json fail.");
                        return;
                    }
                    DmsdpLog.logDebug(TAG, "sendAuthResult auth:" + json.toJsonString());
                    byte[] authResult = json.toJsonString().getBytes(StandardCharsets.UTF_8);
                    if (authDevice != null) {
                        connManager.sendData(authDevice,
                            5, authResult);
                        // Result 1 is a rejection, so after the reply is sent the link on channel
                        // 10 is dropped.
                        if (status == 1) {
                            connManager.disconnectDevice(10,
                                authDevice);
                        }
                    }
                    break;
                // Sends a type 6 request for the peer's auth status and arms the 5-second timeout;
                // with no authDevice nothing is sent and no timeout starts.
                case MSG_AUTH_DEVICE:
                    JsonObject jsonObj = new JsonObject();
                    try {
                        jsonObj.put("type", 6);
                    } catch (JsonException e) {
                        DmsdpLog.logError(TAG, "create server json fail.");
                        return;
                    }
                    DmsdpLog.logDebug(TAG, "sendReqAuth auth:" + jsonObj.toJsonString());
                    byte[] reqAuth = jsonObj.toJsonString().getBytes(StandardCharsets.UTF_8);
                    if (authDevice != null) {
                        connManager.sendData(authDevice,
                            5, reqAuth);
                        handler.postDelayed(authTimeout, 5000);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void startDeviceAuth(int status, int policy, String deviceName) {
        // The dialog's choice comes back through authDoneListener.onPolicySelected.
        AuthDialogManager.getInstance().showDialog(status, policy, deviceName, authDoneListener);
    }

    /**
     * Queues work on the AuthHandler thread, with content carried as msg.obj.
     */
    public final void postMessage(int type, Object content) {
        handler.sendMessage(handler.obtainMessage(type, content));
    }

}
