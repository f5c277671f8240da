/*
 * Runs a single stereo audio session with one remote device through a wireless-audio service
 * proxy. connect reads the device's auth JSON property and stores its stereo mode in a per-device
 * profile. It then connects the service with a listener and asks it to enable stereo. The listener
 * callbacks do the rest: on stereo-available, a parameter string goes to the Android AudioManager
 * and the channel is registered; on close, loss, timeout or a failed start, events are reported
 * and the session is reset. The device, profiles and stereoEnabled fields are shared between
 * connect, disconnect and the callbacks, and most callbacks ignore ids other than the current
 * device's.
 */
package com.huawei.dmsdp.channel;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.huawei.common.audio.AudioProfile;
import com.huawei.common.audio.AudioUtil2;
import com.huawei.common.audio.VolumeProfile;
import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.audio.AudioVolumeManagerProxy;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.waudio.WaudioManagerProxy;
import com.json.core.JsonException;
import com.json.core.JsonObject;
import com.json.core.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WAudioChannel implements Channel {
    private static final String WAUDIO_PROFILE_KEY = "dmsdp_waudio_profile";
    private static final String STEREO_MODE_KEY = "stereoMode";
    private static final String TAG = "WaudioChannel";
    private static final String DURATION_KEY = "durationPerFrame";
    private static final String BUSY_KEY = "busy";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile WAudioChannel instance;

    /**
     * The device of the current session, or null when there is none. The listener's guards compare
     * callback ids against it.
     */
    public InnerDMSDPDevice device = null;
    /**
     * Keyed by device id and filled from parseAuthInfo in connect. notifyAudioManager later reads
     * the stereo mode from here, and every failure path and resetSession remove the entry.
     */
    private Map<String, ProfileHolder> profiles = new HashMap<>();
    private ChannelManagerProxy channelManager;

    /**
     * Set true only after onStereoAvailable succeeds. Together with a non-null device it makes
     * connect refuse a second session.
     */
    private boolean stereoEnabled = false;
    private WaudioManagerProxy waudioService;

    private WAudioChannel(ChannelManagerProxy channelManager) {
        this.channelManager = channelManager;
        waudioService = WaudioManagerProxy.InstanceHolder.getInstance();
    }

    /**
     * Only the first call creates the object, so a channelManager passed on any later call is
     * ignored.
     */
    public static WAudioChannel getInstance(ChannelManagerProxy channelManager) {
        if (instance == null) {
            synchronized (WAudioChannel.class) {
                if (instance == null) {
                    instance = new WAudioChannel(channelManager);
                }
            }
        }
        return instance;
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    public final String getHostIp() {
        return "";
    }

    @Override
    public final int connect(InnerDMSDPDevice device) {
        // Only a session with stereo already enabled is rejected. A connect made while an earlier
        // one is still pending goes on and replaces the device and its profile.
        if (this.device != null && this.stereoEnabled) {
            DmsdpLog.logWarning(TAG, "the device is connected");
            reportServiceUpdate(device);
            return -8;
        }

        HashMap<String, String> params = new HashMap<>();
        // Fails when the auth property is missing, is not a string, cannot be parsed, or has no
        // stereoMode.
        if(!parseAuthInfo(device, params)){
            return -1;
        }

        // Stored before the service is contacted because onStereoAvailable reads it through
        // notifyAudioManager.
        ProfileHolder profile = new ProfileHolder();
        profile.copyFrom(params);
        profiles.put(device.deviceId, profile);

        if (!waudioService.connect(networkingListener)) {
            DmsdpLog.logError(TAG, "WAudio service is not connected");
            profiles.remove(device.deviceId);
            return -1;
        }

        // Assigned before enableStereo so that callbacks for this device pass the listener's
        // device-id guard.
        this.device = device;
        // On failure the state is rolled back by hand instead of through resetSession, so
        // channelManager.removeDevice is not called here.
        if (!(waudioService.enableStereo(device.deviceId, params))) {
            DmsdpLog.logError(TAG, "WAudio enable stereo failed");
            waudioService.disconnect();
            profiles.remove(device.deviceId);
            this.device = null;
            stereoEnabled = false;
            return -1;
        }
        // Zero only means the request was accepted. The channel is registered later, in
        // onStereoAvailable.
        return 0;
    }

    @Override
    public final int write(InnerDMSDPDevice device, int dataType, byte[] data) {
        return 0;
    }

    @Override
    public final int disconnect(InnerDMSDPDevice device) {
        // If stereo cannot be disabled, -1 is returned and the service connection, device and
        // profile are all kept.
        if (!waudioService.disableStereo()) {
            DmsdpLog.logError(TAG, "WAudio enable stereo failed");
            return -1;
        }
        waudioService.disconnect();
        // resetSession removes this.device from the channel manager, while the events that follow
        // use the device passed in.
        resetSession(device.deviceId);
        ChannelManagerProxy.sendChannelClosedEvent(device, getType(), 2);
        channelManager.unregisterChannel(device, this);
        return 0;
    }

    @Override
    public final int updateParams(InnerDMSDPDevice device, Map params) {
        return -7;
    }

    /**
     * Receives the service's events. Every callback except onRemoteControl does nothing when there
     * is no session or the id belongs to another device.
     */
    private WaudioManagerProxy.Listener networkingListener = new WaudioManagerProxy.Listener() {
        @Override
        public void onNetworkingStart(String devId, boolean success, String jsonData) {
            DmsdpLog.logInfo(TAG,"in onNetworkingStart,isSuccess="+success);
            if (device == null || !devId.equals(device.deviceId)) {
                return;
            }
            // Both outcomes forward the raw JSON to receivers as UTF-8 bytes with type 19. A
            // failed start also sends a failed event and ends the session.
            if (success) {
                DmsdpLog.logDebug(TAG, "network start success.Reason:" + jsonData);
                byte[] rspMsg = jsonData.getBytes(StandardCharsets.UTF_8);
                syncDeviceStatus(device,19,rspMsg);

            } else {
                DmsdpLog.logError(TAG, "network start failed.Reason:" + jsonData);

                byte[] rspMsg = jsonData.getBytes(StandardCharsets.UTF_8);
                syncDeviceStatus(device,19,rspMsg);

                channelManager.sendChannelFailedEvent(device, 13, -1, 2);
                resetSession(devId);
            }
        }

        @Override
        public void onNetworkingClose(String devId, String jsonData) {
            DmsdpLog.logInfo(TAG,"in onNetworkingClose");

            if (device == null || !devId.equals(device.deviceId)) {
                return;
            }
            DmsdpLog.logError(TAG, "network close.Reason:" + jsonData);

            // getReasonCode gives -1 for unparsable JSON and 0 when there is no "code" key, so
            // only an explicit code takes the busy branch.
            int reasonCode = getReasonCode(jsonData);

            // Reason code 3: the remote device is busy
            if(reasonCode == 3){
                handleRemoteBusy(WAudioChannel.this, devId);
            }else {
                // The events read device, so they must be sent before resetSession sets it to
                // null.
                channelManager.sendChannelClosedEvent(device,13, 2);

                channelManager.unregisterChannel(device, instance);
                resetSession(devId);
            }
        }

        @Override
        public void onStereoAvailable(String devId, String jsonData) {
            DmsdpLog.logInfo(TAG,"in onStereoAvailble");

            if (device == null || !devId.equals(device.deviceId)) {
                return;
            }

            // The channel is registered and announced only if the audio parameters were applied.
            // stereoEnabled is set last.
            boolean ret = notifyAudioManager(WAudioChannel.this,devId,jsonData);

            if(ret){
                channelManager.registerChannel(device, instance);
                channelManager.sendChannelOpenedEvent(device, 13, 2);
                ChannelManagerProxy.sendChannelReadyEvent(device, 13, 2);

                reportServiceUpdate(device);
                stereoEnabled = true;
            }else {
                channelManager.sendChannelFailedEvent(device, 13, -1, 2);
                resetSession(devId);
            }
        }

        @Override
        public void onStereoLost(String devId, String jsonData) {
            DmsdpLog.logInfo(TAG,"in onStereoLost");

            if (device == null || !devId.equals(device.deviceId)) {
                return;
            }
            DmsdpLog.logError(TAG, "Stereo lost.Reason:" + jsonData);


            // Sends a closed event, not a failed one, then unregisters the channel and resets the
            // session.
            channelManager.sendChannelClosedEvent(device, 13, 2);

            channelManager.unregisterChannel(device, instance);

            resetSession(devId);
        }

        @Override
        public void onStereoTimeout(String devId, String jsonData) {
            DmsdpLog.logInfo(TAG,"in onStereoTimeout");

            if (device == null || !devId.equals(device.deviceId)) {
                return;
            }
            DmsdpLog.logError(TAG, "Stereo timeout.Reason:" + jsonData);

            // Registration happens only in onStereoAvailable, so a timeout sends a failed event,
            // disconnects the service and resets without unregistering.
            channelManager.sendChannelFailedEvent(device, 13, -1, 2);

            waudioService.disconnect();
            resetSession(devId);
        }

        @Override
        public void onRemoteControl(int code, String jsonData) {
            DmsdpLog.logInfo(TAG,"onRemoteControl code=" + code + ", param=" + jsonData);
            switch (code) {
                // Volume configuration sent by the remote device
                case 33554432 :
                    try {
                        JsonObject volumeInfo = JsonUtil.parseObject(jsonData);
                        if (volumeInfo == null) {
                            DmsdpLog.logWarning(TAG, "onRemoteControl volumeData is null");
                            return;
                        }
                        AudioVolumeManagerProxy audioVolumeManager = AudioVolumeManagerProxy.getInstance();
                        // Two paths. If the volume manager already tracks the device, the remote
                        // volume is forwarded to it. Otherwise the volume is stored in the
                        // device's 2102 property.
                        AudioVolumeManagerProxy.DeviceProxy audioVolumeDev = device == null ? null : audioVolumeManager.devices.get(device.deviceId);
                        if (audioVolumeDev == null) {
                            DmsdpLog.logInfo(TAG, "updateDeviceVolumeConfig in");
                            if (device == null) {
                                DmsdpLog.logWarning(TAG, "onRemoteControl mDevice is null");
                                return;
                            }
                            // With support equal to 1, the service is told the maximum volume for
                            // the local device type.
                            if (volumeInfo.getInt("support") == 1) {
                                Bundle volumeMax = new Bundle();
                                volumeMax.putInt("maxVolume", AudioUtil2.getMaxVolume(DeviceManager.getInstance().localDevice.deviceType));
                                waudioService.notifyEvent("DMSDP", "33554432", volumeMax);
                            }
                            // A missing or non-string property, or JSON that parses to null, falls
                            // back to a new AudioProfile.
                            Object volumeProfile = device.getProperty(2102);
                            try {
                                AudioProfile audioInfo = null;
                                if (! (volumeProfile instanceof String)) {
                                    DmsdpLog.logInfo(TAG, "updateDeviceVolumeConfig: audioInfoObject is null");
                                    audioInfo = new AudioProfile();
                                } else {
                                    String audioInfoArray = (String)volumeProfile;
                                    DmsdpLog.logDebug(TAG, "getVolumeProfile:getAudioInfoStr=" + audioInfoArray);
                                    audioInfo = JsonUtil.fromJson(audioInfoArray, AudioProfile.class);
                                }
                                if (audioInfo == null) {
                                    audioInfo = new AudioProfile();
                                }
                                VolumeProfile profileSrc = audioInfo.getCurrentVolume();
                                // Fields are overwritten only when their keys are present. For
                                // example, {"support":1,"currentVolume":7} sets absoluteVolume
                                // true and maps STREAM_MUSIC to 7, and the profile is then
                                // serialized back into property 2102.
                                if (volumeInfo.getInteger("support") != null) {
                                    profileSrc.absoluteVolume = (volumeInfo.getInteger("support") == 1) ? true : false;
                                }
                                if (volumeInfo.getInteger("currentVolume") != null) {
                                    profileSrc.volumeTypeValues.put(AudioManager.STREAM_MUSIC, volumeInfo.getInteger("currentVolume"));
                                }
                                device.putProperty(2102,(JsonUtil.toJson(audioInfo)));
                            } catch (JsonException e) {
                                DmsdpLog.logWarning(TAG, "updateDeviceVolumeConfig:exception=" + e.toString());
                            }
                        } else {
                            // Sends a new profile whose only entry is STREAM_MUSIC, set to the
                            // remote currentVolume.
                            VolumeProfile profileSrc = new VolumeProfile();
                            profileSrc.volumeTypeValues.put(AudioManager.STREAM_MUSIC, volumeInfo.getInteger("currentVolume"));
                            audioVolumeDev.sendVolumeProfile(profileSrc, 1);
                        }
                    } catch (JsonException e) {
                        DmsdpLog.logInfo(TAG, "onRemoteControl JSONException :" + e.getMessage());
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Sets device to null, so callers must send any event that reads device before calling this.
     */
    private void resetSession(String devId) {
        channelManager.removeDevice(device);
        profiles.remove(devId);
        device = null;
        stereoEnabled = false;
    }

    /**
     * The device id is passed as both the first and third ServiceInfo arguments. The event is sent
     * through the shared ChannelManagerProxy instance, not through this channel's field.
     */
    private static void reportServiceUpdate(InnerDMSDPDevice device){
        ServiceInfo newService = new ServiceInfo(device.deviceId, device.deviceName, device.deviceId, 4);
        ChannelManagerProxy cmp = ChannelManagerProxy.getInstance();
        cmp.sendDeviceServiceUpdateEvent(device, newService,201 ,2);
    }

    /**
     * On success params holds two keys: "jsonData", the whole property string, and stereoMode.
     * "jsonData" is added before the stereoMode check, so a false result can leave params partly
     * filled. connect discards it in that case.
     */
    private static boolean parseAuthInfo(InnerDMSDPDevice device, Map<String, String> params){
        Object profile = device.getProperty(2018);
        if (! (profile instanceof String)) {
            DmsdpLog.logError(TAG, "auth mode prop invalid");
            return false;
        }
        String jsonString = (String)(profile);
        DmsdpLog.logInfo(TAG, "auth json data: " + jsonString);

        JsonObject jsonObject;
        try {
            jsonObject = JsonUtil.parseObject(jsonString);
        } catch (JsonException e) {
            DmsdpLog.logError(TAG, "JSON parse fail.");
            return false;
        }

        if(jsonObject == null){
            DmsdpLog.logError(TAG, "jsonObject is null.");
            return false;
        }

        params.put("jsonData", jsonString);

        String stereoMode = jsonObject.getString(STEREO_MODE_KEY);
        if (stereoMode == null) {
            DmsdpLog.logError(TAG,"dvProfile is null.");
            return false;
        }
        params.put(STEREO_MODE_KEY, stereoMode);

        return true;
    }

    /**
     * Returns null when parsing throws, and callers treat that the same as a null parse result.
     */
    private static JsonObject parseJson(String jsonString){
        JsonObject jsonObject = null;
        try {
            jsonObject = JsonUtil.parseObject(jsonString);
        } catch (JsonException e) {
            DmsdpLog.logError(TAG, "JSON parse fail.");
        }
        return jsonObject;
    }

    /**
     * Empty messages are dropped. Any other message is dispatched to receivers with source 4 and
     * the given type.
     */
    private static void syncDeviceStatus(InnerDMSDPDevice device, int type, byte[] msg) {
        DmsdpLog.logDebug(TAG, "device status msg sync");
        if (msg.length == 0) {
            DmsdpLog.logWarning(TAG, "data is empty");
            return;
        }

        ReceiverManager.getInstance().dispatchDataReceive(4, device, type, msg);
    }

    private static int getReasonCode(String jsonData){
        DmsdpLog.logInfo(TAG, "get reason json data: " + jsonData);
        JsonObject jsonObject = parseJson(jsonData);
        if(jsonObject == null){
            DmsdpLog.logError(TAG, "jsonObject is null.");
            return -1;
        }

        int code = 0;
        if(jsonObject.containsKey("code")){
            code = jsonObject.getInt("code");
        }

        return code;
    }

    /**
     * The status message is sent before resetSession because it reads waudioChannel.device, which
     * the reset sets to null.
     */
    private static void handleRemoteBusy(WAudioChannel waudioChannel, String devId){
        DmsdpLog.logInfo(TAG, "remote device is busy,stop connect");
        JsonObject msgInfo = new JsonObject();
        msgInfo.put("status",BUSY_KEY);
        String msg = JsonUtil.toJson(msgInfo);
        byte[] rspMsg = msg.getBytes(StandardCharsets.UTF_8);
        syncDeviceStatus(waudioChannel.device,26,rspMsg);

        waudioChannel.waudioService.disconnect();
        waudioChannel.resetSession(devId);
    }

    /**
     * Builds the stream profile parameter from the stored stereo mode and the frame duration in
     * the callback JSON, then applies it through the system AudioManager. Returns false when there
     * is no profile, the mode is unknown, or no AudioManager is available.
     */
    private static boolean notifyAudioManager(WAudioChannel waudioChannel,String devId, String jsonData){

        ProfileHolder profile = waudioChannel.profiles.get(devId);
        if (profile == null) {
            DmsdpLog.logError(TAG, "notifyAudioManager, property is null");
            return false;
        }

        String streamMask = "";
        String stereoMode = "";

        if(profile.values.containsKey(STEREO_MODE_KEY)){
            stereoMode = profile.values.get(STEREO_MODE_KEY);
        }

        // Channel mask for the configured stereo mode
        switch (stereoMode){
            case "0":
            case "1":
                streamMask = "2";
                break;
            case "2":
                streamMask = "3";
                break;
            case "3":
                streamMask = "5";
                break;
            case "4":
                streamMask = "6";
                break;
            default:
                break;
        }

        if(streamMask.isEmpty()){
            DmsdpLog.logError(TAG, "notifyAudioManager, waudioChannel is empty");
            return false;
        }

        DmsdpLog.logInfo(TAG, "stereo availble json data: " + jsonData);

        JsonObject jsonObject = parseJson(jsonData);
        // If the callback JSON cannot be parsed, the interval stays 0 and the parameter is still
        // sent.
        int durationPerFrame = 0;
        if(jsonObject == null){
            DmsdpLog.logError(TAG, "jsonObject is null.");
        }else {
            durationPerFrame = jsonObject.getInt(DURATION_KEY);
            if(durationPerFrame == 0){
                DmsdpLog.logError(TAG, "jsonObject get durationPerFrame error.Is null.");
            }else{
                DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "interval time is %dms", durationPerFrame));
            }
        }

        // For example, stereo mode "2" and a durationPerFrame of 20 give
        // "dmsdp_waudio_profile=MASK:3,RATE:48000,FORMAT:16,INTERVAL:20".
        String parameter = String.format(Locale.ENGLISH, "%s=MASK:%s,RATE:%d,FORMAT:%d,INTERVAL:%d", WAUDIO_PROFILE_KEY, streamMask,
                48000, 16, durationPerFrame);

        AudioManager audioManager = null;
        // The system service object is used only when it is an AudioManager. Otherwise the method
        // returns false without changing any audio setting.
        Object serviceObj = DmsdpUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (serviceObj instanceof AudioManager) {
            audioManager = (AudioManager) serviceObj;
        }
        if (audioManager == null) {
            DmsdpLog.logError(TAG, "notifyAudioManager, audioManager is empty");
            return false;
        }

        audioManager.setParameters(parameter);
        DmsdpLog.logDebug(TAG, "setParameters:"+parameter);
        return true;
    }

    /**
     * Holds a per-device copy of the connect parameters. copyFrom adds entries on top of existing
     * ones, and a repeated key takes the newer value.
     */
    static final class ProfileHolder {
        Map<String, String> values = new HashMap<>();

        public void copyFrom(Map<String, String> src) {
            for (Map.Entry<String, String> entry : src.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                this.values.put(name, value);
            }
        }
    }
}
