/*
 * Connects remote audio sessions to local Android audio through one process-wide instance. Speaker
 * data pushed into writeStreamBuffer goes to a per-session DVAudioTrack and is played either at
 * once or through a delayed AudioPlayer. readStreamBuffer pulls microphone samples from a
 * DVAudioRecord that it creates on first use. Sessions are set up first (setAudioParameter,
 * openAudioRecord), streaming calls follow, and closeAudioTrack or closeAudioRecord tear the state
 * down and restore default tracks or records. Streaming holds the read side of two static
 * read/write locks, while setup and teardown take the write side. Audio focus, communication mode,
 * Bluetooth SCO and voip state are changed from background threads, and focus, volume and policy
 * messages from the remote device arrive through a data listener registered at construction.
 */
package com.huawei.dmsdpdevice.audio.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.SystemClock;

import com.json.core.JsonException;
import com.json.core.JsonObject;
import com.json.core.JsonUtil;
import com.google.common.base.Stopwatch;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.format.AudioFormatSpec;
import com.huawei.dmsdpdevice.audio.dao.AudioDeviceCapability;
import com.huawei.dmsdpdevice.audio.dao.RecordPara;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamDataHeader;
import com.huawei.dmsdpdevice.audio.manage.audioplayer.AudioPlayer;
import com.huawei.dmsdpdevice.audio.manage.audioplayer.AudioPlayerManager;
import com.huawei.dmsdpdevice.audio.policy.DevicePolicy;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.DpmsUtil;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.controller.DMSDPCarAudioListenerReceiver;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.util.Util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Built only through getInstance, so the constructor's default tracks, the optional default record
 * and the device data listener are set up once per process.
 */
public class VirtualAudioProxy {
    private static final String LOG_TAG = "A_VirAudioProxy";
    static {
        // The native library loads when the class is initialized, before getInstance can build the
        // singleton; if the load fails, UnsatisfiedLinkError leaves the class unusable.
        DmsdpLog.logInfo(LOG_TAG, "load audiodevsdk");
        System.loadLibrary("audiodevsdk");
    }

    /**
     * Passed to DpmsUtil when a record starts and when it is closed, so permission usage is
     * reported around each recording.
     */
    private static final String MICROPHONE_PERMISSION = "android.permission.RECORD_AUDIO";

    private static final int NATIVE_SERVICETYPE_MIC = 2;

    private static final int NATIVE_SERVICETYPE_MODEMMIC = 9;

    private static final int NOT_SUPPORT_SOUND_EFFECT = 0;

    /**
     * Guards the microphone lifecycle. openAudioRecord, confirmAudioRecord and closeAudioRecord
     * take the write side, and readStreamBuffer holds the read side for a whole read, so a record
     * cannot be closed while a read is in progress.
     */
    private static ReentrantReadWriteLock micLock = new ReentrantReadWriteLock();

    /**
     * Delay in milliseconds before the first pause check scheduled by checkAudioFocus.
     */
    private static final long AUDIO_PAUSE_CHECK_DELAY = 30;

    /**
     * Interval in milliseconds between later pause checks, which repeat only while
     * UtilAgent.isFocusCheckEnabled() is true.
     */
    private static final long AUDIO_PAUSE_CHECK_PERIOD = 30;

    /**
     * Focus is abandoned once the last audio timestamp is older than this many milliseconds. For
     * example, last audio at t=1000 and a check at t=1260 gives 260 > 250, so focus is dropped.
     */
    private static final long AUDIO_PAUSE_LIMIT = 250;

    /**
     * The only action deviceChangeReceiver listens for; registerReceiver adds it to the filter.
     */
    private static final String ACTION_AUDIO_BECOMING_NOISY = "android.media.AUDIO_BECOMING_NOISY";

    /**
     * Serializes getCustomizedAudioAttributes so receiver queries run one at a time.
     */
    private static final Object GET_CUSTOMER = new Object();

    /**
     * Guards isMicSwitch, which is written on the mic lock path and read on the focus worker
     * thread.
     */
    private static final Object MIC_SWITCH_LOCK = new Object();

    /**
     * Guards isVoipModle, which is read and written both on the mic path and on the focus worker
     * thread.
     */
    private static final Object VOIP_MODLE_LOCK = new Object();

    private static VirtualAudioProxy instance;

    /**
     * Guards speaker state. writeStreamBuffer holds the read side so writes can run concurrently,
     * while setAudioParameter and closeAudioTrack take the write side and wait for in-flight
     * writes. getSpeakerLock exposes it to other classes.
     */
    private static ReentrantReadWriteLock speakerLock = new ReentrantReadWriteLock();

    /**
     * mic open request waiting for confirmation
     */
    private AudioRecordParam requestMic;

    /**
     * Updated on every speaker focus pass, and in the code here it is only written to logs.
     */
    private int lastContentType = 0;

    // 上一个音频设备类型
    private int lastAudioDeviceType = 0;

    /**
     * Time of the last noisy broadcast. Together with isRemove it opens a 2000 ms window in which
     * written speaker data is replaced by an empty array.
     */
    private long startTime;

    /**
     * True while setAudioMode has switched the device to MODE_IN_COMMUNICATION. writeStreamBuffer
     * passes it to isNeedDelay, so calls are never delayed on the wireless path.
     */
    private boolean isCalling = false;

    /**
     * Records whether the last wireless write had one of the usages that skip delay, so
     * isNeedDelay resets the delay players only when the usage switches between the two groups.
     */
    private boolean isTextToSpeeching = false;

    /**
     * Set by the noisy broadcast and cleared by the first write that arrives at least 2000 ms
     * later.
     */
    private boolean isRemove = false;

    /**
     * Tracks registration so unRegisterReceiver does not unregister a receiver that was never
     * registered.
     */
    private boolean isRegist = false;

    /**
     * Single thread for the periodic pause check; the scheduled task reschedules itself, so only
     * the first delay comes from checkAudioFocus.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * now is voip or not
     */
    private boolean isVoipModle = false;

    /**
     * Replaced as a whole, never merged, by setMultiPolicy, handleAudioPolicyEvent and release.
     * Each speaker write passes it to the player manager and uses it to choose a delayed player.
     */
    private JsonObject policyData = new JsonObject();

    /**
     * Player created with id 0 at construction and used for every write that isNeedDelay does not
     * divert.
     */
    private AudioPlayer defaultAudioPlayer = AudioPlayerManager.getInstance().createAudioPlayer(0);

    /**
     * save sessionId -> AudioRecord
     */
    private Map<Integer, DVAudioRecord> session2Record = new ConcurrentHashMap<>(3);

    /**
     * save sessionId -> RecordPara key is sessionId
     */
    private Map<Integer, RecordPara> session2RecordProfile = new ConcurrentHashMap<>(3);

