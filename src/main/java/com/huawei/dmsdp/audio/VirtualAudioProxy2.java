/*
 * Keeps one process-wide proxy that bridges distributed-audio sessions to local audio. Its
 * constructor registers a listener for device data category 4: focus events go to
 * AudioFocusManager2, and volume reports go to AudioVolumeManagerProxy. For intercom,
 * speakerSessions and micSessions are keyed by deviceId_serviceId. IntercomMicThread reads each
 * mic session into a bounded queue, AudioTrackThread plays that queue through audioTrack, and
 * IntercomSpeakerThread reads audioRecord and writes the chunk to every speaker session. The
 * threads stop on their running flags or on interrupt, and the close methods release the shared
 * recorder or track only once their session map is empty, holding the instance lock. Audio-effect
 * toggles are posted to a handler on its own thread.
 */
package com.huawei.dmsdp.audio;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.android.media.AudioEffectEx;
import com.huawei.android.media.AudioServiceEx;
import com.huawei.common.audio.AudioProfile;
import com.huawei.common.audio.AudioUtil2;
import com.huawei.common.audio.VolumeProfile;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.session.jni.parameter.SessionPara;
import com.huawei.dmsdp.session.jni.parameter.SessionRemoteBuffer;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VirtualAudioProxy
 *
 */
public final class VirtualAudioProxy2 {
    private static final String TAG = "P_VirAudioProxy";

    /**
     * Posted when setAudioEffect gets status false; the handler turns it into
     * setAudioEffectFlag(0).
     */
    private static final int EFFECT_ON = 0;

    /**
     * Posted when setAudioEffect gets status true; the handler turns it into
     * setAudioEffectFlag(1).
     */
    private static final int EFFECT_OFF = 1;

    /**
     * Property key under which ServiceInfo carries the audio profile JSON that setAudioEffect
     * reads.
     */
    private static final int AUDIO_PARAM_TYPE = 2102;

    /**
     * Set by setFocusState for the service indices of types 4 and 512; resetAudioFocus gives up
     * focus only when this and micFocus are both 0.
     */
    int speakerFocus = 0;

    /**
     * Set by setFocusState for every other protocol value.
     */
    int micFocus = 0;

    /**
     * 扬声器方向的会话，键为 设备ID_服务ID
     */
    Map<String, SessionPara> speakerSessions = new ConcurrentHashMap<>(3);

    /**
     * 麦克风方向的会话，键为 设备ID_服务ID
     */
    Map<String, SessionPara> micSessions = new ConcurrentHashMap<>(3);

    /**
     * Hand-off between IntercomMicThread and AudioTrackThread. With capacity 3, at most three
     * 3840-byte chunks wait, and offer drops any chunk that arrives while it is full.
     */
    ArrayBlockingQueue<SessionRemoteBuffer> audioTrackBuffers = new ArrayBlockingQueue<>(3);

    /**
     * The mic thread loop checks this flag on each pass; closeAudioTrack clears it before
     * interrupting the thread.
     */
    boolean micThreadRunning = false;

    /**
     * The speaker thread loop checks this flag; closeAudioRecord clears it.
     */
    boolean speakerThreadRunning = false;

    /**
     * The track thread loop checks this flag; closeAudioTrack clears it.
     */
    boolean trackThreadRunning = false;

    IntercomMicThread micThread = null;

    AudioTrackThread trackThread = null;

    IntercomSpeakerThread speakerThread = null;

    /**
     * Guarded by the instance lock in closeAudioRecord and writeSpeakerBuffers, so it is never
     * released in the middle of a read.
     */
    AudioRecord audioRecord = null;

    /**
     * Guarded by the instance lock in closeAudioTrack and AudioTrackThread, so it is never
     * released in the middle of a write.
     */
    AudioTrack audioTrack = null;

    /**
     * Runs effect changes on a dedicated HandlerThread, so setAudioEffect returns without waiting
     * for AudioEffectEx.
     */
    private VirtualAudioHandler audioHandler;

    private static VirtualAudioProxy2 instance;

    int pendingState = 0;

    int pendingFlags = 0;

