/*
 * Runs pin-code peer authentication on top of a device-group manager. startAuth finds the peer's
 * connection addresses and checks whether the peer is already trusted, first through a
 * same-account group and then through the pin-code group. It then sends a JSON request through the
 * caller's AuthSender and arms a 30-second timeout. addPeer takes the entered pin, creates the
 * pin-code group when none of that name exists, and asks the manager to add this device as a
 * member using that pin and the addresses found earlier. Results arrive asynchronously in
 * groupCallback, which either reports success through the sender or dismisses the pin view and
 * aborts. startAuth must run before addPeer, because it sets connectInfos, authSender and handler,
 * which the later calls read.
 */
package com.huawei.dmsdp.auth;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.system.DeviceNameUtils;
import com.huawei.dmsdp.discover.SoftBusDiscoverProxy;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.security.deviceauth.GroupOperation;
import com.huawei.security.deviceauth.HwDeviceGroupManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupAuthProxy implements AuthController {
    /**
     * Delay in milliseconds between sending the request in startAuth and authTimeout firing, so
     * 30000 is 30 seconds.
     */
    public static final int TIMEOUT_MILLS = 30000;
    /**
     * Mode set by startAuth; on a finished INVITE it stores the peer through ProfileOperator,
     * while any other mode keeps the peer in pendingPeer.
     */
    public static final int AUTH_PIN_VIEW = 1;
    private static final String TAG = "GroupAuthProxy";
    // device group constants Start
    private static final String APP_ID = "com.huawei.dmsdp+dmsdp";
    /**
     * Name of the pin-code group; queryGroupId matches it exactly, and addPeer creates the group
     * when that lookup returns an empty id.
     */
    private static final String GROUP_NAME = "DVPinCodeGroup";
    private static final String GROUP_INFO_VISIBILITY = "groupVisibility";
    private static final String GROUP_ID = "groupId";
    private static final String GROUP_NAME_PARAM = "groupName";
    private static final String GROUP_TYPE = "groupType";
    /**
     * JSON keys of the add-member request assembled by buildAddParams.
     */
    private static final String ADD_PARAM_ID = "addId";
    private static final String ADD_PARAM_PIN_CODE = "pinCode";
    /**
     * JSON keys of the delete-member request assembled by buildDeleteParams.
     */
    private static final String DELETE_PARAM_ID = "deleteId";
    private static final String ADD_PARAM_IS_ADMIN = "isAdmin";
    private static final String DELETE_PARAM_IS_FORCE = "isForceDelete";
    /**
     * JSON keys of the connection hints assembled by buildConnParams from discovery results.
     */
    private static final String WIFI_IP = "WIFI_IP";
    private static final String WIFI_PORT = "WIFI_PORT";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String BLE_MAC = "BLE_MAC";
    /**
     * Set by startAuth: true when the peer is in a same-account group or, failing that, already in
     * the pin-code group; sent to the peer as "trust".
     */
    public boolean trusted = false;
    /**
     * True only when checkTrustPeerByAccount finds the peer in a joined group of type 1; when set,
     * the pin-code check is skipped.
     */
    public boolean sameAccount = false;
    /**
     * Pin view that is never assigned here, so callers set it before group callbacks arrive; the
     * INVITE branches call it without a null check.
     */
    public PinAuthView listener;
    public InnerDMSDPDevice peerDevice;
    public Handler handler;
    public int authMode;
    public int peerAction = 1;
    /**
     * Cleared at the start of startAuth and set by notifyAuthFinish just before the sender's
     * onAuthSuccess.
     */
    public boolean authFinished = false;
    private Context context;
    private AuthSender authSender = null;
    /**
     * Discovery results for the peer captured in startAuth; buildConnParams reads only the first
     * and, for LAN, the second entry.
     */
    private List<DeviceInfo> connectInfos;
    /**
     * Stored by addPeer so that the asynchronous CREATE callback can reuse the pin in
     * onGroupCreated.
     */
    private String pinCode;
    /**
     * Peer added while not in pin-view mode; deletePendingPeer removes it from the group and then
     * clears the field.
     */
    private InnerDMSDPDevice pendingPeer;
    private static GroupAuthProxy instance = null;
    /**
     * Replaced on every ensureGroupManager call; queryGroupId and checkTrustPeerByPinCode use
     * whichever instance is current.
     */
    private HwDeviceGroupManager groupManager;
    // add device group callback Start
    private HwDeviceGroupManager.HichainGroupCallback groupCallback =
        new HwDeviceGroupManager.HichainGroupCallback() {
            // Handles finished group operations: CREATE continues into adding this device, INVITE
            // completes the authentication, and DELETE is only logged.
            public final void onFinish(long requestId, GroupOperation operation, String reqParams) {
                DmsdpLog.logDebug(TAG, "onFinish requestId is "
                    + requestId + ", operation " + operation);
                switch (operation) {
                    case CREATE:
                        // False means the new group id could not be read, or addMemberToGroup did
                        // not return 0, so the session is torn down.
                        if (!onGroupCreated(reqParams)) {
                            DmsdpLog.logError(TAG, "create group fail");
                            resetAuth();
                        }
                        break;
                    case DELETE:
                        DmsdpLog.logError(TAG,
                            "error: we don't need DELETE operation callback");
                        break;
                    case INVITE:
                        DmsdpLog
                            .logDebug(TAG, "INVITE: add member to group finish");
                        listener.dismiss();
                        // In pin-view mode the peer becomes a stored profile device; otherwise it
                        // is kept so that deletePendingPeer can later force-remove it from the
                        // group.
                        if (authMode == AUTH_PIN_VIEW) {
                            ProfileOperator.getInstance().putDevice(peerDevice);
                        } else {
                            pendingPeer = peerDevice;
                        }
                        notifyAuthFinish();
                        break;
                    default:
                        DmsdpLog.logError(TAG, "error: group operation"
                            + operation);
                        break;
                }
            }

            // Returns an empty string for every incoming group request and only logs it.
            public final String onRequest(long requestId, GroupOperation operation, String reqParams) {
                DmsdpLog.logError(TAG, "error:onRequest reqParams is: " + reqParams
                    + ",operation " + operation);
                return "";
            }

            public final void onError(long requestId, GroupOperation operation, int errorCode,
                String errorReturn) {
                DmsdpLog.logError(TAG, "onError begin, requestId " + requestId
                    + ",operation " + operation + ",errorCode:" + Integer.toHexString(errorCode)
                    + ",errorReturn:" + errorReturn);
                switch (operation) {
                    case INVITE:
                        // These two error codes only make the view report a failure, leaving
                        // peerDevice and the sender untouched; every other INVITE error goes
                        // through resetAuth.
                        if (errorCode == -16777203
                            || errorCode == -268435443) {
                            listener.onAuthFailed();
                        } else {
                            resetAuth();
                        }
                        break;
                    // Errors of any other operation, CREATE included, are only logged, so a failed
                    // group creation does not reset the session here.
                    default:
                        DmsdpLog.logDebug(TAG, "onError: useless group operation "
                            + operation + " and we do nothing");
                        break;
                }
            }
        };

    /**
     * Posted by startAuth with TIMEOUT_MILLS delay and removed by stopAuth.
     */
    public final Runnable authTimeout = () -> onAuthTimeout();

    private GroupAuthProxy(Context context) {
        this.context = context;
        // The same callback object is passed again on every ensureGroupManager call, so all
        // results reach groupCallback.
        groupManager = HwDeviceGroupManager.getInstance(context, APP_ID, groupCallback);
    }

    /**
     * Aborts only while a peer is set; resetAuth clears peerDevice, so a timeout that fires after
     * a reset does nothing.
     */
    private void onAuthTimeout() {
        DmsdpLog.logInfo(TAG, "mAuthConfirmTimeout.");
        if (peerDevice == null) {
            return;
        }
        authSender.onAuthAbort();
    }

    /**
     * Lazily creates the singleton under the class lock, using the shared context from DmsdpUtils.
     */
    public static GroupAuthProxy getInstance() {
        synchronized (GroupAuthProxy.class) {
            DmsdpLog.logInfo(TAG, "Get GroupAuthProxy instance.");
            if (instance == null) {
                instance = new GroupAuthProxy(DmsdpUtils.getContext());
            }
            return instance;
        }
    }

    public final void startAuth(InnerDMSDPDevice peerDev, AuthSender authSender, Handler handler) {
        this.peerDevice = peerDev;
        authFinished = false;
        String deviceId = peerDev.deviceId;
        // When property 5041 is a Boolean true, discovery looks up extraName instead of deviceId;
        // a missing value or any other type keeps deviceId.
        Object newProfileObj = peerDev.getProperty(5041);
        boolean isNewProfile = false;
        if (newProfileObj instanceof Boolean) {
            isNewProfile = ((Boolean) newProfileObj).booleanValue();
        }
        if (isNewProfile) {
            deviceId = peerDev.extraName;
        }

        connectInfos = SoftBusDiscoverProxy.getInstance().findDevices(deviceId);

        this.authSender = authSender;
        this.handler = handler;
        authMode = GroupAuthProxy.AUTH_PIN_VIEW;

        // check whether trusted
        String peerDeviceId = peerDev.deviceId;
        // Trust checks always use deviceId, even when discovery used extraName, and the pin-code
        // group is consulted only when the account check fails.
        sameAccount = checkTrustPeerByAccount(peerDeviceId);
        trusted = sameAccount ? true : checkTrustPeerByPinCode(peerDeviceId);
        int castType = 0;
        // Property 1035 is kept only when it is the Integer 1 or 2; for example 3 becomes 0, and a
        // missing or non-Integer value leaves 0.
        Object castTypeObj = peerDevice.getProperty(1035);
        if (castTypeObj instanceof Integer) {
            castType = (int)castTypeObj;
            if (castType != 1
                && castType != 2) {
                castType = 0;
            }
        }
        DmsdpLog.logDebug(TAG, "castType = " + castType);

        String osVersion = CommonUtil.getSystemProperty("ro.build.display.id");
        // Request of type 1 sent to the peer, carrying this device's name, cast type, trust flags
        // and OS build id.
        JSONObject name = new JSONObject();
        try {
            name.put("type", 1);
            name.put("name", DeviceNameUtils.getDeviceName());
            name.put("busVersion", 1);
            name.put("castType", castType);
            name.put("trust", trusted);
            name.put("sameAccount", sameAccount);
            name.put("osVersion", osVersion);
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "create name json fail.");
            // On a JSON failure nothing is sent and no timeout is armed, although peerDevice and
            // connectInfos are already set.
            return;
        }
        DmsdpLog.logInfo(TAG, "Send auth request to peer isTrust:" + trusted);
        authSender.sendAuthData(name.toString().getBytes(StandardCharsets.UTF_8));
        // The timeout is armed only after the request has gone out; stopAuth or a later
        // removeCallbacks cancels it.
        handler.postDelayed(authTimeout, GroupAuthProxy.TIMEOUT_MILLS);
    }

    /**
     * Only cancels the pending timeout; it neither clears peerDevice nor notifies the sender.
     */
    public final void stopAuth() {
        DmsdpLog.logInfo(TAG, "Stop auth device");
        if (handler != null) {
            handler.removeCallbacks(authTimeout);
        }
    }

    @Override
    public final int addPeer(String pinCode) {
        this.pinCode = pinCode;
        String groupId = queryGroupId(GROUP_NAME);
        // With no group of that name yet, createGroup runs first and the member add continues in
        // onGroupCreated once the CREATE callback arrives.
        if (TextUtils.isEmpty(groupId)) {
            DmsdpLog.logInfo(TAG, "DVPinCodeGroup" + " don't exist, and create group");
            int result = groupManager.createGroup(APP_ID, GROUP_NAME,
                256, createGroupInfo());
            // Only -1 counts as an immediate create failure; any other return waits for the
            // callback.
            if (result == -1) {
                DmsdpLog.logError(TAG, "create device group fail");
                resetAuth();
            }
        } else {
            DmsdpLog.logInfo(TAG, "add a new device to exist group " + GROUP_NAME);
            if (!addDeviceToGroup(groupId, GROUP_NAME, pinCode)) {
                DmsdpLog.logError(TAG, "add a new device to exist group fail directly");
                resetAuth();
            }
        }
        return 0;
    }

    @Override
    public final void cancelAuth() {
        if (listener != null) {
            listener.dismiss();
        }
        authSender.onAuthAbort();
    }

    /**
     * Force-removes the given device id from the pin-code group using a random request id; the
     * result is only logged and the DELETE callback is ignored.
     */
    public final void deleteTrustPeer(String deviceId) {
        DmsdpLog.logInfo(TAG, "deleteTrustPeer, auth mode ");
        if (!ensureGroupManager()) {
            DmsdpLog.logError(TAG, "deleteTrustPeer:HwDeviceGroupManager instance is null");
            return;
        }
        Random random = new SecureRandom();
        long requestId = random.nextLong();
        int result = groupManager.deleteMemberFromGroup(APP_ID, requestId,
            buildDeleteParams(queryGroupId(GROUP_NAME), deviceId), null);
        DmsdpLog.logInfo(TAG, "deleteMemberFromGroup result is " + result);
    }

    /**
     * Does nothing when no peer was left pending, and clears the field after the delete request so
     * it is not sent twice.
     */
    public final void deletePendingPeer() {
        if (pendingPeer == null) {
            return;
        }
        deleteTrustPeer(pendingPeer.deviceId);
        pendingPeer = null;
    }

    /**
     * A JSON failure leaves whichever keys were already added; the string is returned in either
     * case.
     */
    private static String buildDeleteParams(String groupId, String deleteId) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(GROUP_ID, groupId);
            jsonData.put(DELETE_PARAM_ID, deleteId);
            jsonData.put(DELETE_PARAM_IS_FORCE, true);
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "getDeleteParams, construct jsonData failed");
        }
        return jsonData.toString();
    }

    /**
     * Dismisses the view, aborts through the sender and clears peerDevice, which also turns a
     * still-pending timeout into a no-op.
     */
    private void resetAuth() {
        if (listener != null) {
            listener.dismiss();
        }
        if (authSender != null) {
            authSender.onAuthAbort();
        }
        peerDevice = null;
    }

    public final void notifyAuthFinish() {
        authFinished = true;
        if (authSender != null) {
            authSender.onAuthSuccess();
        }
    }

    /**
     * Makes up to two getInstance attempts, with retryCount 0 and 1, and returns false only when
     * both return null.
     */
    private boolean ensureGroupManager() {
        int retryCount = 0;
        while (retryCount <= 1) { // retry 1 times
            groupManager = HwDeviceGroupManager.getInstance(context, APP_ID, groupCallback);
            if (groupManager != null) {
                return true;
            }
            retryCount++;
        }
        DmsdpLog.logError(TAG, "retry to get DeviceGroupManager instance: null !");
        return false;
    }

    /**
     * If reqParams cannot be parsed, groupIdParam stays null and addDeviceToGroup rejects it as
     * empty, which makes the caller reset.
     */
    private boolean onGroupCreated(String reqParams) {
        DmsdpLog.logInfo(TAG, "onCreate group finish");
        String groupIdParam = null;
        try {
            JSONObject jsonData = new JSONObject(reqParams);
            groupIdParam = jsonData.getString(GROUP_ID);
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "JSONException onFinish: " + e.getLocalizedMessage());
        }
        return addDeviceToGroup(groupIdParam, GROUP_NAME, pinCode);
    }

    /**
     * Asks for groups of type 256 with this name and returns the id of the first exact name match;
     * a null list, no match or bad JSON all yield "", which addPeer treats as "create the group".
     */
    private String queryGroupId(String queryGroupName) {
        JSONObject queryParams = new JSONObject();
        try {
            queryParams.put(GROUP_TYPE, 256);
            queryParams.put(GROUP_NAME_PARAM, queryGroupName);
            DmsdpLog.logDebug(TAG, "query param is " + queryParams.toString());
            List<String> groupInfos = groupManager.getGroupInfo(queryParams.toString());
            if (null == groupInfos) {
                DmsdpLog.logError(TAG, "getGroupId, groupInfos is null");
                return "";
            }
            for (String info : groupInfos) {
                JSONObject jsonData = new JSONObject(info);
                String groupId = jsonData.optString(GROUP_ID);
                String groupName = jsonData.optString(GROUP_NAME_PARAM);
                if (queryGroupName.equals(groupName)) {
                    DmsdpLog.logDebug(TAG, "we get the group id of " + queryGroupName);
                    return groupId;
                }
            }
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "getGroupId JSONException");
        }
        return "";
    }

    public interface AuthSender {
        void sendAuthData(byte[] data);

        void onAuthAbort();

        void onAuthSuccess();
    }

    /**
     * Returns true as soon as the peer is in any joined group of type 1; a missing manager or a
     * null group list gives false.
     */
    private boolean checkTrustPeerByAccount(String peerUdid) {
        if (ensureGroupManager()) {
            List<String> groupList = groupManager.listJoinedGroups(1);
            if (groupList != null) {
                for (String groupId : groupList) {
                    if (groupManager.isDeviceInGroup(groupId, peerUdid)) {
                        DmsdpLog.logDebug(TAG, "peer device is same account");
                        return true;
                    }
                }
                DmsdpLog.logDebug(TAG, "peer device is not same account");
            } else {
                DmsdpLog.logDebug(TAG, "same account group id is null");
            }
        }
        return false;
    }

    /**
     * An empty id from queryGroupId is passed to isDeviceInGroup unchanged, and the result alone
     * decides trust.
     */
    private boolean checkTrustPeerByPinCode(String peerUdid) {
        String groupPinCodeId = queryGroupId(GROUP_NAME);
        boolean result = groupManager.isDeviceInGroup(groupPinCodeId, peerUdid);
        if (!result) {
            DmsdpLog.logInfo(TAG, "PinCode check: device is not trusted peer");
        }
        return result;
    }

    /**
     * Visibility -1 is the only group option set for the new group.
     */
    private static String createGroupInfo() {
        JSONObject groupInfoJson = new JSONObject();
        try {
            groupInfoJson.put(GROUP_INFO_VISIBILITY, -1);
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "create group info fail");
        }
        return groupInfoJson.toString();
    }

    /**
     * Any empty argument fails before a request is made; otherwise the request succeeds only when
     * addMemberToGroup returns 0, and the final result comes back as INVITE in groupCallback.
     */
    private boolean addDeviceToGroup(String groupId, String groupName, String pinCode) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupName)
            || TextUtils.isEmpty(pinCode)) {
            DmsdpLog.logError(TAG, "Empty String, groupId:" + TextUtils.isEmpty(groupId)
                + ",groupName:" + TextUtils.isEmpty(groupName) + ",pin:" + TextUtils.isEmpty(pinCode));
            return false;
        }
        Random random = new SecureRandom();
        long requestId = random.nextLong();
        DmsdpLog.logInfo(TAG, "add new device to " + groupName + ",requestId is " + requestId);
        int result = groupManager.addMemberToGroup(APP_ID, requestId,
            buildAddParams(groupId, groupName, pinCode),
            buildConnParams(connectInfos), 256);
        DmsdpLog.logInfo(TAG, "addMemberToGroup result is: " + result);
        return result == 0;
    }

    /**
     * The member being added is this device's own udid, marked as admin, together with the entered
     * pin.
     */
    private static String buildAddParams(String groupId, String groupName, String pinCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(GROUP_ID, groupId);
            jsonObject.put(GROUP_NAME_PARAM, groupName);
            jsonObject.put(ADD_PARAM_ID, DmsdpUtils.getDeviceUdid());
            jsonObject.put(ADD_PARAM_PIN_CODE, pinCode);
            jsonObject.put(ADD_PARAM_IS_ADMIN, true);
            DmsdpLog.logDebug(TAG, "device group getAddParams " + groupName);
        } catch (JSONException e) {
            DmsdpLog.logDebug(TAG, "getAddParams: " + e.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * Builds hints from the first discovered entry; a null or empty list, a null entry or no
     * picked address all return "{}".
     */
    private static String buildConnParams(List<DeviceInfo> deviceInfos) {
        JSONObject connJson = new JSONObject();
        if (deviceInfos == null || deviceInfos.isEmpty()) {
            return connJson.toString();
        }
        DeviceInfo deviceInfo = deviceInfos.get(0);
        if (deviceInfo == null) {
            return connJson.toString();
        }
        final ConnectAddr primaryAddr = pickConnectAddr(deviceInfo);
        if (primaryAddr == null) {
            return connJson.toString();
        }
        DmsdpLog.logDebug(TAG, "getConnParams: connect type "
            + primaryAddr.getConnectType());
        try {
            switch (primaryAddr.getConnectType()) {
                // LAN takes the address and port of the first entry; if a second entry yields an
                // address, its id hash replaces DEVICE_ID and that address is added as BLE_MAC.
                case LAN:
                    connJson.put(DEVICE_ID, deviceInfo.getDevIdHash());
                    connJson.put(WIFI_IP, primaryAddr.getAddress());
                    connJson.put(WIFI_PORT, primaryAddr.getPort());
                    if (deviceInfos.size() > 1) {
                        DeviceInfo secondDeviceInfo = deviceInfos.get(1);
                        if (secondDeviceInfo != null) {
                            ConnectAddr bleAddr = pickConnectAddr(secondDeviceInfo);
                            if (bleAddr != null) {
                                connJson.put(DEVICE_ID, secondDeviceInfo.getDevIdHash());
                                connJson.put(BLE_MAC, bleAddr.getAddress());
                                DmsdpLog.logInfo(TAG, "Append auth ble info:"
                                    + bleAddr.getConnectType());
                            }
                        }
                    }
                    break;
                // For BLE alone, the Wi-Fi fields are filled with the string "0" so every key is
                // present.
                case BLE:
                    connJson.put(DEVICE_ID, deviceInfo.getDevIdHash());
                    connJson.put(BLE_MAC, primaryAddr.getAddress());
                    connJson.put(WIFI_IP, "0");
                    connJson.put(WIFI_PORT, "0");
                    break;
                default:
                    DmsdpLog.logError(TAG, "getConnParams: connect type error"
                        + primaryAddr.getConnectType());
                    break;
            }
        } catch (JSONException e) {
            DmsdpLog.logDebug(TAG, "getConnParams: " + e.getMessage());
        }
        return connJson.toString();
    }

    /**
     * Returns the first LAN or BLE address in list order, otherwise the first address of any type,
     * which then reaches the default branch in buildConnParams.
     */
    private static ConnectAddr pickConnectAddr(DeviceInfo deviceInfo) {
        for (ConnectAddr connectAddr : deviceInfo.getConnectAddrs()) {
            if (connectAddr.getConnectType() == ConnectType.LAN
                || connectAddr.getConnectType() == ConnectType.BLE) {
                return connectAddr;
            }
        }
        return deviceInfo.getConnectAddrs().get(0);
    }
}
