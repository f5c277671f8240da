package com.huawei.dmsdpdevice.audio.manage;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.controller.DMSDPCarAudioListenerReceiver;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * 管理音频焦点
 * Audio focus management
 */
public class AudioFocusManager {
    public static final String NULL_OBJECT = null;
    public static final int IDLE = 0;
    public static final int CALLING = 2;
    public static final String CALL_STATE = "callState";
    public static final int DATA_TYPE_CALL_STATE_FOCUS = 504;
    // 监听器收到该值时不做处理。Focus change value that is ignored by the listener.
    private static final int AUDIOFOCUS_X1_HICAR = -99;
    private static final String LOG_TAG = "AGENT_AudioFocusManager";
    private static final Object VIRTUAL_MODEM_STATE = new Object();
    private static final Object AUDIO_FOCUS_LOCK = new Object();
    private static final int REQUEST_AUDIO_FOCUS = 0;
    // 0/1:表示申请/释放
    // 0/1: indicates the apply and abandon.
    private static final int ABANDON_AUDIO_FOCUS = 1;
    private static final int INVALID = 0;
    private static final int SPLIT_STREAM_AUDIO_EVENT = 2;
    private static final int UNAVAILABLE = 1;
    private static final int AVAILABLE = 2;
    /* AudioFocusManager单例内使用的AudioManager。
     * Audio focus management variable used in Singleton AudioFocusManager. */
    private AudioManager mAudioManager;

    /* 处理音频焦点消息的Handler。
     * Handler that processes audio focus messages. */
    private AudioFocusHandler mAudioFocusHandler;

    /* 向AudioManager注册的音频焦点变化监听器。
     * Audio focus change listener registered with the AudioManager. */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    /* API 26以上版本用来设置音频焦点的AudioFocusRequest。
     * AudioFocusRequest used to set audio focus above API 26. */
    private AudioFocusRequest mAudioFocusRequest;

    /* 按usage存储的分流音频焦点请求。
     * Split stream audio focus requests keyed by usage. */
    private Map<Integer, AudioFocusRequest> mAudioFocusRequestSplitStreamMap = new HashMap<Integer, AudioFocusRequest>();

    /* 本地存储最新的音频焦点类型
     * Local storage of the latest audio focus types */
    private int currentFocusType = 0;

    /* 是否因车机导致暂停
     * Whether the focus loss was caused by the vehicle
     */
    private boolean isPauseByVehicle = false;

    /* 最新的ATS时间戳
     * Latest ATS timestamp */
    private volatile long lastAts = 0;

    /* 业务ID
     * Business id
     */
    private int mBusinessId = -1;

    /* 通道类型
     * Channel type
     */
    private int mChannelType = -1;

    /* 用来区分手机是否获得音频焦点
     * Used to distinguish whether the phone has obtained audio focus
     */
    private volatile boolean isDmsdpGainAudioFocus = false;

    /* 是否已协商版本
     * Whether the version has been negotiated
     */
    private boolean isNegotiatedVersion = false;

    /* 是否支持audioFocus
     * Support audioFocus
     */
    private boolean isSupportAudioFocus = false;

    /* 手机需要忽略获取音频焦点
     * The phone needs to ignore getting audio focus
     */
    private boolean isNeedIgnoreFocus = false;

    /* 本地存储上次申请或释放音频焦点的信息
     * Save the last apply or abandon audio focus information
     */
    private Stack<AudioFocusInfo> focusStack = new Stack<AudioFocusInfo>();

    /* 是否开启虚拟调制解调器，false：未处于通话状态
     * Whether to enable virtual modem, false: not in a call state
     */
    private boolean isVirtualModem = false;

    /**
     * The AudioManager stays null when no context is available, and request and abandon then
     * return -1. The handler thread started here lives with the singleton. Posted messages and,
     * above API 26, focus change callbacks run on it.
     */
    private AudioFocusManager() {
        DmsdpLog.logInfo(LOG_TAG, "AudioFocusManager init");
        Context context = UtilAgent.getContext();
        if (context != null) {
            Object systemService = context.getSystemService(Context.AUDIO_SERVICE);
            if (systemService instanceof AudioManager) {
                mAudioManager = (AudioManager) systemService;
            } else {
                DmsdpLog.logInfo(LOG_TAG, "ClassCastException");
            }
        }
        HandlerThread handlerThread = new HandlerThread(AudioFocusHandler.class.getSimpleName());
        handlerThread.start();
        mAudioFocusHandler = new AudioFocusHandler(handlerThread.getLooper());
        DmsdpLog.logInfo(LOG_TAG, "AudioFocusManager end");
    }

    /**
     * 获取单例类的实例
     * Obtains the instance of the singleton class.
     */
    public static AudioFocusManager getInstance() {
        return AudioFocusManagerHolder.INSTANCE;
    }

    /**
     * 申请音频焦点
     * Requests audio focus
     * 
     * @param streamType 音频文件类型
     *            Audio file type
     * @param focusGain 音频焦点获取类型
     *            Audio focus type
     * @return 请求结果
     *         Focus request is results
     */
    public int requestAudioFocus(int streamType, int focusGain) {
        // Usage 1 is AudioAttributes.USAGE_MEDIA, so public callers always request as media.
        return requestAudioFocus(streamType, 1, focusGain);
    }

