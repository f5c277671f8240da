package com.huawei.dmsdpdevice.decoder.common;

import android.media.AudioFormat;

/**
 * Mutable holder for a PCM output setup: sample rate, channel mask and encoding, using
 * android.media.AudioFormat constants. The no-arg constructor leaves all three at -1, the same
 * value as INIT_VALUE. The DEFAULT_ constants are not applied by the class itself, so callers must
 * fill in values or pass the defaults explicitly.
 */
public class CommonAudioFormat {
    public static final int INIT_VALUE = -1;
    public static final int DEFAULT_SAMPLE_RATE_INHZ = 48000;
    public static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
    public static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private int mSampleRateInHz = -1;

    private int mChannelConfig = -1;

    private int mAudioFormat = -1;

    public CommonAudioFormat() {
    }

    /**
     * Values are stored as given, with no range checks.
     */
    public CommonAudioFormat(int sampleRateInHz, int channelConfig, int audioFormat) {
        this.mSampleRateInHz = sampleRateInHz;
        this.mChannelConfig = channelConfig;
        this.mAudioFormat = audioFormat;
    }

    public int getSampleRateInHz() {
        return mSampleRateInHz;
    }

    public void setSampleRateInHz(int sampleRateInHz) {
        this.mSampleRateInHz = sampleRateInHz;
    }

    public int getChannelConfig() {
        return mChannelConfig;
    }

    public void setChannelConfig(int channelConfig) {
        this.mChannelConfig = channelConfig;
    }

    public int getAudioFormat() {
        return mAudioFormat;
    }

    public void setAudioFormat(int audioFormat) {
        this.mAudioFormat = audioFormat;
    }
}
