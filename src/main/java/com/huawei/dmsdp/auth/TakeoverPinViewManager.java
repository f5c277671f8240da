/*
 * Forwards PIN-auth progress to client apps and draws no view. startAuth stores the device and
 * AuthController, then posts status 0 to receivers whose takeover event is 123; each failure below
 * ERROR_PIN_CODE_TIMES_MAX posts status 1. The third failure, or onAuthError, posts code 108 to
 * every receiver of the device's business id and clears the device, so later calls return early.
 * hasTakeoverEvent and findListener are static lookups over the same ReceiverManager lists.
 */
package com.huawei.dmsdp.auth;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.controller.DMSDPListenerReceiverProxy;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.IDMSDPListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TakeoverPinViewManager extends PinAuthView {
    private static final String TAG = "TakeoverPinViewManager";

    /**
     * Values sent under the "STATUS" key: 0 when input starts, 1 after a wrong PIN.
     */
    private static final int TAKEOVER_SHOW_PINCODE_PRE = 0;
    private static final int TAKEOVER_SHOW_PINCODE_RETRY = 1;
    /**
     * The third failure (retryCount reaches 3) cancels the auth.
     */
    private static final int ERROR_PIN_CODE_TIMES_MAX = 3;
    /**
     * Eager singleton; the private constructor blocks any other instance.
     */
    private static TakeoverPinViewManager instance = new TakeoverPinViewManager();

    private int retryCount = 0;


    /**
     * Null when no auth is running; every auth entry point checks it.
     */
    private InnerDMSDPDevice device = null;

    /**
     * Stored by startAuth; its only use here is cancelAuth after too many failures.
     */
    public AuthController authCallback;

    private TakeoverPinViewManager() {

    }

    public static TakeoverPinViewManager getInstance() {
        return instance;
    }


    /**
     * judge whether app need takeover pin view
     *
     * @param businessId businessId
     * @return is need to takeover pin view
     */
    public static boolean hasTakeoverEvent(int businessId) {
        // Returns true at the first receiver with takeover event 123; an empty list, or no such
        // receiver, gives false.
        List<DMSDPListenerReceiverProxy> receiverList = ReceiverManager.getInstance()
                .getReceiversByBusinessId(businessId);
        if (!receiverList.isEmpty()) {
            for (DMSDPListenerReceiverProxy receiver : receiverList) {
                DmsdpLog.logInfo(TAG, "getTakeover " + receiver.appName + ", takeover pin view");
                if (receiver.gettakeoverEvent() == 123) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * send pin code constatus to app.
     *
     * @param status status
     */
    private void sendPinCodeStatus(int status) {
        // Built before the null check, so it is discarded when no device is bound.
        Map<String, Object> changeStatus = new HashMap<>(0);
        changeStatus.put("STATUS", status);
        // The device is read once: a posted status finds it cleared when the auth has ended since.
        InnerDMSDPDevice current = device;
        if (current == null) {
            return;
        }
        List<DMSDPListenerReceiverProxy> receiverList = ReceiverManager.getInstance()
                .getReceiversByBusinessId(current.businessId);
        if (!receiverList.isEmpty()) {
            DmsdpLog.logInfo(TAG, "sendPinCode auth deviceId: " + DmsdpUtils.maskSensitive(current.deviceId));
            for (DMSDPListenerReceiverProxy receiver : receiverList) {
                if (receiver.gettakeoverEvent() == 123) {
                    DmsdpLog.logInfo(TAG, "sendPinCodeStat " + status + " appname " + receiver.appName);
                    receiver.onDeviceChange(current, 123, changeStatus);
                }
            }
        }
    }

    /**
     * find listener
     *
     * @param device device
     * @return listener
     */
    public static IDMSDPListener findListener(InnerDMSDPDevice device) {
        DmsdpLog.logInfo(TAG, "getIDMSDPListener ");
        if (device == null) {
            return null;
        }

        List<DMSDPListenerReceiverProxy> receiverList = ReceiverManager.getInstance()
                .getReceiversByBusinessId(device.businessId);
        if (!receiverList.isEmpty()) {
            for (DMSDPListenerReceiverProxy receiver : receiverList) {
                DmsdpLog.logInfo(TAG, "getIDMSDPListener " + receiver.gettakeoverEvent());
                if (DmsdpUtils.getCallingAppName().equals(receiver.appName)) {
                    DmsdpLog.logInfo(TAG, "sendPinCodeStat receiver.getListener()");
                    return receiver.getListener();
                }
            }
        }

        return null;
    }

    @Override
    public final void init() {

    }

    @Override
    public final void startAuth(InnerDMSDPDevice device, AuthController authCallback) {
        DmsdpLog.logInfo(TAG, "startAuth bussid " + device.businessId);
        this.device = device;
        this.authCallback = authCallback;
        retryCount = 0;
        DmsdpUtils.getHandler().post(this::sendPinCodeInputStart);
    }

    /**
     * sendPinCodeInputStart.
     */
    private void sendPinCodeInputStart() {
        sendPinCodeStatus(TAKEOVER_SHOW_PINCODE_PRE);
    }

    /**
     * handleDeviceAuthFiled.
     */
    private void notifyDeviceAuthFailed(InnerDMSDPDevice innerDMSDPDevice) {
        DmsdpLog.logDebug(TAG, "handleDeviceAuthFiled");

        if (innerDMSDPDevice != null) {
            List<DMSDPListenerReceiverProxy> receiverList = ReceiverManager.getInstance()
                    .getReceiversByBusinessId(innerDMSDPDevice.businessId);
            if (!receiverList.isEmpty()) {
                for (DMSDPListenerReceiverProxy receiver : receiverList) {
                    DmsdpLog.logInfo(TAG, "handleDeviceAuthFiled appname " + receiver.appName);
                    receiver.onDeviceChange(innerDMSDPDevice, 108, null);
                }
            }
        }
    }

    @Override
    public final void onAuthFailed() {
        if (device == null) {
            DmsdpLog.logError(TAG, "onAuthFailed mdevice is null");
            return;
        }

        DmsdpLog.logInfo(TAG, "onAuthFailed retry times " + retryCount);

        retryCount++;

        if (retryCount >= ERROR_PIN_CODE_TIMES_MAX) {
            DmsdpLog.logInfo(TAG, "input error times exceed " + ERROR_PIN_CODE_TIMES_MAX);
            // cancelAuth dismisses this view, which clears the device, so it is kept first.
            InnerDMSDPDevice failedDevice = device;
            if (authCallback != null) {
                authCallback.cancelAuth();
            }
            DmsdpUtils.getHandler().post(() -> notifyDeviceAuthFailed(failedDevice));
            // Cleared so any later onAuthFailed or onAuthError stops at the null check.
            device = null;
            return;
        }

        DmsdpUtils.getHandler().post(this::sendPinCodeRetry);
    }

    private void sendPinCodeRetry() {
        sendPinCodeStatus(TAKEOVER_SHOW_PINCODE_RETRY);
    }

    @Override
    public final void onAuthError() {
        if (device == null) {
            DmsdpLog.logError(TAG, "onAuthFailed mdevice is null");
            return;
        }
        // Copied before the field is cleared, as in onAuthFailed.
        InnerDMSDPDevice cancelledDevice = device;
        DmsdpUtils.getHandler().post(() -> notifyDeviceAuthFailed(cancelledDevice));
        device = null;
    }

    @Override
    public final void dismiss() {
        device = null;
    }
}
