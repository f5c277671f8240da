/*
 * Runs the receiving side of device authentication for a connecting peer, combining membership in
 * a trust group kept by the device group manager with user confirmation and a PIN. startAuthDevice
 * records the peer and local trust, then reads the peer's JSON connect request. A same-account
 * peer gets a positive reply at once, and a peer trusted on both sides is admitted directly. Any
 * other peer raises a connection request dialog with a 30-second timeout; acceptConnection then
 * moves to authConnection, which shows a six-digit PIN and waits up to 45 seconds for the group
 * manager's invite result. Public methods, group callbacks and main-looper timeout runnables share
 * state under mLock, and handleAuthFinished resets it.
 */
package com.huawei.dmsdpdevice.auth;

import android.content.Context;
import android.os.Handler;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.softbus.SoftBusManagerAgent;
import com.huawei.dmsdpdevice.softbus.SoftbusSingleton;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.devicedb.DeviceOperator;
import com.huawei.security.deviceauth.GroupOperation;
import com.huawei.security.deviceauth.HwDeviceGroupManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GroupAuthAgent
 */
public class GroupAuthAgent {
    private static final String TAG = "AGENT_GroupAuthAgent";

    /**
     * Application identifier passed to every group manager call.
     */
    private static final String APP_ID = "com.huawei.dmsdp+dmsdp";

    /**
     * Name of the trust group whose members count as trusted peers; it is looked up by this name
     * under group type 256.
     */
    private static final String PIN_CODE_GROUP_NAME = "DVPinCodeGroup";

    private static final String PIN_MAP_KEY = "pin_code";

    /**
     * Each PIN digit is drawn from 0 to 9, six times.
     */
    private static final int PIN_CODE_RANGE = 10;

    private static final int PIN_CODE_LENGTH = 6;

    private static final int GROUP_TYPE_NO_ACCOUNT = 256;

    /**
     * 30000 ms for the user to answer the connection request dialog.
     */
    private static final int AUTH_CONFIRM_TIMEOUT = 30 * 1000;

    /**
     * 45000 ms for PIN binding to finish before the attempt fails.
     */
    private static final int MAX_AUTH_TIMEOUT = 45 * 1000;

    /**
     * The third INVITE error within one attempt ends authentication.
     */
    private static final int MAX_RETRY_TIMES = 3;

    /**
     * Guards the active device, callback, retry count, PIN and permission type shared by public
     * calls, group callbacks and timeout runnables.
     */
    private final Object mLock = new Object();

    private IAuthCallback mAuthCallback;

    private InnerDMSDPDevice mActiveDevice;

    private Handler mMsgHandler;

    private HwDeviceGroupManager mHwDeviceGroupManager;

    private SoftbusSingleton mMsgAgent;

    private int mRetryTimes = 0;

    private String mPin;

    /**
     * True only while the connection request dialog is pending; acceptConnection is refused once
     * it is false.
     */
    private volatile boolean isAuthRequestValid = false;

    private volatile boolean isShowPinDialog = false;

    /**
     * Trust flag taken from the peer's connect request; both it and isLocalTrust must be true to
     * skip the PIN.
     */
    private volatile boolean isReceiveTrust = false;

    private volatile boolean isLocalTrust = false;

    /**
     * Trust results cached by checkDeviceTrust; startAuthDevice reads the entry for its device and
     * then clears the whole map, so each cached value is used at most once.
     */
    private ConcurrentHashMap<String, Boolean> mDeviceTrustMap = new ConcurrentHashMap<>(1);

    private static GroupAuthAgent sInstance;

    /**
     * Device admitted with a non-1 permission; removeTempPermissionDevice later deletes it from
     * the trust group.
     */
    private InnerDMSDPDevice mTempRemoveDevice;

    /**
     * With 1, a bound device is stored through DeviceOperator; any other value marks it for later
     * removal. The value is also sent to the peer as the reply's action.
     */
    private int mPermissionType;

