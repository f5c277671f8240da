/*
 * Implements the audio device capability as a singleton. start prepares the device service through
 * SessionManagerProxy. When the service index equals the protocol version, it applies a stream
 * policy and a latency setting. It then starts the virtual audio service and sets up audio focus.
 * On success it reports onReady; for service type 4 it also applies the per-app stream policy, the
 * audio effect and absolute-volume tracking, and finally asks ServiceController to stop the other
 * audio services. stop reverses the start and pre-disables the service. update re-applies or
 * clears the per-app policy. Shared state lives in the VirtualAudioProxy2, AudioFocusManager2,
 * AudioVolumeManagerProxy and VirtualAudioPolicyManager singletons.
 */
package com.huawei.dmsdp.audio;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.android.media.AudioFocusInfoEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.common.audio.AudioProfile;
import com.huawei.common.audio.AudioUtil2;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.channel.WAudioChannel;
import com.huawei.dmsdp.events.DeviceConfigChannel;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * AudioServiceProxy
 */
public final class AudioServiceProxy implements DeviceCapability {
    /**
     * Key into the device's own properties map. A String value stored under it is sent to the
     * device through DeviceConfigChannel with code 16.
     */
    private static final int KEY_AUDIO_LATENCY = 2200;

    /**
     * Key into the service properties. A non-empty String under it is passed to
     * VirtualAudioPolicyManager.setAudioPolicy in place of the default policy chosen by device
     * type.
     */
    private static final int KEY_AUDIO_POLICY = 2201;

    /**
     * Key into the service properties holding a semicolon-separated app list, e.g. "a;b" becomes
     * the array {"a","b"} for AudioAppPolicy. Both start and update read it for service type 4.
     */
    private static final int KEY_AUDIO_STREAM_APP_POLICY = 2202;

    /**
     * Created when the class loads and returned by getInstance, so every caller of getInstance
     * shares this one object.
     */
    private static AudioServiceProxy mInstance = new AudioServiceProxy();

    /**
     * getInstance
     *
     * @return AudioServiceProxy
     */
    public static AudioServiceProxy getInstance() {
        return mInstance;
    }