    /**
     * Runs once because getInstance caches the object. It registers the data listener first, then
     * starts the handler thread that setAudioEffect needs.
     */
    private VirtualAudioProxy2() {
        DmsdpLog.logInfo(TAG, "startAudioModule enter");
        SessionManagerProxy.getInstance().registerDeviceDataListener(4, new IntDeviceDataListener() {
            @Override
            public void onDataReceived(String deviceId, int dataType, byte[] data) {
                DmsdpLog.logInfo(TAG, "startAudioModule: deviceId=" + Util.anonymizeData(deviceId) + " ,type=" + dataType);
                // Types -3, -2, -1, 1 and 5 are passed unchanged as focus events, type 12 carries
                // a volume report, and any other type is ignored.
                switch (dataType) {
                    case -3:
                    case -2:
                    case -1:
                    case 1:
                    case 5:
                        AudioFocusManager2.getInstance().handleAudioEvent(dataType);
                        break;
                    case 12: {
                        AudioVolumeManagerProxy volumeManager = AudioVolumeManagerProxy.getInstance();
                        // A volume report for a device the volume manager does not know is
                        // dropped.
                        AudioVolumeManagerProxy.DeviceProxy dvAudioDevice = volumeManager.devices.get(deviceId);
                        if (dvAudioDevice == null) {
                            DmsdpLog.logWarning("AudioVolumeManagerProxy", "onVolumeDataReceived: dvAudioDevice is null");
                            return;
                        }
                        try {
                            String volumeData = new String(data, Charset.forName("UTF-8"));
                            // Defaults used by the plain-integer branch: stream 3 and notify type
                            // 1, the latter replaced by 0 if the report is not ignored.
                            int notifyType = 1;
                            int streamType = 3;
                            int volume;
                            // Devices of type 15 send a bare number. For example, the payload "7"
                            // gives volume 7, which is stored as pending for stream 3. If the last
                            // local volume change was under 1000 ms ago, the method returns
                            // without notifying; otherwise it sends the profile with notifyType 0.
                            if (dvAudioDevice.deviceInfo.deviceType == 15) {
                                volume = Integer.parseInt(volumeData);
                                // The pending value is stored before the time check, so it is kept
                                // even when the notification is suppressed.
                                volumeManager.pendingVolumes.put(3, volume);
                                // 刚设置过音量时忽略回传的音量
                                if (System.currentTimeMillis() - volumeManager.lastVolumeChangeTime < 1000L) {
                                    DmsdpLog.logDebug("AudioVolumeManagerProxy", "onVolumeDataReceived ignore volumeIndex ");
                                    return;
                                }
                                notifyType = 0;
                            } else {
                                // Other devices send JSON. For example,
                                // {"currentVolume":5,"streamType":3} gives volume 5 on stream 3
                                // with notifyType 1; fastjson's getIntValue yields 0 for a missing
                                // key.
                                JSONObject jsonObject = JSON.parseObject(volumeData);
                                if (jsonObject == null) {
                                    DmsdpLog.logWarning("AudioVolumeManagerProxy", "onVolumeDataReceived jsonObject is null");
                                    return;
                                }
                                volume = jsonObject.getIntValue("currentVolume");
                                streamType = jsonObject.getIntValue("streamType");
                            }
                            VolumeProfile volumeProfile = AudioUtil2.createVolumeProfile(streamType, volume);
                            DmsdpLog.logDebug("AudioVolumeManagerProxy",
                                    "onVolumeDataReceived volumeProfile=" + volumeProfile);
                            dvAudioDevice.sendVolumeProfile(volumeProfile, notifyType);
                        } catch (JSONException | NumberFormatException e) {
                            DmsdpLog.logWarning("AudioVolumeManagerProxy", "onVolumeDataReceived: Exception=" + e.toString());
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        HandlerThread handlerThread = new HandlerThread(VirtualAudioHandler.class.getSimpleName());
        handlerThread.start();
        this.audioHandler = new VirtualAudioHandler(handlerThread.getLooper());
    }

    /**
     * 获取虚拟音频从设备代理实例
     *
     * @return 虚拟音频从设备代理实例
     */
    public synchronized static VirtualAudioProxy2 getInstance() {
        // Lazy creation under the class lock, so concurrent first callers share one instance and
        // one listener registration.
        if (instance == null) {
            instance = new VirtualAudioProxy2();
        }
        return instance;
    }

    /**
     * 断开音频服务
     *
     * @param dmsdpDeviceId     设备Id
     * @param serviceId         服务Id
     * @param protocolVersion   连接虚拟音频使用的协议版本
     * @param audioPlatformInfo 音频平台参数
     * @return 0-停止成功处理 其它-停止失败
     */
    public int stopAudioService(String dmsdpDeviceId, String serviceId, int protocolVersion,
            Map<String, Object> audioPlatformInfo) {
        DmsdpLog.logInfo(TAG, "stopAudioService, deviceId: " + DmsdpUtils.maskSensitive(dmsdpDeviceId)
                + ", serviceId: " + DmsdpUtils.maskSensitive(serviceId) + ", serviceType: " + protocolVersion);

        // The volume disconnect, and later the policy release, run only when the caller's protocol
        // equals the current protocol version.
        if (protocolVersion == DmsdpUtils.getProtocolVersion()) {
            AudioVolumeManagerProxy.getInstance().disconnect(dmsdpDeviceId);
        }

        // removeVirtualAudio is called with empty device and service ids. Its result decides
        // whether the stop broadcast is sent and whether the data session is closed.
        int ret = invokeAudioServiceMethod("removeVirtualAudio", "", "", protocolVersion, audioPlatformInfo);
        // Clears this protocol's focus flag first, so resetAudioFocus abandons focus only if the
        // other direction is already 0.
        setFocusState(protocolVersion, 0);
        resetAudioFocus();
        sendSpeakerBroadcast(protocolVersion, ret, 0);
        if (protocolVersion == DmsdpUtils.getProtocolVersion()) {
            VirtualAudioPolicyManager.SingletonHolder.getInstance().setAudioPolicy(false, null);
            AudioAppPolicy.getInstance().release();
        }

        // If the device is unknown to ProfileManager, the data session is left open and ret is
        // returned as is.
        InnerDMSDPDevice device = ProfileManager.getInstance().devices.get(dmsdpDeviceId);
        if (device == null) {
            DmsdpLog.logInfo(TAG, "device is null");
            return ret;
        }

        // The data session is closed only when removal succeeded, so a failed stop leaves the
        // session for a retry.
        if (ret == 0) {
            DmsdpLog.logInfo(TAG, "stop audio success. close data session, deviceId:"
                    + DmsdpUtils.maskSensitive(dmsdpDeviceId) + ", serviceId: " + DmsdpUtils.maskSensitive(serviceId));
            SessionManagerProxy.getInstance().closeDataSession(dmsdpDeviceId, serviceId);
        }

        return ret;
    }

    /**
     * 断开互联对讲的音频服务
     *
     * @param dmsdpDeviceId 设备Id
     * @param serviceId     服务Id
     * @param serviceType   服务类型 1048576-扬声器 其它-麦克风
     * @return 成功与失败
     */
    public int stopIntercomAudioService(String dmsdpDeviceId,
            String serviceId, int serviceType) {
        DmsdpLog.logInfo(TAG, "stopIntercomAudioService, deviceId: " + DmsdpUtils.maskSensitive(dmsdpDeviceId)
                + ", serviceId: " + DmsdpUtils.maskSensitive(serviceId) + ", serviceType: " + serviceType);
        // Same key format as the session maps, so it finds the entry stored for this device and
        // service pair.
        String speakerKey = dmsdpDeviceId + "_" + serviceId;
        SessionPara sessionPara;
        if (serviceType == 1048576) {
            sessionPara = speakerSessions.get(speakerKey);
        } else {
            sessionPara = micSessions.get(speakerKey);
        }
        // 关闭Session对话
        if (sessionPara != null) {
            // The control session is closed before the data session. On either failure the method
            // returns -1 and keeps the map entry, so a retry finds the session again.
            if (SessionManagerProxy.getInstance().closeControlSessionExt(sessionPara) != 0) {
                DmsdpLog.logInfo(TAG, "closeControlSession fail");
                return -1;
            }
            if (SessionManagerProxy.getInstance().closeDataSessionExt(sessionPara) != 0) {
                DmsdpLog.logInfo(TAG, "closeDataSession fail");
                return -1;
            }
        }

        // 关闭对应的音频资源
        if (serviceType == 1048576) {
            speakerSessions.remove(speakerKey);
            closeAudioRecord();
        } else {
            micSessions.remove(speakerKey);
            closeAudioTrack();
        }
        return 0;
    }

    /**
     * Sends a broadcast only when resultCode is 0 and the protocol is the service index of type 4.
     * It is addressed to one package; statusFlag 1 sends "start" and any other value sends "stop".
     */
    static void sendSpeakerBroadcast(int protocolVersion, int resultCode, int statusFlag) {
        if (resultCode == 0 && protocolVersion == DmsdpUtils.toServiceIndex(4)) {
            Intent intent = new Intent();
            intent.setAction("com.huawei.dmsdp.speakerbroadcast");
            intent.setPackage("com.huawei.iconnect");
            if (statusFlag == 1) {
                intent.putExtra("status", "start");
            } else {
                intent.putExtra("status", "stop");
            }
            DmsdpUtils.getContext().sendBroadcast(intent);
            if (statusFlag == 1) {
                DmsdpLog.logDebug(TAG, "send speaker start broadcast success");
            } else {
                DmsdpLog.logDebug(TAG, "send speaker stop broadcast success");
            }
        }
    }

    /**
     * Looks up the named method with the signature (String, String, int, Map) by reflection. A
     * missing method, access failure or exception thrown inside the call is logged and returns -1;
     * otherwise the boxed int result is returned.
     */
    static int invokeAudioServiceMethod(String methodName, String dmsdpDeviceId, String serviceId,
            int serviceType, Map<String, Object> audioPlatformInfo) {
        int result;
        try {
            AudioServiceEx audioServiceEx = AudioServiceEx.getInstance();
            Method audioServiceExMethod = audioServiceEx.getClass().
                    getDeclaredMethod(methodName, String.class, String.class, int.class, Map.class);
            result = (int) audioServiceExMethod.invoke(audioServiceEx, dmsdpDeviceId,
                    serviceId, serviceType, audioPlatformInfo);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            DmsdpLog.logError(TAG, e.getMessage());
            return -1;
        }
        return result;
    }

    /**
     * The flag value goes to whichever focus field the protocol selects; stopAudioService passes 0
     * to mark that direction idle.
     */
    final void setFocusState(int protocolVersion, int micFocusFlag) {
        // The service indices of types 4 and 512 track speaker focus; every other value tracks mic
        // focus.
        if (protocolVersion != DmsdpUtils.toServiceIndex(4) && protocolVersion != DmsdpUtils.toServiceIndex(512)) {
            micFocus = micFocusFlag;
        } else {
            speakerFocus = micFocusFlag;
        }
    }

    private void resetAudioFocus() {
        // The focus callback is unregistered before focus is abandoned, and only when both
        // directions are idle.
        if (speakerFocus == 0 && micFocus == 0) {
            DmsdpLog.logInfo(TAG, "resetAudioFocus...");
            AudioFocusManager2.getInstance().unregisterFocusCallback();
            AudioFocusManager2.getInstance().abandonAudioFocus();
        }
    }

    /**
     * 设置音效
     *
     * @param serviceInfo ServiceInfo
     * @param status      状态
     */
    public void setAudioEffect(ServiceInfo serviceInfo, boolean status) {
        // Only a String property counts; any other type is treated as absent and nothing changes.
        Object infoObject = serviceInfo.getProperty(AUDIO_PARAM_TYPE);
        String audioInfoJsonString = null;
        if (infoObject instanceof String) {
            audioInfoJsonString = (String) infoObject;
        }

        if (audioInfoJsonString == null) {
            DmsdpLog.logError(TAG, "setAudioEffect: audioInfoStr audio info json string is null");
            return;
        }

        DmsdpLog.logInfo(TAG, "setAudioEffect " + audioInfoJsonString);
        AudioProfile profile = JSON.parseObject(audioInfoJsonString, AudioProfile.class);

        if (profile == null) {
            DmsdpLog.logError(TAG, "setAudioEffect: profile audio info json string is null");
            return;
        }
        // 判断是否开启音效
        if (profile.getSoundEffect() == 1) {
            DmsdpLog.logDebug(TAG, "setAudioEffect: audio sound effect will be setted");
        } else {
            return;
        }
        if (audioHandler == null) {
            DmsdpLog.logError(TAG, "mVirtualAudioProxyHandler is null");
            return;
        }
        // The inversion is intended: status true posts EFFECT_OFF, which sets flag 1. The handler
        // thread processes the messages in the order they are posted.
        if (status) {
            audioHandler.sendEmptyMessage(EFFECT_OFF);
        } else {
            audioHandler.sendEmptyMessage(EFFECT_ON);
        }
    }

    /**
     * Returns 0 at once while any speaker session remains, so one session's stop does not cut off
     * another. It clears the flag before interrupting, so the thread loop ends even if it is
     * between checks. It returns 0 on every path.
     */
    private int closeAudioRecord() {
        DmsdpLog.logDebug(TAG, "closeAudioRecord");
        if (!speakerSessions.isEmpty()) {
            DmsdpLog.logDebug(TAG, "other audio record is running");
            return 0;
        }
        // 关闭扬声器方向的录音相关资源
        speakerThreadRunning = false;
        // The null check and reference reset let a repeated close skip the thread step.
        if (speakerThread != null && !speakerThread.isInterrupted()) {
            speakerThread.interrupt();
            speakerThread = null;
        }
        // Takes the same lock as writeSpeakerBuffers, so the recorder is stopped only between
        // reads.
        synchronized (this) {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }
        return 0;
    }

    /**
     * Returns 0 while any mic session remains. Otherwise it stops the reader thread, then the
     * player thread, then releases the track.
     */
    private int closeAudioTrack() {
        DmsdpLog.logDebug(TAG, "closeAudioTrack");
        if (!micSessions.isEmpty()) {
            DmsdpLog.logDebug(TAG, "other audio track is running");
            return 0;
        }
        // 关闭麦克风方向的放音相关资源
        micThreadRunning = false;
        if (micThread != null && !micThread.isInterrupted()) {
            micThread.interrupt();
            micThread = null;
            // The queue is cleared together with the reader, so a later track thread never plays
            // chunks left from an old session.
            audioTrackBuffers.clear();
        }
        trackThreadRunning = false;
        if (trackThread != null && !trackThread.isInterrupted()) {
            trackThread.interrupt();
            trackThread = null;
        }
        // Takes the same lock as AudioTrackThread's write, so the track is released only between
        // writes.
        synchronized (this) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
        return 0;
    }

    /**
     * Every 20 ms or so, pulls one 3840-byte chunk from each mic session into audioTrackBuffers.
     */
    final class IntercomMicThread extends Thread {
        public IntercomMicThread(String name) {
            super(name);
        }

        @Override
        public final void run() {
            DmsdpLog.logDebug(TAG, "IntercomMicThread start running");
            // Starting lastTime 20 ms back makes the first logged interval about 20, and nextTime
            // equals now, so the first tick fires at once.
            long lastTime = System.currentTimeMillis() - 20L;
            long nextTime = System.currentTimeMillis();
            while (micThreadRunning && !Thread.currentThread().isInterrupted()) {
                long currentTimeInMilli = System.currentTimeMillis();
                if (currentTimeInMilli >= nextTime) {
                    long deltaMilli = currentTimeInMilli - lastTime;
                    DmsdpLog.logDebug(TAG, "IntercomMicThread interval:" + deltaMilli);
                    lastTime = currentTimeInMilli;
                    readMicBuffers();
                    // Moves nextTime forward by 20 minus the overshoot. A 23 ms interval adds 17
                    // and an exact 20 ms interval adds 20, which keeps the average period near 20
                    // ms.
                    nextTime += 20L - (deltaMilli - 20L);
                }
                // 降低CPU频繁调度的频率
                try {
                    // The 3 ms nap bounds how late a tick can fire. An interrupt during the nap
                    // ends the loop, which is how closeAudioTrack stops the thread.
                    sleep(3);
                } catch (InterruptedException e) {
                    DmsdpLog.logError(TAG, "IntercomMicThread InterruptedException");
                    break;
                }
            }
        }

        /**
         * Allocates a new buffer for each session on each tick, because queued buffers are
         * consumed later by the track thread and cannot be reused. A failed read skips only that
         * session.
         */
        private void readMicBuffers() {
            for (Map.Entry<String, SessionPara> entry : micSessions.entrySet()) {
                SessionPara sessionPara = entry.getValue();
                byte[] audioTrackBuff = new byte[3840];
                SessionRemoteBuffer sessionRemoteBuffer = new SessionRemoteBuffer(0, 0, audioTrackBuff, 3840);
                int ret = SessionManagerProxy.getInstance().readStreamBuffer(sessionPara, sessionRemoteBuffer);
                if (ret != 0) {
                    DmsdpLog.logError(TAG, "readStreamBuffer" + " error:" + ret);
                    continue;
                }
                DmsdpLog.logDebug(TAG, "IntercomMicThread audioTrackBuff size:" + sessionRemoteBuffer.getData().length);
                if (!audioTrackBuffers.offer(sessionRemoteBuffer)) {
                    DmsdpLog.logError(TAG, "set audioTrackBuff is full");
                }
            }
        }
    }

    /**
     * Plays queued chunks through audioTrack as long as trackThreadRunning is set and the thread
     * is not interrupted.
     */
    final class AudioTrackThread extends Thread {
        public AudioTrackThread(String name) {
            super(name);
        }

        @Override
        public final void run() {
            DmsdpLog.logDebug(TAG, "AudioTrackThread start running");
            while (trackThreadRunning && !Thread.currentThread().isInterrupted()) {
                // With no data or no track, the loop goes straight to the next pass without
                // sleeping.
                if (audioTrackBuffers.isEmpty() || audioTrack == null) {
                    continue;
                }
                try {
                    SessionRemoteBuffer audioTrackBuff = audioTrackBuffers.take();
                    // Checks audioTrack again under the lock because closeAudioTrack may release
                    // it between the check above and this write. Each write is a fixed 3840 bytes.
                    synchronized (VirtualAudioProxy2.this) {
                        if (audioTrack != null) {
                            audioTrack.write(audioTrackBuff.getData(), 0, 3840);
                        }
                    }
                } catch (InterruptedException e) {
                    DmsdpLog.logError(TAG, "AudioTrackThread InterruptedException");
                    break;
                }
            }
        }
    }

    /**
     * Uses the same 20 ms timing and 3 ms nap as IntercomMicThread, but for the recording side.
     */
    final class IntercomSpeakerThread extends Thread {
        public IntercomSpeakerThread(String name) {
            super(name);
        }

        @Override
        public final void run() {
            DmsdpLog.logDebug(TAG, "IntercomSpeakerThread start running");
            long lastTime = System.currentTimeMillis() - 20L;
            long nextTime = System.currentTimeMillis();
            while (speakerThreadRunning && !Thread.currentThread().isInterrupted()) {
                long currentTimeInMilli = System.currentTimeMillis();
                if (currentTimeInMilli >= nextTime) {
                    long deltaMilli = currentTimeInMilli - lastTime;
                    DmsdpLog.logDebug(TAG, "IntercomSpeakerThread interval:" + deltaMilli);
                    lastTime = currentTimeInMilli;
                    writeSpeakerBuffers();
                    nextTime += 20L - (deltaMilli - 20L);
                }
                // 降低CPU频繁调度的频率
                try {
                    sleep(3);
                } catch (InterruptedException e) {
                    DmsdpLog.logError(TAG, "IntercomSpeakerThread InterruptedException");
                    break;
                }
            }
        }

        /**
         * Reads one 3840-byte chunk from audioRecord under the lock and returns early if the
         * recorder is gone. The same buffer object is then written to every speaker session, and
         * each failed write is logged without stopping the others.
         */
        private void writeSpeakerBuffers() {
            byte[] audioRecordBuff = new byte[3840];
            synchronized (VirtualAudioProxy2.this) {
                if (audioRecord == null) {
                    return;
                }
                audioRecord.read(audioRecordBuff, 0, 3840);
            }
            DmsdpLog.logDebug(TAG, "IntercomSpeakerThread " + "audioRecordBuff size:" + audioRecordBuff.length);
            SessionRemoteBuffer sessionRemoteBuffer = new SessionRemoteBuffer(3, 0, audioRecordBuff, 3840);
            for (Map.Entry<String, SessionPara> entry : speakerSessions.entrySet()) {
                SessionPara sessionPara = entry.getValue();
                int ret = SessionManagerProxy.getInstance().writeStreamBuffer(sessionPara, sessionRemoteBuffer);
                if (ret != 0) {
                    DmsdpLog.logError(TAG, "writeStreamBuffer error:" + ret);
                }
            }
        }
    }

    /**
     * Runs on the HandlerThread created in the constructor. EFFECT_ON sets flag 0 and EFFECT_OFF
     * sets flag 1; a return of 0 is logged as success and any other value as failure.
     */
    class VirtualAudioHandler extends Handler {
        public VirtualAudioHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EFFECT_ON:
                    int ret = AudioEffectEx.setAudioEffectFlag(0);
                    if (ret == 0) {
                        DmsdpLog.logDebug(TAG, "setAudioEffect: audio sound effect on is success");
                    } else {
                        DmsdpLog.logError(TAG, "setAudioEffect: audio sound effect on is fail");
                    }
                    break;
                case EFFECT_OFF:
                    ret = AudioEffectEx.setAudioEffectFlag(1);
                    if (ret == 0) {
                        DmsdpLog.logDebug(TAG, "setAudioEffect: audio sound effect off is success");
                    } else {
                        DmsdpLog.logError(TAG, "setAudioEffect: audio sound effect off is fail");
                    }
                    break;
                default:
                    DmsdpLog.logError(TAG, "unknown msg");
                    break;
            }
        }
    }
}