    /**
     * virtual audio listeners
     */
    private List<AudioFormatSpec> virtualAudioListeners = new ArrayList<>();

    /**
     * mic switch
     */
    private boolean isMicSwitch = false;

    /**
     * Whether mic stream is AAudio stream.
     */
    private boolean isMicAAudio = false;

    /**
     * Whether speaker stream is AAudio stream.
     */
    private boolean isSpeakerAAudio = false;

    /**
     * Whether need abandon audio focus.
     */
    private boolean isAbandonAudioFocus = false;

    /**
     * Fixed in the constructor. When true, openAudioRecord only records a pending request and
     * waits for confirmAudioRecord.
     */
    private boolean isNeedRequest = false;
    /**
     * One worker with a five-slot queue and DiscardOldestPolicy. When five focus tasks are already
     * waiting, the oldest is dropped for the newest, so a burst of speaker writes never blocks on
     * focus or mode work.
     */
    private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<>(5),
        new ThreadPoolExecutor.DiscardOldestPolicy());

    private VirtualAudioProxy() {
        // Microphone confirmation is decided once here; changing the flag later has no effect on
        // this instance.
        if (UtilAgent.isMicConfirmRequired()) {
            isNeedRequest = true;
        }
        if (UtilAgent.isLowLatencyDevice()) {
            DVAudioTrack.enableLowLatencyFeature();
        }
        // A default record is made only when the device is not low latency, needs no mic
        // confirmation and has default records enabled; closeAudioRecord recreates it under the
        // same three conditions.
        if (!UtilAgent.isLowLatencyDevice() && !UtilAgent.isMicConfirmRequired() && !UtilAgent.isDefaultRecordDisabled()) {
            DVAudioRecord.createDefaultRecord(1);
        }
        DVAudioTrackManager.getInstance().createDefaultTracks();
        // The listener is registered last, after the default tracks and record exist, so incoming
        // focus and volume messages find them in place.
        startAudioModuleDataReceive();
    }

    /**
     * Returns null when no car audio receiver is registered. Otherwise only the first receiver in
     * the list is queried, because the loop breaks after one pass, and its answer, which may
     * itself be null, is returned.
     */
    public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] stream2Usage, int[] stream2ContentType,
        int customConfigVersion, Map<String, String> customSystemIds) {
        synchronized (GET_CUSTOMER) {
            List<DMSDPCarAudioListenerReceiver> carAudioListenerList = ReceiverManager.getInstance().getCarAudioReceivers();
            if (carAudioListenerList.isEmpty()) {
                return null;
            }

            CustomizedAudioAttributes attrs = null;
            for (DMSDPCarAudioListenerReceiver clientReceiver : carAudioListenerList) {
                attrs =
                        clientReceiver.queryCustomizedAudioAttributes(stream2Usage, stream2ContentType, customConfigVersion, customSystemIds);
                break;
            }
            DmsdpLog.logDebug(LOG_TAG, "getCustomizedAudioAttributes");
            return attrs;
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still build a single instance and run
     * the constructor's setup once.
     */
    public static synchronized VirtualAudioProxy getInstance() {
        if (instance == null) {
            instance = new VirtualAudioProxy();
        }
        return instance;
    }

    /**
     * 设置mic音频是否为aaudio流
     *
     * @param isMicAAudio mic流是否为aaudio
     */
    public void setMicAAudio(boolean isMicAAudio) {
        this.isMicAAudio = isMicAAudio;
    }

    /**
     * 返回mic音频是否为aaudio流
     *
     * @return mic流是否为aaudio
     */
    public boolean isMicAAudio() {
        // AAudio needs API 26 (O), so older devices report false whatever setMicAAudio stored.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            DmsdpLog.logInfo(LOG_TAG, "current version not support");
            return false;
        }
        return isMicAAudio;
    }

    /**
     * 设置speaker音频是否为aaudio流
     *
     * @param isSpeakerAAudio speaker流是否为aaudio
     */
    public void setSpeakerAAudio(boolean isSpeakerAAudio) {
        this.isSpeakerAAudio = isSpeakerAAudio;
    }

    public void setIsAbandonAudioFocus(boolean isAbandonAudioFocus) {
        this.isAbandonAudioFocus = isAbandonAudioFocus;
    }

    public boolean getIsAbandonAudioFocus() {
        return this.isAbandonAudioFocus;
    }

    /**
     * 返回speaker音频是否为aaudio流
     *
     * @return speaker流是否为aaudio
     */
    public boolean isSpeakerAAudio() {
        // Uses the same API 26 check as isMicAAudio; below O the stored flag is ignored.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            DmsdpLog.logInfo(LOG_TAG, "current version not support");
            return false;
        }
        return isSpeakerAAudio;
    }

    /**
     * set multi audio policy
     *
     * @param policyJsonString json string
     */
    public void setMultiPolicy(String policyJsonString) {
        // The parsed object replaces the previous policy completely; the next writeStreamBuffer
        // call uses it.
        policyData = JsonUtil.parse(policyJsonString);
    }

    /**
     * 检查audio focus
     */
    public void checkAudioFocus() {
        // With the newer focus handling in AudioFocusManager no polling starts, so focus is never
        // abandoned on a timeout from here.
        if (AudioFocusManager.getInstance().isSupportAudioFocus()) {
            DmsdpLog.logInfo(LOG_TAG, "support new audio focus, not need check audioFocus");
            return;
        }
        // The first run is after 30 ms, and each run reschedules itself every 30 ms while focus
        // checking stays enabled. A second call to checkAudioFocus starts another chain that runs
        // alongside the first.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (isNeedAbandonFocus()) {
                    DmsdpLog.logInfo(LOG_TAG, "abandon focus for audio pause");
                    AudioFocusManager audioFocusManager = AudioFocusManager.getInstance();
                    // Setting lastAts to 0 makes isNeedAbandonFocus false until new audio stamps a
                    // time, so one pause leads to a single abandon.
                    audioFocusManager.setLastAts(0);
                    if (!audioFocusManager.isPauseByVehicle()) {
                        // A held AUDIOFOCUS_GAIN is kept and any other focus type is abandoned,
                        // unless the vehicle paused playback. The current type is set to 0 in
                        // every case, so the next speaker or mic activity requests focus again.
                        if (audioFocusManager.getCurrentFocusType() != AudioManager.AUDIOFOCUS_GAIN) {
                            audioFocusManager.abandonAudioFocus();
                        }
                    }
                    audioFocusManager.setCurrentFocusType(0);
                }
                if (UtilAgent.isFocusCheckEnabled()) {
                    executor.schedule(this, AUDIO_PAUSE_CHECK_PERIOD, TimeUnit.MILLISECONDS);
                }
            }
        }, AUDIO_PAUSE_CHECK_DELAY, TimeUnit.MILLISECONDS);
    }

    public int getMinBufferSize(String serviceId, int sampleRateInHz, int channelConfig, int audioFormat) {
        // Only the exact id "speaker" is sized with AudioTrack; every other id, including
        // "speaker1", is sized with AudioRecord.
        if ("speaker".equals(serviceId)) {
            return AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        } else {
            return AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        }
    }

    /**
     * Always returns speaker1 and modemSpeaker; mic1 and modemMic are added only when hasMic() is
     * true, so the list holds two or four entries.
     */
    public List<AudioDeviceCapability> getAudioCapability() {
        List<AudioDeviceCapability> audioCapability = new ArrayList<>(3);
        AudioDeviceCapability speakerCapability =
                new AudioDeviceCapability("speaker1", 0, null, null, null);
        audioCapability.add(speakerCapability);
        AudioDeviceCapability voiceCall = new AudioDeviceCapability("modemSpeaker", 2, null,
                null, null);
        audioCapability.add(voiceCall);

        if (hasMic()) {
            AudioDeviceCapability micCapability =
                    new AudioDeviceCapability("mic1", 1, null, null, null);
            audioCapability.add(micCapability);
            AudioDeviceCapability modemMic =
                    new AudioDeviceCapability("modemMic", 3, null, null, null);
            audioCapability.add(modemMic);

        }
        return audioCapability;
    }

    public boolean hasMic() {
        return AudioUtil.hasMic();
    }

    public boolean hasSpeaker() {
        return AudioUtil.hasSpeaker();
    }

    /**
     * 设置Audio参数
     *
     * @param serviceId serviceId
     * @param sessionId sessionId
     * @param profile profile
     */
    public void setAudioParameter(String serviceId, int sessionId, Map<String, Integer> profile) {
        DmsdpLog.logInfo(LOG_TAG, "setAudioParameter start");
        // Registers the noisy-output receiver for the new session; closeAudioTrack unregisters it.
        registerReceiver();
        // Reset so that the first music write after new parameters makes setAudioLatency send the
        // device policy again, provided the routed device type is not 0.
        lastAudioDeviceType = 0;
        // A buffer thread for delayed playback is started only in the two modes where isNeedDelay
        // can return true.
        if (isWirelessHiCar() || isSuperDeskForCar()) {
            AudioPlayerManager.getInstance().createDefaultAudioBufferThread();
        }
        DVAudioTrackManager audioTrackManager = DVAudioTrackManager.getInstance();
        // The write lock waits for in-flight writeStreamBuffer calls, so no write sees a
        // half-updated profile.
        speakerLock.writeLock().lock();
        try {
            audioTrackManager.writeProfileData(sessionId, profile);
        } catch (UnsupportedOperationException | ClassCastException | IllegalArgumentException e) {
            DmsdpLog.logError(LOG_TAG, "catch setAudioParameter exception");
        } finally {
            speakerLock.writeLock().unlock();
            DmsdpLog.logInfo(LOG_TAG, "setAudioParameter end");
        }
        // Pre-heating runs after the write lock is released, so speaker writes can resume while
        // tracks warm up.
        audioTrackManager.preHeatingAudioTracks(serviceId, sessionId, profile);
    }

    /**
     * 拉流
     *
     * @param serviceId serviceId
     * @param sessionId sessionId
     * @param virtualStreamData virtualStreamData
     * @return write size
     */
    public int writeStreamBuffer(String serviceId, int sessionId, VirtualStreamData virtualStreamData) {
        speakerLock.readLock().lock();

        // Mute window after the output becomes noisy. For example, with the broadcast at t=0, a
        // write at t=1500 is emptied, and a write at t=2100 clears both fields and passes its data
        // through.
        if (isRemove) {
            long time = System.currentTimeMillis() - startTime;
            if (time < 2000) {
                virtualStreamData.setData(new byte[0]);
            } else {
                startTime = 0;
                isRemove = false;
            }
        }

        try {
            AudioPlayerManager.getInstance().multiAudioPolicyStreamTransfer(virtualStreamData, policyData);
            // May turn a ring stream into a notification stream before the track is looked up, so
            // the track is chosen by the corrected type.
            VirtualStreamDataHeader virtualStreamHeader = changeVirtualStreamDataHeader(serviceId,virtualStreamData);
            int type = virtualStreamHeader.getType();
            int usage = virtualStreamHeader.getUsage();
            DVAudioTrackManager audioTrackManager = DVAudioTrackManager.getInstance();
            DVAudioTrack audioTrack = audioTrackManager.createAudioTrack(serviceId,sessionId,type, usage);
            // No track for this session and stream means nothing is played and 0 is reported.
            if (audioTrack == null) {
                return 0;
            }

            // For business id 1 the track's own stream type replaces the header type, except when
            // the header type is 12.
            if (AudioFocusManager.getInstance().getBusinessId() == 1 && type != 12) {
                type = audioTrack.getStreamType();
            }
            // Focus, communication mode and latency policy are handed to the single worker thread,
            // so this write does not wait for them.
            onAudioPlay(audioTrack, serviceId, type, usage);


            AudioPlayer audioPlayer = defaultAudioPlayer;
            // On the delayed path a player is chosen from type, policy and data, the data is
            // prepared on it, and 0 is returned instead of a written size.
            if (isNeedDelay(isCalling, usage)) {
                audioPlayer = AudioPlayerManager.getInstance().getSuitableAudioPlayer(type, policyData, virtualStreamData);
                audioPlayer.prepare(virtualStreamData,  audioTrack,type);
                return 0;
            }

            // The direct path returns whatever the default player reports for this write.
            int writeRet = audioPlayer.play(virtualStreamData, audioTrack,type);

            return writeRet;
        } finally {
            speakerLock.readLock().unlock();
        }
    }

    /**
     * Sends a device policy only for business id 3 and STREAM_MUSIC, and only when the routed
     * output device type differs from the last one sent.
     */
    private void setAudioLatency(DVAudioTrack audioTrack, int streamType) {
        AudioFocusManager audioFocusManager = AudioFocusManager.getInstance();
        AudioDeviceInfo deviceInfo = audioTrack.getRoutedDevice();
        if (audioFocusManager == null || deviceInfo == null) {
            DmsdpLog.logError(LOG_TAG, " manager or audioinfo is null, not set Audio Latency");
            return;
        }
        // 只处理媒体流音频
        if (audioFocusManager.getBusinessId() == 3 && streamType == AudioManager.STREAM_MUSIC) {

            int audioType = deviceInfo.getType();
            // Repeated writes to the same device send nothing; a route change, for example from a
            // speaker to a headset type, sends one policy and stores the new type.
            if (audioType != lastAudioDeviceType) {
                DmsdpLog.logInfo(LOG_TAG, "SetAudioLatency audioType:" + audioType + " lastAudioDeviceType:" + lastAudioDeviceType);
                DevicePolicy.sendDevicePolicy(audioType);
                this.lastAudioDeviceType = audioType;
            }
        }
    }

    /**
     * 关闭AudioTrack
     *
     * @param sessionId sessionId
     */
    public void closeAudioTrack(int sessionId) {
        // Unregisters the noisy receiver while holding the write lock, so no write can start
        // during teardown.
        speakerLock.writeLock().lock();
        unRegisterReceiver();
        DmsdpLog.logInfo(LOG_TAG, "closeAudioTrack,sessionId is:" + UtilAgent.maskSensitive(String.valueOf(sessionId)));
        DVAudioTrackManager audioTrackManager = DVAudioTrackManager.getInstance();
        Map<Object, DVAudioTrack> audioTrack = audioTrackManager.getAudioTrackBySessionId(sessionId);
        // No try/finally protects this method, so this early exit releases the write lock itself.
        if (audioTrack == null) {
            speakerLock.writeLock().unlock();
            return;
        }
        // The session's tracks are closed, then the default tracks are rebuilt so later writes
        // still find default tracks.
        audioTrackManager.closeAudioTrack(sessionId);
        audioTrackManager.closeDefaultTracks();
        audioTrackManager.createDefaultTracks();
        // Focus is abandoned only if no tracks and no records remain, so an open microphone keeps
        // focus.
        resetAudioFocus();
        if (!virtualAudioListeners.isEmpty()) {
            for (AudioFormatSpec audioFormatSpecListener : virtualAudioListeners) {
            }
        }
        DmsdpLog.logInfo(LOG_TAG, "closeAudioTrack end");
        // Refreshes the last activity times and releases delayed players, so the next session
        // starts without buffered audio.
        AudioPlayerManager.getInstance().refreshLastActs();
        AudioPlayerManager.getInstance().releaseDelayAudioPlayers();
        speakerLock.writeLock().unlock();
    }

    /**
     * Clears the policy and the delayed players only; tracks, records and the noisy receiver are
     * left as they are.
     */
    public void release() {
        DmsdpLog.logInfo(LOG_TAG, "release start");
        policyData = new JsonObject();
        AudioPlayerManager.getInstance().releaseDelayAudioPlayers();
        DmsdpLog.logInfo(LOG_TAG, "release end");
    }

    /**
     * 注册音频监听器
     *
     * @param listener listen
     */
    public void registerVirtualAudioListener(AudioFormatSpec listener) {
        // The list accepts duplicates, and unregisterVirtualAudioListener removes only one
        // occurrence.
        virtualAudioListeners.add(listener);
    }

    /**
     * 反注册音频监听器
     *
     * @param listener listen
     */
    public void unregisterVirtualAudioListener(AudioFormatSpec listener) {
        virtualAudioListeners.remove(listener);
    }

    /**
     * 确认麦克风使用
     *
     * @param accepted if true, open record, else deny to open record.
     */
    public void confirmAudioRecord(boolean accepted) {
        // Settles the single pending mic request. Whether it is accepted or declined, requestMic
        // is cleared so readStreamBuffer stops returning 0 early. When it is declined, no profile
        // is stored, so later reads still return 0 because createAudioRecord finds no RecordPara.
        DmsdpLog.logInfo(LOG_TAG, "Confirm audio record " + accepted);
        micLock.writeLock().lock();
        try {
            if (requestMic == null) {
                DmsdpLog.logError(LOG_TAG, "There is no MIC requesting.");
                return;
            }

            if (accepted) {
                openAudioRecordImpl(requestMic.serviceId, requestMic.sessionId, requestMic.inputSource, requestMic.profiles);
            }

            requestMic = null;
        } finally {
            micLock.writeLock().unlock();
        }
    }

    /**
     * 打开麦克风
     *
     * @param serviceId serviceId
     * @param sessionId sessionId
     * @param inputSource inputSource
     * @param profile profile
     */
    public void openAudioRecord(String serviceId, int sessionId, int inputSource, Map<String, Integer> profile) {
        DmsdpLog.logInfo(LOG_TAG, "openAudioRecord start");
        micLock.writeLock().lock();
        try {
            // Only one request can be pending; a second open before confirmation replaces the
            // first request's parameters.
            if (isNeedRequest) {
                DmsdpLog.logInfo(LOG_TAG, "Need request mic when open record.");
                AudioRecordParam param = new AudioRecordParam();
                param.serviceId = serviceId;
                param.sessionId = sessionId;
                param.inputSource = inputSource;
                param.profiles = profile;
                requestMic = param;

                // Device update 204 is sent both when the open waits for confirmation and when it
                // completes at once.
                DeviceManager2.getInstance().notifyDevicesUpdate(204);
                return;
            }

            openAudioRecordImpl(serviceId, sessionId, inputSource, profile);
            DeviceManager2.getInstance().notifyDevicesUpdate(204);
        } finally {
            micLock.writeLock().unlock();
        }
    }

    /**
     * Turns on the mic switch and requests transient focus, stores the session profile, then
     * reuses or creates a DVAudioRecord and starts it. Creation and start times are measured with
     * a Stopwatch and logged.
     */
    private void openAudioRecordImpl(String serviceId, int sessionId, int inputSource, Map<String, Integer> profile) {
        setMicSwitch(true);
        requestAudioFocusForMic();

        RecordPara recordPara = new RecordPara(inputSource, profile);

        // The profile is stored before the record is created so that readStreamBuffer can build
        // the record later if creation is skipped or fails here.
        this.session2RecordProfile.put(sessionId, recordPara);

        Stopwatch stopwatch = Stopwatch.createUnstarted();
        stopwatch.start();
        DVAudioRecord audioRecord = session2Record.get(sessionId);
        // A record already mapped to this session is reused and started again without being
        // recreated.
        if (audioRecord == null) {
            // If another app still holds the mic, only a request-mic event is sent and no record
            // is made; the next readStreamBuffer call tries again through createAudioRecord.
            if (isAppRecording()) {
                DmsdpLog.logInfo(LOG_TAG, "openAudioRecord, send request mic event");
                ChannelManagerAgent.getInstance().sendRequestMicEvent();
                DmsdpLog.logInfo(LOG_TAG, "openAudioRecord end");
                return;
            } else {
                audioRecord = DVAudioRecord.createAudioRecord(serviceId, inputSource, profile);
            }
        }
        long createCost = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        stopwatch.reset().start();
        DmsdpLog.logInfo(LOG_TAG, "new Record cost:" + createCost);
        // A record that failed to initialize is not mapped, so reads will attempt creation again.
        if (audioRecord != null && audioRecord.isInit()) {
            DmsdpLog.logInfo(LOG_TAG, "openAudioRecord, put record in session,sessionId is:" + UtilAgent.maskSensitive(String.valueOf(sessionId)));
            session2Record.put(sessionId, audioRecord);
            audioRecord.startRecording();
            DpmsUtil.startUsingPermission(MICROPHONE_PERMISSION, DpmsUtil.getCallingAppInfo());
        }
        long startCost = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        stopwatch.reset();
        DmsdpLog.logInfo(LOG_TAG, "openAudioRecord end, start Record cost:" + startCost);
    }

    /**
     * Returns 0 while a mic confirmation is pending or while no usable record can be made.
     * Otherwise it reads into the caller's buffer and returns the record's read size. Every exit
     * releases the read lock itself.
     */
    public int readStreamBuffer(int sessionId, VirtualStreamData virtualStreamData) {
        micLock.readLock().lock();

        if (requestMic != null) {
            micLock.readLock().unlock();
            return 0;
        }

        // Focus is requested again when the current type is 0, for example after the pause check
        // reset it.
        if (isNeedRequestFocusForMic()) {
            requestAudioFocusForMic();
        }

        // Stamping the time on every read keeps the pause check from abandoning focus while the
        // mic is active.
        AudioFocusManager.getInstance().setLastAts(System.currentTimeMillis());
        DVAudioRecord audioRecord = session2Record.get(sessionId);
        checkAudioRecord(audioRecord, sessionId);
        // The record is read from the map again because checkAudioRecord may have closed and
        // removed it.
        audioRecord = session2Record.get(sessionId);

        // The record is created on first use from the stored profile; in voip mode
        // createAudioRecord forces VOICE_COMMUNICATION.
        if (audioRecord == null) {
            audioRecord = createAudioRecord(sessionId);
            long startTime = SystemClock.uptimeMillis();
            if (audioRecord == null || !audioRecord.isInit()) {
                DmsdpLog.logError(LOG_TAG, "audioRecord is null or state exception");
                micLock.readLock().unlock();
                return 0;
            }

            handleAudioRecord(sessionId, audioRecord);
            DmsdpLog.logInfo(LOG_TAG, "start Record cost:" + (SystemClock.uptimeMillis() - startTime));
        }

        // The read fills the caller's buffer from offset 0 for its full length, and the same array
        // is set back on the stream data.
        byte[] buffer = virtualStreamData.getData();
        int readSize = audioRecord.read(buffer, 0, buffer.length);
        virtualStreamData.setData(buffer);
        micLock.readLock().unlock();
        return readSize;
    }

    /**
     * Maps, starts and reports a record created from the read path, just as openAudioRecordImpl
     * does for one created on open.
     */
    private void handleAudioRecord(int sessionId, DVAudioRecord audioRecord) {
        DmsdpLog.logInfo(LOG_TAG, "readStreamBuffer, put record in session,sessionId is:" + UtilAgent.maskSensitive(String.valueOf(sessionId)));
        session2Record.put(sessionId, audioRecord);
        audioRecord.startRecording();
        DpmsUtil.startUsingPermission(MICROPHONE_PERMISSION, DpmsUtil.getCallingAppInfo());
    }

    /**
     * Only business id 1 checks for another app recording. It sends a request-mic event, then
     * polls up to five times 3 ms apart, about 15 ms at most, and returns the last state it saw;
     * other business ids return false at once.
     */
    private boolean isAppRecording() {
        int businessId = AudioFocusManager.getInstance().getBusinessId();
        if (businessId != 1) {
            return false;
        }

        ChannelManagerAgent.getInstance().sendRequestMicEvent();
        boolean isAppRecording = AudioFocusManager.getInstance().isAppRecording();
        int retryTime = 0;
        while (isAppRecording && retryTime < 5) {
            try {
                Thread.sleep(3);
            } catch (InterruptedException ignored) {
                DmsdpLog.logError(LOG_TAG, "sleep catch InterruptedException");
            }
            isAppRecording = AudioFocusManager.getInstance().isAppRecording();
            retryTime++;
        }
        return isAppRecording;
    }

    /**
     * 在voip模式下录音需使用VOICE_COMMUNICATION，否则释放录音以便重新创建
     * 
     * @param audioRecord audioRecord
     * @param sessionId sessionId
     */
    private void checkAudioRecord(DVAudioRecord audioRecord, int sessionId) {
        // Outside voip mode, or with no record, nothing changes.
        if (!getVoipModle() || audioRecord == null) {
            return;
        }
        // A record whose source is not the configured VOICE_COMMUNICATION source is closed and
        // removed, and the next read recreates it with the right source.
        if (audioRecord.getAudioSource() != DVAudioRecord.getUserConfigAudioSource(AudioSource.VOICE_COMMUNICATION)) {
            DmsdpLog.logInfo(LOG_TAG, "now is voip, but record input source is not VOICE_COMMUNICATION, recreate after release.");
            audioRecord.closeAudioRecord();
            session2Record.remove(sessionId);
        }
    }

    /**
     * Returns null when another app holds the mic or when no profile is stored for the session. In
     * voip mode the stored input source is replaced by VOICE_COMMUNICATION.
     */
    private DVAudioRecord createAudioRecord(int sessionId) {
        if (isAppRecording()) {
            DmsdpLog.logInfo(LOG_TAG, "other app recording,mic has not release");
            return null;
        } else {
            DmsdpLog.logInfo(LOG_TAG, "mic has release");
        }
        RecordPara recordPara = session2RecordProfile.get(sessionId);
        if (recordPara == null) {
            DmsdpLog.logError(LOG_TAG, "createAudioRecord, recordPara is null");
            return null;
        }
        Map<String, Integer> profile = recordPara.getProfile();
        int inputSource = recordPara.getInputSource();
        if (getVoipModle()) {
            DmsdpLog.logInfo(LOG_TAG, "createAudioRecord is voip and set input source VOICE_COMMUNICATION.");
            inputSource = AudioSource.VOICE_COMMUNICATION;
        }
        return DVAudioRecord.createAudioRecord(inputSource, profile);
    }

    /**
     * 关闭麦克风
     *
     * @param sessionId sessionId
     */
    public void closeAudioRecord(int sessionId) {
        // Clears any pending request, the mic switch and voip mode before looking up the record,
        // so these reset even when the session has no record.
        micLock.writeLock().lock();
        DmsdpLog.logInfo(LOG_TAG, "closeAudioRecord,sessionId is:" + UtilAgent.maskSensitive(String.valueOf(sessionId)));

        requestMic = null;
        setMicSwitch(false);
        // Leaving voip sends status 215 and turns off the voip feature on low-latency devices.
        if (getVoipModle()) {
            DeviceManager2.getInstance().notifyVoipStatus(215);
            setVoipModle(false);
            if(UtilAgent.isLowLatencyDevice()) {
                AudioHistenVoip.enableHistenVoip(false);
            }
        }
        // Switching to MODE_NORMAL also stops Bluetooth SCO if it is active.
        setAudioMode(AudioManager.MODE_NORMAL);
        DVAudioRecord audioRecord = session2Record.get(sessionId);
        if (audioRecord == null) {
            DmsdpLog.logError(LOG_TAG, "closeAudioRecord,audioRecord is null");
            micLock.writeLock().unlock();
            return;
        }
        if (audioRecord.isInit()) {
            audioRecord.closeAudioRecord();
            DpmsUtil.stopUsingPermission(MICROPHONE_PERMISSION, DpmsUtil.getCallingAppInfo());
        }
        session2Record.remove(sessionId);
        // The default record is rebuilt under the same three conditions used in the constructor.
        if (!UtilAgent.isLowLatencyDevice() && !UtilAgent.isMicConfirmRequired() && !UtilAgent.isDefaultRecordDisabled()) {
            DVAudioRecord.createDefaultRecord(1);
        }
        resetAudioFocus();
        // The stored profile is removed after the record, so a racing read cannot lazily recreate
        // the record for this session.
        session2RecordProfile.remove(sessionId);
        ChannelManagerAgent.getInstance().sendReleaseMicEvent();
        DmsdpLog.logInfo(LOG_TAG, "closeAudioRecord end");
        micLock.writeLock().unlock();
        // Device update 205 is sent after the lock is released.
        DeviceManager2.getInstance().notifyDevicesUpdate(205);
    }

    /**
     * Silently returns without a context or AudioManager. Entering MODE_IN_COMMUNICATION first
     * needs SCO to be on when A2DP is on; other modes stop SCO first.
     */
    private void setAudioMode(int newAudioMode) {
        Context context = UtilAgent.getContext();
        if (context == null) {
            return;
        }
        Object systemService = context.getSystemService(Context.AUDIO_SERVICE);
        if (systemService == null) {
            DmsdpLog.logError(LOG_TAG, "systemService is NULL");
            return;
        }
        if (!(systemService instanceof AudioManager)) {
            DmsdpLog.logError(LOG_TAG, "systemService is not of type AudioManager");
            return;
        }
        AudioManager audioManager = (AudioManager) systemService;
        if (newAudioMode == AudioManager.MODE_IN_COMMUNICATION) {
            // When SCO was just started the mode is not set yet; onAudioPlay calls this again on
            // each voice-call write, so a later write sets the mode once SCO is on.
            if (!startBluetoothSco(audioManager)) {
                DmsdpLog.logInfo(LOG_TAG, "bluetooth is connected, but bluetooth sco off");
                return;
            }
        } else {
            stopBluetoothSco(audioManager);
        }
        int oldAudioMode = audioManager.getMode();
        // isCalling and the delayed players change only on an actual mode change, so repeated
        // calls with the same mode leave playback untouched.
        if (oldAudioMode != newAudioMode) {
            audioManager.setMode(newAudioMode);
            if (newAudioMode == AudioManager.MODE_IN_COMMUNICATION) {
                isCalling = true;
                AudioPlayerManager.getInstance().resetDelayAudioPlayers();
            } else {
                isCalling = false;
                AudioPlayerManager.getInstance().resetDelayAudioPlayers();
            }

            DmsdpLog.logDebug(LOG_TAG, "setAudioMode" + " oldAudioMode:" + oldAudioMode + ", newAudioMode:" + newAudioMode);
        }
    }

    /**
     * Returns true when the mode may be set now. It returns false only after starting SCO because
     * A2DP was on and SCO was off.
     */
    private boolean startBluetoothSco(AudioManager audioManager) {
        if (audioManager == null) {
            return true;
        }

        if (audioManager.isBluetoothA2dpOn() && !audioManager.isBluetoothScoOn()) {
            DmsdpLog.logInfo(LOG_TAG, "start bluetooth sco channel");
            audioManager.startBluetoothSco();
            return false;
        }
        return true;
    }

    private void stopBluetoothSco(AudioManager audioManager) {
        if (audioManager == null) {
            return;
        }

        if (audioManager.isBluetoothA2dpOn() && audioManager.isBluetoothScoOn()) {
            DmsdpLog.logInfo(LOG_TAG, "stop bluetooth sco channel");
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * A ring stream becomes a notification stream unless its usage maps to content type 2. For
     * example, usage 32 (binary 100000) gives bit 6, then mask 4, then type 2, so it stays ring,
     * while usage 34 adds bit 2 and mask 1, takes type 0, and becomes a notification.
     */
    private VirtualStreamDataHeader changeVirtualStreamDataHeader(String serviceId,VirtualStreamData virtualStreamData) {
        VirtualStreamDataHeader streamDataHeader = virtualStreamData.getHead();
        int type = streamDataHeader.getType();
        int usage = streamDataHeader.getUsage();
        if (type == AudioManager.STREAM_RING) {
            if (getContentTypeByUsage(usage) != 2) {
                type = AudioManager.STREAM_NOTIFICATION;
            }
        }
        streamDataHeader.setType(type);
        streamDataHeader.setUsage(usage);

        return streamDataHeader;
    }

    /**
     * Acts only when no track and no record remain. It clears the time stamp and focus type, then
     * abandons focus unless the vehicle paused playback or the newer focus handling is in use.
     */
    private void resetAudioFocus() {
        if (DVAudioTrackManager.getInstance().getAudioTracks().size() != 0 || session2Record.size() != 0) {
            return;
        }
        DmsdpLog.logInfo(LOG_TAG, "abandon focus for disconnection or disable audio");
        AudioFocusManager.getInstance().setLastAts(0); // 超时或停止音频时，将最后时间置0
        AudioFocusManager.getInstance().setCurrentFocusType(0);
        AudioFocusManager audioFocusManager = AudioFocusManager.getInstance();
        if (!audioFocusManager.isPauseByVehicle() && !AudioFocusManager.getInstance().isSupportAudioFocus()) {
            audioFocusManager.abandonAudioFocus();
        }
    }

    /**
     * Turns a usage bit field into a content type in two steps: each set bit is mapped to a mask
     * bit, then the combined mask is ranked.
     */
    private int getContentTypeByUsage(int usage) {
        String usageBinaryString = Integer.toBinaryString(usage);
        int usageMask = getMixedUsage(usageBinaryString);
        return getContentType(usageMask);
    }

    /**
     * For character i, position = length - i gives the bit's 1-based index from the least
     * significant bit. For example, "100010" sets positions 6 and 2, giving masks 4 and 1, so
     * mixedUsage is 5.
     */
    private int getMixedUsage(String usageBinaryString) {
        int mixedUsage = 0;
        int length = usageBinaryString.length();
        for (int i = 0; i < length; i++) {
            int position = length - i;
            try {
                int binaryIntValue = Integer.parseInt(String.valueOf(usageBinaryString.charAt(i)));
                if (binaryIntValue == 1) {
                    mixedUsage |= getUsageMask(position);
                }
            } catch (NumberFormatException e) {
                DmsdpLog.logError(LOG_TAG, "usageMasks is not integer.");
            }
        }
        return mixedUsage;
    }

    /**
     * Requests transient focus on STREAM_MUSIC unless the newer focus handling is in use or focus
     * is set to be ignored; the current type is stored only when the request returns 1.
     */
    private void requestAudioFocusForMic() {
        if (!AudioFocusManager.getInstance().isSupportAudioFocus()
                && !AudioFocusManager.getInstance().isNeedIgnoreFocus()) {
            int result = AudioFocusManager.getInstance().requestAudioFocus(AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            DmsdpLog.logInfo(LOG_TAG, "requestAudioFocusForMic," + "getCurrentFocusType is:"
                    + AudioFocusManager.getInstance().getCurrentFocusType());
            if (result == 1) {
                AudioFocusManager.getInstance().setCurrentFocusType(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            DmsdpLog.logInfo(LOG_TAG, "requestAudioFocusForMic, result is:" + result);
        }
    }

    /**
     * Requests focus only when the focus type derived from the usage is not NONE and differs from
     * the one held, so repeated writes of the same kind do not request again. lastContentType is
     * updated even when no request is made.
     */
    private void requestAudioFocusForSpeaker(int streamType, int usage) {
        if (AudioFocusManager.getInstance().isSupportAudioFocus()) {
            return;
        }
        int contentType = getContentTypeByUsage(usage);
        if (isNeedRequestFocusForSpeaker(contentType) && !AudioFocusManager.getInstance().isNeedIgnoreFocus()) {
            int focusType = getAudioFocusTypeByContentType(contentType);
            DmsdpLog.logInfo(LOG_TAG, "requestAudioFocusForSpeaker," + "getCurrentFocusType is:" + AudioFocusManager.getInstance()
                    .getCurrentFocusType() + ",usage is:" + usage + ",contentType is:" + contentType + ",lastContentType is:" + lastContentType
                    + "focusType is:" + focusType);
            // request focus
            int result = AudioFocusManager.getInstance().requestAudioFocus(streamType, focusType);
            if (result == 1) {
                AudioFocusManager.getInstance().setCurrentFocusType(focusType);
            }
        }
        lastContentType = contentType;
    }

    /**
     * For example, content type 3 maps to AUDIOFOCUS_GAIN; if GAIN is already held the result is
     * false, and if a transient type is held it is true.
     */
    private boolean isNeedRequestFocusForSpeaker(int contentType) {
        if (AudioFocusManager.getInstance().isSupportAudioFocus()) {
            return false;
        }
        int focusType = getAudioFocusTypeByContentType(contentType);
        DmsdpLog.logDebug(LOG_TAG, "isNeedRequestFocusForSpeaker,contentType is:" + contentType + ",lastContentType is:" + lastContentType
                + "focusType is:" + focusType);
        if (focusType == AudioManager.AUDIOFOCUS_NONE) {
            return false;
        } else {
            return AudioFocusManager.getInstance().getCurrentFocusType() != focusType;
        }
    }

    /**
     * True only when no focus type is recorded, which is the state after a reset or an abandon.
     */
    private boolean isNeedRequestFocusForMic() {
        if (AudioFocusManager.getInstance().isSupportAudioFocus()) {
            return false;
        }
        return AudioFocusManager.getInstance().getCurrentFocusType() == 0;
    }

    /**
     * True only when focus is held, the last audio time is not 0, and more than 250 ms have passed
     * since it; always false with the newer focus handling.
     */
    private static boolean isNeedAbandonFocus() {
        if (AudioFocusManager.getInstance().isSupportAudioFocus()) {
            return false;
        }

        boolean haveFocus = (AudioFocusManager.getInstance().getCurrentFocusType() != 0);
        long lastAts = AudioFocusManager.getInstance().getLastAts();
        long now = System.currentTimeMillis();
        boolean longtime = (lastAts != 0 && (now - lastAts) > AUDIO_PAUSE_LIMIT);
        return (haveFocus && longtime);
    }

    /**
     * 设置mic 开关
     * 
     * @param status 开关状态
     */
    private void setMicSwitch(boolean status) {
        synchronized (MIC_SWITCH_LOCK) {
            isMicSwitch = status;
        }
    }

    private boolean getMicSwitch() {
        synchronized (MIC_SWITCH_LOCK) {
            return isMicSwitch;
        }
    }

    private void setVoipModle(boolean status) {
        synchronized (VOIP_MODLE_LOCK) {
            isVoipModle = status;
        }
    }

    private boolean getVoipModle() {
        synchronized (VOIP_MODLE_LOCK) {
            return isVoipModle;
        }
    }

    private boolean isWirelessHiCar() {
        boolean isHiCarBusiness = AudioFocusManager.getInstance().getBusinessId() == 1;
        boolean isHiCarChannel = AudioFocusManager.getInstance().getChannelType() == 4;
        return isHiCarBusiness && isHiCarChannel;
    }

    private boolean isSuperDeskForCar() {
        int deviceType = LocalInfoCollector.Holder.getInstance().localDevice.deviceType;
        return AudioFocusManager.getInstance().getBusinessId() == 10 && deviceType == 4;
    }

    /**
     * isSuperDeskForCar always delays. On the wireless path an active call never delays, usages
     * 65536, 4, 4096 and 0 play directly, and every other usage is delayed. The delay players are
     * reset once each time the usage moves between those two groups. Every other mode plays
     * directly.
     */
    private boolean isNeedDelay(boolean isCalling, int usage) {
        if (isSuperDeskForCar()) {
            return true;
        }

        if (isWirelessHiCar()) {
            if (isCalling) {
                return false;
            }
            if (usage == 65536 || usage == 4
                    || usage == 4096 || usage == 0) {
                if (!isTextToSpeeching) {
                    AudioPlayerManager.getInstance().resetDelayAudioPlayers();
                    isTextToSpeeching = true;
                }
                return false;
            } else {
                if (isTextToSpeeching) {
                    isTextToSpeeching = false;
                    AudioPlayerManager.getInstance().resetDelayAudioPlayers();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the single worker thread, so focus requests, mode changes and latency policy follow
     * the order of writes, except for tasks dropped when the queue is full.
     */
    private void onAudioPlay(DVAudioTrack audioTrack, String serviceId, int streamType, int usage) {
        threadPool.execute(() -> {
            requestAudioFocusForSpeaker(streamType, usage);
            if (usage != 0) {
                // A usage of 0 does not refresh the time stamp, so such writes alone let the pause
                // check abandon focus.
                AudioFocusManager.getInstance().setLastAts(System.currentTimeMillis()); // 更新音频时间戳
            }

            // A voice-call stream while the mic is open switches to communication mode, and the
            // speaker1 service also enters voip mode.
            if (streamType == AudioManager.STREAM_VOICE_CALL && getMicSwitch()) {
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
                // The voip flag makes status 214 go out once per voip period; closeAudioRecord
                // clears the flag and sends 215.
                if (serviceId.equals("speaker1") && !getVoipModle()) {
                    DeviceManager2.getInstance().notifyVoipStatus(214);
                    setVoipModle(true);
                    if (UtilAgent.isLowLatencyDevice()) {
                        AudioHistenVoip.enableHistenVoip(true);
                    }
                }
            }
            if (audioTrack != null) {
                setAudioLatency(audioTrack, streamType);
            }
        });
    }

    /**
     * Whether the device supports sound effect.
     *
     * @return true if supported
     */
    public boolean isSupportSoundEffect() {
        // True for low-latency or sound-effect devices and false for all others; both results are
        // logged at error level.
        if (UtilAgent.isLowLatencyDevice() || UtilAgent.isSoundEffectDevice()) {
            DmsdpLog.logError(LOG_TAG, "isSupportSoundEffect: the device is tv or pad");
            return true;
        }
        DmsdpLog.logError(LOG_TAG, "isSupportSoundEffect: the device is others");
        return false;
    }

    public static ReentrantReadWriteLock getSpeakerLock() {
        return speakerLock;
    }

    /**
     * Listens on data channel 4 and dispatches by message type: 11–13 go to volume handling, 1–5
     * to audio focus, 14 to split-stream focus, 15 replaces the policy, and 57 abandons focus.
     * Other types are ignored.
     */
    private void startAudioModuleDataReceive() {
        DmsdpLog.logInfo(LOG_TAG, "startAudioModule enter");
        SessionManagerAgent.getInstance().registerDeviceDataListener(4, new IntDeviceDataListener() {
            @Override
            public void onDataReceived(String deviceId, int type, byte[] data) {
                DmsdpLog.logInfo(LOG_TAG, "startAudioModule: deviceId=" + Util.anonymizeData(deviceId) + " ,type=" + type);
                switch (type) {
                    case 11:
                    case 12:
                    case 13:
                        AudioVolumeManagerAgent.getInstance().onVolumeDataReceived(deviceId, type, data);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        AudioFocusManager.getInstance().audioFocusReceiver(type, data);
                        break;
                    case 14:
                        AudioFocusManager.getInstance().audioSplitStreamFocusReceiver(data);
                        break;
                    case 15:
                        handleAudioPolicyEvent(data);
                        break;
                    case 57:
                        DmsdpLog.logInfo(LOG_TAG, "abandon audio focus ret=" + AudioFocusManager.getInstance().abandonAudioFocus());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Decodes the bytes as UTF-8 JSON; if parsing fails the previous policy stays in effect.
     */
    private void handleAudioPolicyEvent(byte[] data) {
        try {
            policyData = JsonUtil.parse(new String(data, Charset.forName("UTF-8")));
            DmsdpLog.logInfo(LOG_TAG, "multiPolicy data=" + new String(data, Charset.forName("UTF-8")));
        } catch (JsonException jsException) {
            DmsdpLog.logError(LOG_TAG, "AUDIO_POLICY_EVENT parse json object failed");
        }
    }

    /**
     * Registers on every setAudioParameter call and sets isRegist before registering.
     */
    private void registerReceiver() {
        isRegist = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_AUDIO_BECOMING_NOISY);
        UtilAgent.getContext().registerReceiver(deviceChangeReceiver, filter);
    }

    /**
     * Unregisters only when registration was recorded, then clears the flag so a second close does
     * nothing.
     */
    private void unRegisterReceiver() {
        if (deviceChangeReceiver != null && isRegist) {
            UtilAgent.getContext().unregisterReceiver(deviceChangeReceiver);
            isRegist = false;
        }
    }

    /**
     * Starts the 2000 ms mute window on the first noisy broadcast; more broadcasts during the
     * window do not extend it because isRemove is already set.
     */
    private BroadcastReceiver deviceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_AUDIO_BECOMING_NOISY.equals(action) && !isRemove) {
                DmsdpLog.logInfo(LOG_TAG, "onReceive");
                isRemove = true;
                startTime = System.currentTimeMillis();
            }
        }
    };


    /**
     * Content type 3 gives AUDIOFOCUS_GAIN, 5 gives GAIN_TRANSIENT_MAY_DUCK, and 6 gives NONE, so
     * no request is made; any other type gives GAIN_TRANSIENT.
     */
    private int getAudioFocusTypeByContentType(int contentType) {
        int focusType;
        switch (contentType) {
            case 3:
                focusType = AudioManager.AUDIOFOCUS_GAIN;
                break;
            case 5:
                focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                break;
            case 6:
                focusType = AudioManager.AUDIOFOCUS_NONE;
                break;
            default:
                focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                break;
        }
        return focusType;
    }

    /**
     * Checks mask bits in fixed priority (1, 4, 0x20, 0x10, 2, 8), so the first match wins. For
     * example, mask 9 (bits 1 and 8) gives 0, not 3; a mask with none of these bits, such as 64
     * alone or 0, gives 6.
     */
    private int getContentType(int usageMask) {
        if ((usageMask & 1) != 0) {
            return 0;
        } else if ((usageMask & 4) != 0) {
            return 2;
        } else if ((usageMask & 0x20) != 0) {
            return 5;
        } else if ((usageMask & 0x10) != 0) {
            return 4;
        } else if ((usageMask & 2) != 0) {
            return 1;
        } else if ((usageMask & 8) != 0) {
            return 3;
        } else {
            return 6;
        }
    }

    /**
     * Positions 5, 14 and 17 fall through to the same mask 32. Any position not listed, including
     * bits above 17, gives 64, which getContentType does not rank.
     */
    private int getUsageMask(int position) {
        int usageMask;
        switch (position) {
            case 1:
                usageMask = 8;
                break;
            case 2:
                usageMask = 1;
                break;
            case 4:
                usageMask = 16;
                break;
            case 5:

            case 14:

            case 17:
                usageMask = 32;
                break;
            case 6:
                usageMask = 4;
                break;
            case 12:
                usageMask = 2;
                break;
            default:
                usageMask = 64;
                break;
        }
        return usageMask;
    }

    /**
     * Holds one pending mic open so confirmAudioRecord can replay it with the same arguments.
     */
    static class AudioRecordParam {
        String serviceId;

        int sessionId;

        int inputSource;

        Map<String, Integer> profiles;

        private AudioRecordParam() {
        }
    }

    /**
     * Returns a constant version string that no state in this class affects.
     */
    public String getSdkVersion() {
        return "1.0";
    }
}
