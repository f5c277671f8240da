/*
 * Wraps an Android AudioTrack for streamed PCM playback and supplies static factories that build a
 * new track, or reuse a cached one, from a profile map and then start it. When legacy mode is on,
 * write(VirtualStreamData) estimates when each chunk will be heard. It takes the latest of three
 * estimates: one from video sync stamps read from PlayerClient, one from the previous chunk's
 * capture and play times, and one from the track's AudioTimestamp plus the frames written so far.
 * With that estimate it drops chunks that land too soon after a restart, and it re-primes a
 * stalled track with a buffer of silence. writePcmBytes is shared by both write methods and
 * preHeating, and stop() resets all timing state through initParams.
 */
package com.huawei.dmsdpdevice.audio.manage;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import com.google.common.base.Stopwatch;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;
import com.huawei.dmsdpdevice.audio.format.AudioFormatConverter;
import com.huawei.hisightsdk.PlayerClient;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * AudioPlayer to play the audio data.
 */
public class DVAudioTrack {

    private static final String TAG = "DVAudioTrack";
    /**
     * Reports 26 when the platform says 25 but its codename starts with 'O', and the real SDK
     * level otherwise.
     */
    public static final int SDK_INT = (Build.VERSION.SDK_INT == 25 && Build.VERSION.CODENAME.charAt(0) == 'O') ? 26
            : Build.VERSION.SDK_INT;

    /**
     * Sentinel for an unknown time; checks elsewhere test for values above zero, so zero is also
     * treated as unknown.
     */
    public static final long INVALID_TIMEUS = -1;
    /**
     * Also used to turn milliseconds into microseconds in the clock helpers, since both factors
     * are 1000.
     */
    public static final long NANOS_PER_MICROSECOND = 1000;
    public static final long MICROS_PER_SECOND = 1000000;
    public static final long MICROS_PER_MILLISECOND = 1000;

    /**
     * 500 ms: once the last chunk's estimated play time is older than this, playback is treated as
     * stalled. The same value also bounds the first chunk's wait after play().
     */
    private long audioStopDetectThreshold = 500000;
    /**
     * 250 ms window after play() in which chunks written during pre-heating are discarded.
     */
    private long playThreshold = 250000;
    /**
     * 80 ms added to the audio play time derived from the video stamps.
     */
    private long avSyncAudioThreshold = 80 * 1000L;

    /**
     * Bytes per PCM frame, assuming two bytes per sample; stereo gives 4.
     */
    private int pcmFrameSize = 0;
    /**
     * Despite its name this is the whole track buffer in bytes, for example 1920 frames × 4 =
     * 7680. preHeating uses it as the size of the silence it writes.
     */
    private int byteSizeOfFrame = 0;
    /**
     * Total bytes the track has accepted since construction or the last stop(), silence included;
     * dividing by pcmFrameSize gives the write head's frame position.
     */
    private long writePcmBytes;

    /**
     * Uptime in microseconds at the last play() call.
     */
    private long firstPlayTimeUs;
    /**
     * Capture timestamp of the last chunk written successfully, compared with the next chunk's
     * timestamp to advance the play estimate.
     */
    private long lastFrameCollectTimeUs;
    /**
     * Estimated time the end of the last written chunk is heard, or -1 when unknown or reset by
     * preHeating.
     */
    private long lastFramePlayTimeUs;
    /**
     * Set when silence has been written and cleared by the first chunk that passes the drop checks
     * in write.
     */
    private boolean isInPreHeating = false;

    private static final int AV_TYPE_READ = 1;
    /**
     * Positions in the array returned by readAvSyncData.
     */
    private static final int INDEX_VCTS = 0;
    private static final int INDEX_VPTS = 1;
    private long[] videoStamps = null;
    private boolean isEnablePreHeatingFeature = false;
    /**
     * Static, so once enabled it applies to every track newAudioTrack builds afterwards.
     */
    private static boolean isEnableLowLatencyFeature = false;

    /**
     * Reused output buffer for getTimestamp; null below API 19, which disables timestamp-based
     * estimates.
     */
    private AudioTimestamp playTimestamp;
    private int sampleRate;

    /**
     * Audiotrack instance.
     */
    private AudioTrack audioTrack;

    /**
     * Constructor
     *
     * @param audioTrack AudioTrack to send the audio data
     */
    public DVAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;