    private HwDeviceGroupManager.HichainGroupCallback mHichainGroupCallback =
            new HwDeviceGroupManager.HichainGroupCallback() {
        @Override
        public void onFinish(long requestId, GroupOperation operationCode, String resultInfo) {
            DmsdpLog.logDebug(TAG, "onFinish requestId is " + requestId + ", operation " + operationCode);
            switch (operationCode) {
                case CREATE:
                    DmsdpLog.logInfo(TAG, "create group finish");
                    break;
                case INVITE:
                    DmsdpLog.logInfo(TAG, "INVITE: add member to group finish");
                    synchronized (mLock) {
                        // A finished invite means PIN binding succeeded: permission 1 stores the
                        // device, anything else keeps it aside for removal, and the attempt is
                        // then reset.
                        if (mPermissionType == 1) {
                            DeviceOperator.getInstance().addDevice(mActiveDevice);
                        } else {
                            mTempRemoveDevice = mActiveDevice;
                        }
                        handleAuthFinished();
                    }
                    break;
                case DELETE:
                    DmsdpLog.logError(TAG, "error: we don't need DELETE operation callback");
                    break;
                default:
                    DmsdpLog.logError(TAG, "error: group operation" + operationCode);
                    break;
            }
        }

        @Override
        public void onError(long requestId, GroupOperation operationCode, int errorCode, String errorReturn) {
            DmsdpLog.logError(TAG, "onError begin, requestId " + requestId + ",operation "
                    + operationCode + ",errorCode:" + Integer.toHexString(errorCode));
            switch (operationCode) {
                case INVITE:
                    DmsdpLog.logDebug(TAG, "onError: INVITE device error");
                    // Invite errors count toward the retry limit instead of failing at once.
                    synchronized (mLock) {
                        onDeviceAuthFail();
                    }
                    break;
                default:
                    DmsdpLog.logDebug(TAG, "onError: useless group operation " + operationCode + " and we do nothing");
                    break;
            }
        }

        @Override
        public String onRequest(long requestId, GroupOperation operationCode, String requestParams) {
            DmsdpLog.logError(TAG, "error:onRequest reqParams is: " + requestParams + ",operation " + operationCode);
            // The group manager asks for binding parameters here; the answer carries the PIN
            // currently shown to the user.
            return getOnRequestParams();
        }
    };

    private final Runnable mAuthConfirmTimeout = new Runnable() {
        @Override
        public void run() {
            // isAuthRequestValid is cleared before the null check, so a late acceptConnection is
            // refused even when no device is active.
            synchronized (mLock) {
                isAuthRequestValid = false;
                DmsdpLog.logInfo(TAG, "mAuthConfirmTimeout.");
                if (mActiveDevice == null) {
                    return;
                }
                showRequestConnectionDialog(false);
                mAuthCallback.onDeviceAuthFail(mActiveDevice);
                mActiveDevice = null;
                mRetryTimes = 0;
            }
        }
    };

