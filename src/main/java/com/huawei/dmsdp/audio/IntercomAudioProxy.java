/*
 * Implements the intercom audio capability as a singleton that drives shared state in
 * VirtualAudioProxy2. start prepares the device service, then opens a control session and a data
 * session with a fixed 48000 Hz, 16-bit, 2-channel profile. For service type 1048576 it starts an
 * AudioRecord and a record thread; for any other type it starts an AudioTrack plus track and mic
 * threads. Sessions are recorded in speakerSessions or micSessions under the key
 * deviceId_serviceId. On success, other audio services are stopped; on failure, any session not
 * held in those maps is torn down and pre-disabled.
 */
package com.huawei.dmsdp.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.session.jni.parameter.SessionPara;
import com.huawei.dmsdp.session.jni.parameter.SessionRemoteProfile;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.Locale;
import java.util.Map;

/**
 * IntercomAudioProxy
 */
public final class IntercomAudioProxy implements DeviceCapability {

    /**
     * Created when the class loads and shared by every caller of getInstance.
     */
    private static IntercomAudioProxy mInstance = new IntercomAudioProxy();

    /**
     * getInstance
     *
     * @return IntercomAudioProxy
     */
    public static IntercomAudioProxy getInstance() {
        return mInstance;
    }

    /**
     * Returns 0 only on the onReady path. Null arguments return -1 without calling back; every
     * other failure calls onFailure once.
     */
    @Override
    public final int start(ServiceInfo serviceInfo, int attr, int channelType, Map map,
                           CapabilityCallback callback) {
        int result = -1;
        DmsdpLog.logDebug("DVIntercomAudioProxy", "startDeviceServiceByType: start intercom audio service");
        if (serviceInfo == null || callback == null) {
            return result;
        }
        final int preendResult = SessionManagerProxy.getInstance().prepareDeviceService(serviceInfo.deviceId,
            serviceInfo.serviceId, DmsdpUtils.toServiceIndex(serviceInfo.serviceType));
        DmsdpLog.logInfo("DVIntercomAudioProxy", "startDeviceServiceByType: DVIntercomAudio preEnableResult="
            + preendResult);
        if (preendResult != 0) {
            callback.onFailure();
            return -1;
        }

        final VirtualAudioProxy2 virtualAudioProxy = VirtualAudioProxy2.getInstance();
        String deviceId = serviceInfo.deviceId;
        String serviceId = serviceInfo.serviceId;
        int serviceType = serviceInfo.serviceType;
        DmsdpLog.logInfo("P_VirAudioProxy" , "startIntercomAudioService, deviceId: "
            + DmsdpUtils.maskSensitive(deviceId) + ", serviceId: "
            + DmsdpUtils.maskSensitive(serviceId) + ", serviceType: " + serviceType);
        int startResult;
        // Only one session per direction: type 1048576 checks speakerSessions, and every other
        // type checks micSessions. While a session exists in the matching map, start fails with
        // -1, even when the key is the same.
        boolean noActiveSession = serviceType == 1048576
            ? virtualAudioProxy.speakerSessions.size() <= 0
            : virtualAudioProxy.micSessions.size() <= 0;
        if (noActiveSession) {
            // The key joins the two ids with an underscore, e.g. device "A" and service "1" give
            // "A_1". The failure branch below rebuilds the same key.
            String sessionId = deviceId + "_" + serviceId;
            // If the key is already in either map, nothing is opened and start counts as a
            // success.
            if (virtualAudioProxy.speakerSessions.get(sessionId) == null
                && virtualAudioProxy.micSessions.get(sessionId) == null) {
                SessionPara sessionPara = new SessionPara(deviceId, serviceId, 0);
                // The control session, data session and audio parameters are set in this order.
                // The first nonzero result fails the start before the key enters a map, so the
                // failure branch then stops the service.
                if (SessionManagerProxy.getInstance().openControlSessionExt(sessionPara) != 0) {
                    DmsdpLog.logInfo("P_VirAudioProxy", "openControlSession fail");
                    startResult = -1;
                } else if (SessionManagerProxy.getInstance().openDataSessionExt(sessionPara) != 0) {
                    DmsdpLog.logInfo("P_VirAudioProxy", "openDataSession fail");
                    startResult = -1;
                } else {
                    // Direction 0 for type 1048576 and 1 for every other type, sent with 48000 Hz,
                    // 16 bits and 2 channels.
                    int channelDirection = serviceType == 1048576 ? 0 : 1;
                    SessionRemoteProfile profile = new SessionRemoteProfile(channelDirection, 48000, 16, 2);
                    if (SessionManagerProxy.getInstance().setAudioPara(sessionPara, profile) != 0) {
                        DmsdpLog.logInfo("P_VirAudioProxy", "setAudioPara fail");
                        startResult = -1;
                    } else {
                        if (serviceType == 1048576) {
                            // first connect speaker
                            virtualAudioProxy.speakerSessions.put(sessionId, sessionPara);
                            DmsdpLog.logInfo("P_VirAudioProxy", "openAudioRecord");
                            // A recorder that is already running is reused. Otherwise a new
                            // AudioRecord is made, the running flag is set, and the thread is
                            // created only if its field is null.
                            if (virtualAudioProxy.audioRecord != null && virtualAudioProxy.speakerThreadRunning) {
                                DmsdpLog.logInfo("P_VirAudioProxy", "audio record is running");
                            } else {
                                // The minimum buffer size is only stored in pendingState and
                                // logged; the recorder itself is given a fixed 3840-byte buffer.
                                virtualAudioProxy.pendingState = AudioRecord.getMinBufferSize(48000,
                                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                DmsdpLog.logInfo("P_VirAudioProxy",
                                    "audio record size:" + virtualAudioProxy.pendingState);

                                virtualAudioProxy.audioRecord = new AudioRecord(
                                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000,
                                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 3840);
                                virtualAudioProxy.audioRecord.startRecording();

                                // start audio record thread
                                virtualAudioProxy.speakerThreadRunning = true;
                                if (virtualAudioProxy.speakerThread == null) {
                                    virtualAudioProxy.speakerThread =
                                        virtualAudioProxy.new IntercomSpeakerThread("IntercomSpeakerThread");
                                    virtualAudioProxy.speakerThread.start();
                                    DmsdpLog.logInfo("P_VirAudioProxy", "start intercom speaker thread");
                                }
                                DmsdpLog.logInfo("P_VirAudioProxy", "openAudioRecord end");
                            }
                        } else {
                            // first connect mic
                            virtualAudioProxy.micSessions.put(sessionId, sessionPara);
                            DmsdpLog.logDebug("P_VirAudioProxy", "openAudioTrack");
                            if (virtualAudioProxy.audioTrack != null && virtualAudioProxy.micThreadRunning) {
                                DmsdpLog.logInfo("P_VirAudioProxy", "audio track is running");
                            } else {
                                // As on the record path, the minimum size goes only into
                                // pendingFlags; the track uses a fixed 3840-byte buffer.
                                virtualAudioProxy.pendingFlags = AudioTrack.getMinBufferSize(48000,
                                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                DmsdpLog.logInfo("P_VirAudioProxy",
                                    "audio track size:" + virtualAudioProxy.pendingFlags);
                                virtualAudioProxy.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                    48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                                    3840, 1);
                                virtualAudioProxy.audioTrack.play();

                                // start audio track thread
                                virtualAudioProxy.trackThreadRunning = true;
                                if (virtualAudioProxy.trackThread == null) {
                                    virtualAudioProxy.trackThread =
                                        virtualAudioProxy.new AudioTrackThread("AudioTrackThread");
                                    virtualAudioProxy.trackThread.start();
                                    DmsdpLog.logInfo("P_VirAudioProxy", "start audiotrack thread");
                                }

                                // start audio mic thread
                                virtualAudioProxy.micThreadRunning = true;
                                if (virtualAudioProxy.micThread == null) {
                                    virtualAudioProxy.micThread =
                                        virtualAudioProxy.new IntercomMicThread("IntercomMicThread");
                                    virtualAudioProxy.micThread.start();
                                    DmsdpLog.logInfo("P_VirAudioProxy", "start intercom mic thread");
                                }
                            }
                        }
                        startResult = 0;
                    }
                }
            } else {
                // The key is already held, so start succeeds without opening anything.
                DmsdpLog.logInfo("P_VirAudioProxy", "session is exist");
                startResult = 0;
            }
        } else {
            // A session of the same direction is already active, so this start fails.
            startResult = -1;
        }
        DmsdpLog.logInfo("DVIntercomAudioProxy", "startDeviceServiceByType: startIntercomAudioService="
            + startResult);
        if (startResult == 0) {
            DmsdpLog.logInfo("DVIntercomAudioProxy", "startDeviceServiceByType: audio callback success");
            DmsdpLog.logInfo("DVIntercomAudioProxy", String.format(Locale.ENGLISH,
                "startIntercomAudioService success, currentTime: %d", System.currentTimeMillis()));
            callback.onReady();
            ServiceController.InstanceHolder.getInstance().stopOtherAudioServices(serviceInfo);
            result = 0;
        } else {
            DmsdpLog.logDebug("DVIntercomAudioProxy", "startDeviceServiceByType: intercom audio callback fail");
            // A key still held by a running session belongs to that session and is left alone.
            String heldKey = serviceInfo.deviceId + "_" + serviceInfo.serviceId;
            // The cleanup runs only when neither map holds this key.
            if (virtualAudioProxy.speakerSessions.get(heldKey) == null
                && virtualAudioProxy.micSessions.get(heldKey) == null) {
                VirtualAudioProxy2.getInstance().stopIntercomAudioService(serviceInfo.deviceId,
                    serviceInfo.serviceId, serviceInfo.serviceType);
                SessionManagerProxy.getInstance().preDisableDeviceService(serviceInfo.deviceId,
                    serviceInfo.serviceId, 0);
            }
            callback.onFailure();
        }
        return result;
    }

    /**
     * On success, onReady runs before the device service is pre-disabled. On failure, only
     * onFailure is called and the service stays prepared.
     */
    @Override
    public final int stop(ServiceInfo serviceInfo, int attr, int channelType,
                          CapabilityCallback callback) {
        DmsdpLog.logDebug("DVIntercomAudioProxy", "stopIntercomAudioService");
        if (VirtualAudioProxy2.getInstance().stopIntercomAudioService(serviceInfo.deviceId,
            serviceInfo.serviceId, serviceInfo.serviceType) == 0) {
            DmsdpLog.logDebug("DVIntercomAudioProxy",
                "stopDeviceServiceByType: intercom audio callback success");
            callback.onReady();
            SessionManagerProxy.getInstance().preDisableDeviceService(serviceInfo.deviceId,
                serviceInfo.serviceId, 0);
            return 0;
        } else {
            DmsdpLog.logError("DVIntercomAudioProxy",
                "stopDeviceServiceByType: intercom audio callback fail");
            callback.onFailure();
            return -1;
        }
    }
}
