/*
 * Bridges native session events into the Java managers. An instance is handed to
 * SessionJniTools.start, whose result is the native handle used by the other native calls.
 * Incoming data goes to SessionManagerProxy, outgoing data to ChannelManagerProxy, state and
 * result notifications to SessionEvent, and camera events to LocalAppController and
 * VirCameraManager. Most methods forward on the calling thread. Only the JPEG resolution result is
 * re-posted to a Handler. Service and device ids are passed through DmsdpUtils.maskSensitive
 * before logging.
 */
package com.huawei.dmsdp.session.jni;

import android.os.Handler;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.camera.VirCameraManager;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.localapp.LocalAppController;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.session.jni.parameter.VirCameraDataResult;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.Locale;
import java.util.Map;

/**
 * 和native层进行交互的回调类
 */

public class SessionCallback {
    private static final String TAG = "PROXY_" + SessionCallback.class.getSimpleName();

    /**
     * Returns false only when data is null. An unknown device id still returns true even though
     * nothing is sent, so the result does not confirm delivery.
     */
    public boolean sendData(String deviceId, byte[] data) {
        if (data == null) {
            DmsdpLog.logDebug(TAG, "sendData: data is null");
            return false;
        }
        DmsdpLog.logDebug(TAG, "sendData");
        Map<String, InnerDMSDPDevice> map = ProfileManager.getInstance().devices;
        InnerDMSDPDevice device = map.get(deviceId);
        if (device != null) {
            DmsdpLog.logDebug(TAG, "device is not null, begin to sendData");
            // The channel argument is the fixed value 1 for every device sent through this path.
            ChannelManagerProxy.getInstance().sendData(device, 1, data);
        }
        return true;
    }

    /**
     * The arguments reach SessionEvent.send in a different order than they arrive: notifyType goes
     * first and serviceType fourth. The trailing 2 is the same constant that notifyResult passes.
     */
    public void notifyServiceState(
        String deviceId, String serviceId, int serviceType, int notifyType) {
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH,
            "notifyServiceState serviceId = %s, channelType = %d, state = %d",
            DmsdpUtils.maskSensitive(serviceId), serviceType, notifyType));
        SessionEvent.send(notifyType, deviceId, serviceId, serviceType, 2);
    }

    public void receiveDeviceData(int channelType, String deviceId, int type, byte[] data) {
        // Null payloads are logged and dropped, so SessionManagerProxy never receives a null array
        // from this method.
        if (data == null) {
            DmsdpLog.logError(TAG, "receiveDeviceData: data is null");
            return;
        }
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH,
            "receiveDeviceData module = %d, type = %d", channelType, type));
        SessionManagerProxy.getInstance().receiveDeviceData(
            channelType, deviceId, type, data);
    }

    public void receiveServiceData(int channelType, String deviceId, String serviceId, byte[] data) {
        // Same null guard as receiveDeviceData: nothing is forwarded when data is null.
        if (data == null) {
            DmsdpLog.logError(TAG, "receiveServiceData: data is null");
            return;
        }
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH,
            "receiveServiceData module = %d, serviceId = %s", channelType, DmsdpUtils.maskSensitive(serviceId)));
        SessionManagerProxy.getInstance().receiveServiceData(channelType, deviceId, serviceId, data);
    }

    public void openCamera(String deviceId, String serviceId) {
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH,
            "openCamera service = %s", DmsdpUtils.maskSensitive(serviceId)));
        LocalAppController.getInstance().openCamera(deviceId, serviceId);
    }

    public void closeCamera(String deviceId, String serviceId) {
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH,
            "closeCamera device = %s, service = %s",
            DmsdpUtils.maskSensitive(deviceId), DmsdpUtils.maskSensitive(serviceId)));
        LocalAppController.getInstance().closeCamera(deviceId, serviceId);
    }

    public void virImageBufferDone(VirCameraDataResult result) {
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH,
            "virImageBufferDone app = %s device = %s, service = %s",
            DmsdpUtils.maskSensitive(result.getAppId()), DmsdpUtils.maskSensitive(result.getDeviceId()),
            DmsdpUtils.maskSensitive(result.getServiceId())));
        VirCameraManager.getInstance().onVirImageBufferDone(result);
    }

    /**
     * Unlike notifyServiceState, the first argument sent is the result code and the fourth is
     * notifyType. For example, notifyResult(5, 0, d, s) sends (0, d, s, 5, 2).
     */
    public void notifyResult(int notifyType, int notifyResult, String deviceId, String serviceId) {
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH,
            "notifyResult serviceId = %s, notifyType = %d, result = %d",
            DmsdpUtils.maskSensitive(serviceId), notifyType, notifyResult));
        SessionEvent.send(notifyResult, deviceId, serviceId, notifyType, 2);
    }

    public void notifyJpegResolutionNegotiateResult(String deviceId,
        int virCamNo, int width, int height, int mode) {
        // The VirCameraManager call is posted, so it runs later on the Handler's thread, not on
        // the caller's. If no Handler is available, the negotiation result is logged and lost.
        Handler handler = DmsdpUtils.getHandler();
        if (handler == null) {
            DmsdpLog.logError(TAG, "UtilProxy handler is null.");
            return;
        }
        handler.post(() -> VirCameraManager.getInstance().onJpegResolutionNegotiateResult(
            deviceId, virCamNo, width, height, mode));
    }
}