    private final Runnable mPinTimeout = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                DmsdpLog.logInfo(TAG, "Pin auth timeout.");
                if (mActiveDevice == null) {
                    return;
                }
                // Cleared first so a later handleAuthFinished does not call showPinDialog a second
                // time.
                isShowPinDialog = false;
                showPinDialog("");
                mAuthCallback.onDeviceAuthFail(mActiveDevice);
                mActiveDevice = null;
                mRetryTimes = 0;
            }
        }
    };

    /**
     * startAuthDevice using group manager
     *
     * @param device device need auth
     * @param callback call back for device auth result
     */
    public void startAuthDevice(InnerDMSDPDevice device, IAuthCallback callback) {
        synchronized (mLock) {
            // Timeouts pending from an earlier attempt are cancelled so they cannot fail the new
            // device.
            mMsgHandler.removeCallbacks(mAuthConfirmTimeout);
            mMsgHandler.removeCallbacks(mPinTimeout);
            mActiveDevice = device;
            mAuthCallback = callback;
            mRetryTimes = 0;
            // A trust result cached by checkDeviceTrust for this device is preferred over querying
            // the group manager again; device must be non-null.
            Boolean cachedTrust = mDeviceTrustMap.get(device.deviceId);
            if (cachedTrust != null) {
                isLocalTrust = cachedTrust;
            } else {
                isLocalTrust = isTrustPeer(mActiveDevice.deviceId);
            }
            mDeviceTrustMap.clear();

            DmsdpLog.logInfo(TAG, "startAuthDevice trust:" + isLocalTrust);

            // The rest of the flow is driven by the device's connect request property.
            receiveAuthRequest(mActiveDevice);
        }
    }

    /**
     * stop Device Auth
     */
    public void stopAuthDevice() {
        synchronized (mLock) {
            if (mActiveDevice == null) {
                return;
            }
            handleAuthFinished();
        }
    }

    private GroupAuthAgent(Context context) {
        mMsgHandler = new Handler(context.getMainLooper());
        mHwDeviceGroupManager = HwDeviceGroupManager.getInstance(
                context, APP_ID, mHichainGroupCallback);
        mMsgAgent = SoftbusSingleton.getInstance();
    }

    /**
     * get GroupAuthAgent instance
     *
     * @param context context
     * @return GroupAuthAgent instance
     */
    public static synchronized GroupAuthAgent getInstance(Context context) {
        DmsdpLog.logInfo(TAG, "Get group instance.");
        if (sInstance == null) {
            sInstance = new GroupAuthAgent(context);
        }
        return sInstance;
    }

    /**
     * accept device connection
     *
     * @param device device need auth
     */
    public void acceptConnection(InnerDMSDPDevice device) {
        synchronized (mLock) {
            // Accepting works only while the request dialog is pending; after the 30-second
            // timeout or an earlier accept it returns without effect.
            if (!isAuthRequestValid) {
                DmsdpLog.logError(TAG, "acceptConnection timeout.");
                return;
            }

            if (mActiveDevice == null) {
                DmsdpLog.logWarning(TAG, "acceptConnection mAuthDevice is null.");
                return;
            }
            isAuthRequestValid = false;
            mMsgHandler.removeCallbacks(mAuthConfirmTimeout);

            int permissionType = 0;
            // 1025: permission type property of the device
            Object permissionTypeObject = device.getProperty(1025);
            // Permission stays 0 unless the accepting device carries an Integer under property
            // 1025; the value is copied onto the active device and later sent in the reply.
            if (permissionTypeObject instanceof Integer) {
                permissionType = (Integer) permissionTypeObject;
            }
            DmsdpLog.logInfo(TAG, "acceptConnection permissionType is " + permissionType);
            mPermissionType = permissionType;
            mActiveDevice.putProperty(1025, Integer.valueOf(permissionType));
            authConnection();
        }
    }

    /**
     * check device trust
     *
     * @param deviceId device id which need to check
     */
    public void checkDeviceTrust(String deviceId) {
        synchronized (mLock) {
            // Queries the trust group now and caches the answer for the next startAuthDevice on
            // this device.
            boolean isTrust = isTrustPeer(deviceId);
            mDeviceTrustMap.put(deviceId, isTrust);
            DmsdpLog.logInfo(TAG, "Check device isTrust:" + isTrust);
        }
    }

    /**
     * remove temp permission device (ONCE)
     *
     * @param deviceId device id which need to remove
     */
    public void removeTempPermissionDevice(String deviceId) {
        synchronized (mLock) {
            if (mTempRemoveDevice == null) {
                return;
            }
            // Removes the device recorded by a finished invite with a non-1 permission, then
            // forgets it so removal happens once.
            removeAuthDevice(mTempRemoveDevice.deviceId);
            mTempRemoveDevice = null;
        }
    }

    /**
     * Resets an attempt: cancels both timeouts, dismisses whichever dialog is showing, and clears
     * the device and retry count. Every caller holds mLock.
     */
    private void handleAuthFinished() {
        mMsgHandler.removeCallbacks(mAuthConfirmTimeout);
        mMsgHandler.removeCallbacks(mPinTimeout);

        // Dialogs are dismissed before mActiveDevice is cleared, because both show methods do
        // nothing without an active device.
        if (isShowPinDialog) {
            isShowPinDialog = false;
            showPinDialog("");
        }

        if (isAuthRequestValid) {
            isAuthRequestValid = false;
            showRequestConnectionDialog(false);
        }

        mActiveDevice = null;
        mRetryTimes = 0;
    }

    private void receiveAuthRequest(InnerDMSDPDevice device) {
        // 2029: JSON connect request property of the device
        Object value = device.getProperty(2029);
        // Without a readable connect request the attempt stays active, but no dialog, reply or
        // timeout is started.
        if (!(value instanceof String)) {
            DmsdpLog.logError(TAG, "No json connect param.");
            return;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject((String) value);
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "JSON parse connect data fail.");
            return;
        }

        // A same-account peer gets a positive reply directly, with no trust check or dialog.
        if (jsonObject.optBoolean("sameAccount")) {
            sendAuthReply(device.deviceId, true);
            return;
        }

        isReceiveTrust = jsonObject.optBoolean("trust");
        // Trust on both sides admits the peer without asking the user, using permission type 1.
        if (isReceiveTrust && isLocalTrust) {
            mPermissionType = 1;
            authConnection();
            return;
        }

        // Otherwise the user must confirm; permission starts at 0 until acceptConnection reads it
        // from the device.
        isAuthRequestValid = true;
        mPermissionType = 0;
        showRequestConnectionDialog(true);
        mMsgHandler.postDelayed(mAuthConfirmTimeout, AUTH_CONFIRM_TIMEOUT);
    }

    private void authConnection() {
        DmsdpLog.logInfo(TAG, "local trust is " + isLocalTrust);
        // For example, a trusted peer with local trust gets reply true and is stored; if either
        // flag is false, a new PIN is shown and the reply carries only the local trust flag.
        if (isReceiveTrust && isLocalTrust) {
            DmsdpLog.logInfo(TAG, "Peer is trust, start authentication.");
            sendAuthReply(mActiveDevice.deviceId, true);
            DeviceOperator.getInstance().addDevice(mActiveDevice);
        } else {
            DmsdpLog.logInfo(TAG, "Peer is not trust, start bind.");
            isShowPinDialog = true;
            mPin = generatePinCode();
            showPinDialog(mPin);
            sendAuthReply(mActiveDevice.deviceId, isLocalTrust);
            // handleAuthFinished cancels this timeout when the invite finishes or fails for the
            // last time.
            mMsgHandler.postDelayed(mPinTimeout, MAX_AUTH_TIMEOUT);
        }
    }

    private void sendAuthReply(String deviceId, boolean isReceiveTrust) {
        JSONObject jsonData = new JSONObject();
        try {
            // Reply holds type 1, the given trust flag and the current permission type as action;
            // the parameter shadows the field of the same name.
            jsonData.put("type", 1);
            jsonData.put("trust", isReceiveTrust);
            jsonData.put("action", mPermissionType);
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "create auth reply json fail.");
            return;
        }
        byte[] bytes = jsonData.toString().getBytes(StandardCharsets.UTF_8);
        SoftBusManagerAgent.getInstance(UtilAgent.getContext()).sendData(deviceId, bytes);
    }

    private void onDeviceAuthFail() {
        // Increments first: errors one and two only count, and the third reaches MAX_RETRY_TIMES,
        // reports failure and resets the attempt.
        if (++mRetryTimes >= MAX_RETRY_TIMES) {
            DmsdpLog.logError(TAG, "Auth over max times");
            if (mActiveDevice != null && mAuthCallback != null) {
                mAuthCallback.onDeviceAuthFail(mActiveDevice);
            }
            handleAuthFinished();
        }
    }

    private boolean isTrustPeer(String peerDeviceId) {
        if (!getGroupManagerInstance()) {
            DmsdpLog.logError(TAG, "isTrustPeer: HwDeviceGroupManager instance is null");
            return false;
        }
        // Membership in the PIN code group is the only trust criterion checked.
        String groupId = getGroupId(PIN_CODE_GROUP_NAME);
        if (!mHwDeviceGroupManager.isDeviceInGroup(groupId, peerDeviceId)) {
            DmsdpLog.logInfo(TAG, "PinCode mode check: device is not trusted peer");
            return false;
        }
        return true;
    }

    /**
     * remove auth device from hichain
     *
     * @param deviceId device id of which will be removed
     */
    public void removeAuthDevice(String deviceId) {
        DmsdpLog.logInfo(TAG, "deleteTrustPeer, auth mode ");
        if (!getGroupManagerInstance()) {
            DmsdpLog.logError(TAG, "deleteTrustPeer:HwDeviceGroupManager instance is null");
            return;
        }
        // Each call uses a fresh random request id and a null callback; the result is only logged.
        DmsdpLog.logInfo(TAG, "deleteMemberFromGroup result is "
                + mHwDeviceGroupManager.deleteMemberFromGroup(APP_ID, new SecureRandom().nextLong(),
                getDeleteParams(getGroupId(PIN_CODE_GROUP_NAME), deviceId), null));
    }

    private String getDeleteParams(String groupId, String deviceId) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("groupId", groupId);
            jsonData.put("deleteId", deviceId);
            jsonData.put("isForceDelete", true);
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "getDeleteParams, construct jsonData failed");
        }
        return jsonData.toString();
    }

    private String getGroupId(String groupName) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("groupType", GROUP_TYPE_NO_ACCOUNT);
            jsonData.put("groupName", groupName);
            DmsdpLog.logDebug(TAG, "query param is " + jsonData.toString());
            // Groups are queried by type 256 and name; the first entry whose groupName matches
            // exactly supplies the id.
            List<String> groupList = mHwDeviceGroupManager.getGroupInfo(jsonData.toString());
            if (groupList == null || groupList.size() == 0) {
                DmsdpLog.logInfo(TAG, "getGroupId:" + groupName + " not exist");
                return "";
            }

            for (String groupInfo : groupList) {
                JSONObject jsonObject = new JSONObject(groupInfo);
                String id = jsonObject.optString("groupId");
                String name = jsonObject.optString("groupName");
                if (groupName.equals(name)) {
                    DmsdpLog.logInfo(TAG, "find one " + name + " group");
                    return id;
                }
            }
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "getGroupId, construct jsonData failed");
        }

        return "";
    }

    private boolean getGroupManagerInstance() {
        DmsdpLog.logDebug(TAG, "getGroupManagerInstance");
        // Tries at most twice, overwriting the field on each try, including with null when both
        // fail.
        for (int i = 0; i < 2; i++) {
            if ((mHwDeviceGroupManager = HwDeviceGroupManager.getInstance(
                    UtilAgent.getContext(), APP_ID, mHichainGroupCallback)) != null) {
                return true;
            }
        }
        DmsdpLog.logError(TAG, "retry to get DeviceGroupManager instance: null !");
        return false;
    }

    private String getOnRequestParams() {
        JSONObject jsonData = new JSONObject();
        final int confirmPinCode = 0x80000006;
        try {
            // Carries the PIN last generated by authConnection.
            jsonData.put("pinCode", mPin);
            jsonData.put("confirmation", confirmPinCode);
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "getOnRequestParams: " + e.getMessage());
        }
        return jsonData.toString();
    }

    private static String generatePinCode() {
        SecureRandom secureRandom = new SecureRandom();
        StringBuffer pin = new StringBuffer();
        // Digits are appended as text, so leading zeros survive: draws 0, 4, 1, 9, 0, 7 give
        // "041907".
        for (int i = 0; i < PIN_CODE_LENGTH; i++) {
            pin.append(secureRandom.nextInt(PIN_CODE_RANGE));
        }
        return pin.toString();
    }

    private void showPinDialog(String pin) {
        DmsdpLog.logInfo(TAG, "Show pin dialog.");
        Map<String, Object> acceptData = new HashMap<>();
        acceptData.put(PIN_MAP_KEY, pin);
        // Does nothing without an active device, so callers must dismiss before clearing
        // mActiveDevice.
        if (mActiveDevice != null) {
            // 113: pin code dialog notification
            ReceiverManager.getInstance().notifyDeviceChange(mActiveDevice.businessId, mActiveDevice,
                    113, acceptData);
        }
    }

    private void showRequestConnectionDialog(boolean show) {
        DmsdpLog.logInfo(TAG, "Show request connection dialog:" + show);

        // The field is read once into a local before the null check and the notification.
        InnerDMSDPDevice device = mActiveDevice;
        if (device != null) {
            // 117 shows the connection request dialog, 118 dismisses it
            int type = show ? 117 : 118;
            ReceiverManager.getInstance().notifyDeviceChange(device.businessId, device, type, null);
        }
    }

    /**
     * IAuthCallback
     */
    public interface IAuthCallback {
        /**
         * callback function for device auth
         *
         * @param device device need to be auth
         */
        void onDeviceAuthFail(InnerDMSDPDevice device);
    }
}
