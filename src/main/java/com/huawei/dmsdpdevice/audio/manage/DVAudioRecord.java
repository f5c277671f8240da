/*
 * Wraps an Android AudioRecord for microphone capture, builds it from a config map or a fixed
 * default, and maps requested sources through a user override table. setAudioSourceConfig fills
 * the static override table, and every factory path runs its source through
 * getUserConfigAudioSource before a record is built. The 48000 Hz stereo 16-bit path goes through
 * the static defaultRecord slot, which createAudioRecord claims and clears. Instance methods
 * delegate to the held record until closeAudioRecord releases and nulls it. After that, read and
 * getAudioSource return -1 and startRecording does nothing.
 */
package com.huawei.dmsdpdevice.audio.manage;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.SystemClock;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.format.AudioFormatConverter;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Capture data from microphone.
 */
public class DVAudioRecord {
    private static final String LOG_TAG = "DVAudioRecord";

    /**
     * Returned by getAudioSource and read when no record is held, for example after
     * closeAudioRecord.
     */
    private static final int INVALID_VALUE = -1;

    private AudioRecord mAudioRecord;

    /**
     * Pre-built record waiting to be claimed. The default path hands it to one DVAudioRecord and
     * clears it, so no two wrappers share a record.
     */
    private static AudioRecord defaultRecord;

    /**
     * Override table with at most the keys "MIC" and "VOICE_COMMUNICATION". setAudioSourceConfig
     * replaces it and getUserConfigAudioSource reads it.
     */
    private static Map<String, Integer> sAudioSourceConfig = new ConcurrentHashMap<>(3);

    private static final String AUDIO_SOURCE_MIC = "MIC";

    private static final String AUDIO_SOURCE_VOICE_COMMUNICATION = "VOICE_COMMUNICATION";

    private DVAudioRecord(AudioRecord audioRecord) {
        mAudioRecord = audioRecord;
    }

    /**
     * Builds a fixed 48000 Hz stereo 16-bit record at minimum buffer size into defaultRecord. If
     * the constructor throws, defaultRecord keeps its previous value, which may be an unclaimed
     * record or null.
     */
    static void createDefaultRecord(int audioSource) {
        DmsdpLog.logInfo(LOG_TAG, "createDefaultRecord");
        audioSource = getUserConfigAudioSource(audioSource);
        int audioSampleRate = 48000;
        int channelMask = AudioFormat.CHANNEL_IN_STEREO;
        int format = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioRecord.getMinBufferSize(audioSampleRate, channelMask, format);
        try {
            defaultRecord = new AudioRecord(
                    audioSource, audioSampleRate, channelMask, format, bufferSize);
        } catch (IllegalArgumentException ex) {
            DmsdpLog.logError(LOG_TAG, "catch createDefaultRecord error exception");
        }
    }

    /**
     * construction method
     *
     * @param deviceType deviceType
     * @param inputSource inputSource
     * @param audioConfig audioConfig
     * @return DVAudioRecord object for recording.
     */
    static DVAudioRecord createAudioRecord(final String deviceType, int inputSource,
        Map<String, Integer> audioConfig) {
        inputSource = getUserConfigAudioSource(inputSource);
        int audioSampleRate = audioConfig.get("sampleRate");
        int channelMask = AudioFormatConverter.mapChannelIn(
                audioConfig.get("channel"));
        int format = AudioFormatConverter.mapEncoding(
                audioConfig.get("format"));
        AudioRecord audioRecord;
        // For example, sampleRate 48000 with stereo and PCM 16-bit takes the default branch, while
        // sampleRate 16000 takes the explicit branch.
        boolean hasDefaultConfig = audioSampleRate == 48000
                && channelMask == AudioFormat.CHANNEL_IN_STEREO
                && format == AudioFormat.ENCODING_PCM_16BIT;
        // A "modemMic" device always gets an explicitly built record, even when its config matches
        // the default.
        if (!deviceType.equals("modemMic") && hasDefaultConfig) {
            DmsdpLog.logInfo(LOG_TAG, "use default Record");
            // On this branch the mode flags choose the source: legacy or HDR mode gives
            // VOICE_COMMUNICATION, and multi-screen mode gives MIC. The caller's inputSource is
            // not used, though the chosen source still passes through the override table.
            if (UtilAgent.isLegacyModeEnabled() || UtilAgent.isHdrEnabled()) {
                createDefaultRecord(AudioSource.VOICE_COMMUNICATION);
            } else if (UtilAgent.isMultiScreenEnabled()) {
                createDefaultRecord(AudioSource.MIC);
            } else {
                // No record is created here, so an unclaimed defaultRecord is returned, or null if
                // none is pending.
                DmsdpLog.logInfo(LOG_TAG, "unknown device");
            }
            // Clearing the slot means another call on the unknown-device branch returns null
            // unless a new default was built in between.
            audioRecord = defaultRecord;
            defaultRecord = null;
        } else {
            DmsdpLog.logInfo(LOG_TAG, "audioSampleRate is:" + audioSampleRate
                    + ",channelMask is:" + channelMask + ",format is:" + format
                    + ",inputSource:" + inputSource);
            // The explicit branch uses the caller's source after override mapping, at the minimum
            // buffer size for the requested format.
            int minBufferSize = AudioRecord.getMinBufferSize(audioSampleRate, channelMask, format);
            try {
                audioRecord = new AudioRecord(inputSource, audioSampleRate, channelMask,
                        format, minBufferSize);
            } catch (IllegalArgumentException ex) {
                DmsdpLog.logError(LOG_TAG, "catch parameter error exception");
                audioRecord = null;
            }
        }
        // Null means construction threw or no default record was pending, so callers must check
        // the result.
        if (audioRecord == null) {
            return null;
        }
        return new DVAudioRecord(audioRecord);
    }

