/*
 * Narrows channel and encoding values to a small set of Android AudioFormat constants. Each method
 * lets one value through and maps everything else to a fixed default.
 */
package com.huawei.dmsdpdevice.audio.format;

import android.media.AudioFormat;

/**
 * AudioFormatConverter
 */
public final class AudioFormatConverter {
    /**
     * mapChannel
     *
     * @param channels channels
     * @return channel
     */
    public static int mapChannelIn(int channels) {

        // Only CHANNEL_IN_STEREO passes through. CHANNEL_IN_MONO, multichannel masks and unknown
        // values all give CHANNEL_IN_MONO.
        if (channels == AudioFormat.CHANNEL_IN_STEREO) {
            return AudioFormat.CHANNEL_IN_STEREO;
        }

        return AudioFormat.CHANNEL_IN_MONO;
    }

    /**
     * mapChannel
     *
     * @param channels channels
     * @return channel
     */
    public static int mapChannelOut(int channels) {

        // Compares against the literal 3 rather than an AudioFormat constant. Only an input of
        // exactly 3 gives CHANNEL_OUT_STEREO, and any other value gives CHANNEL_OUT_MONO.
        if (channels == 3) {
            return AudioFormat.CHANNEL_OUT_STEREO;
        }

        return AudioFormat.CHANNEL_OUT_MONO;
    }

    /**
     * mapEncoding
     *
     * @param encoding encodings
     * @return encoding
     */
    public static int mapEncoding(int encoding) {

        // Any other encoding, such as ENCODING_PCM_FLOAT, falls back to ENCODING_PCM_16BIT.
        if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
            return AudioFormat.ENCODING_PCM_8BIT;
        }

        return AudioFormat.ENCODING_PCM_16BIT;
    }
}
