/*
 * Receives control data from remote devices. The constructor registers a listener for type 1 with
 * SessionManagerAgent, and that listener forwards each payload to sendDeviceData inherited from
 * ControlDataManager. onDeviceData handles three payload types: 52 feeds the screen state to
 * NetKaPolicy, 60 updates the remote JPEG limits in CameraImageUtil, and 504 sets the
 * virtual-modem flag in AudioFocusManager. Valid type 52 payloads, every type 504 payload and
 * unknown types are then handed to ReceiverManager under the device's business id; type 60 never
 * is. One instance is built in Holder.
 */
package com.huawei.dmsdpdevice.control;

import com.json.core.JsonObject;
import com.huawei.common.connect.ControlDataManager;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.audio.manage.AudioFocusManager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraImageUtil;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.policy.NetKaPolicy;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ControlDataAgent extends ControlDataManager {
    /**
     * Taken once in the constructor and used only to register the listener.
     */
    private final SessionManagerAgent sessionManager;

    private ControlDataAgent() {
        this.sessionManager = SessionManagerAgent.getInstance();
        // Registration happens inside the constructor, so it runs once, when Holder creates its
        // instance.
        this.sessionManager.registerDeviceDataListener(1, new IntDeviceDataListener() {
            @Override
            public final void onDataReceived(String remoteDevId, int dataType, byte[] data) {
                // The device id is masked before it is logged; the payload itself is not logged
                // here.
                DmsdpLog.logDebug("ControlDataManagerAgent",
                        String.format(Locale.ENGLISH, "onDataReceived device=%s type=%d",
                                UtilAgent.maskSensitive(String.valueOf(remoteDevId)), Integer.valueOf(dataType)));
                ControlDataAgent.this.sendDeviceData(remoteDevId, dataType, data);
            }
        });
    }

    @Override
    public final void onDeviceData(String remoteDevId, int dataType, byte[] data) {
        DmsdpLog.logDebug("ControlDataManagerAgent", "onDataEventHandle dataType:" + String.valueOf(dataType));
        // Only devices known to ProfileManager are handled. For an unknown sender, every type is
        // dropped before any parsing or dispatch.
        InnerDMSDPDevice device = ProfileManager.ProfileManagerHolder.getInstance().devices.get(remoteDevId);
        if (device == null) {
            DmsdpLog.logError("ControlDataManagerAgent", "device is null");
            return;
        }
        if (dataType == 52) {
            // screen state sent by the remote device
            JsonObject jsonObject = UtilAgent.parseJsonObject(data);
            // A payload that is not JSON, lacks the key or holds a non-integer value returns here.
            // Such a type 52 payload is never passed on to ReceiverManager.
            if (jsonObject == null) {
                DmsdpLog.logError("ControlDataManagerAgent", "invalid data format, not json. data length: " + data.length);
                return;
            } else if (!jsonObject.containsKey("screen_state")) {
                DmsdpLog.logError("ControlDataManagerAgent", "invalid data format, error key. ");
                return;
            } else {
                int callScreenState;
                try {
                    callScreenState = jsonObject.getIntValue("screen_state");
                } catch (NumberFormatException e) {
                    DmsdpLog.logError("ControlDataManagerAgent", "invalid data format, value not Integer. ");
                    return;
                }
                NetKaPolicy.getInstance().notifySourceScreenState(callScreenState);
            }
        } else if (dataType == 60) {
            // JPEG parameters of the remote camera
            DmsdpLog.logInfo("ControlDataManagerAgent", "handleCameraParametersUpdate, remote device: " + CommonUtil.maskSensitive(remoteDevId));
            // Decoded as UTF-8 text and parsed with org.json, whereas types 52 and 504 go through
            // UtilAgent.parseJsonObject.
            String cameraParam = new String(data, Charset.forName("UTF-8"));
            DmsdpLog.logInfo("ControlDataManagerAgent", "camera param: " + cameraParam);
            try {
                JSONObject jsonObj = new JSONObject(cameraParam);
                // All six keys must be present. If any is missing, nothing is updated and nothing
                // is logged, but the method still returns.
                boolean hasSize = jsonObj.has("jpeg_max_size") && jsonObj.has("jpeg_min_size");
                boolean hasWidth = jsonObj.has("jpeg_max_width") && jsonObj.has("jpeg_cur_width");
                boolean hasHeight = jsonObj.has("jpeg_max_height") && jsonObj.has("jpeg_cur_height");
                if (hasSize && hasWidth && hasHeight) {
                    String jpegMaxSize = jsonObj.getString("jpeg_max_size");
                    String jpegMinSize = jsonObj.getString("jpeg_min_size");
                    String jpegMaxWidth = jsonObj.getString("jpeg_max_width");
                    String jpegMaxHeight = jsonObj.getString("jpeg_max_height");
                    String jpegCurWidth = jsonObj.getString("jpeg_cur_width");
                    String jpegCurHeight = jsonObj.getString("jpeg_cur_height");
                    // Values are read as strings, so empty ones are caught here before parseInt.
                    // For example, "jpeg_max_size":"" is logged as invalid, while "abc" reaches
                    // parseInt and is caught as NumberFormatException below.
                    boolean isEmptyParameters = jpegMaxSize.isEmpty() || jpegMinSize.isEmpty()
                            || jpegMaxWidth.isEmpty() || jpegMaxHeight.isEmpty()
                            || jpegCurWidth.isEmpty() || jpegCurHeight.isEmpty();
                    if (isEmptyParameters) {
                        DmsdpLog.logError("ControlDataManagerAgent", "invalid camera param: " + cameraParam);
                        return;
                    }
                    CameraImageUtil.updateRemoteJpegParameters(Integer.parseInt(jpegMaxSize), Integer.parseInt(jpegMinSize),
                            Integer.parseInt(jpegMaxWidth), Integer.parseInt(jpegMaxHeight),
                            Integer.parseInt(jpegCurWidth), Integer.parseInt(jpegCurHeight));
                }
                // Type 60 returns on every path, so its payload never reaches the ReceiverManager
                // dispatch at the end.
                return;
            } catch (JSONException e2) {
                DmsdpLog.logError("ControlDataManagerAgent", "parse camera parameter failed, exception: " + e2.getLocalizedMessage());
                return;
            } catch (NumberFormatException e3) {
                DmsdpLog.logError("ControlDataManagerAgent", "camera parameter is not integer.");
                return;
            }
        } else if (dataType == 504) {
            // call state of the virtual modem
            DmsdpLog.logInfo("ControlDataManagerAgent", "setVirtualModemStatus");
            JsonObject callJsonObject = UtilAgent.parseJsonObject(data);
            // Unlike type 52, a malformed call-state payload only logs here and still falls
            // through to the shared dispatch.
            if (callJsonObject == null) {
                DmsdpLog.logError("ControlDataManagerAgent", "invalid data format for call state, not json. data length: " + data.length);
            } else if (!callJsonObject.containsKey("callState")) {
                DmsdpLog.logError("ControlDataManagerAgent", "invalid data format for call state, error key. ");
            } else {
                int state;
                try {
                    state = callJsonObject.getIntValue("callState");
                } catch (NumberFormatException e4) {
                    DmsdpLog.logError("ControlDataManagerAgent", "invalid data format for call state, value not Integer. ");
                    // This path returns early, so it dispatches here itself to keep the rule that
                    // every type 504 payload reaches ReceiverManager.
                    ReceiverManager.getInstance().dispatchDataReceive(device.businessId, device, dataType, data);
                    return;
                }
                // A state of 2 sets the flag true and 0 sets it false. Any other value, such as 1,
                // is only logged and leaves the flag unchanged.
                if (state == 2) {
                    AudioFocusManager.getInstance().setVirtualModemStatus(true);
                } else if (state == 0) {
                    AudioFocusManager.getInstance().setVirtualModemStatus(false);
                } else {
                    DmsdpLog.logInfo("ControlDataManagerAgent", "call state callState:" + state);
                }
            }
        } else {
            DmsdpLog.logDebug("ControlDataManagerAgent", "unKnown data type: " + String.valueOf(dataType));
        }
        // Reached by valid type 52 payloads, every type 504 payload and unknown types; it routes
        // by the device's businessId.
        ReceiverManager.getInstance().dispatchDataReceive(device.businessId, device, dataType, data);
    }

    /**
     * The static final instance is created when Holder is initialized, which runs the constructor
     * and registers the listener once.
     */
    public static final class Holder {
        private static final ControlDataAgent instance = new ControlDataAgent((byte) 0);

        public static ControlDataAgent getInstance() {
            return instance;
        }
    }

    /**
     * Lets Holder build the instance through the private constructor that does the registration.
     */
    ControlDataAgent(byte b) {
        this();
    }
}