    /**
     * construction method
     *
     * @param audioSource audioSource
     * @param audioConfig audioConfig
     * @return DVAudioRecord object for recording.
     */
    static DVAudioRecord createAudioRecord(int audioSource,
        Map<String, Integer> audioConfig) {
        // Always builds a fresh record with the caller's config and never touches the
        // defaultRecord slot.
        DmsdpLog.logInfo(LOG_TAG, "createAudioRecord");
        audioSource = getUserConfigAudioSource(audioSource);
        int audioSampleRate = audioConfig.get("sampleRate");
        int channelMask = AudioFormatConverter.mapChannelIn(
                audioConfig.get("channel"));
        int format = AudioFormatConverter.mapEncoding(
                audioConfig.get("format"));
        int bufferSize = AudioRecord.getMinBufferSize(audioSampleRate, channelMask, format);
        AudioRecord audioRecord;
        // Taken before construction so the log shows how many milliseconds the AudioRecord
        // constructor took.
        long newRecordTime = SystemClock.uptimeMillis();
        try {
            audioRecord = new AudioRecord(
                    audioSource, audioSampleRate, channelMask, format, bufferSize);
        } catch (IllegalArgumentException ex) {
            DmsdpLog.logError(LOG_TAG, "catch createAudioRecord error exception");
            audioRecord = null;
        }
        DmsdpLog.logInfo(LOG_TAG, "new Record cost:" + (SystemClock.uptimeMillis() - newRecordTime));
        if (audioRecord == null) {
            return null;
        }
        return new DVAudioRecord(audioRecord);
    }

    /**
     * set audio source
     *
     * @param audioSourceConfig audioSourceConfig
     */
    public static void setAudioSourceConfig(Map<String, String> audioSourceConfig) {
        if (audioSourceConfig == null) {
            return;
        }
        // The table is replaced only when at least one known key is present. For example,
        // {"MIC":"1"} drops an earlier VOICE_COMMUNICATION override, while a map with neither key
        // keeps the old table.
        if (audioSourceConfig.containsKey(AUDIO_SOURCE_MIC)
                || audioSourceConfig.containsKey(AUDIO_SOURCE_VOICE_COMMUNICATION)) {
            sAudioSourceConfig = new ConcurrentHashMap<>(3);
        }
        // Keys are parsed MIC first. A non-numeric MIC value throws before VOICE_COMMUNICATION is
        // read, so the new table ends up empty and both sources fall back to the requested value.
        try {
            if (audioSourceConfig.get(AUDIO_SOURCE_MIC) != null) {
                int mic = Integer.parseInt(audioSourceConfig.get(AUDIO_SOURCE_MIC));
                sAudioSourceConfig.put(AUDIO_SOURCE_MIC, mic);
                DmsdpLog.logInfo(LOG_TAG, "set audioSource MIC is " + mic);
            }
            if (audioSourceConfig.get(AUDIO_SOURCE_VOICE_COMMUNICATION) != null) {
                int voiceCommunication =
                        Integer.parseInt(audioSourceConfig.get(AUDIO_SOURCE_VOICE_COMMUNICATION));
                sAudioSourceConfig.put(AUDIO_SOURCE_VOICE_COMMUNICATION, voiceCommunication);
                DmsdpLog.logInfo(LOG_TAG, "set audioSource VOICE_COMMUNICATION is "
                        + voiceCommunication);
            }
        } catch (NumberFormatException e) {
            DmsdpLog.logError(LOG_TAG, "config audioSource format exception");
        }
    }

    /**
     * get audio source type.
     *
     * @param inputSource inputSource
     * @return audioSource
     */
    static int getUserConfigAudioSource(int inputSource) {
        // Only MIC and VOICE_COMMUNICATION with a stored override are remapped. For example, with
        // MIC mapped to 7, a MIC request returns 7 and any other source is returned unchanged.
        int audioSource = inputSource;
        if (inputSource == AudioSource.MIC && sAudioSourceConfig.get(AUDIO_SOURCE_MIC) != null) {
            audioSource = sAudioSourceConfig.get(AUDIO_SOURCE_MIC);
        } else if (inputSource == AudioSource.VOICE_COMMUNICATION
                && sAudioSourceConfig.get(AUDIO_SOURCE_VOICE_COMMUNICATION) != null) {
            audioSource = sAudioSourceConfig.get(AUDIO_SOURCE_VOICE_COMMUNICATION);
        }
        return audioSource;
    }

    /**
     * release resource.
     */
    public void closeAudioRecord() {
        if (mAudioRecord != null) {
            // Stop is called only on an initialized record, but release always runs. Nulling the
            // field makes a second close do nothing.
            if (isInit()) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * query audio record.
     *
     * @return true if the audio record is initialized
     */
    public boolean isInit() {
        // False after closeAudioRecord, and also when the constructed record failed to initialize.
        return mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    /**
     * start recording.
     */
    public void startRecording() {
        if (mAudioRecord != null) {
            // Does nothing once the record is closed. Callers may check isInit first.
            mAudioRecord.startRecording();
        }
    }

    /**
     * get input source.
     *
     * @return input source, or -1 if there is no audio record
     */
    public int getAudioSource() {
        if (mAudioRecord != null) {
            return mAudioRecord.getAudioSource();
        }
        return INVALID_VALUE;
    }

    /**
     * read data.
     *
     * @param buffer data.
     * @param offset Begin location
     * @param size   length.
     * @return length
     */
    public int read(byte[] buffer, int offset, int size) {
        if (mAudioRecord != null) {
            // Passes the AudioRecord result straight through: the number of bytes read, or a
            // negative error code from the platform.
            return mAudioRecord.read(buffer, offset, size);
        }
        return INVALID_VALUE;
    }
}