    /**
     * Returns 0 only on the onReady path. Null arguments return -1 without calling back. A failed
     * prepare, a failed policy setup or a failed start returns -1 after onFailure, so the callback
     * runs at most once per call.
     */
    @Override
    public final int start(ServiceInfo serviceInfo, int attr, int channelType, Map params,
                           CapabilityCallback callback) {
        DmsdpLog.logDebug("DVAudioProxy", "startDeviceServiceByType: start audio service");
        if (serviceInfo == null || callback == null) {
            return -1;
        }
        // Nothing has been started yet when prepare fails, so its early return skips the stop and
        // pre-disable cleanup used further down.
        final int preEnableResult = SessionManagerProxy.getInstance().prepareDeviceService(
            serviceInfo.deviceId, serviceInfo.serviceId, DmsdpUtils.toServiceIndex(serviceInfo.serviceType));
        DmsdpLog.logInfo("DVAudioProxy", "startDeviceServiceByType: preEnableResult=" + preEnableResult);
        if (preEnableResult != 0) {
            callback.onFailure();
            return -1;
        }

        final VirtualAudioProxy2 virtualAudioProxy = VirtualAudioProxy2.getInstance();
        final String deviceId = serviceInfo.deviceId;
        final String serviceId = serviceInfo.serviceId;
        final int verCode = DmsdpUtils.toServiceIndex(serviceInfo.serviceType);
        int startResult;
        int policyResult = 0;
        // Policy and latency setup run only when the service index equals the protocol version.
        // For any other index, policyResult stays 0 and the method goes straight to starting the
        // virtual audio service.
        if (verCode == DmsdpUtils.getProtocolVersion()) {
            String deviceKey = serviceInfo.deviceId;
            // Start by assuming failure. A null or empty id, or a device that ProfileManager does
            // not know, leaves -1, and the virtual audio service is then never started.
            policyResult = -1;
            if (deviceKey == null || deviceKey.isEmpty()) {
                DmsdpLog.logError("P_VirAudioProxy", "Audio device key is null");
            } else {
                InnerDMSDPDevice dmsdpDevice = ProfileManager.getInstance().devices.get(deviceKey);
                if (dmsdpDevice == null) {
                    DmsdpLog.logWarning("P_VirAudioProxy", "Can not find device, id: "
                        + DmsdpUtils.maskSensitive(deviceKey));
                } else {
                    policyResult = 0;
                    String audioPolicy = null;
                    if (serviceInfo.getProperty(KEY_AUDIO_POLICY) instanceof String) {
                        audioPolicy = (String) serviceInfo.getProperty(KEY_AUDIO_POLICY);
                    }
                    DmsdpLog.logInfo("P_VirAudioProxy", "the audio policy: " + audioPolicy);
                    // With no explicit policy, the default music-stream mix starts only for device
                    // type 3 with businessKey 0, or for device types 6, 10 and 15. Other types get
                    // no policy and still count as a success.
                    if (TextUtils.isEmpty(audioPolicy)) {
                        int businessKey = -1;
                        // businessKey stays -1 when params is null or the value is not an Integer.
                        // A type 3 device then skips the default policy.
                        if (params != null && (params.get("businessKey") != null)
                            && (params.get("businessKey") instanceof Integer)) {
                            businessKey = (int) params.get("businessKey");
                        }
                        if (dmsdpDevice.deviceType == 3) {
                            if (businessKey == 0) {
                                DmsdpLog.logInfo("P_VirAudioProxy", "Register "
                                    + "Just Media Voice pass to device config");
                                VirtualAudioPolicyManager.SingletonHolder.getInstance().startAudioPolicy();
                            }
                        } else if (dmsdpDevice.deviceType == 6
                            || dmsdpDevice.deviceType == 10
                            || dmsdpDevice.deviceType == 15) {
                            DmsdpLog.logInfo("P_VirAudioProxy", "Register "
                                + "Just Media Voice pass to device config");
                            VirtualAudioPolicyManager.SingletonHolder.getInstance().startAudioPolicy();
                        }
                    } else {
                        // Any nonzero return fails the start, including the -1 that applyAppPolicy
                        // returns when the policy string cannot be turned into stream types.
                        if (VirtualAudioPolicyManager.SingletonHolder.getInstance().setAudioPolicy(true, audioPolicy)
                                != 0) {
                            DmsdpLog.logError("P_VirAudioProxy", "set audio policy fail");
                            policyResult = -1;
                        }
                    }
                    if (policyResult == 0) {
                        // Only business 10 together with device type 4 gets this fixed JSON
                        // strategy, sent as UTF-8 device data with code 15.
                        if (dmsdpDevice.businessId == 10 && dmsdpDevice.deviceType == 4) {
                            String multiChannelStragegy = "{\"multiPolicy\":\"4096\"}";
                            byte[] byteStrategy = multiChannelStragegy.getBytes(StandardCharsets.UTF_8);
                            SessionManagerProxy.getInstance().sendDeviceData(4,
                                serviceInfo.deviceId, 15, byteStrategy);
                        }
                        // For device types 6 and 3, a non-empty String latency property is
                        // forwarded as UTF-8 bytes. A missing, empty or non-String property is
                        // only logged and does not fail the start.
                        if (dmsdpDevice.deviceType == 6 || dmsdpDevice.deviceType == 3) {
                            Object latencyProperty = dmsdpDevice.properties.get(KEY_AUDIO_LATENCY);
                            if (latencyProperty != null && latencyProperty instanceof String) {
                                String strLataency = (String) latencyProperty;
                                if (strLataency.isEmpty()) {
                                    DmsdpLog.logWarning("P_VirAudioProxy", "Speaker Device "
                                        + "custom latency property is empty");
                                } else {
                                    DmsdpLog.logInfo("P_VirAudioProxy", "Send latency policy to hal");
                                    try {
                                        DeviceConfigChannel.getInstance().sendDeviceData(deviceKey,
                                            16, strLataency.getBytes("UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        DmsdpLog.logError("P_VirAudioProxy", "UnsupportedEncoding UTF-8");
                                    }
                                }
                            } else {
                                DmsdpLog.logWarning("P_VirAudioProxy",
                                    "Speaker Device not config custom latency property");
                            }
                        }
                    }
                }
            }
        }
        if (policyResult != 0) {
            startResult = -1;
        } else {
            // The parameters for startVirtualAudio stay empty when the device is not in
            // connectedDevices. Otherwise they hold the device type and the trimmed Wi-Fi MAC,
            // which is null when none can be read.
            Map<String, Object> parameters = new HashMap<>();
            InnerDMSDPDevice device = DeviceManager.getInstance().connectedDevices.get(deviceId);
            if (device != null) {
                // mac
                WifiManager wifiManager = (WifiManager) DmsdpUtils.getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String macAddress = null;
                if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
                    macAddress = wifiInfo.getMacAddress().trim();
                }
                int deviceType = device.deviceType;
                parameters.put("VirtualDviceType", deviceType);
                parameters.put("VirtualDviceAddress", macAddress);
                DmsdpLog.logInfo("P_VirAudioProxy", "startAudioService, deviceId: " + DmsdpUtils.maskSensitive(deviceId)
                    + ", serviceId: " + DmsdpUtils.maskSensitive(serviceId) + ", serviceType: " + verCode
                    + ", VirtualDviceType: " + deviceType);
            }
            // The start result is captured here. The focus setup below only logs its failures and
            // never changes this value.
            final int audioStartResult = VirtualAudioProxy2.invokeAudioServiceMethod("startVirtualAudio", "", "",
                verCode, parameters);
            // Registering the focus listener and pushing the current focus happen only while
            // speakerFocus and micFocus are both 0. The setFocusState call at the end of this
            // branch runs after this check.
            if (virtualAudioProxy.speakerFocus == 0 && virtualAudioProxy.micFocus == 0) {
                // register the default audio focus listener
                AudioFocusManager2 focusManager = AudioFocusManager2.getInstance();
                DmsdpLog.logInfo("PROXY_AudioFocusManager", "registerDefaultAudioFocusListener start");
                // The callback is created once and then reused, so every registration passes the
                // same listener object.
                if (focusManager.focusChangeCallback == null) {
                    focusManager.focusChangeCallback = new FocusChangeCallback(focusManager);
                }
                try {
                    boolean registerAudioFocusChangeCallback = AudioManagerEx.registerAudioFocusChangeCallback(
                        focusManager.focusChangeCallback, focusManager.handler);
                    DmsdpLog.logInfo("PROXY_AudioFocusManager", "registerDefaultAudioFocusListener end,listener:"
                        + focusManager.focusChangeCallback.toString() + ",result:"
                        + registerAudioFocusChangeCallback);
                } catch (IllegalArgumentException e) {
                    DmsdpLog.logError("PROXY_AudioFocusManager", "registerDefaultAudioFocusListener catch exception");
                }

                // send the current audio focus to the remote device
                AudioFocusManager2 activeFocusManager = AudioFocusManager2.getInstance();
                // Reading the current focus and writing focusInfoMap both happen under
                // AudioFocusManager2.LOCK. This keeps them from interleaving with other code that
                // holds the same lock.
                synchronized (AudioFocusManager2.LOCK) {
                    if (!activeFocusManager.isAudioFocusInfoReady()) {
                        DmsdpLog.logInfo("PROXY_AudioFocusManager", "sendAudioFocusOnEnable,stream is not active");
                    } else {
                        AudioFocusInfoEx audioFocusInfoEx = AudioManagerEx.getAudioFocusInfoEx();
                        if (audioFocusInfoEx == null) {
                            DmsdpLog.logInfo("PROXY_AudioFocusManager", "sendAudioFocusOnEnable,infoEx is null");
                        } else {
                            int usage = audioFocusInfoEx.getAttributes().getUsage();
                            int focusType = audioFocusInfoEx.getFocusType();
                            DmsdpLog.logInfo("PROXY_AudioFocusManager",
                                "sendAudioFocusOnEnable,requestAudioFocus usage:" + usage + ",focusType:"
                                + focusType + ",clientId:" + audioFocusInfoEx.getClientId());
                            Bundle focusBundle = AudioFocusManager2.getFocusInfoBundle(audioFocusInfoEx);
                            if (!AudioFocusManager2.shouldSendFocusEvent(focusBundle)) {
                                DmsdpLog.logInfo("PROXY_AudioFocusManager",
                                    "notifyAudioFocusRequest no need SendRemoteFocusEvent");
                            } else {
                                // -1 is the default when the bundle has no splitConfigStream. In
                                // that case the original focus type is sent. Any other stream is
                                // sent with request type 14 and a content type worked out from
                                // that stream's usage.
                                int focusStreamType = focusBundle.getInt("splitConfigStream", -1);
                                DmsdpLog.logInfo("PROXY_AudioFocusManager", "focusStreamType: " + focusStreamType);
                                // focusInfoMap is keyed by stream, so -1 is a valid key, and a
                                // later focus on the same stream replaces this entry.
                                activeFocusManager.focusInfoMap.put(focusStreamType, audioFocusInfoEx);
                                int contentType = audioFocusInfoEx.getAttributes().getContentType();
                                int requestFocusType;
                                if (focusStreamType != -1) {
                                    requestFocusType = 14;
                                    contentType = AudioFocusManager2.resolveContentType(
                                        AudioFocusManager2.resolveUsage(focusStreamType), contentType);
                                } else {
                                    requestFocusType = focusType;
                                }
                                AudioFocusManager2.sendAudioFocusEvent(requestFocusType, focusType, usage,
                                    contentType);
                            }
                        }
                    }
                }
            }
            // The focus state and the speaker broadcast are updated even when audioStartResult is
            // nonzero. The broadcast carries that result.
            virtualAudioProxy.setFocusState(verCode, 1);
            VirtualAudioProxy2.sendSpeakerBroadcast(verCode, audioStartResult, 1);
            startResult = audioStartResult;
        }
        DmsdpLog.logInfo("DVAudioProxy", "startDeviceServiceByType: audioStartResult=" + startResult);
        // onReady fires before the app-policy, effect and volume steps below. Failures in those
        // steps are only logged and do not turn the call into a failure.
        if (startResult == 0) {
            DmsdpLog.logInfo("DVAudioProxy", "startDeviceServiceByType: audio callback success");
            DmsdpLog.logInfo("DVAudioProxy", String.format(Locale.ENGLISH,
                "startAudioService success, currentTime: %d", System.currentTimeMillis()));
            callback.onReady();
            // The per-app policy, the audio effect and the volume handling apply only to service
            // type 4.
            if (serviceInfo.serviceType == 4) {
                DmsdpLog.logDebug("DVAudioProxy", "startAudioService: audio Effect off set will enter");
                // enable app policy
                if (serviceInfo.getProperty(KEY_AUDIO_STREAM_APP_POLICY) instanceof String) {
                    String appList = (String) serviceInfo.getProperty(KEY_AUDIO_STREAM_APP_POLICY);
                    DmsdpLog.logInfo("DVAudioProxy", "enableStreamPolicyByApp:appList" + appList);
                    // apply app policy stream
                    int enable = AudioAppPolicy.getInstance().enableAppPolicy(appList.split(";"));
                    DmsdpLog.logInfo("DVAudioProxy", "enableStreamPolicyByApp:" + enable);
                } else {
                    DmsdpLog.logInfo("DVAudioProxy",
                        "enableStreamPolicyByApp ,the service KEY_AUDIO_STREAM_APP_POLICY value is empty ");
                }
                // enable audioEffect
                VirtualAudioProxy2.getInstance().setAudioEffect(serviceInfo, true);
                // enable system volume change
                AudioVolumeManagerProxy volumeManager = AudioVolumeManagerProxy.getInstance();
                // All volume bookkeeping for this connect happens under
                // AudioVolumeManagerProxy.lock.
                synchronized (AudioVolumeManagerProxy.lock) {
                    DmsdpLog.logDebug("AudioVolumeManagerProxy", "onConnect InnerDMSDPDeviceService=" + serviceInfo);
                    InnerDMSDPDevice connectedDevice = DeviceManager.getInstance().connectedDevices
                        .get(serviceInfo.deviceId);
                    if (connectedDevice == null) {
                        DmsdpLog.logDebug("AudioVolumeManagerProxy", "onConnect device is null");
                    } else {
                        InnerDMSDPDevice volumeDevice;
                        // For device type 10, the device held by WAudioChannel is used as it is.
                        // For other types, a new device is built from the id and type plus this
                        // service's properties, so the profile lookup sees the service-level
                        // properties.
                        if (connectedDevice.deviceType != 10) {
                            volumeDevice = new InnerDMSDPDevice(connectedDevice.deviceId, connectedDevice.deviceType);
                            volumeDevice.putProperties(serviceInfo.properties);
                        } else {
                            volumeDevice = WAudioChannel.getInstance(ChannelManagerProxy.getInstance()).device;
                        }
                        DmsdpLog.logInfo("AudioVolumeManagerProxy", "onConnect InnerDMSDPDevice=" + volumeDevice);
                        AudioProfile profile = AudioVolumeManagerProxy.getAudioProfile(volumeDevice);
                        // Device type 15 always takes the absolute-volume path. Other types need a
                        // profile whose current volume reports absoluteVolume. Without one,
                        // absolute volume is switched off and the saved volumes are restored.
                        if (volumeDevice.deviceType != 15
                            && (profile == null || !profile.getCurrentVolume().absoluteVolume)) {
                            DmsdpLog.logWarning("AudioVolumeManagerProxy",
                                "onDisConnect dvAudioDevice is null or not support absoluteVolume");
                            AudioVolumeManagerProxy.setAbsoluteVolumeSupport(false);
                            AudioVolumeManagerProxy.restoreVolumes();
                        } else {
                            // Volumes are saved before the listener is added, which gives
                            // restoreVolumes something to go back to later.
                            AudioVolumeManagerProxy.saveVolumesOnConnect();
                            AudioVolumeManagerProxy.DeviceProxy volumeListener =
                                volumeManager.new DeviceProxy(volumeDevice);
                            AudioVolumeManagerProxy.setAbsoluteVolumeSupport(true);
                            // By the check above, profile can only be null here for type 15. So
                            // every non-15 device sends its initial volume profile plus a JSON
                            // message with support 1 and a maxVolume based on the local device
                            // type.
                            if (volumeDevice.deviceType != 15 && profile != null) {
                                volumeListener.sendVolumeProfile(profile.getCurrentVolume(), 1);
                                JSONObject volumeJson = new JSONObject();
                                volumeJson.put("support", Integer.valueOf(1));
                                volumeJson.put("maxVolume", Integer.valueOf(
                                    AudioUtil2.getMaxVolume(DeviceManager.getInstance().localDevice.deviceType)));
                                byte[] volumeBytes = volumeJson.toString().getBytes(Charset.forName("utf-8"));
                                SessionManagerProxy.getInstance().sendDeviceData(4, volumeDevice.deviceId, 11,
                                    volumeBytes);
                            }
                            volumeManager.proxies.add(volumeListener);
                            // The volume callback is registered once, on the main looper. If
                            // registration fails, registered stays false, so the next connect
                            // tries again with a new Handler.
                            if (!volumeManager.registered) {
                                volumeManager.handler = new Handler(Looper.getMainLooper());
                                boolean registerVolumeChangeCallback = AudioManagerEx.registerVolumeChangeCallback(
                                    volumeManager.volumeChangeCallback, volumeManager.handler);
                                DmsdpLog.logInfo("AudioVolumeManagerProxy",
                                    "startRegisterSystemVolumeChange:registerVolumeChangeCallback result:"
                                    + registerVolumeChangeCallback);
                                if (registerVolumeChangeCallback) {
                                    volumeManager.registered = true;
                                }
                            }
                            InnerDMSDPDevice listenerDevice = volumeListener.deviceInfo;
                            // deviceInfos and devices are keyed by deviceId, so a reconnect of
                            // the same id replaces those entries. The listeners list keeps every
                            // added listener.
                            volumeManager.deviceInfos.put(listenerDevice.deviceId, listenerDevice);
                            volumeManager.devices.put(listenerDevice.deviceId, volumeListener);
                        }
                    }
                }
            }
            // After a successful start, other audio services are stopped, and start returns 0
            // however the policy, effect and volume steps ended.
            ServiceController.InstanceHolder.getInstance().stopOtherAudioServices(serviceInfo);
            startResult = 0;
        } else {
            DmsdpLog.logDebug("DVAudioProxy", "startDeviceServiceByType: audio callback fail");
            // Stops the audio service and pre-disables the session that prepare opened, then
            // reports failure.
            VirtualAudioProxy2.getInstance().stopAudioService(serviceInfo.deviceId, serviceInfo.serviceId,
                DmsdpUtils.toServiceIndex(serviceInfo.serviceType), new HashMap<>(0));
            SessionManagerProxy.getInstance().preDisableDeviceService(serviceInfo.deviceId, serviceInfo.serviceId,
                0);
            callback.onFailure();
            startResult = -1;
        }
        return startResult;
    }

    /**
     * Null arguments return -1 without calling back. On a successful stop, service type 4 turns
     * the audio effect off, then onReady runs, then the service is pre-disabled. A failed stop
     * only reports onFailure and leaves the service prepared.
     */
    @Override
    public final int stop(ServiceInfo serviceInfo, int attr, int channelType, CapabilityCallback callback) {
        DmsdpLog.logInfo("DVAudioProxy", "stopDeviceServiceByType: stop audio service");
        if (serviceInfo == null || callback == null) {
            return -1;
        }

        if (VirtualAudioProxy2.getInstance().stopAudioService(serviceInfo.deviceId, serviceInfo.serviceId,
            DmsdpUtils.toServiceIndex(serviceInfo.serviceType), new HashMap<>(0)) == 0) {
            DmsdpLog.logDebug("DVAudioProxy", "stopDeviceServiceByType: audio callback success");
            if (serviceInfo.serviceType == 4) {
                DmsdpLog.logDebug("DVAudioProxy", "stopAudioService:audio Effect on set will enter");
                VirtualAudioProxy2.getInstance().setAudioEffect(serviceInfo, false);
            }
            callback.onReady();
            SessionManagerProxy.getInstance().preDisableDeviceService(serviceInfo.deviceId, serviceInfo.serviceId,
                0);
            return 0;
        } else {
            DmsdpLog.logError("DVAudioProxy", "stopDeviceServiceByType: audio callback fail");
            callback.onFailure();
            return -1;
        }
    }

    /**
     * audio service update
     *
     * @param serviceInfo DMSDPDeviceService
     * @param attr attr
     * @param action action
     * @return int
     */
    @Override
    public final int update(ServiceInfo serviceInfo, int attr, int action) {
        // Only service type 4 is handled; null or any other type returns -1. For type 4, an action
        // other than 500 is logged and returns 0. Action 500 enables the app list from property
        // 2202 and returns that result. If the property is absent or not a String, the app policy
        // is disabled and 0 is returned.
        int result = -1;
        if (serviceInfo == null) {
            return result;
        }
        if (serviceInfo.serviceType == 4) {
            DmsdpLog.logDebug("DVAudioProxy", "updateDeviceServiceByType: update speaker service, action:" + action);
            result = 0;
            if (action != 500) {
                DmsdpLog.logInfo("P_VirAudioProxy", "updateServiceInfo ,unknown action:" + action);
            } else if (serviceInfo.getProperty(KEY_AUDIO_STREAM_APP_POLICY) instanceof String) {
                String appList = (String) serviceInfo.getProperty(KEY_AUDIO_STREAM_APP_POLICY);
                DmsdpLog.logInfo("P_VirAudioProxy", "updateServiceInfo ,appList:" + appList);
                result = AudioAppPolicy.getInstance().enableAppPolicy(appList.split(";"));
            } else {
                DmsdpLog.logInfo("P_VirAudioProxy", "updateServiceInfo ,disable stream policy by app");
                AudioAppPolicy.getInstance().disableAppPolicy();
            }
        }
        return result;
    }
}