        if (audioTrack != null) {
            try {
                // Frame size, sample rate and buffer size are cached once here, because the timing
                // math divides by them on every write.
                pcmFrameSize = audioTrack.getChannelCount() * 2;
                sampleRate = audioTrack.getSampleRate();
                if (Build.VERSION.SDK_INT >= 23) {
                    // Buffer capacity in frames times bytes per frame; below API 23 the minimum
                    // buffer size in bytes is used instead.
                    byteSizeOfFrame = audioTrack.getBufferSizeInFrames() * pcmFrameSize;
                } else {
                    byteSizeOfFrame = AudioTrack.getMinBufferSize(sampleRate,
                        audioTrack.getChannelConfiguration(), audioTrack.getAudioFormat());
                }
            } catch (IllegalStateException e) {
                // An uninitialised track throws here; dropping the reference makes every method
                // act as if no track exists, for example getState reports STATE_UNINITIALIZED.
                this.audioTrack = null;
                DmsdpLog.logError(TAG, "audiotrack create failed,illegal state exception.");
            }
        }
        initParams();
        if (Build.VERSION.SDK_INT >= 19) {
            playTimestamp = new AudioTimestamp();
        } else {
            playTimestamp = null;
        }
    }

    /**
     * Resets every piece of timing state. It also decides pre-heating afresh from
     * UtilAgent.isLegacyModeEnabled, so stop() picks up a change of mode.
     */
    private void initParams() {
        firstPlayTimeUs = INVALID_TIMEUS;
        writePcmBytes = 0;

        lastFrameCollectTimeUs = INVALID_TIMEUS;
        lastFramePlayTimeUs = INVALID_TIMEUS;
        isInPreHeating = false;
        videoStamps = null;

        isEnablePreHeatingFeature = false;
        if (UtilAgent.isLegacyModeEnabled()) {
            isEnablePreHeatingFeature = true;
        }
    }

    /**
     * Never reset in this class, and it only takes effect on API 26 and above.
     */
    public static void enableLowLatencyFeature() {
        isEnableLowLatencyFeature = true;
    }

    /**
     * Get the track state
     *
     * @return track state
     */
    public int getState() {
        // A missing track reports STATE_UNINITIALIZED, which makes createAudioTrack discard a
        // cached wrapper.
        if (audioTrack != null) {
            return audioTrack.getState();
        } else {
            return AudioTrack.STATE_UNINITIALIZED;
        }
    }

    /**
     * A missing track reads as stopped, so preHeating refuses to run.
     */
    public int getPlayState() {
        if (audioTrack != null) {
            return audioTrack.getPlayState();
        } else {
            return AudioTrack.PLAYSTATE_STOPPED;
        }
    }

    /**
     * play audio track.
     */
    public void play() {
        if (audioTrack != null) {
            audioTrack.play();
            firstPlayTimeUs = getCurrentTimeUs();
        }
    }

    /**
     * Null when there is no track or the API is below 23.
     */
    public AudioDeviceInfo getRoutedDevice() {
        if (audioTrack != null && Build.VERSION.SDK_INT >= 23) {
            return audioTrack.getRoutedDevice();
        }
        return null;
    }

    /**
     * Returns -1 without a track, which isNeedPreHeating treats as not needing silence.
     */
    public int getStreamType() {
        if (audioTrack != null) {
            return audioTrack.getStreamType();
        }
        return -1;
    }

    public long getLastFrameTimeUs() {
        return lastFramePlayTimeUs;
    }

    public int getSizePreFrame() {
        return byteSizeOfFrame;
    }

    /**
     * Only music and voice-call streams are primed with silence.
     */
    private boolean isNeedPreHeating() {
        int streamType = getStreamType();
        if (streamType == AudioManager.STREAM_MUSIC || streamType == AudioManager.STREAM_VOICE_CALL) {
            return true;
        }
        return false;
    }

    /**
     * Primes a playing track with one full buffer of zero bytes. It returns -1 when pre-heating is
     * off, not applicable or fails, a negative code from the track when the write fails, and 0
     * when silence was written or the last chunk is still playing.
     */
    public int preHeating() {
        if (!isEnablePreHeatingFeature) {
            return -1;
        }
        if (!isNeedPreHeating()) {
            return -1;
        }

        int fillSize = getSizePreFrame();
        if (fillSize == 0 || audioTrack == null) {
            return -1;
        }

        if (getState() != AudioTrack.STATE_INITIALIZED || getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            DmsdpLog.logError(TAG, "preHeating audiotrack has stopped");
            return -1;
        }

        // For example, last play time 10,000,000 µs and now 10,300,000 µs: 10,500,000 is later
        // than now, so no silence is written.
        long curRealTimeUs = getCurrentTimeUs();
        // the last frame is still playing, no pre-heating needed
        if (lastFramePlayTimeUs > 0 && lastFramePlayTimeUs + audioStopDetectThreshold > curRealTimeUs) {
            DmsdpLog.logInfo(TAG, "preHeating isNeedPreHeating false lastFramePlayTimeUs: " + lastFramePlayTimeUs +
                " curRealTimeUs:" + curRealTimeUs);
            return 0;
        }

        // Snapshots the video sync stamps for calcPlayTimeUs; isInPreHeating then arms the drop
        // checks in write.
        videoStamps = PlayerClient.SingletonHolder.getInstance().readAvSyncData();
        isInPreHeating = true;

        byte[] pcmdata = new byte[fillSize];
        Arrays.fill(pcmdata, (byte) 0);

        DmsdpLog.logDebug(TAG, "preHeatingAudioTracks start - getSizePreFrame" + fillSize);
        int ret = -1;
        try {
            ret = audioTrack.write(pcmdata, 0, pcmdata.length);
        } catch (IllegalStateException e) {
            DmsdpLog.logError(TAG, "preHeating audioTrack write exception");
            return -1;
        }

        if (ret < 0) {
            return ret;
        }

        // Counting the silence keeps the write-head frame position in step with what the track
        // holds.
        writePcmBytes += ret;

        // In the stall case the old estimate is cleared and play() restamps firstPlayTimeUs to
        // now, so write measures its waits from this restart.
        if (lastFramePlayTimeUs > 0) {
            lastFramePlayTimeUs = INVALID_TIMEUS;
            play();
        }
        DmsdpLog.logDebug(TAG, "preHeatingAudioTracks end");
        return 0;
    }

    /**
     * Estimates when frame number writeFrames will be heard. It takes the timestamp's time in
     * microseconds and adds the duration of the frames between the timestamp's frame position and
     * writeFrames. For example, nanoTime 5,000,000,000 ns with frame 48,000 and writeFrames 57,600
     * at 48 kHz gives 5,000,000 + 200,000 = 5,200,000 µs. It returns -1 when there is no timestamp
     * or when writeFrames is behind the timestamp.
     */
    private long calcPlayTimeUsWithTimestamp(long writeFrames) {
        if (playTimestamp == null) {
            return INVALID_TIMEUS;
        }
        if (playTimestamp.nanoTime < 0) {
            return INVALID_TIMEUS;
        }

        if (writeFrames < playTimestamp.framePosition) {
            DmsdpLog.logError(TAG, "writebytes param exception, param: " + writeFrames +
                " framepos: " + playTimestamp.framePosition);
            return INVALID_TIMEUS;
        }

        return playTimestamp.nanoTime / NANOS_PER_MICROSECOND +
            framesToDurationUs(writeFrames - playTimestamp.framePosition);
    }

    /**
     * Returns the latest of three estimates, each -1 when unavailable, so any known estimate beats
     * -1. Video path example: VCTS 1,000,000, VPTS 1,150,000 and a chunk stamp of 2,000,000 give
     * 150,000 + 2,000,000 + 80,000 = 2,230,000 µs.
     */
    private long calcPlayTimeUs(VirtualStreamData virtualStreamData, boolean isUpdateStamp) {
        long avAudioTime = INVALID_TIMEUS;
        if (videoStamps != null && videoStamps[INDEX_VCTS] > 0 && videoStamps[INDEX_VPTS] > 0) {
            // the sum of these parameters is the timestamp
            avAudioTime = videoStamps[INDEX_VPTS] - videoStamps[INDEX_VCTS] +
                virtualStreamData.getTimeStampUs() + avSyncAudioThreshold;
            DmsdpLog.logDebug(TAG, " calcPlayTimeUs: " +
                ",Vcts is:" + videoStamps[INDEX_VCTS] + ",Vpts is:" + videoStamps[INDEX_VPTS]
                + ",Acts is:" + virtualStreamData.getTimeStampUs() +
                " Apts : " + avAudioTime);
        }

        // Advances the last play time by the capture gap. For example, last play 3,000,000, last
        // capture 1,980,000 and this capture 2,000,000 give 3,020,000 µs.
        long nextPlayTimeUs = INVALID_TIMEUS;
        if (lastFramePlayTimeUs > 0 && lastFrameCollectTimeUs > 0) {
            nextPlayTimeUs = lastFramePlayTimeUs + virtualStreamData.getTimeStampUs() - lastFrameCollectTimeUs;
        }

        long curPlayTimeUs = Math.max(avAudioTime, nextPlayTimeUs);

        long audioPlayTimeUs = INVALID_TIMEUS;
        if (isUpdateStamp) {
            // Includes this chunk's frames, so the estimate is when its end will be heard.
            long writeFrames = getWritenFrames() + virtualStreamData.getData().length / pcmFrameSize;
            audioPlayTimeUs = calcPlayTimeUsWithTimestamp(writeFrames);
            // playTimestamp is non-null here, because isUpdateStamp is true only after
            // getTimestamp succeeded.
            DmsdpLog.logDebug(TAG, "calcPlayTimeUs： playTimestamp: " + playTimestamp.nanoTime + " cur:" +
                getCurrentTimeUs() + " pos:" + playTimestamp.framePosition + " writeByte:"
                + writePcmBytes + " Apts : " + curPlayTimeUs + " nextPts: " + nextPlayTimeUs
                + " audioPlayTimeUs: " + audioPlayTimeUs);
        }

        return Math.max(curPlayTimeUs, audioPlayTimeUs);
    }

    /**
     * Refreshes playTimestamp and reports whether it now holds a valid position; the track returns
     * false when it has no timestamp yet.
     */
    private boolean updateAudioPlayTimeStamp() {
        if (playTimestamp == null) {
            return false;
        }
        if (null == audioTrack) {
            return false;
        }

        boolean isUpdateTimeStamp = false;
        if (Build.VERSION.SDK_INT >= 19) {
            isUpdateTimeStamp = audioTrack.getTimestamp(playTimestamp);
        }
        return isUpdateTimeStamp;
    }

    /**
     * In pre-heating mode it may restart the track or drop the chunk, and both return -1, the same
     * value as a failure. Otherwise it writes the data and, on success, updates the capture and
     * play estimates for the next call.
     */
    public int write(VirtualStreamData virtualStreamData) {
        if (null == audioTrack) {
            return -1;
        }
        boolean isUpdateTimeStamp = false;
        if (isEnablePreHeatingFeature) {
            isUpdateTimeStamp = updateAudioPlayTimeStamp();

            long shouldPlayTimeUs = calcPlayTimeUs(virtualStreamData, isUpdateTimeStamp);
            long curTimeUs = getCurrentTimeUs();
            DmsdpLog.logDebug(TAG, "isInPreHeating=" + isInPreHeating + " audiowrite lastFramePlayTimeUs: " +
                lastFramePlayTimeUs + " curTimeUs: " + curTimeUs + " shouldPlayTimeUs:" + shouldPlayTimeUs
                + " firstPlayTimeUs: " + firstPlayTimeUs);
            // Stall check. For example, last play 10,000,000 µs and now 10,600,000 µs: more than
            // 0.5 s has passed, so the track is restarted and primed. play() must come before
            // preHeating, which refuses a stopped track.
            if (lastFramePlayTimeUs > 0 && lastFramePlayTimeUs + audioStopDetectThreshold < curTimeUs) {
                DmsdpLog.logDebug(TAG, "audio track replay lastFramePlayTimeUs：" + lastFramePlayTimeUs + " curTimeUs: " + curTimeUs);
                if (isNeedPreHeating()) {
                    play();
                    preHeating();
                    return -1;
                }
            }

            if (isInPreHeating) {
                // For example, play started at 5,000,000 µs and the chunk is due at 5,200,000,
                // which is before 5,250,000, so the chunk is discarded.
                if (firstPlayTimeUs > 0 && shouldPlayTimeUs < firstPlayTimeUs + playThreshold) {
                    DmsdpLog.logError(TAG, "write data cancel acts: " + virtualStreamData.getTimeStampUs() +
                        " shouldPlayTimeUs:" + shouldPlayTimeUs + " firstPlayTimeUs: " + firstPlayTimeUs
                        + " curTimeUs: " + curTimeUs);
                    return -1;
                }

                // No chunk has been timed since the restart and more than 0.5 s has passed, so the
                // track is primed again, or, for streams that need no silence, a log is written
                // and the chunk goes through.
                if (lastFramePlayTimeUs < 0 && firstPlayTimeUs + audioStopDetectThreshold < curTimeUs) {
                    if (isNeedPreHeating()) {
                        play();
                        preHeating();
                        return -1;
                    }
                    DmsdpLog.logError(TAG, "last preheating is long acts: " + virtualStreamData.getTimeStampUs() +
                        " shouldPlayTimeUs:" + shouldPlayTimeUs + " firstPlayTimeUs: " + firstPlayTimeUs
                        + " curTimeUs: " + curTimeUs);
                }

                // The first chunk that passes both checks ends the pre-heating phase.
                isInPreHeating = false;
            }
        }

        byte[] data = virtualStreamData.getData();
        int ret = write(data, 0, data.length);
        if (ret > 0) {
            // Only positive writes move the capture time, so a zero-byte write leaves both
            // estimates as they were.
            lastFrameCollectTimeUs = virtualStreamData.getTimeStampUs();

            // The play estimate moves only when a fresh timestamp was read; otherwise the previous
            // value stays.
            if (isUpdateTimeStamp) {
                long writeFrames = getWritenFrames();
                lastFramePlayTimeUs = calcPlayTimeUsWithTimestamp(writeFrames);

                DmsdpLog.logDebug(TAG, "AudoRendor Acts: " + lastFrameCollectTimeUs +
                    " Apts: " + lastFramePlayTimeUs + " audioTimestamp: " + playTimestamp.nanoTime + " cur:" +
                    getCurrentTimeUs() + " pos:" + playTimestamp.framePosition + " writeByte:" + writePcmBytes);
            }
        }

        return ret;
    }

    /**
     * Write audio data to the track
     *
     * @param audioData    audio data to be sent
     * @param offsetInByte offset
     * @param sizeInByte   length
     * @return bytes written, or a negative error code
     */
    public int write(byte[] audioData, int offsetInByte, int sizeInByte) {
        // The -1 start value is returned as is when the track is missing or throws.
        int ret = -1;
        if (null == audioTrack) {
            return ret;
        }

        try {
            ret = audioTrack.write(audioData, offsetInByte, sizeInByte);
            if (ret < 0) {
                // write data failed
                DmsdpLog.logDebug(TAG, "write data failed:" + ret);
                return ret;
            }

            // Zero bytes accepted is handled by calling play() again; 0 is still returned and the
            // counter is unchanged.
            if (ret == 0) {
                DmsdpLog.logWarning(TAG, "AudioTrack write error, play again");
                audioTrack.play();
            }
        } catch (IllegalStateException e) {
            DmsdpLog.logError(TAG, "audioTrack write exception");
            return ret;
        }

        // Shared counter, also fed by preHeating, from which getWritenFrames derives the write
        // head.
        writePcmBytes += ret;
        return ret;
    }

    /**
     * Stop audio track
     */
    public void stop() {
        if (null != audioTrack) {
            audioTrack.stop();
            // Clears the timing estimates so the next session starts with no history.
            initParams();
        }
    }

    /**
     * release audio track
     */
    public void release() {
        // After release the platform track can no longer be used, and this wrapper still refers to
        // it.
        if (null != audioTrack) {
            audioTrack.release();
        }
    }

    /**
     * Returns -1 without a track.
     */
    public int getPlaybackHeadPosition() {
        if (null != audioTrack) {
            return audioTrack.getPlaybackHeadPosition();
        }
        return -1;
    }


    /**
     * Integer microseconds; for example, 4,800 frames at 48,000 Hz give 100,000.
     */
    private long framesToDurationUs(long frameCount) {
        return (frameCount * MICROS_PER_SECOND) / sampleRate;
    }

    /**
     * Returns 0 when the frame size is unknown; partial frames are dropped, so 10,002 bytes at 4
     * bytes per frame give 2,500.
     */
    private long getWritenFrames() {
        if (pcmFrameSize <= 0) {
            return 0;
        }
        return writePcmBytes / pcmFrameSize;
    }

    /**
     * Every timing decision in this class uses the uptime clock.
     */
    private long getCurrentTimeUs() {
        return getCurrentRelateTimeUs();
    }

    /**
     * 真实时间
     */
    private long getCurrentRealTimeUs() {
        // elapsedRealtime milliseconds × 1000, giving microseconds.
        return SystemClock.elapsedRealtime() * NANOS_PER_MICROSECOND;
    }

    /**
     * 相对时间（停机后时间不走）
     */
    private long getCurrentRelateTimeUs() {
        // uptimeMillis × 1000, giving microseconds.
        return SystemClock.uptimeMillis() * NANOS_PER_MICROSECOND;
    }

    /**
     * Fixed at 48 kHz stereo 16-bit PCM. The audioFormat argument is passed on as the buffer size
     * in bytes. If newAudioTrack returns null, the wrapper holds no track and reports
     * STATE_UNINITIALIZED.
     */
    static DVAudioTrack createDefaultAudioTrack(int streamType, int audioFormat) {
        int sampleRateInHz = 48000;
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;

        AudioTrack audioTrack = null;
        try {
            audioTrack = newAudioTrack(streamType, sampleRateInHz,
                channelConfig, audioFormatEncoding,
                audioFormat, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            DmsdpLog.logError(TAG, "catch parameter error exception");
            return null;
        }

        return new DVAudioTrack(audioTrack);
    }

    /**
     * Builds the track by one of three paths. With the low-latency flag on API 26 and above it
     * uses a builder with the legacy stream type; for stream type 12 on API 23 and above it uses a
     * builder with navigation-guidance usage; otherwise it uses the legacy constructor, the only
     * path that uses mode. It returns null when a builder or constructor throws
     * IllegalArgumentException.
     */
    private static AudioTrack newAudioTrack(int streamType, int sampleRateInHz, int channelConfig,
                                            int encoding, int bufferSizeInBytes, int mode) {
        AudioTrack audioTrack = null;

        try {
            if (isEnableLowLatencyFeature && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DmsdpLog.logInfo(TAG, "PERFORMANCE_MODE_LOW_LATENCY");
                audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setLegacyStreamType(streamType)
                        .build())
                    .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(sampleRateInHz)
                        .setChannelMask(channelConfig)
                        .build())
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .build();
                return audioTrack;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                // stream type 12: navigation guidance
                if (streamType == 12 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    DmsdpLog.logInfo(TAG, "create audioTrack for navigation_guidance");
                    audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .build())
                        .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(encoding)
                            .setSampleRate(sampleRateInHz)
                            .setChannelMask(channelConfig)
                            .build())
                        .setBufferSizeInBytes(bufferSizeInBytes)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                } else {
                    audioTrack = new AudioTrack(streamType, sampleRateInHz,
                        channelConfig, encoding, bufferSizeInBytes, mode);
                }
            }
        } catch (IllegalArgumentException e) {
            DmsdpLog.logError(TAG, "catch parameter error exception:" + e.getMessage());
        }

        return audioTrack;
    }


    /**
     * 用户自定义 audioAttributes 和配置信息创建 audiotrack
     *
     * @param audioAttributes audioAttributes
     * @param profiles        质量信息，sampleRate，channel，format
     * @return 自定义音频轨
     */
    static DVAudioTrack createCustomizedAudiotrackForAudioAttributes(
        AudioAttributes audioAttributes, Map<String, Integer> profiles) {
        // Builds a track from caller-given attributes and profile. It returns null below API 21,
        // for null attributes, for a missing profile key, for a parameter error or for an
        // uninitialised track. On success the track is returned already playing.
        DmsdpLog.logInfo(TAG, "create customized audiotrack for audio attributes");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DmsdpLog.logError(TAG, "sdk version is low 21, not create audioAttributes");
            return null;
        }

        if (audioAttributes == null) {
            DmsdpLog.logError(TAG, "audioAttributes is null");
            return null;
        }

        if (!profiles.containsKey("sampleRate")
            || !profiles.containsKey("channel")
            || !profiles.containsKey("format")) {
            DmsdpLog.logError(TAG, "create customized audiotrack for audioAttributes, profiles is not valid");
            return null;
        }
        // The profile's channel and format values are converted to platform constants by
        // AudioFormatConverter.
        int sampleRateInHz = profiles.get("sampleRate");
        int channelConfig = AudioFormatConverter.mapChannelIn(
            profiles.get("channel"));
        int encoding = AudioFormatConverter.mapEncoding(
            profiles.get("format"));

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, encoding);

        AudioFormat audioFormat = new AudioFormat.Builder()
            .setSampleRate(sampleRateInHz)
            .setChannelMask(channelConfig)
            .setEncoding(encoding)
            .build();

        DmsdpLog.logInfo(TAG, "SampleRateInHz:" + sampleRateInHz + ", ChannelConfig:" + channelConfig
            + ", AudioFormatEncoding:" + encoding + ", speakerBufferSize:"
            + minBufferSize + ", AudioFormat:" + audioFormat.toString()
            + ", audioAttributes:" + audioAttributes.toString());

        Stopwatch stopwatch = Stopwatch.createUnstarted();
        stopwatch.start();
        AudioTrack audioTrack = null;
        try {
            // Session id 0 asks the framework to generate a new audio session.
            audioTrack = new AudioTrack(audioAttributes, audioFormat, minBufferSize,
                AudioTrack.MODE_STREAM, 0);
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                DmsdpLog.logError(TAG, "create customized audiotrack for audioAttributes,"
                    + " audiotrack initial exception");
                // Frees the native resources of a track that failed to initialise before returning
                // null.
                audioTrack.release();
                return null;
            }
        } catch (IllegalArgumentException e) {
            DmsdpLog.logError(TAG, "create customized audiotrack for audioAttributes,"
                + " catch parameter error exception");
            return null;
        }

        DVAudioTrack dvAudioTrack = new DVAudioTrack(audioTrack);

        // Construction and start are timed separately for the log.
        long newTrackTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        stopwatch.reset().start();
        DmsdpLog.logInfo(TAG, "create customized audiotrack for audioAttributes,"
            + " new Track cost:" + newTrackTime);
        dvAudioTrack.play();
        long startTrackTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        stopwatch.reset();
        DmsdpLog.logInfo(TAG, "create customized audiotrack for audioAttributes,"
            + " start Track cost:" + startTrackTime);

        return dvAudioTrack;
    }

    /**
     * 用户使用指定的streamType创建audiotrack
     *
     * @param streamType 音频流类型
     * @param profiles   质量信息，sampleRate，channel，format
     * @return 自定义音频轨
     */
    static DVAudioTrack createCustomizedAudioTrackForStreamType(int streamType,
                                                             Map<String, Integer> profiles) {
        // Same flow as the attributes variant, keyed by legacy stream type and without the API 21
        // check.
        DmsdpLog.logInfo(TAG, "create customized audiotrack for streamtype");

        if (!profiles.containsKey("sampleRate")
            || !profiles.containsKey("channel")
            || !profiles.containsKey("format")) {
            DmsdpLog.logError(TAG, "profiles is not valid");
            return null;
        }
        int audioSampleRate = profiles.get("sampleRate");
        int channelMask = AudioFormatConverter.mapChannelIn(
            profiles.get("channel"));
        int format = AudioFormatConverter.mapEncoding(
            profiles.get("format"));
        int mMinBufferSize = AudioTrack.getMinBufferSize(audioSampleRate, channelMask, format);

        DmsdpLog.logInfo(TAG, "audioSampleRate:" + audioSampleRate + ", channelMask:" + channelMask
            + ", format:" + format + ", mMinBufferSize:" + mMinBufferSize + ", streamType:" + streamType);

        Stopwatch stopwatch = Stopwatch.createUnstarted();
        stopwatch.start();
        AudioTrack audioTrack = null;
        try {
            audioTrack = new AudioTrack(
                streamType, audioSampleRate,
                channelMask, format,
                mMinBufferSize, AudioTrack.MODE_STREAM);
            // Frees the native resources of a track that failed to initialise before returning
            // null.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                DmsdpLog.logError(TAG, "create customized audioTrack for streamType,"
                    + " track initial exception");
                audioTrack.release();
                return null;
            }
        } catch (IllegalArgumentException e) {
            DmsdpLog.logError(TAG, "create customized audiotrack for streamType,"
                + " catch parameter error exception");
            return null;
        }

        DVAudioTrack dvAudioTrack = new DVAudioTrack(audioTrack);

        long newTrackTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        stopwatch.reset().start();
        DmsdpLog.logInfo(TAG, "create customized audioTrack for streamType,"
            + " new Track cost:" + newTrackTime);
        dvAudioTrack.play();
        long startTrackTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        stopwatch.reset();
        DmsdpLog.logInfo(TAG, "create customized audioTrack for streamType,"
            + " start Track cost:" + startTrackTime);

        return dvAudioTrack;
    }

    /**
     * Create audio track for audio data transmission.
     *
     * @param devType     Device type
     * @param streamType  audio stream type
     * @param profiles    Profile of the audio track
     * @param audioTracks audio track cache
     * @return Audio track
     */
    static DVAudioTrack createAudioTrack(String devType, int streamType, Map<String, Integer> profiles,
                                         Map<Integer, DVAudioTrack> audioTracks) {
        // Returns a playing track, or null when the profile is missing a key or a new track cannot
        // be built or initialised.
        if (!profiles.containsKey("sampleRate")
            || !profiles.containsKey("channel")
            || !profiles.containsKey("format")) {
            DmsdpLog.logError(TAG, "profiles is not valid");
            return null;
        }
        int sampleRate = profiles.get("sampleRate");
        int channel = AudioFormatConverter.mapChannelIn(
            profiles.get("channel"));
        int bitwidth = AudioFormatConverter.mapEncoding(
            profiles.get("format"));

        DVAudioTrack ret = null;

        long startTime = SystemClock.uptimeMillis();
        // The cache is consulted only for 48 kHz stereo 16-bit PCM, matching
        // createDefaultAudioTrack, and never for the "modemSpeaker" device.
        if (sampleRate == 48000
            && channel == AudioFormat.CHANNEL_OUT_STEREO
            && bitwidth == AudioFormat.ENCODING_PCM_16BIT
            && !devType.equals("modemSpeaker")) {

            // 可以使用缓存的音轨
            ret = audioTracks.get(streamType);
            // A usable cached wrapper is started and returned but stays in the map; an unusable
            // entry is removed and the code falls through to build a new track.
            if (ret != null && ret.getState() == AudioTrack.STATE_INITIALIZED) {
                long newTrack = SystemClock.uptimeMillis();
                DmsdpLog.logInfo(TAG, "use default Track cost:" + (newTrack - startTime)
                    + " type: " + streamType);
                ret.play();
                long startTrack = SystemClock.uptimeMillis();
                DmsdpLog.logInfo(TAG, "start Track cost:" + (startTrack - newTrack)
                    + " streamType:" + streamType);
            } else {
                DmsdpLog.logError(TAG, "track initial exception");
                audioTracks.remove(streamType);
                ret = null;
            }
        }

        // 不满足缓存的条件则需要创建新的音轨
        if (ret == null) {
            // The new track's buffer is the platform minimum for the requested format.
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, bitwidth);
            AudioTrack track = null;
            try {
                track = newAudioTrack(streamType, sampleRate, channel,
                    bitwidth, minBufferSize, AudioTrack.MODE_STREAM);
                DmsdpLog.logInfo(TAG, "new Track,audioSampleRate is:" + sampleRate
                    + ",channelMask is:" + channel + ",format is:" + bitwidth);
                // newAudioTrack returns null instead of throwing, so null and an uninitialised
                // state are both checked here, and a half-built track is released.
                if (track == null ||
                    track.getState() != AudioTrack.STATE_INITIALIZED) {
                    DmsdpLog.logError(TAG, "track initial exception");
                    if (track != null) {
                        track.release();
                    }
                    return null;
                }
            } catch (IllegalArgumentException e) {
                DmsdpLog.logError(TAG, "create audiotrack, catch parameter error exception");
                return null;
            }

            long newTrack = SystemClock.uptimeMillis();

            // A track built here is not added to audioTracks.
            ret = new DVAudioTrack(track);
            DmsdpLog.logInfo(TAG, "new Track cost:" + (newTrack - startTime));
            // Started before returning, which also sets firstPlayTimeUs for the pre-heating
            // checks.
            ret.play();
            long startTrack = SystemClock.uptimeMillis();
            DmsdpLog.logInfo(TAG, "start Track cost:" + (startTrack - newTrack));
        }

        return ret;
    }
}
