/*
 * Singleton that turns focus events for this device into local audio focus requests or abandons,
 * and sends focus changes seen on this device to the first connected remote device.
 * handleAudioEvent maps an event code through streamTypeMap to a gain type and requests focus with
 * a listener that only logs changes. FocusChangeCallback drives the other direction through the
 * static helpers here: they read the connected-device state from DeviceManager, pick the remote
 * id, encode the payload and hand it to SessionManagerProxy. focusInfoMap, focusListener and LOCK
 * are shared with that callback.
 */
package com.huawei.dmsdp.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.android.media.AudioFocusInfoEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.media.IAudioFocusChangeCallback;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AudioFocusManager2 {
    /**
     * Held by FocusChangeCallback around each focus notification, so request and abandon handling,
     * and their updates of focusInfoMap, do not interleave.
     */
    static final Object LOCK = new Object();

    /**
     * Checked by handleAudioEvent (value 10) and isAudioFocusInfoReady (values 1 and 13); the
     * initial -1 matches none of these.
     */
    public int businessId = -1;

    /**
     * Only read here, by unregisterFocusCallback; while it is null that method does nothing beyond
     * logging.
     */
    IAudioFocusChangeCallback focusChangeCallback;

    /**
     * Created lazily by the first requestAudioFocus and reused, so abandonAudioFocus releases
     * focus with the same listener; FocusChangeCallback also builds the expected client id from
     * it.
     */
    AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * Replaced on every request made on API levels above 26; abandonAudioFocus passes the most
     * recent one back to the system.
     */
    private AudioFocusRequest focusRequest;

    AudioFocusHandler handler;

    AudioManager audioManager;

    /**
     * Last recorded focus info per split-config stream type, with -1 as the key for requests that
     * carry no such stream; FocusChangeCallback stores entries on requests and clears or replaces
     * them on abandons.
     */
    Map<Integer, AudioFocusInfoEx> focusInfoMap = new HashMap<>();

    /**
     * Holds exactly the four event codes that handleAudioEvent accepts for a request, so the
     * unboxing lookup there always finds a value.
     */
    private final Map<Integer, Integer> streamTypeMap = new HashMap<>(3);

    private AudioFocusManager2() {
        DmsdpLog.logDebug("PROXY_AudioFocusManager", "AudioFocusManager init");
        // When the service is missing or of another type, audioManager stays null and every later
        // request or abandon returns -1.
        Object manager = DmsdpUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (manager instanceof AudioManager) {
            this.audioManager = (AudioManager) manager;
        } else {
            DmsdpLog.logDebug("PROXY_AudioFocusManager", "ClassCastException");
        }
        // focus event -> focus gain type used for the local request
        this.streamTypeMap.put(-1, AudioManager.AUDIOFOCUS_GAIN);
        this.streamTypeMap.put(-2, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        this.streamTypeMap.put(-3, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        this.streamTypeMap.put(5, AudioManager.AUDIOFOCUS_GAIN);
        // A dedicated looper thread is started for AudioFocusHandler, whose handleMessage only
        // delegates to the base Handler.
        HandlerThread audioFocusThread = new HandlerThread(AudioFocusHandler.class.getSimpleName());
        audioFocusThread.start();
        this.handler = new AudioFocusHandler(audioFocusThread.getLooper());
        DmsdpLog.logDebug("PROXY_AudioFocusManager", "AudioFocusManager end");
    }

    public static AudioFocusManager2 getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static void onFocusChange(int focusChange) {
        DmsdpLog.logInfo("PROXY_AudioFocusManager", String.format(Locale.ENGLISH,
                "receive focusChange event:%d", focusChange));
    }

    /**
     * The parameter is a focus gain type taken from streamTypeMap, not a stream. Returns -1
     * without asking the system when there is no audio manager or the API level is below 8;
     * otherwise returns the system's result. Up to API 26 the legacy call with STREAM_MUSIC is
     * used; later, a media AudioFocusRequest that accepts delayed gain is built and kept in
     * focusRequest for abandoning.
     */
    private int requestAudioFocus(int streamType) {
        int requestResult = -1;
        if (audioManager == null) {
            DmsdpLog.logError("PROXY_AudioFocusManager", "requestAudioFocus,mAudioManager is null");
            return requestResult;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            DmsdpLog.logError("PROXY_AudioFocusManager", "requestAudioFocus,API Version<8");
            return requestResult;
        }
        if (focusListener == null) {
            focusListener = focusChange -> onFocusChange(focusChange);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            requestResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, streamType);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            focusRequest = new AudioFocusRequest
                    .Builder(streamType)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            requestResult = audioManager.requestAudioFocus(focusRequest);
        }

        return requestResult;
    }

    /**
     * Returns -1 when there is no audio manager, or when no listener exists yet because
     * requestAudioFocus has never got past its own early returns. Otherwise it releases focus the
     * same way it was requested at this API level.
     */
    public int abandonAudioFocus() {
        int requestResult = -1;
        if (audioManager == null) {
            DmsdpLog.logError("PROXY_AudioFocusManager", "abandonAudioFocus,mAudioManager is null");
            return requestResult;
        }

        if (focusListener == null) {
            DmsdpLog.logError("PROXY_AudioFocusManager", "abandonAudioFocus,mAudioFocusListener is null");
            return requestResult;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            DmsdpLog.logError("PROXY_AudioFocusManager", "requestAudioFocus,API Version<8");
            return requestResult;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            requestResult = audioManager.abandonAudioFocus(focusListener);
        } else {
            requestResult = audioManager.abandonAudioFocusRequest(focusRequest);
        }
        return requestResult;
    }

    public void unregisterFocusCallback() {
        DmsdpLog.logInfo("PROXY_AudioFocusManager",
                "unregisterDefaultAudioFocusListener start");
        if (this.focusChangeCallback != null) {
            // An IllegalArgumentException from unregistering is logged and swallowed, so the
            // callback reference is left as it was.
            try {
                boolean result =
                        AudioManagerEx.unregisterAudioFocusChangeCallback(focusChangeCallback);
                DmsdpLog.logInfo("PROXY_AudioFocusManager",
                        "unregisterAudioFocusChangeCallback end,listener:"
                                + focusChangeCallback.toString() + ",result:" + result);
            } catch (IllegalArgumentException e) {
                DmsdpLog.logError("PROXY_AudioFocusManager",
                        "unregisterDefaultAudioFocusListener catch exception");
            }
        }
    }

    /**
     * Answers false at once unless businessId is 1 or 13. Otherwise it polls for the current focus
     * owner up to three times, 30 ms apart, so about 90 ms at most. If the owner appears on the
     * second check, retryCount is 1 and the result is true; if all three checks fail, one more
     * check decides.
     */
    boolean isAudioFocusInfoReady() {
        if (businessId != 1
                && businessId != 13) {
            DmsdpLog.logDebug("PROXY_AudioFocusManager",
                    "not hicar business,cur businessId:" + businessId);
            return false;
        }
        // wait up to three short intervals for the system to report the focus owner
        int retryCount = 0;
        while (null == AudioManagerEx.getAudioFocusInfoEx() && retryCount < 3) {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                DmsdpLog.logError("PROXY_AudioFocusManager", "catch InterruptedException");
            }
            ++retryCount;
        }
        return retryCount < 3 || null != AudioManagerEx.getAudioFocusInfoEx();
    }

    /**
     * A null bundle always allows sending. Sending is suppressed only when the local business id
     * is 10, the first connected remote device has type 4, and the bundle has no deviceNameForPkg
     * entry. A missing remote device counts as type 0 and so never suppresses.
     */
    static boolean shouldSendFocusEvent(Bundle bundle) {
        if (null == bundle) {
            return true;
        }

        int localBusinessId = DeviceManager.getInstance().localDevice.businessId;

        InnerDMSDPDevice remoteDeviceInfo = getRemoteDeviceInfo();
        int remoteDeviceTypeTmp = 0;
        if (null != remoteDeviceInfo) {
            remoteDeviceTypeTmp = remoteDeviceInfo.deviceType;
        }

        if (localBusinessId == 10
                && remoteDeviceTypeTmp == 4
                && bundle.getString("deviceNameForPkg") == null) {
            DmsdpLog.logInfo("PROXY_AudioFocusManager", "the app is  in local, no need send ");
            return false;
        }

        return true;
    }

    /**
     * Calls getBundle on the focus attributes by reflection and falls back to a new empty Bundle
     * when the call fails or returns something other than a Bundle, so callers never receive null
     * from here.
     */
    static Bundle getFocusInfoBundle(AudioFocusInfoEx info) {
        Bundle bundle = new Bundle();
        try {
            Class audioAttributes = info.getAttributes().getClass();
            Object getBundle = audioAttributes.getMethod("getBundle").invoke(info.getAttributes());
            if (getBundle instanceof Bundle) {
                bundle = (Bundle) getBundle;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            DmsdpLog.logError("PROXY_AudioFocusManager", "getAudioFocusInfoExBundle exception "
                    + e.toString());
        }

        return bundle;
    }

    /**
     * Returns -1 when there is no connected device, the picked remote id is empty, or the local
     * device or its id is missing. Otherwise it returns what SessionManagerProxy.sendDeviceData
     * reports, called with 4 as its first argument.
     */
    static int sendAudioFocusEvent(int eventType, int focusType, int usageType, int contentType) {
        String remoteDeviceId = "";
        String currentDeviceId = "";
        Map<String, InnerDMSDPDevice> deviceList = DeviceManager.getInstance().connectedDevices;
        if (null != deviceList && !deviceList.isEmpty()) {
            // Resetting to null makes a map with no keys still fail the emptiness check below;
            // otherwise the first key in iteration order becomes the target.
            remoteDeviceId = null;
            Set<String> keys = deviceList.keySet();
            for (String key : keys) {
                remoteDeviceId = key;
                break;
            }
        } else {
            DmsdpLog.logError("PROXY_AudioFocusManager", "getRemoteDeviceID deviceList is null");
        }
        if (TextUtils.isEmpty(remoteDeviceId)) {
            DmsdpLog.logError("PROXY_AudioFocusManager",
                    "sendAudioFocusEvent,remote deviceId is null or empty");
            return -1;
        }

        InnerDMSDPDevice currentDevice = DeviceManager.getInstance().localDevice;
        if (null == currentDevice) {
            DmsdpLog.logError("PROXY_AudioFocusManager", "getCurrentDeviceID currentDevice is null");
        } else {
            currentDeviceId = currentDevice.deviceId;
        }

        if (TextUtils.isEmpty(currentDeviceId)) {
            DmsdpLog.logError("PROXY_AudioFocusManager",
                    "sendAudioFocusEvent,current deviceId is null or empty");
            return -1;
        }

        // events 14 and 16 carry the full focus description, the others only the usage
        String data;
        if (eventType != 14
                && eventType != 16) {
            // Event 5 with usage 1 sends the bytes of the text 1, while event 14 or 16 sends a
            // JSON object holding focusType, usage and contentType.
            data = String.valueOf(usageType);
        } else {
            JSONObject infoObj = new JSONObject();
            infoObj.put("focusType", focusType);
            infoObj.put("usage", usageType);
            infoObj.put("contentType", contentType);
            data = infoObj.toString();
        }

        byte[] dataInBytes;
        try {
            dataInBytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError("PROXY_AudioFocusManager",
                    "sendAudioFocusEvent,data UnsupportedEncodingException");
            return -1;
        }

        String finalRemoteDeviceId = remoteDeviceId;

        return SessionManagerProxy.getInstance()
                .sendDeviceData(4,
                        finalRemoteDeviceId, eventType, dataInBytes);
    }

    /**
     * Returns the first value in the connected-device map, or null when the map is null or empty;
     * callers treat null as device type 0.
     */
    static InnerDMSDPDevice getRemoteDeviceInfo() {
        InnerDMSDPDevice deviceInfo = null;
        Map<String, InnerDMSDPDevice> deviceList = DeviceManager.getInstance().connectedDevices;
        if (null != deviceList && !deviceList.isEmpty()) {
            Collection<InnerDMSDPDevice> deviceCollection = deviceList.values();
            for (InnerDMSDPDevice dmsdpDevice : deviceCollection) {
                deviceInfo = dmsdpDevice;
                break;
            }
        } else {
            DmsdpLog.logError("PROXY_AudioFocusManager", "getRemoteDeviceID deviceList is null");
        }
        return deviceInfo;
    }

    /**
     * Stream type 12 keeps usage 12; every other split-config stream is reported with media usage.
     */
    static int resolveUsage(int focusStreamType) {
        return focusStreamType == 12
                ? 12 : AudioAttributes.USAGE_MEDIA;
    }

    /**
     * Usage 12 forces speech content; any other usage keeps the caller's content type.
     */
    static int resolveContentType(int usageType, int contentType) {
        return usageType == 12
                ? AudioAttributes.CONTENT_TYPE_SPEECH : contentType;
    }

    /**
     * Events -3, -2, -1 and 5 request focus with the gain type from streamTypeMap (for example, -2
     * gives a transient request), but only when businessId is 10 or the virtual media device is in
     * use. Event 1 abandons focus regardless of either condition, and other codes are ignored.
     */
    public final void handleAudioEvent(int eventType) {
        switch (eventType) {
            case -3:
            case -2:
            case -1:
            case 5: {
                if (businessId == 10
                        || AudioDeviceHelper.isVirtualAudioDeviceInUse()) {
                    int streamType = streamTypeMap.get(eventType);
                    int result = requestAudioFocus(streamType);
                    DmsdpLog.logInfo("PROXY_AudioFocusManager",
                            "requestAudioFocus result: " + result);
                } else {
                    DmsdpLog.logInfo("PROXY_AudioFocusManager",
                            "now use is not VirtualAudioDevice");
                }
                return;
            }
            case 1: {
                int result = abandonAudioFocus();
                DmsdpLog.logInfo("PROXY_AudioFocusManager",
                        "abandonAudioFocus result: " + result);
                return;
            }
        }
    }

    /**
     * Holder idiom: the instance and its looper thread are created on the first getInstance call,
     * and class initialization makes that creation happen once.
     */
    static final class SingletonHolder {
        private static final AudioFocusManager2 INSTANCE = new AudioFocusManager2();
    }

    class AudioFocusHandler extends Handler {
        AudioFocusHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
