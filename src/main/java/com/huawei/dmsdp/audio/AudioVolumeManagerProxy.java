/*
 * Keeps one registry of remote audio devices and carries volume changes both ways. Each
 * DeviceProxy owns a handler thread, so work for one device runs in order without blocking others.
 * System volume callbacks become per-device JSON messages that dealLocalVolumeChange sends out,
 * and VolumeProfile messages posted through sendVolumeProfile are applied to the virtual audio
 * device by setVolumeProfile. Device maps are concurrent, and disconnect holds the static lock
 * while it removes a device, drops the volume callback once no proxies remain and stops that
 * device's thread. Static helpers save the local music volume to SharedPreferences and later
 * restore it.
 */
package com.huawei.dmsdp.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.media.IVolumeChangeCallback;
import com.huawei.common.audio.AudioProfile;
import com.huawei.common.audio.AudioUtil2;
import com.huawei.common.audio.VolumeProfile;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.waudio.WaudioManagerProxy;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AudioVolumeManagerProxy {
    private static final String TAG = "AudioVolumeManagerProxy";
    /**
     * Streams whose local volume is saved and restored; only STREAM_MUSIC is added, so both loops
     * below handle that single type.
     */
    private static Set<Integer> volumeStreams = new HashSet<>();
    /**
     * Static, so one lock covers every instance; disconnect holds it for its whole removal
     * sequence.
     */
    final static Object lock = new Object();

    /**
     * Outer handler used only for the one-second delay of delayedVolumeSetter; while it is null,
     * volume changes are still forwarded but no delayed apply is scheduled.
     */
    Handler handler;

    /**
     * Volatile because the volume callback reads it on a system thread while disconnect clears it
     * under the lock; onVolumeChange ignores events while it is false.
     */
    volatile boolean registered;

    volatile long lastVolumeChangeTime;

    /**
     * Stream type to volume; delayedVolumeSetter applies each entry and then removes it.
     */
    Map<Integer, Integer> pendingVolumes;

    static {
        volumeStreams.add(AudioManager.STREAM_MUSIC);
    }

    /**
     * Proxies still connected; disconnect unregisters the volume callback when this list becomes
     * empty, while onVolumeChange iterates devices instead.
     */
    List<DeviceProxy> proxies;

    /**
     * Proxies keyed by id, looked up and removed by disconnect and iterated by onVolumeChange to
     * fan out each volume change.
     */
    public Map<String, DeviceProxy> devices;

    Map<String, InnerDMSDPDevice> deviceInfos;

    private AudioVolumeManagerProxy() {
        pendingVolumes = new ConcurrentHashMap<>();
        devices = new ConcurrentHashMap<>();
        proxies = new CopyOnWriteArrayList<>();
        deviceInfos = new ConcurrentHashMap<>();
    }

    public static AudioVolumeManagerProxy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Stores the current volume only when none is saved yet (read as -999), so repeated calls keep
     * the first saved value until restoreVolumes removes it. Example: with nothing saved and music
     * at index 7, key "dmsdpVolume3" becomes 7.
     */
    static void saveVolumesOnConnect() {
        Iterator<Integer> it = volumeStreams.iterator();
        while (it.hasNext()) {
            int type = (int) it.next();
            String tagVolume = "dmsdpVolume" + type;
            int localVolumeValue = PreferenceUtil.getSharedPrefInt(
                    "dmsdp_audio_volume_data", tagVolume);
            if (localVolumeValue == -999) {
                localVolumeValue = getCurrentVolumeIndexByType(type);
                DmsdpLog.logInfo(TAG,
                        "onConnect streamVolumeIndex:" + String.valueOf(localVolumeValue));
                // Here -999 means the current volume could not be read, in which case nothing is
                // written.
                if (localVolumeValue != -999) {
                    SharedPreferences sp = DmsdpUtils.getContext().getSharedPreferences(
                            "dmsdp_audio_volume_data", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(tagVolume, localVolumeValue);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns -999 when the audio service is unavailable or the virtual audio device is not in
     * use. A muted stream is unmuted before its index is read, which changes the live mute state.
     */
    private static int getCurrentVolumeIndexByType(int streamType) {
        Object audioService = CommonUtil.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (!(audioService instanceof AudioManager)) {
            DmsdpLog.logWarning(TAG, "getCurrentVolumeIndexByType mAudioManager is" + audioService);
            return -999;
        }
        AudioManager audioManager = (AudioManager)audioService;
        if (!AudioDeviceHelper.isVirtualAudioDeviceInUse() ) {
            return -999;
        }
        if (audioManager.isStreamMute(streamType)) {
            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_UNMUTE, 0);
        }
        int streamVolumeIndex = audioManager.getStreamVolume(streamType);
        return streamVolumeIndex;
    }

    /**
     * Does nothing for an unknown id. Otherwise it removes the proxy, and if that was the last one
     * while registered, it unregisters the callback and turns absolute volume support off.
     * registered is cleared only when unregistering succeeds, but absolute volume is turned off
     * either way.
     */
    public void disconnect(String networkId) {
        synchronized (lock) {
            DeviceProxy dvAudioDevice = devices.get(networkId);
            if (dvAudioDevice == null) {
                DmsdpLog.logDebug(TAG, "onDisConnect dvAudioDevice is null");
                return;
            }
            proxies.remove(dvAudioDevice);
            if (registered && proxies.size() == 0) {
                boolean result =
                        AudioManagerEx.unregisterVolumeChangeCallback(volumeChangeCallback);
                DmsdpLog.logInfo(TAG,
                        "stopRegisterSystemVolumeChange:unregisterVolumeChangeCallback result:"
                                + result);
                if (result) {
                    registered = false;
                }
                setAbsoluteVolumeSupport(false);
            }
            // The maps are cleaned before the thread stops, so later callbacks no longer find this
            // proxy.
            InnerDMSDPDevice dmsdpDevice = dvAudioDevice.deviceInfo;
            deviceInfos.remove(dmsdpDevice.deviceId);
            devices.remove(dmsdpDevice.deviceId);
            // quitSafely lets messages already due run before the proxy thread ends and drops
            // later delayed ones.
            dvAudioDevice.handler.getLooper().quitSafely();
            JSONObject json = new JSONObject();
            // The payload is the empty JSON object text "{}".
            byte[] data = json.toString().getBytes(Charset.forName("utf-8"));
            SessionManagerProxy.getInstance().sendDeviceData(4,
                    networkId, 13, data);
        }
    }

    /**
     * Applies each saved volume to the virtual device and then deletes its key, so a value is
     * restored once. When the virtual device is not in use, the key is kept for a later call.
     */
    static void restoreVolumes() {
        Iterator<Integer> it = volumeStreams.iterator();
        while (it.hasNext()) {
            int type = (int) it.next();
            String tagVolume = "dmsdpVolume" + type;
            int localVolumeValue = PreferenceUtil.getSharedPrefInt(
                    "dmsdp_audio_volume_data", tagVolume);
            if (localVolumeValue != -999) {
                if (!AudioDeviceHelper.isVirtualAudioDeviceInUse() ) {
                    continue;
                }
                AudioDeviceHelper.setStreamVolumeOnVirtualDevice(type, localVolumeValue, 0);
                SharedPreferences sp = DmsdpUtils.getContext().getSharedPreferences(
                        "dmsdp_audio_volume_data", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove(tagVolume);
                editor.apply();
            }
        }
    }

    /**
     * Applies the pending volumes once the local volume changes have settled.
     */
    private final Runnable delayedVolumeSetter = new Runnable() {
        @Override
        public void run() {
            // Removing entries while forEach walks a ConcurrentHashMap is allowed, so each pending
            // volume is applied once and cleared; an entry added meanwhile may or may not be seen
            // in this run.
            pendingVolumes.forEach((streamType,volume) -> applyPendingVolume(streamType, volume));
        }

        private void applyPendingVolume(Integer streamType, Integer volume) {
            DmsdpLog.logDebug(TAG, "delayToSetRemoteVolumeValue delay to set volume");
            // Flags are 0. setVolumeProfile skips the apply when the virtual audio device is not
            // in use, but the entry is still removed.
            setVolumeProfile(AudioUtil2.createVolumeProfile(streamType, volume), 0);
            pendingVolumes.remove(streamType);
        }
    };

    IVolumeChangeCallback volumeChangeCallback = new IVolumeChangeCallback() {
        @Override
        public void onVolumeChange(int deviceType, int streamType, String packageName,
                int volumeValue) {
            DmsdpLog.logInfo(TAG, "onVolumeChange, device=" + deviceType + ", stream=" + streamType
                    + ", caller=" + packageName + ",volume=" + volumeValue);
            // Also ignores events while unregistered and for any device type other than 33554432.
            if (!registered || deviceType != 33554432
                    || DmsdpUtils.getDmsdpPackageName().equals(packageName)) {
                // changes made by this app itself are not forwarded
                DmsdpLog.logWarning(TAG, "onVolumeChange no need care");
                return;
            }
            lastVolumeChangeTime = System.currentTimeMillis();
            if (handler != null) {
                // Removing before reposting pushes the delayed apply back on each change, so a
                // burst of changes leads to one run, one second after the last change.
                handler.removeCallbacks(delayedVolumeSetter);
                handler.postDelayed(delayedVolumeSetter, 1000); // delayTime: 1 sec
            }
            // Each device gets its own JSON and message, e.g. streamType 3 with currentVolume 7.
            // The send then runs on that device's thread through dealLocalVolumeChange, not on the
            // callback thread.
            for (DeviceProxy proxy : devices.values()) {
                JSONObject json = new JSONObject();
                json.put("streamType", streamType);
                json.put("currentVolume", volumeValue);
                String data = json.toString();
                Message obtainMessage = proxy.handler.obtainMessage();
                obtainMessage.what = 2;
                obtainMessage.obj = new Object[] {proxy.deviceInfo, data};
                proxy.handler.sendMessage(obtainMessage);
            }
        }
    };

    /**
     * One remote device plus a dedicated HandlerThread; its handler runs, one at a time, both
     * applying profiles (what 1) and forwarding volume changes (what 2) for that device.
     */
    public final class DeviceProxy {
        ProxyHandler handler;

        InnerDMSDPDevice deviceInfo;

        public DeviceProxy(InnerDMSDPDevice deviceInfo) {
            this.deviceInfo = deviceInfo;
            // The thread is started here and ended only by disconnect's quitSafely.
            HandlerThread thread = new HandlerThread(ProxyHandler.class.getSimpleName());
            thread.start();
            handler = new ProxyHandler(thread.getLooper());
        }

        /**
         * Posts what 1 with the flags in arg1, so the profile is applied later on the proxy
         * thread, not in the caller.
         */
        public void sendVolumeProfile(VolumeProfile profile, int volumeFlags) {
            handler.sendMessage(handler.obtainMessage(1,
                    volumeFlags, 0, profile));
        }

        class ProxyHandler extends Handler {
            ProxyHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                DmsdpLog.logInfo("PROXY_DVAudioDevice", "handleMessage: " + msg.what);
                switch (msg.what) {
                    case 1:
                        // A message whose payload is not a VolumeProfile is dropped without
                        // logging.
                        if (!(msg.obj instanceof VolumeProfile)) {
                            return;
                        }
                        int volumeFlags = msg.arg1;
                        setVolumeProfile((VolumeProfile) msg.obj, volumeFlags);
                        break;
                    case 2:
                        Object info = msg.obj;
                        if (!(info instanceof Object[])) {
                            DmsdpLog.logWarning("PROXY_DVAudioDevice", "handleMessage Object[]");
                            return;
                        }
                        // Expects [InnerDMSDPDevice, JSON string] as built by onVolumeChange; any
                        // other shape is logged and dropped.
                        Object[] msgObjects = (Object[]) info;
                        if (msgObjects.length < 2) {
                            DmsdpLog.logWarning("PROXY_DVAudioDevice",
                                    "handleMessage msgObjects length illegal");
                            return;
                        }
                        if (!(msgObjects[0] instanceof InnerDMSDPDevice)) {
                            DmsdpLog.logWarning("PROXY_DVAudioDevice",
                                    "handleMessage msgObjects[0] not type InnerDMSDPDeviceService ");
                            return;
                        }
                        InnerDMSDPDevice dmsdpDevice = (InnerDMSDPDevice) msgObjects[0];
                        if (!(msgObjects[1] instanceof String)) {
                            DmsdpLog.logWarning("PROXY_DVAudioDevice",
                                    "handleMessage msgObjects[1] not type String ");
                            return;
                        }
                        String volumeData = (String) msgObjects[1];
                        dealLocalVolumeChange(dmsdpDevice, volumeData);
                        break;
                    default:
                        DmsdpLog.logWarning("PROXY_DVAudioDevice", "handleMessage: unknown msg");
                        break;
                }
            }
        }
    }

    /**
     * Reads property 2102 as JSON text into an AudioProfile; returns null when the property is not
     * a String or the text does not parse.
     */
    static AudioProfile getAudioProfile(InnerDMSDPDevice dmsdpDevice) {
        Object audioInfoProperty = dmsdpDevice.getProperty(2102);
        if (!(audioInfoProperty instanceof String)) {
            DmsdpLog.logError(TAG, "getAudioProfile: get audioInfoStr info string is null");
            return null;
        }
        String getAudioInfoStr = (String) audioInfoProperty;
        DmsdpLog.logDebug(TAG, "getAudioProfile:" + "getAudioInfoStr=" + getAudioInfoStr);
        try {
            return JSON.parseObject(getAudioInfoStr, AudioProfile.class);
        } catch (JSONException jsonException) {
            DmsdpLog.logWarning(TAG, "getAudioProfile exception:" + jsonException.toString());
            return null;
        }
    }

    /**
     * setAbsoluteVolumeSupport
     * Sets whether absolute volume is supported; returns the result of the system call.
     */
    static int setAbsoluteVolumeSupport(boolean absoluteFlag) {
        DmsdpLog.logInfo(TAG, "supportAbsoluteVolume: " + "SupAbsoluteVolume=" + absoluteFlag);
        int result =
                AudioManagerEx.supportAbsoluteVolume(24, "", absoluteFlag);
        DmsdpLog.logInfo(TAG, "supportAbsoluteVolume: " + "result=" + result);
        return result;
    }

    /**
     * Applies every stream/value pair of the profile to the virtual device with the given flags;
     * nothing happens when that device is not in use or the profile is null.
     */
    static void setVolumeProfile(VolumeProfile volumeProfile, int volumeFlags) {
        if (!AudioDeviceHelper.isVirtualAudioDeviceInUse()) {
            DmsdpLog.logInfo(TAG, "setVolumeProfile current is not dmsdp audio");
            return;
        }
        DmsdpLog.logDebug("AudioProxyCommon", "setVolumeProfile Profile:" + volumeProfile);
        if (volumeProfile == null) {
            DmsdpLog.logDebug("AudioProxyCommon", "setVolumeProfile Profile is null");
            return;
        }
        final Map<Integer, Integer> volumes = volumeProfile.volumeTypeValues;
        for (Map.Entry<Integer, Integer> entry : volumes.entrySet()) {
            int streamType = entry.getKey();
            int streamValue = entry.getValue();
            AudioDeviceHelper.setStreamVolumeOnVirtualDevice(streamType, streamValue, volumeFlags);
        }
    }

    /**
     * Routes one volume change by device type. Type 10 with music goes to WaudioManagerProxy as a
     * Bundle, and type 15 with music sends only the number as text, so volume 7 becomes "7".
     * Everything else sends the JSON text unchanged, and both sends use codes 4 and 12.
     */
    static void dealLocalVolumeChange(InnerDMSDPDevice dmsdpDevice, String volumeData) {
        try {
            JSONObject jsonObject = JSON.parseObject(volumeData);
            if (jsonObject == null) {
                DmsdpLog.logDebug(TAG,"dealLocalVolumeChange: volumeData is null");
                return;
            }
            // getIntValue reads a missing key as 0.
            int streamType = jsonObject.getIntValue("streamType");
            DmsdpLog.logDebug(TAG,"dealLocalVolumeChange: deviceType:" + dmsdpDevice.deviceType +
                    ",streamType=" + streamType);
            if (dmsdpDevice.deviceType == 10
                    && streamType == AudioManager.STREAM_MUSIC) {
                Bundle params = new Bundle();
                params.putInt("currentVolume" , jsonObject.getIntValue("currentVolume"));

                WaudioManagerProxy.InstanceHolder.getInstance().notifyEvent("DMSDP",
                        "33554432", params);
            }else if (dmsdpDevice.deviceType == 15
                    && streamType == AudioManager.STREAM_MUSIC) {
                int deviceVolumeGear = jsonObject.getIntValue("currentVolume");
                String data = String.valueOf(deviceVolumeGear);
                byte[] byteData = data.getBytes(StandardCharsets.UTF_8);
                SessionManagerProxy.getInstance().sendDeviceData(4,
                        dmsdpDevice.deviceId, 12, byteData);
            } else {
                byte[] byteData = volumeData.getBytes(StandardCharsets.UTF_8);
                SessionManagerProxy.getInstance().sendDeviceData(4,
                        dmsdpDevice.deviceId, 12, byteData);
            }
        } catch (JSONException jsonException) {
            DmsdpLog.logWarning(TAG, "dealLocalVolumeChange: JSONException:" + jsonException.toString());
        }
    }

    /**
     * Class initialization runs once, so the instance is built on the first getInstance call and
     * never again.
     */
    static final class SingletonHolder {
        private static final AudioVolumeManagerProxy INSTANCE = new AudioVolumeManagerProxy();
    }
}
