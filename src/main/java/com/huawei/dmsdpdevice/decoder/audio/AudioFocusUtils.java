/*
 * Keeps one process-wide AudioManager and the AudioTrack last handed to requestAudioFocus, and
 * ties audio-focus changes to that track's volume. requestAudioFocus stores the track and asks for
 * lasting media focus. The shared listener then lowers the track to LOSS_FOCUS_VOLUME on any kind
 * of focus loss and restores GAIN_FOCUS_VOLUME when focus returns. adjustVolume is public too, so
 * other code sets the same track's volume directly. When no AudioManager was found at
 * construction, requestAudioFocus and adjustVolume only log an error.
 */
package com.huawei.dmsdpdevice.decoder.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;

public class AudioFocusUtils {
    private static final String TAG = "AudioFocusUtils";

    /**
     * volume change constant
     */
    public static final float LOSS_FOCUS_VOLUME = 0.1F;
    public static final float GAIN_FOCUS_VOLUME = 1.0F;
    public static final float MUTE_VOLUME = 0.0F;

    private AudioManager mAudioManager;
    private AudioTrack mAudioTrack = null;
    private AudioFocusRequest mAudioFocusRequest;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    /**
     * Set only from the request result and the listener callbacks. While it is true, later
     * requestAudioFocus calls are ignored.
     */
    private boolean hasAudioFocus = false;

    /**
     * AudioFocusUtilsHolder AudioFocusUtils 单例对象内部类 静态类型, 只有在第一次使用时才被初始化
     */
    static class AudioFocusUtilsHolder {
        /**
         * JVM class initialization runs once under its own lock, so concurrent first calls to
         * getInstance still see a single instance.
         */
        private static final AudioFocusUtils INSTANCE = new AudioFocusUtils();

        private AudioFocusUtilsHolder() {
        }
    }

    private AudioFocusUtils() {
        DmsdpLog.logInfo(TAG, "AudioFocusUtils init");
        // If the context is null or the service is not an AudioManager, mAudioManager stays null
        // for the life of the singleton, since nothing assigns it later.
        Context context = UtilAgent.getContext();
        if (context != null) {
            Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
            if (audioService instanceof AudioManager) {
                mAudioManager = (AudioManager) audioService;
            }
        }
        DmsdpLog.logInfo(TAG, "AudioFocusUtils end");
    }

    /**
     * getInstance AudioFocusUtils 单例对象
     *
     * @return AudioFocusUtils 单例对象
     */
    public static AudioFocusUtils getInstance() {
        return AudioFocusUtilsHolder.INSTANCE;
    }

    /**
     * 请求音频焦点
     *
     * @param audioTrack 输出音频audioTrack
     */
    public void requestAudioFocus(AudioTrack audioTrack) {
        DmsdpLog.logInfo(TAG, "request audio focus!");
        if (mAudioManager == null) {
            DmsdpLog.logError(TAG, "requestAudioFocus failed: audio manager is null.");
            return;
        }

        // Checked before the track is stored, so a call with a different track while focus is held
        // keeps the earlier track as the volume target.
        if (hasAudioFocus) {
            DmsdpLog.logWarning(TAG, "request audio focus ignored: already has audio focus.");
            return;
        }

        if (audioTrack == null) {
            DmsdpLog.logError(TAG, "requestAudioFocus failed: audioTrack is null.");
            return;
        }
        // Stored before the request is made, so this track stays the volume target even when focus
        // is denied.
        mAudioTrack = audioTrack;

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(getGlobalAudioFocusChangeListener())
                .build();
        if (mAudioManager.requestAudioFocus(mAudioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            DmsdpLog.logInfo(TAG, "request audio focus success!");
            hasAudioFocus = true;
        } else {
            DmsdpLog.logWarning(TAG, "request audio focus failed!");
            hasAudioFocus = false;
        }
    }

    private AudioManager.OnAudioFocusChangeListener getGlobalAudioFocusChangeListener() {
        // Built once and reused for every later request; the callback reads mAudioTrack at call
        // time.
        if (mAudioFocusListener == null) {
            mAudioFocusListener = focusChange -> {
                DmsdpLog.logInfo(TAG, "OnAudioFocusChangeListener focusChange = " + focusChange);
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        DmsdpLog.logInfo(TAG, "audio focus loss");
                        hasAudioFocus = false;
                        adjustVolume(LOSS_FOCUS_VOLUME);
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        DmsdpLog.logInfo(TAG, "audio focus gain, start audio");
                        hasAudioFocus = true;
                        adjustVolume(GAIN_FOCUS_VOLUME);
                        break;
                    default:
                        break;
                }
            };
        }
        return mAudioFocusListener;
    }

    /**
     * 取消音频焦点
     */
    public void abandonAudioFocus() {
        DmsdpLog.logInfo(TAG, "abandon audio focus!");
        // mAudioFocusRequest is only set after mAudioManager was found non-null, so this check
        // also covers the manager. mAudioTrack is kept, so adjustVolume still works after
        // abandoning.
        if (mAudioFocusRequest != null) {
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            hasAudioFocus = false;
        }
    }

    /**
     * 调节音量
     *
     * @param volume 目标音量
     */
    public void adjustVolume(float volume) {
        if (mAudioManager == null || mAudioTrack == null) {
            DmsdpLog.logError(TAG, "adjustVolume failed: audio manager or AudioTrack is null.");
            return;
        }
        DmsdpLog.logInfo(TAG,
                "current audio volume = " + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) +
                        "set volume = " + volume);
        // The stream volume is only logged. The change is a per-track gain, for example 0.1 on
        // focus loss, 1.0 on gain and 0.0 for mute.
        mAudioTrack.setVolume(volume);
    }
}
