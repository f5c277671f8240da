/*
 * Keeps local stream volume in step with remote devices that announce volume sync support. Peer
 * messages arrive in onVolumeDataReceived: one type creates a DVAudioDevice per device id, another
 * tears it down, and a third applies a remote volume locally after rescaling. Local changes reach
 * a system callback, which is registered while at least one device is tracked, and each
 * DVAudioDevice forwards them on its own handler thread through dealLocalVolumeChange. Volumes are
 * converted with a per-device ratio of remote maximum to local maximum, and connect and disconnect
 * are serialized by a shared lock.
 */
package com.huawei.dmsdpdevice.audio.manage;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.json.core.JsonException;
import com.json.core.JsonObject;
import com.json.core.JsonUtil;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.media.IVolumeChangeCallback;
import com.huawei.common.audio.AudioUtil2;
import com.huawei.common.audio.VolumeProfile;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioVolumeManagerAgent {
    private static final String TAG = "EMUI_AudioVolumeManagerAgent";

    /**
     * Guards connect and disconnect so that replacing an old device and updating the registration
     * state for an id are not interleaved.
     */
    private static final Object LOCK = new Object();

    /**
     * Drives callback registration: the system callback is registered when a device is added, and
     * unregistered once this list becomes empty.
     */
    private List<DVAudioDevice> audioDeviceList = new CopyOnWriteArrayList<>();

    /**
     * Maps each device id to its active DVAudioDevice. The system callback fans local changes out
     * to these devices, and remote volume messages are routed through this map.
     */
    private Map<String, DVAudioDevice> mDVAudioDeviceMap = new ConcurrentHashMap<>();

    private Map<String, InnerDMSDPDevice> deviceServiceMap = new ConcurrentHashMap<>();

    /**
     * Becomes true only after a registration call has returned true; it is volatile because the
     * callback reads it outside the lock.
     */
    private volatile boolean isVolumeChangeRegister;

    /**
     * Each local change is rescaled for each device and queued. For example, volume 8 with ratio
     * 0.5 sends currentVolume 4; fractions are truncated, so 7 becomes 3.
     */
    private IVolumeChangeCallback mIVolumeChangeCallback = new IVolumeChangeCallback() {
        @Override
        public void onVolumeChange(int type, int stream, String packageName, int volume) {
            DmsdpLog.logInfo(TAG, "onVolumeChange device=" + type + ",stream=" + stream + ",caller=" + packageName + ",volume=" + volume);
            // Events that arrive while unregistered, and changes reported for the package named by
            // UtilAgent.getDmsdpPackageName(), are dropped and not forwarded.
            if (!isVolumeChangeRegister || UtilAgent.getDmsdpPackageName().equals(packageName)) {
                DmsdpLog.logWarning(TAG, "onVolumeChange no need care");
                return;
            }
            for (DVAudioDevice tmp : mDVAudioDeviceMap.values()) {
                JsonObject message = new JsonObject();
                message.put("streamType", stream);
                message.put("currentVolume", (int) (volume * tmp.getVolumeRateNumber()));
                tmp.onLocalVolumeChange(tmp, JsonUtil.toJson(message));
            }
        }
    };

    /**
     * Represents one remote peer: it holds the peer's volume ratio and a dedicated HandlerThread,
     * so remote and local events for that peer run in order, off the caller's thread.
     */
    class DVAudioDevice {
        private static final String TAG = "AGENT_DVAudioDevice";

        private static final int MSG_REMOTE_VOLUME_CHANGE_EVENT = 1;

        private static final int MSG_LOCAL_VOLUME_CHANGE_EVENT = 2;

        /**
         * Remote maximum volume divided by local maximum volume; a value of 1 means both scales
         * match.
         */
        private double volumeRateNumber = 1;

        private InnerDMSDPDevice innerDMSDPDevice;

        private VolumeChangeMsgHandler volumeChangeMsgHandler;

        /**
         * Starts the handler thread immediately. The thread lives until onDisConnect quits its
         * looper, so every instance must be disconnected to end the thread.
         */
        public DVAudioDevice(InnerDMSDPDevice dmsdpDevice) {
            this.innerDMSDPDevice = dmsdpDevice;
            HandlerThread mEventThread =
                    new HandlerThread(VolumeChangeMsgHandler.class.getSimpleName());
            mEventThread.start();
            volumeChangeMsgHandler = new VolumeChangeMsgHandler(mEventThread.getLooper());
        }

        public double getVolumeRateNumber() {
            return volumeRateNumber;
        }

        public void setVolumeRateNumber(double volumeRateNumber) {
            this.volumeRateNumber = volumeRateNumber;
        }

        public InnerDMSDPDevice getInnerDMSDPDevice() {
            return innerDMSDPDevice;
        }

        public void setInnerDMSDPDevice(InnerDMSDPDevice innerDMSDPDevice) {
            this.innerDMSDPDevice = innerDMSDPDevice;
        }

        /**
         * Adds the device to the list first, which may register the system callback. It then
         * publishes the device in the id maps, where the callback and remote messages can find it.
         */
        public void onConnect() {
            addVolumeChangeDevice(this);
            addVolumeMonitor(innerDMSDPDevice, this);
        }

        /**
         * Unregistration happens when the last device leaves. quitSafely lets messages that are
         * already due run before the thread ends, while later ones are dropped.
         */
        public void onDisConnect() {
            removeVolumeChangeDevice(this);
            removeVolumeMonitor(innerDMSDPDevice);
            volumeChangeMsgHandler.getLooper().quitSafely();
        }

        /**
         * Only queues the profile; it is applied later on this device's handler thread.
         */
        public void onRemoteVolumeChange(VolumeProfile volumeProfile) {
            volumeChangeMsgHandler
                    .sendMessage(
                            volumeChangeMsgHandler.obtainMessage(MSG_REMOTE_VOLUME_CHANGE_EVENT,
                                    volumeProfile));
        }

        /**
         * process local volume change
         *
         * @param device     dv audio device
         * @param remoteData remote data of string type
         */
        public void onLocalVolumeChange(DVAudioDevice device, String remoteData) {
            // The payload is a two-element array holding the peer device and the JSON text; the
            // handler checks each element before dealLocalVolumeChange sends it.
            Message handlerMessage = volumeChangeMsgHandler.obtainMessage();
            handlerMessage.what = MSG_LOCAL_VOLUME_CHANGE_EVENT;
            handlerMessage.obj = new Object[] {device.getInnerDMSDPDevice(), remoteData};
            volumeChangeMsgHandler.sendMessage(handlerMessage);
        }

        class VolumeChangeMsgHandler extends Handler {

            VolumeChangeMsgHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                DmsdpLog.logInfo(TAG, "handleMessage: " + msg.what);
                switch (msg.what) {
                    case MSG_REMOTE_VOLUME_CHANGE_EVENT: {
                        if (msg.obj instanceof VolumeProfile) {
                            VolumeProfile volumeProfile = (VolumeProfile) msg.obj;
                            setVolumeProfile(volumeProfile);
                        }
                        break;
                    }
                    case MSG_LOCAL_VOLUME_CHANGE_EVENT: {
                        // A malformed payload is logged and ignored instead of throwing on the
                        // handler thread.
                        if (!(msg.obj instanceof Object[])) {
                            DmsdpLog.logWarning(TAG, "handleMessage Object[]");
                            return;
                        }
                        Object[] msgObjects = (Object[]) msg.obj;
                        if (msgObjects.length < 2) {
                            DmsdpLog.logWarning(TAG, "handleMessage msgObjects length illegal");
                            return;
                        }
                        if (!(msgObjects[0] instanceof InnerDMSDPDevice)) {
                            DmsdpLog.logWarning(TAG, "handleMessage msgObjects[0] not type InnerDMSDPDevice ");
                            return;
                        }
                        InnerDMSDPDevice innerDMSDPDevice = (InnerDMSDPDevice) msgObjects[0];
                        if (!(msgObjects[1] instanceof String)) {
                            DmsdpLog.logWarning(TAG, "handleMessage msgObjects[1] not type String ");
                            return;
                        }
                        String remoteData = (String) msgObjects[1];
                        dealLocalVolumeChange(innerDMSDPDevice, remoteData);
                        break;
                    }
                    default:
                        DmsdpLog.logWarning(TAG, "handleMessage: unknown msg");
                        break;
                }
            }
        }
    }

    private AudioVolumeManagerAgent() {
    }

    /**
     * The holder class is initialized on the first call, which gives one lazily created instance
     * without explicit locking.
     */
    public static AudioVolumeManagerAgent getInstance() {
        return AudioVolumeManagerAgentHolder.INSTANCE;
    }

    /**
     * 处理设备连接消息
     *
     * @param dmsdpDevice device agent
     */
    public void onConnect(InnerDMSDPDevice dmsdpDevice, boolean isSupport, int impAudioMaxVolume) {
        DmsdpLog.logDebug(TAG, "onConnect InnerDMSDPDevice service=" + dmsdpDevice + ", isSupport=" + isSupport);
        synchronized (LOCK) {
            if (dmsdpDevice == null) {
                DmsdpLog.logWarning(TAG, "onConnect InnerDMSDPDevice is null");
                return;
            }
            // A peer that reports no support is not tracked, and any existing entry for it is left
            // as it was.
            if (!isSupport) {
                DmsdpLog.logInfo(TAG, "onConnect InnerDMSDPDevice is not support");
                return;
            }
            // A second announcement for the same id disconnects the old DVAudioDevice first,
            // ending its thread and removing its map entries before the replacement is registered.
            DVAudioDevice oldAudioDevice = mDVAudioDeviceMap.get(dmsdpDevice.deviceId);
            if (oldAudioDevice != null) {
                oldAudioDevice.onDisConnect();
            }
            DVAudioDevice dvAudioDevice = new DVAudioDevice(dmsdpDevice);
            // Ratio example: a remote maximum of 15 and a local maximum of 30 give 0.5, so local
            // volumes are halved on the way out and remote ones doubled on the way in.
            dvAudioDevice.setVolumeRateNumber(
                    impAudioMaxVolume / (double) AudioUtil2.getMaxVolume(DeviceManager2.getInstance().getLocalDevice().deviceType));
            dvAudioDevice.onConnect();
        }
    }

    /**
     * 处理设备断连消息
     *
     * @param dmsdpDevice device agent
     */
    public void onDisConnect(InnerDMSDPDevice dmsdpDevice) {
        synchronized (LOCK) {
            if (dmsdpDevice == null) {
                DmsdpLog.logWarning(TAG, "onDisConnect InnerDMSDPDevice is null");
                return;
            }
            // An unknown id does nothing, so repeated disconnects have no effect.
            DVAudioDevice dvAudioDevice = mDVAudioDeviceMap.get(dmsdpDevice.deviceId);
            if (dvAudioDevice == null) {
                DmsdpLog.logDebug(TAG, "onDisConnect dvAudioDevice is null");
                return;
            }
            dvAudioDevice.onDisConnect();
        }
    }

    /**
     * 添加设备时注册系统音量回调
     */
    private void addVolumeChangeDevice(DVAudioDevice audioDevice) {
        audioDeviceList.add(audioDevice);
        // If an earlier registration failed, the flag is still false, so each new device retries
        // the registration.
        if (!isVolumeChangeRegister) {
            startRegisterSystemVolumeChange();
        }
    }

    /**
     * 移除设备时注销系统音量回调
     */
    private void removeVolumeChangeDevice(DVAudioDevice audioDevice) {
        audioDeviceList.remove(audioDevice);
        // Unregisters only when the list is empty. If unregistering fails, the flag stays true,
        // and any later removal that leaves the list empty retries it.
        if (isVolumeChangeRegister && audioDeviceList.size() == 0) {
            stopRegisterSystemVolumeChange();
        }
    }

    /**
     * 注册系统音量回调
     */
    private void startRegisterSystemVolumeChange() {
        boolean result = AudioManagerEx.registerVolumeChangeCallback(mIVolumeChangeCallback, null);
        DmsdpLog.logInfo(TAG, "startRegisterSystemVolumeChange:registerVolumeChangeCallback result:" + result);
        if (result) {
            isVolumeChangeRegister = true;
        }
    }

    /**
     * 注销系统音量回调
     */
    private void stopRegisterSystemVolumeChange() {
        boolean result = AudioManagerEx
                .unregisterVolumeChangeCallback(mIVolumeChangeCallback);
        DmsdpLog.logInfo(TAG, "stopRegisterSystemVolumeChange:unregisterVolumeChangeCallback result:" + result);
        if (result) {
            isVolumeChangeRegister = false;
        }
    }

    /**
     * add volume monitor
     *
     * @param dmsdpDevice      device
     * @param dvAudioDevice dv audio device
     */
    private void addVolumeMonitor(InnerDMSDPDevice dmsdpDevice, DVAudioDevice dvAudioDevice) {
        // Both maps are keyed by deviceId, so a later put for the same id replaces the earlier
        // entry.
        deviceServiceMap.put(dmsdpDevice.deviceId, dmsdpDevice);
        mDVAudioDeviceMap.put(dmsdpDevice.deviceId, dvAudioDevice);
    }

    /**
     * remove volume monitor
     *
     * @param dmsdpDevice device
     */
    private void removeVolumeMonitor(InnerDMSDPDevice dmsdpDevice) {
        deviceServiceMap.remove(dmsdpDevice.deviceId);
        mDVAudioDeviceMap.remove(dmsdpDevice.deviceId);
    }


    /**
     * on volume data received
     *
     * @param deviceAgentId device agent id
     * @param dt          dt
     * @param data        data
     */
    public void onVolumeDataReceived(String deviceAgentId, int dt, byte[] data) {
        // The data is decoded as UTF-8 JSON; JSON or number-format exceptions are logged and the
        // message is dropped.
        try {
            String dataJson = new String(data, Charset.forName("UTF-8"));
            JsonObject jsonObject = JsonObject.parse(dataJson);
            if (jsonObject == null) {
                DmsdpLog.logInfo(TAG, "onVolumeDataReceived jsonObject is null");
                return;
            }
            // Type 11 announces a peer with its support flag and maximum volume. The device is
            // looked up in the connected-device table; a missing entry arrives as null and is
            // rejected in onConnect.
            if (dt == 11) {
                boolean isSupport = jsonObject.getBoolean("support");
                int impAudioMaxVolume = jsonObject.getInt("maxVolume");
                DmsdpLog.logInfo(TAG, "onVolumeDataReceived isSupport: " + isSupport);
                InnerDMSDPDevice dmsdpDevice =
                        DeviceManager2.getInstance().connectedDevices.get(deviceAgentId);
                onConnect(dmsdpDevice, isSupport, impAudioMaxVolume);
            } else if (dt == 13) {
                InnerDMSDPDevice dmsdpDevice =
                        DeviceManager2.getInstance().connectedDevices.get(deviceAgentId);
                onDisConnect(dmsdpDevice);
            } else if (dt == 12) {
                // Type 12 carries a remote volume; it is ignored unless the peer was connected
                // with support.
                DVAudioDevice dvAudioDevice = mDVAudioDeviceMap.get(deviceAgentId);
                if (dvAudioDevice != null) {
                    DmsdpLog.logDebug(TAG, "onVolumeDataReceived dvAudioDevice");
                    int currentVolume = jsonObject.getInt("currentVolume");
                    // The value is rescaled into the local range and truncated. For example,
                    // remote 7 with ratio 0.5 becomes 14, and remote 5 with ratio 0.4 gives 12.5,
                    // which becomes 12.
                    currentVolume = (int) (currentVolume / dvAudioDevice.getVolumeRateNumber());
                    int streamType = jsonObject.getInt("streamType");
                    dvAudioDevice.onRemoteVolumeChange(AudioUtil2.createVolumeProfile(streamType, currentVolume));
                }
            }
        } catch (JsonException | NumberFormatException e) {
            DmsdpLog.logError(TAG, "onVolumeDataReceived parse data exception :" + e.getMessage());
        }
    }


    /**
     * 本地系统音量改变，需要同步到其他设备
     *
     * @param dmsdpDevice device agent
     * @param remoteData  remote data of string type
     */
    private void dealLocalVolumeChange(InnerDMSDPDevice dmsdpDevice, String remoteData) {
        DmsdpLog.logInfo(TAG, "dealLocalVolumeChange: InnerDMSDPDevice=" + dmsdpDevice);
        // Sent with data type 12, the same type that onVolumeDataReceived handles as a volume
        // change.
        byte[] data = remoteData.getBytes(Charset.forName("UTF-8"));
        SessionManagerAgent.getInstance()
                .sendDeviceData(4, dmsdpDevice.deviceId, 12, data);
    }

    /**
     * get current volume profile
     *
     * @return volume profile
     */
    public VolumeProfile getCurrentVolumeProfile() {
        // Without an AudioManager, an empty profile is returned rather than null.
        VolumeProfile volumeProfile = new VolumeProfile();
        Object audioManager = CommonUtil.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (!(audioManager instanceof AudioManager)) {
            DmsdpLog.logWarning(TAG, "setVolumeProfile mAudioManager is" + audioManager);
            return volumeProfile;
        }
        // Scaling onto a 0 to 15 range applies only when isSupportAbsoluteVolume() is true; for
        // example, a local maximum of 30 and a volume of 10 would report 5. That check returns
        // false here, so raw volumes are reported.
        double multiple = 1.0;
        if (isSupportAbsoluteVolume()) {
            multiple = 15.0 / AudioUtil2
                    .getMaxVolume(DeviceManager2.getInstance().getLocalDevice().deviceType);
        }
        AudioManager mAudioManager = (AudioManager) audioManager;
        // Only the voice call and music streams are included; all other streams are absent from
        // the profile.
        volumeProfile.volumeTypeValues.put(AudioManager.STREAM_VOICE_CALL,
                (int) (mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * multiple));
        volumeProfile.volumeTypeValues.put(AudioManager.STREAM_MUSIC,
                (int) (multiple * mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
        return volumeProfile;
    }

    private void setVolumeProfile(VolumeProfile volumeProfile) {
        DmsdpLog.logDebug("AudioUtil", "setVolumeProfile Profile:" + volumeProfile);
        if (volumeProfile == null) {
            DmsdpLog.logDebug("AudioUtil", "setVolumeProfile Profile is null");
            return;
        }
        // Each stream in the profile is applied independently, in the map's iteration order.
        for (Map.Entry<Integer, Integer> tmp : volumeProfile.volumeTypeValues.entrySet()) {
            int mStreamType = tmp.getKey();
            int mVolumeValue = tmp.getValue();
            setVirtualVolume(mStreamType, mVolumeValue);
        }
    }

    /* 根据可信音响/手机音量 设置虚拟设备音量 */
    private void setVirtualVolume(int streamType, int volume) {
        Object audioManager = CommonUtil.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (!(audioManager instanceof AudioManager)) {
            DmsdpLog.logWarning("AudioUtil", "setVirtualVolume mAudioManager is" + audioManager);
            return;
        }
        AudioManager mAudioManager = (AudioManager) audioManager;
        // 静音
        if (volume == 0) {
            mAudioManager.setStreamVolume(streamType, 1, 0);
            mAudioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return;
        }
        // Non-zero values are passed through unchanged, since they are already in the local range
        // after rescaling in onVolumeDataReceived.
        mAudioManager.setStreamVolume(streamType, volume, AudioManager.FLAG_SHOW_UI);
    }

    public boolean isSupportAbsoluteVolume() {
        return false;
    }

    static class AudioVolumeManagerAgentHolder {
        private static final AudioVolumeManagerAgent INSTANCE = new AudioVolumeManagerAgent();

        private AudioVolumeManagerAgentHolder() {
        }

    }
}