    /**
     * 向AudioManager申请音频焦点。
     *
     * @param streamType 音频文件类型
     * @param usage      audio focus属性
     * @param focusGain  音频焦点获取类型
     * @return 申请的结果成功/失败/延迟
     */
    private int requestAudioFocus(int streamType, int usage, int focusGain) {
        // -1 lies outside the AudioManager results (0 failed, 1 granted, 2 delayed), so callers
        // can tell a missing AudioManager from a refused request.
        if (null == mAudioManager) {
            DmsdpLog.logError(LOG_TAG, "requestAudioFocus,mAudioManager is null");
            return -1;
        }

        int currentVersion = Build.VERSION.SDK_INT;
        // FROYO is API 8, the first level with audio focus.
        if (currentVersion < Build.VERSION_CODES.FROYO) {
            DmsdpLog.logError(LOG_TAG, "requestAudioFocus,API Version<8");
            return -1;
        }

        synchronized (AUDIO_FOCUS_LOCK) {
            // With business 1 and the proxy's abandon flag set, held focus is released first,
            // which also empties focusStack when granted. This runs under the same lock as the
            // request.
            if ((getBusinessId() == 1)
                    && VirtualAudioProxy.getInstance().getIsAbandonAudioFocus()) {
                DmsdpLog.logDebug(LOG_TAG, "abandon focus when user allow");
                abandonAudioFocus();
            }

            // The listener is created once and reused. Because of that, the pre-O
            // abandonAudioFocus(listener) call matches every request made with it.
            if (mAudioFocusListener == null) {
                mAudioFocusListener = getAudioFocusListener();
            }

            int requestResult;
            // Only business 3 takes the fixed media path. Every other id, including the initial
            // -1, goes through the customized attributes.
            if (getBusinessId() != 3) {
                requestResult = requestAudioFocusForCustomied(usage, streamType, focusGain, currentVersion);
            } else {
                requestResult = requestAudioFocusForNormal(usage, streamType, focusGain, currentVersion);
            }

            DmsdpLog.logInfo(LOG_TAG, "requestAudioFocus, result: " + requestResult);
            // Only GRANTED sets the flag here. A delayed result leaves it unchanged until the
            // listener receives the gain.
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == requestResult) {
                isDmsdpGainAudioFocus = true;
                DmsdpLog.logInfo(LOG_TAG, "isDmsdpGainAudioFocus:" + isDmsdpGainAudioFocus);
            }
            return requestResult;
        }
    }

    /**
     * 获取音频焦点监听器
     * get audio focus listener
     */
    private AudioManager.OnAudioFocusChangeListener getAudioFocusListener() {
        return new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                DmsdpLog.logInfo(LOG_TAG, "onAudioFocusChange," + "focusChange:" + focusChange);

                // This flag is set before any of the early returns below, so events that are not
                // forwarded (-99, or -3 under business 3) still change it. Gains are positive and
                // losses negative: 2 sets it true and -2 sets it false. A delayed grant sets it
                // only when the later gain arrives here.
                isDmsdpGainAudioFocus = (focusChange > 0);
                DmsdpLog.logInfo(LOG_TAG, "isDmsdpGainAudioFocus:" + isDmsdpGainAudioFocus);

                // 业务3收到-3，不进行处理
                // Business 3 received -3, no processing
                if (getBusinessId() == 3 && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    return;
                }
                // 收到-99，不进行处理。
                // Received -99, no processing
                if (focusChange == AUDIOFOCUS_X1_HICAR) {
                    return;
                }

                // 业务1收到-1时需要注销媒体按键回调
                // Business 1 unregisters the media button callback on -1
                if (getBusinessId() == 1 && focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    MediaButtonManager.getInstance().unregisterMediaButtonCallback();
                }

                int sendFocusChange;
                // Only LOSS (-1), GAIN (1) and LOSS_TRANSIENT_CAN_DUCK (-3) pass through unchanged
                // and clear isPauseByVehicle. Every other value, such as -2, 2, 3 or 4, becomes
                // LOSS_TRANSIENT (-2) and marks the pause as caused by the vehicle. For example, 3
                // reaches the peer as -2.
                if ((focusChange == AudioManager.AUDIOFOCUS_LOSS) ||
                        (focusChange == AudioManager.AUDIOFOCUS_GAIN) ||
                        (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
                    // 原样发送
                    // Sent unchanged
                    isPauseByVehicle = false;
                    sendFocusChange = focusChange;
                } else {
                    // 添加车机是否控制暂停标识
                    // Add a flag to check whether the car is controlling pause.
                    isPauseByVehicle = true;
                    // 按暂时失去焦点发送
                    // Sent as a transient loss
                    sendFocusChange = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                }

                // AUDIOFOCUS_GAIN_TRANSIENT按AUDIOFOCUS_GAIN发送
                // AUDIOFOCUS_GAIN_TRANSIENT is sent as AUDIOFOCUS_GAIN
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                    sendFocusChange = AudioManager.AUDIOFOCUS_GAIN;
                }
                int sendResult = sendAudioFocusEvent(sendFocusChange);
                DmsdpLog.logInfo(LOG_TAG,
                        String.format(Locale.ENGLISH, "receive focusChange event:%d,send focusChange event:%d, "
                                + "result is:%d", focusChange, sendFocusChange, sendResult));
            }
        };
    }

    /**
     * 其他业务申请焦点
     * other request audio focus
     *
     * @param usage 场景
     *             scene
     * @param streamType gain focus stream type
     * @param focusGain focus type
     * @param currentVersion android version
     * @return focus result
     */
    private int requestAudioFocusForNormal(int usage, int streamType, int focusGain, int currentVersion) {
        int requestResult;
        // API 26 itself takes the legacy call, the same split as the "<= O" test on the customized
        // path. This path ignores usage and streamType and always asks for media and music.
        if (currentVersion > Build.VERSION_CODES.O) {
            mAudioFocusRequest = new AudioFocusRequest
                .Builder(focusGain)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(mAudioFocusListener, mAudioFocusHandler)
                .build();
            // Each request replaces mAudioFocusRequest, so abandonAudioFocus releases only the
            // most recently built one.
            requestResult = mAudioManager.requestAudioFocus(mAudioFocusRequest);
        } else {
            requestResult = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, focusGain);
        }
        return requestResult;
    }

    /**
     * 定制业务申请焦点
     * custom request audio focus
     *
     * @param usage 场景
     *             scene
     * @param streamType gain focus stream type
     * @param focusGain focus type
     * @param currentVersion android version
     * @return focus result
     */
    private int requestAudioFocusForCustomied(int usage, int streamType, int focusGain, int currentVersion) {
        DmsdpLog.logInfo(LOG_TAG, "usage:" + usage + ", streamType:" + streamType
                + ", focusGain:" + focusGain + ", currentVersion:" + currentVersion);

        int[] usages = new int[]{usage};
        CustomizedAudioAttributes customizedAudioAttributes = VirtualAudioProxy
            .getInstance()
            .getCustomizedAudioAttributes(usages, null, focusGain, null);

        // A null result means no customization. The caller's stream type and gain are used, with
        // the content type derived from the stream type.
        if (customizedAudioAttributes == null) {
            DmsdpLog.logInfo(LOG_TAG, "CustomizedAudioAttributes is null, request audioFocus for old parameter");
            int requestResult;
            if (currentVersion <= Build.VERSION_CODES.O) {
                requestResult = mAudioManager.requestAudioFocus(mAudioFocusListener, streamType, focusGain);
            } else {
                int oldContentType = streamType2ContentType(streamType);
                mAudioFocusRequest = new AudioFocusRequest
                    .Builder(focusGain)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(usage).setContentType(oldContentType).build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(mAudioFocusListener, mAudioFocusHandler)
                    .build();
                requestResult = mAudioManager.requestAudioFocus(mAudioFocusRequest);
            }
            return requestResult;
        }

        DmsdpLog.logInfo(LOG_TAG, "CustomizedAudioAttributes:"
            + customizedAudioAttributes.toString());
        int newfocusGain = customizedAudioAttributes.getFocusGain();
        int newStreamType = customizedAudioAttributes.getStreamType();
        AudioAttributes audioAttributes = customizedAudioAttributes.getAudioAttributes();
        if (audioAttributes == null || currentVersion <= Build.VERSION_CODES.O) {
            // mAudioFocusRequest is not updated on this branch. A later abandon on API above 26
            // uses whichever request was built last, or the listener call if none was.
            return mAudioManager.requestAudioFocus(mAudioFocusListener, newStreamType, newfocusGain);
        } else {
            DmsdpLog.logInfo(LOG_TAG, "request audioFocus for AudioAttributes");

            mAudioFocusRequest = new AudioFocusRequest.Builder(newfocusGain)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(mAudioFocusListener, mAudioFocusHandler)
                .build();
            return mAudioManager.requestAudioFocus(mAudioFocusRequest);
        }
    }

    /**
     * AudioManager注销音频焦点。
     * Cancels audio focus on AudioManager.
     *
     * @return 结果状态 / Result status
     */
    public int abandonAudioFocus() {
        if (null == mAudioManager) {
            DmsdpLog.logError(LOG_TAG, "abandonAudioFocus,mAudioManager is null");
            return -1;
        }

        if (null == mAudioFocusListener) {
            DmsdpLog.logError(LOG_TAG, "abandonAudioFocus,mAudioFocusListener is null");
            return -1;
        }

        int[] usages = new int[1];
        // The returned attributes are not used. The call is made with a single usage 0 and focus
        // gain -1.
        VirtualAudioProxy.getInstance().getCustomizedAudioAttributes(usages, null, -1, null);

        int currentVersion = Build.VERSION.SDK_INT;
        if (currentVersion < Build.VERSION_CODES.FROYO) {
            DmsdpLog.logError(LOG_TAG, "requestAudioFocus,API Version<8");
            return -1;
        }

        int abandonResult;
        if (currentVersion <= Build.VERSION_CODES.O) {
            abandonResult = mAudioManager.abandonAudioFocus(mAudioFocusListener);
        } else {
            // mAudioFocusRequest is null here when every request so far went through a legacy
            // call.
            if (mAudioFocusRequest != null) {
                abandonResult = mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            } else {
                DmsdpLog.logError(LOG_TAG, "mAudioFocusRequest is null");
                abandonResult = mAudioManager.abandonAudioFocus(mAudioFocusListener);
            }
        }
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == abandonResult) {
            isDmsdpGainAudioFocus = false;
            DmsdpLog.logInfo(LOG_TAG, "isDmsdpGainAudioFocus:" + isDmsdpGainAudioFocus);
        }

        // 清空缓存
        // Empty cache
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == abandonResult && !focusStack.empty()) {
            focusStack.clear();
        }
        return abandonResult;
    }

    /**
     * 将状态信息发送给对端Sends status information to the peer.
     *
     * @param focusType 状态信息 / Status information
     * @return 发送结果 / Sending result
     */
    private int sendAudioFocusEvent(int focusType) {
        String remoteDeviceId = getRemoteDeviceId();
        // TextUtils.isEmpty also covers the null returned by the lookups, so a missing id fails
        // with -1 and nothing is sent.
        if (TextUtils.isEmpty(remoteDeviceId)) {
            DmsdpLog.logError(LOG_TAG, "sendAudioFocusEvent,remote deviceId is null or empty");
            return -1;
        }

        String currentDeviceId = getCurrentDeviceId();
        if (TextUtils.isEmpty(currentDeviceId)) {
            DmsdpLog.logError(LOG_TAG, "sendAudioFocusEvent,current deviceId is null or empty");
            return -1;
        }

        int sendResult;
        try {
            // The focus value goes as the int argument and the local device id as UTF-8 bytes.
            // UTF-8 is available on every Java platform, so the catch exists only for the declared
            // checked exception.
            sendResult = SessionManagerAgent
                .getInstance()
                .sendDeviceData(4, remoteDeviceId, focusType, currentDeviceId.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException exception) {
            DmsdpLog.logError(LOG_TAG, "sendAudioFocusEvent,data UnsupportedEncodingException");
            sendResult = -1;
        }
        return sendResult;
    }

    private String getRemoteDeviceId() {
        String remoteDeviceId = null;
        // Only the first key the iterator yields is used. With several connected devices, the
        // choice follows the map's iteration order. A null or empty map gives null, which the
        // caller rejects.
        Map<String, InnerDMSDPDevice> remoteDeviceList = DeviceManager2.getInstance().connectedDevices;

        if ((remoteDeviceList == null) || remoteDeviceList.isEmpty()) {
            DmsdpLog.logError(LOG_TAG, "getRemoteDeviceID deviceList is null");
            return NULL_OBJECT;
        } else {
            Iterator<String> iterator = remoteDeviceList.keySet().iterator();
            if (iterator.hasNext()) {
                remoteDeviceId = iterator.next();
            }
        }
        return remoteDeviceId;
    }

    private String getCurrentDeviceId() {
        InnerDMSDPDevice currentDevice = LocalInfoCollector.Holder.getInstance().localDevice;
        if (currentDevice == null) {
            DmsdpLog.logError(LOG_TAG, "getCurrentDeviceID currentDevice is null");
            return NULL_OBJECT;
        }
        return currentDevice.deviceId;
    }

    /**
     * 获取是否支持新握手机制的标志位isSupportAudioFocus
     * Obtain the flag bit to identify whether the new handshake mechanism is supported.
     *
     * @return 支持音频焦点的标志位 / Support audio focus flag bits
     */
    public boolean isSupportAudioFocus() {
        if (isNegotiatedVersion) {
            return isSupportAudioFocus;
        }

        DmsdpLog.logInfo(LOG_TAG, "start negotiating version,default isSupportAudioFocus="
            + isSupportAudioFocus);
        // The flag is set before any check, so a failed negotiation is not retried. That covers no
        // connected device, no version data, a parse error or too low a version. Later calls
        // return the cached value until setIsNegotiatedVersion(false) is called, and
        // deviceDisconnect does not reset it.
        isNegotiatedVersion = true;

        Map<String, InnerDMSDPDevice> connectedDevices = DeviceManager2.getInstance().connectedDevices;
        if (connectedDevices == null || connectedDevices.isEmpty()) {
            DmsdpLog.logError(LOG_TAG, "remoteDeviceList is null,isSupportAudioFocus=" + isSupportAudioFocus);
            return isSupportAudioFocus;
        }

        InnerDMSDPDevice remoteDevice = null;
        Iterator<InnerDMSDPDevice> iterator = connectedDevices.values().iterator();
        if (iterator.hasNext()) {
            remoteDevice = iterator.next();
        }

        if (remoteDevice == null) {
            DmsdpLog.logError(LOG_TAG, "remoteDevice is null,isSupportAudioFocus=" + isSupportAudioFocus);
            return isSupportAudioFocus;
        }

        try {
            JSONObject versionMap = JSON.parseObject(String.valueOf(remoteDevice.properties
                    .get(2016)));
            if (versionMap == null) {
                DmsdpLog.logInfo(LOG_TAG, "remoteDevice versionMap is null,isSupportAudioFocus="
                    + isSupportAudioFocus);
                return isSupportAudioFocus;
            }
            int remoteVersion = versionMap.getInteger("4");
            DmsdpLog.logInfo(LOG_TAG, "remoteVersion is " + remoteVersion);
            int deviceType = LocalInfoCollector.Holder.getInstance().localDevice.deviceType;
            // 业务1或设备类型4且对端版本不低于2时支持新的音频焦点机制
            // Business 1 or device type 4 with remote version >= 2 supports the new audio focus
            if ((getBusinessId() == 1 || deviceType == 4)
                    && remoteVersion >= 2) {
                DmsdpLog.logInfo(LOG_TAG, "support new audio focus,isSupportAudioFocus= true");
                isSupportAudioFocus = true;
                return isSupportAudioFocus;
            }
        } catch (JSONException jsonException) {
            DmsdpLog.logError(LOG_TAG, "parseObject JSONException");
        }
        DmsdpLog.logInfo(LOG_TAG, "not support new audio focus,isSupportAudioFocus=" + isSupportAudioFocus);
        return isSupportAudioFocus;
    }

    /**
     * 返回车机控制标识
     * return car control identification
     */
    public boolean isPauseByVehicle() {
        return isPauseByVehicle;
    }

    /**
     * 返回本地存储音频焦点类型
     * return local audio focus type
     */
    public int getCurrentFocusType() {
        return currentFocusType;
    }

    /**
     * 更新本地音频焦点类型
     * update local audio focus type
     */
    public void setCurrentFocusType(int focusType) {
        this.currentFocusType = focusType;
    }

    /**
     * 返回ATS参数
     * return ATS parameter
     */
    public long getLastAts() {
        return lastAts;
    }

    /**
     * 更新最新ATS参数
     * update last ATS
     */
    public void setLastAts(long lastAts) {
        this.lastAts = lastAts;
    }

    /**
     * 返回业务ID
     * return business id
     */
    public int getBusinessId() {
        return mBusinessId;
    }

    /**
     * 设置业务ID
     * set business id
     */
    public void setBusinessId(int businessId) {
        this.mBusinessId = businessId;
    }

    /**
     * 返回通道类型
     * return channel type
     */
    public int getChannelType() {
        return mChannelType;
    }

    /**
     * 设置通道类型
     * set channel type
     */
    public void setChannelType(int channelType) {
        this.mChannelType = channelType;
    }

    /**
     * 更新是否已协商版本
     * update whether the version has been negotiated
     */
    public void setIsNegotiatedVersion(boolean isNegotiatedVersion) {
        this.isNegotiatedVersion = isNegotiatedVersion;
    }

    /**
     * 更新支持audioFocus
     * update isSupportAudioFocus
     */
    public void setIsSupportAudioFocus(boolean isSupportAudioFocus) {
        this.isSupportAudioFocus = isSupportAudioFocus;
    }

    /**
     * 返回是否手机已经获取焦点
     * return whether phone has obtained audio focus
     */
    public synchronized boolean isDmsdpGainAudioFocus() {
        return isDmsdpGainAudioFocus;
    }

    /**
     * 返回手机是否需要忽略获取音频焦点的标志
     * return whether the mobile phone needs to ignore the flag of obtaining audio focus
     */
    public boolean isNeedIgnoreFocus() {
        return isNeedIgnoreFocus;
    }

    /**
     * 设置是否手机需要忽略获取音频焦点的标志/Set whether the mobile phone needs to ignore the flag for obtaining audio focus.
     *
     * @param needIgnoreFocus 是否手机需要忽略获取音频焦点的标志 / Whether the mobile phone needs to ignore the flag of obtaining audio focus
     */
    public void setIsNeedIgnoreFocus(boolean needIgnoreFocus) {
        isNeedIgnoreFocus = needIgnoreFocus;
    }

    /**
     * 供应用层查询是否有其他应用/麦正在使用中
     * enable application layer query if there are other applications/mics in use
     */
    public boolean isAppRecording() {
        // 2 means the car mic is free and 1 that it is in use. Any other value, including 0 when
        // no receiver is registered, falls back to the local recording check.
        int carAudioRecordingStatus = getCarAudioRecordingStatus();
        if (carAudioRecordingStatus == AVAILABLE) {
            DmsdpLog.logDebug(LOG_TAG, "car mic is available");
            return false;
        } else if (carAudioRecordingStatus == UNAVAILABLE) {
            DmsdpLog.logDebug(LOG_TAG, "car mic is unAvailable");
            return true;
        } else {
            DmsdpLog.logDebug(LOG_TAG, "car not support query mic status, continue use old interface");
        }

        int currentVersion = Build.VERSION.SDK_INT;
        DmsdpLog.logDebug(LOG_TAG, "current version is " + currentVersion);
        // The local check runs only from API 24 (N) to 28 (P). Outside that range, with no car
        // status, the method reports no recording.
        if (currentVersion <= Build.VERSION_CODES.P && currentVersion >= Build.VERSION_CODES.N) {
            List<AudioRecordingConfiguration> activeRecordingConfigurations = mAudioManager
                .getActiveRecordingConfigurations();
            int activeRecordingConfigSize = activeRecordingConfigurations.size();
            if (activeRecordingConfigSize > 0) {
                DmsdpLog.logInfo(LOG_TAG, "has other app recording");
                return true;
            }
            DmsdpLog.logInfo(LOG_TAG, "no app is recording");
        }
        return false;
    }

    private int getCarAudioRecordingStatus() {
        DmsdpLog.logInfo(LOG_TAG, "get car audio recording status start");
        List<DMSDPCarAudioListenerReceiver> receiverList = ReceiverManager.getInstance().getCarAudioReceivers();
        // Only the first registered receiver is queried, and an empty list gives 0 (INVALID).
        int carAudioRecordingStatus = 0;

        if (receiverList.isEmpty()) {
            return carAudioRecordingStatus;
        }

        Iterator<DMSDPCarAudioListenerReceiver> iterator = receiverList.iterator();
        if (iterator.hasNext()) {
            carAudioRecordingStatus = iterator.next().queryCarAudioRecordingStatus();
        }
        DmsdpLog.logInfo(LOG_TAG, "get car audio recording status, carAudioRecordingStatus:"
            + carAudioRecordingStatus);
        return carAudioRecordingStatus;
    }

    /**
     * 音频焦点数据接收处理。
     * Audio focus data receiving and processing.
     *
     * @param dataType 数据类型。
     * @param data     音频焦点。
     */
    public void audioFocusReceiver(int dataType, byte[] data) {
        if (!isSupportAudioFocus()) {
            return;
        }

        DmsdpLog.logInfo(LOG_TAG, "register AudioFocusReceiver successfully, onDataReceived is ready");
        DmsdpLog.logInfo(LOG_TAG, String.format(Locale.ENGLISH, "onDataReceived type=%d", dataType));
        // Types 1 to 4 go on as the focus gain and match the AudioManager gain constants: 1 GAIN,
        // 2 GAIN_TRANSIENT, 3 GAIN_TRANSIENT_MAY_DUCK, 4 GAIN_TRANSIENT_EXCLUSIVE. Type 5 abandons
        // and any other type is dropped. Posting to the handler keeps requests and abandons in
        // arrival order on one thread.
        if (dataType == 1 || dataType == 2 || dataType == 3 || dataType == 4) {
            // 获取焦点
            mAudioFocusHandler.sendMessage(mAudioFocusHandler.obtainMessage(REQUEST_AUDIO_FOCUS, dataType, -1, data));
        } else if (dataType == 5) {
            // 释放焦点
            mAudioFocusHandler.sendMessage(mAudioFocusHandler.obtainMessage(ABANDON_AUDIO_FOCUS));
        }
    }

    /**
     * 接收分流音频焦点申请或释放数据
     * Receives split stream audio focus request or abandon data.
     *
     * @param data 第三方音频流申请或释放焦点的数据体
     */
    public void audioSplitStreamFocusReceiver(byte[] data) {
        mAudioFocusHandler.sendMessage(mAudioFocusHandler.obtainMessage(SPLIT_STREAM_AUDIO_EVENT, data));
    }

    /**
     * 其他streamtype数据接收处理
     * Other streamtype data receiving processing
     *
     * @param data 其他streamtype申请或释放焦点的数据体
     */
    private void dealSplitStreamAudioFocus(byte[] data) {
        // If decoding ever failed, the empty string would fail parsing and be logged below.
        String jsonString = "";
        try {
            jsonString = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            DmsdpLog.logInfo(LOG_TAG, "dealSplitStreamAudioFocus UnsupportedEncodingException: " + exception);
        }

        try {
            JSONObject jsonObject = JSON.parseObject(jsonString);
            int focus = jsonObject.getInteger("focusType");
            int usage = jsonObject.getInteger("usage");
            int contentType = jsonObject.getInteger("contentType");
            DmsdpLog.logInfo(LOG_TAG, "receive split stream audio focus,usage:" + usage + ", contentType:"
                + contentType + ",focus:" + focus);
            // The numbering matches audioFocusReceiver: 1 to 4 are the gain to request, and 5
            // abandons the request kept for this usage.
            if (focus == 1 || focus == 2 || focus == 3 || focus == 4) {
                requestAudioFocusForSpiltStream(focus, usage, contentType);
            } else if (focus == 5) {
                abandonAudioFocusForSpiltStream(usage);
            } else {
                DmsdpLog.logError(LOG_TAG, "unknown focusType" + "  " + focus);
            }
        } catch (JSONException | NumberFormatException jsonException) {
            DmsdpLog.logError(LOG_TAG, "dealSplitStreamAudioFocus parse data error, json data: " + jsonString);
        }
    }

    /**
     * 申请焦点
     * Prerequisite focus on the audio focus
     *
     * @param focusGain   音频焦点属性
     *             the attribute of audio focus
     * @param usage       /场景
     *             Invoke scene
     * @param contentType 音频流类型
     *             Audio stream type
     * @return 业务申请焦点的结果
     *             the return of focus successful application
     */
    private int requestAudioFocusForSpiltStream(int focusGain, int usage, int contentType) {
        if (null == mAudioManager || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DmsdpLog.logError(LOG_TAG, "requestAudioFocusForSpiltStream,mAudioManager is null or API Version<26");
            return -1;
        }
        int requestResult;
        // By default split-stream requests have no listener and refuse delayed gain, so focus
        // changes for them are not reported to the peer.
        AudioFocusRequest audioFocusRequest = new AudioFocusRequest
            .Builder(focusGain)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build())
            .setAcceptsDelayedFocusGain(false)
            .build();

        // Business 1 with an existing listener swaps in the customized request. It shares the main
        // listener and accepts delayed gain, so its focus changes are forwarded to the peer like
        // the main stream's.
        if (getBusinessId() == 1 && null != mAudioFocusListener) {
            // 对三方导航进行定制化参数
            // Customized parameters for third party navigation
            int[] usages = new int[]{usage};
            CustomizedAudioAttributes customizedAudioAttributes = VirtualAudioProxy
                .getInstance()
                .getCustomizedAudioAttributes(usages, null, focusGain, null);
            if (customizedAudioAttributes != null) {
                DmsdpLog.logInfo(LOG_TAG, "navigation customizedAudioAttributes:"
                    + customizedAudioAttributes.toString());
                int newfocusGain = customizedAudioAttributes.getFocusGain();
                AudioAttributes audioAttributes = customizedAudioAttributes.getAudioAttributes();
                if (audioAttributes != null) {
                    DmsdpLog.logInfo(LOG_TAG, "hicar navigation request audioFocus for AudioAttributes");
                    audioFocusRequest = new AudioFocusRequest
                        .Builder(newfocusGain)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(mAudioFocusListener, mAudioFocusHandler)
                        .setAcceptsDelayedFocusGain(true)
                        .build();
                }
            }
        }

        // One request is kept per usage, stored before the result is known. A later request with
        // the same usage replaces it, and only the latest can be abandoned.
        mAudioFocusRequestSplitStreamMap.put(usage, audioFocusRequest);
        requestResult = mAudioManager.requestAudioFocus(audioFocusRequest);
        return requestResult;
    }

    /**
     * 释放焦点
     * Abandon audio focus
     *
     * @param usage 场景 / scene
     * @return 释放焦点的结果
     *              the result of abandoning focus
     */
    private int abandonAudioFocusForSpiltStream(int usage) {
        // Abandoning a usage that was never requested returns FAILED. The entry is not removed
        // afterwards, so abandoning the same usage again reuses the same request.
        AudioFocusRequest audioFocusRequest = mAudioFocusRequestSplitStreamMap.get(usage);
        if (audioFocusRequest == null) {
            DmsdpLog.logInfo(LOG_TAG, "audioFocusRequest is null ");
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }

        int[] usages = new int[1];
        VirtualAudioProxy.getInstance().getCustomizedAudioAttributes(usages, null, -1, null);

        int abandonResult = mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
        return abandonResult;
    }

    /**
     * 将streamtype转换为ContentType
     * Convert streamtype to ContentType
     *
     * @return ContentType
     */
    private int streamType2ContentType(int streamType) {
        int contentType;
        switch (streamType) {
            case AudioManager.STREAM_MUSIC:
                contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                break;
            case AudioManager.STREAM_VOICE_CALL:
            case 6: // bluetooth SCO stream
            case AudioManager.STREAM_ACCESSIBILITY:
                contentType = AudioAttributes.CONTENT_TYPE_SPEECH;
                break;
            case AudioManager.STREAM_SYSTEM:
            case AudioManager.STREAM_RING:
            case AudioManager.STREAM_ALARM:
            case AudioManager.STREAM_NOTIFICATION:
            case 7: // enforced system stream
            case AudioManager.STREAM_DTMF:
                contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION;
                break;
            default:
                // Unknown stream types fall back to music so the request can still be built; for
                // example, -1 gives CONTENT_TYPE_MUSIC.
                contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                DmsdpLog.logError(LOG_TAG, "Invalid stream type " + streamType);
        }
        return contentType;
    }

    /**
     * 收到设备断连消息
     * Receive device disconnection message
     */
    public void deviceDisconnect() {
        DmsdpLog.logDebug(LOG_TAG, "receive device disconnect");
        // This may run the version negotiation if it has not happened yet. The stack and ignore
        // flag are reset even when focus is not abandoned, so the next request starts with no
        // history.
        if (isSupportAudioFocus()) {
            getInstance().abandonAudioFocus();
        }
        focusStack.clear();
        isNeedIgnoreFocus = false;
    }

    /**
     * 与上一次焦点比较，检验是否需要请求
     * Compares with the last focus whether a request is needed
     *
     * @param stack 缓存的音频焦点 / Cached audio focus
     * @param usage 新的usage / New usage
     * @param focusGain 新的焦点类型
     *             new focus gain
     * @return need is true; no need is false
     */
    private boolean isRequestAudioFocus(Stack<AudioFocusInfo> stack, int usage, int focusGain) {
        if (!stack.empty()) {
            // The stack never holds more than one entry. audioFocusRequestGranted clears it before
            // every push, and a granted abandon empties it, so index 0 is always the latest
            // granted request. An empty stack means nothing has been granted since the last
            // abandon or disconnect, and focus is then always requested.
            AudioFocusInfo oldFocusInfo = stack.get(0);
            int oldUsage = oldFocusInfo.getUsage();
            DmsdpLog.logInfo(LOG_TAG, "isRequestAudioFocus oldUsage: " + oldUsage);
            // 上次为通话时，仍在通话则不申请焦点
            // If the last usage is a call and the call is still ongoing, do not request focus
            if (oldUsage == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
                if (getVirtualModemStatus()) {
                    DmsdpLog.logInfo(LOG_TAG, "now is calling, no need request focus");
                    return false;
                } else {
                    DmsdpLog.logInfo(LOG_TAG, "oldUsage is call, but now not calling");
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * 与上一次焦点比较，检验是否需要释放焦点
     * Whether the focus needs to be release after the last comparison
     *
     * @param stack 缓存的音频焦点 / Cached audio focus
     * @param usage 新的usage / New usage
     * @param focusGain 新的焦点类型
     *             new focus gain
     * @return need is true; no need is false
     */
    private boolean isAbandonAudioFocus(Stack<AudioFocusInfo> stack, int usage, int focusGain) {
        if (!stack.empty()) {
            AudioFocusInfo oldFocusInfo = stack.get(0);
            int oldUsage = oldFocusInfo.getUsage();
            DmsdpLog.logInfo(LOG_TAG, "isAbandonAudioFocust oldUsage: " + oldUsage
                    + ", newUsage: " + usage + ", oldFocusGain: "
                    + oldFocusInfo.getFocusGain() + ", newFocusGain: " + focusGain);
            // 通话、通知、铃声、提示音需要释放焦点
            // Call, notification, ringtone and sonification need to abandon focus
            if (oldUsage == AudioAttributes.USAGE_VOICE_COMMUNICATION
                    || oldUsage == AudioAttributes.USAGE_NOTIFICATION
                    || oldUsage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                    || oldUsage == AudioAttributes.USAGE_ASSISTANCE_SONIFICATION) {
                DmsdpLog.logInfo(LOG_TAG, "need abandon old audio focus");
                return true;
            }
        }
        return false;
    }

    /**
     * 设置当前是否在模拟通话中，true：处于通话状态，false：未处于通话状态
     * Set whether you are in a virtual call now, true: in a call state, false: not in a call state
     *
     * @param state 当前是否在模拟通话中 / Whether the current mode is in the call
     */
    public void setVirtualModemStatus(boolean state) {
        DmsdpLog.logInfo(LOG_TAG, "setVirtualModemState state:" + state);
        // This lock is separate from AUDIO_FOCUS_LOCK, so call state can be read while a focus
        // request holds that lock.
        synchronized (VIRTUAL_MODEM_STATE) {
            isVirtualModem = state;
        }
    }

    /**
     * 获取当前是否在模拟通话中，true：正在通话中，false：未处于通话状态
     * Get whether you are dialing now, true: Now on call, false: not on call
     *
     * @return true false / true false
     */
    public boolean getVirtualModemStatus() {
        synchronized (VIRTUAL_MODEM_STATE) {
            return isVirtualModem;
        }
    }

    /**
     * 手机未获得焦点时申请焦点，返回手机是否获得焦点
     * Requests focus if the phone does not hold it and returns whether the phone holds focus
     *
     * @return 8888表示获得焦点，7777表示未获得 / 8888 if focus is held, 7777 otherwise
     */
    public int sendIsDmsdpObtainAudioFocus() {
        int result = 8888;
        // When focus is already held, no request is made and 8888 is returned.
        if (!AudioFocusManager.getInstance().isDmsdpGainAudioFocus()) {
            int requestFocusResult = AudioFocusManager.getInstance().requestAudioFocus(AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != requestFocusResult) {
                result = 7777;
            }
        }
        DmsdpLog.logInfo(LOG_TAG, "sendIsDmsdpObtainAudioFocus isDmsdpGainAudioFocus:" + result);
        return result;
    }

    /**
     * 获取对应usage的streamType
     * Get the streamType of the corresponding usage
     *
     * @param usage 使用场景AUDIO_SCENE
     *             use scenario [AUDIO_SCENE]
     */
    private static int usageToStreamType(int usage) {
        // Usages not listed, such as game or assistant, map to STREAM_MUSIC.
        int streamType = AudioManager.STREAM_MUSIC;
        switch (usage) {
            case AudioAttributes.USAGE_VOICE_COMMUNICATION:
                streamType = AudioManager.STREAM_VOICE_CALL;
                break;
            case AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING:
                streamType = AudioManager.STREAM_DTMF;
                break;
            case AudioAttributes.USAGE_ALARM:
                streamType = AudioManager.STREAM_ALARM;
                break;
            case AudioAttributes.USAGE_NOTIFICATION:
            case AudioAttributes.USAGE_NOTIFICATION_EVENT:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT:
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED:
                streamType = AudioManager.STREAM_NOTIFICATION;
                break;
            case AudioAttributes.USAGE_MEDIA:
                streamType = AudioManager.STREAM_MUSIC;
                break;
            case AudioAttributes.USAGE_NOTIFICATION_RINGTONE:
                streamType = AudioManager.STREAM_RING;
                break;
            case AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY:
                streamType = AudioManager.STREAM_ACCESSIBILITY;
                break;
            case AudioAttributes.USAGE_ASSISTANCE_SONIFICATION:
                streamType = AudioManager.STREAM_SYSTEM;
                break;
            default:
                break;
        }
        return streamType;
    }

    /**
     * 单例类
     * Singleton class
     */
    static class AudioFocusManagerHolder {
        /**
         * The holder defers construction to the first getInstance call. Class initialization makes
         * that creation happen exactly once across threads.
         */
        private static final AudioFocusManager INSTANCE = new AudioFocusManager();

        private AudioFocusManagerHolder() {
        }
    }

    /**
     * 处理音频焦点消息的Handler。
     * Handler that processes audio focus messages.
     */
    class AudioFocusHandler extends Handler {
        // 日志打印TAG。
        // Log printing tag
        private static final String LOG_TAG = "AudioFocusHandler";

        /**
         * 音频焦点Handler的构造函数。
         *
         * @param looper 处理消息的Looper
         *               Looper that processes the messages.
         */
        AudioFocusHandler(Looper looper) {
            super(looper);
        }

        /**
         * 处理音频焦点消息。
         * Processes audio focus messages.
         *
         * @param msg 消息体。
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            byte[] data;
            // REQUEST and SPLIT_STREAM messages carry a byte payload in obj; ABANDON carries none.
            // Any other what value is only logged.
            switch (msg.what) {
                case REQUEST_AUDIO_FOCUS:
                    try {
                        data = (byte[]) msg.obj;
                        int focusGain = msg.arg1;
                        // The payload is the usage as decimal UTF-8 text. For example, the bytes
                        // of "1" with arg1 2 give USAGE_MEDIA, STREAM_MUSIC and a transient gain.
                        // A non-numeric payload throws NumberFormatException, which is caught
                        // below, and the message is dropped.
                        int usage = Integer.parseInt(new String(data, "UTF-8"));

                        // usage转streamType
                        // usage->streamType
                        int streamType = usageToStreamType(usage);
                        DmsdpLog.logInfo(LOG_TAG, "usage:" + usage + ", streamType:" + streamType);

                        // When the previous granted usage was a voice call that is still active,
                        // the request is skipped and the stack keeps the call entry.
                        if (!isRequestAudioFocus(focusStack, usage, focusGain)) {
                            DmsdpLog.logInfo(LOG_TAG, "now is calling, no need request focus");
                            return;
                        }

                        // 判断是否需要释放之前的焦点
                        // Determine whether the previous focus needs to be released
                        if (isAbandonAudioFocus(focusStack, usage, focusGain)) {
                            // Focus held for a previous call, notification, ringtone or
                            // sonification is dropped before any new request, whatever its usage.
                            // A granted abandon also empties focusStack.
                            int abandonResult = abandonAudioFocus();
                            DmsdpLog.logInfo(LOG_TAG, "request new focusgain, anandon old focusgain,abandonResult:"
                                + abandonResult);
                        }

                        int requestResult = requestAudioFocus(streamType, usage, focusGain);
                        DmsdpLog.logInfo(LOG_TAG, "requestResult:" + requestResult);
                        // 获取到焦点后,事件存入focusStack
                        // After getting focus, the event is stored in focusStack.
                        if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            // 清除过时数据
                            // Clear stale data
                            audioFocusRequestGranted(focusGain, usage, streamType);
                        }
                    } catch (UnsupportedEncodingException | NumberFormatException exception) {
                        DmsdpLog.logInfo(LOG_TAG, "requestAudioFocus catch exception:" + exception);
                    }
                    break;
                case ABANDON_AUDIO_FOCUS:
                    int abandonResult = abandonAudioFocus();
                    DmsdpLog.logInfo(LOG_TAG, "abandonAudioFocus result: " + abandonResult);
                    // The callback is unregistered for business 1 whatever the abandon result.
                    if (getBusinessId() == 1) {
                        MediaButtonManager.getInstance().unregisterMediaButtonCallback();
                    }
                    break;
                case SPLIT_STREAM_AUDIO_EVENT:
                    data = (byte[]) msg.obj;
                    dealSplitStreamAudioFocus(data);
                    break;
                default:
                    DmsdpLog.logInfo(LOG_TAG, "AudioFocusHandler: " + msg.what);
            }
        }

        /**
         * 申请成功
         * focus request granted
         * 
         * @param focusGain 申请焦点类型/request focus type
         * @param usage usage类型/usage type
         * @param streamType streamType类型/streamType type
         */
        private void audioFocusRequestGranted(int focusGain, int usage, int streamType) {
            // Clearing before the push keeps the stack at one entry, which isRequestAudioFocus and
            // isAbandonAudioFocus read at index 0.
            if (!focusStack.empty()) {
                focusStack.clear();
            }
            // 缓存最新的audio focus
            // cache latest audio focus
            AudioFocusInfo newFocusInfo = new AudioFocusInfo(usage, focusGain);
            focusStack.push(newFocusInfo);

            // 注册媒体按键回调
            // register media button callback
            if (streamType == AudioManager.STREAM_MUSIC && getBusinessId() == 1) {
                MediaButtonManager.getInstance().registerMediaButtonCallback();
            }
        }
    }
}
