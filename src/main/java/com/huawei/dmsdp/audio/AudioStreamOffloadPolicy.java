/*
 * Turns a remote device's audio description into local audio settings. handleAudioInfo decodes the
 * bytes, splits off a stream code and an extend-info JSON, and hands the JSON to
 * parseMultiAudioPolicy. That method accepts the policy text only when the capability flag is true
 * and parseStreamPolicy finds at most three masks with no shared bit. On success the stream code
 * goes to the session manager and a key=value string carrying the policy is returned. Separately,
 * getStreamOffloadPolicy reads allow and bar bit masks from JSON and fills a caller's set with the
 * stream types they select, using decodeStreamMask and validStreams.
 */
package com.huawei.dmsdp.audio;

import android.media.AudioManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.session.SessionManagerProxy;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

public final class AudioStreamOffloadPolicy {
    private static final String TAG = "AudioStreamOffloadPolicy";
    /**
     * Stream types a mask bit may map to. decodeStreamMask drops any other bit, and
     * getStreamOffloadPolicy copies the whole set when no allow mask is given. It is filled once
     * in the static block and only read afterwards.
     */
    private static Set<Integer> validStreams = new HashSet<>();

    static {
        // valid audio stream
        validStreams.add(AudioManager.STREAM_VOICE_CALL);
        validStreams.add(AudioManager.STREAM_SYSTEM);
        validStreams.add(AudioManager.STREAM_RING);
        validStreams.add(AudioManager.STREAM_MUSIC);
        validStreams.add(AudioManager.STREAM_ALARM);
        validStreams.add(AudioManager.STREAM_NOTIFICATION);
        validStreams.add(AudioManager.STREAM_DTMF);
        validStreams.add(9);
        validStreams.add(AudioManager.STREAM_ACCESSIBILITY);
    }

    /**
     * Maps each set bit of the mask to the stream type equal to its bit index, keeping only types
     * in validStreams; a null mask yields an empty set.
     */
    private static Set<Integer> decodeStreamMask(Integer streamMask) {
        Set<Integer> streams = new HashSet<>();
        if (streamMask == null) {
            return streams;
        }
        String streamMaskString = Integer.toBinaryString(streamMask);
        int streamsNum = streamMaskString.length();
        for (int i = 0; i < streamMaskString.length(); i++) {
            if (streamMaskString.charAt(i) == '1') {
                // The binary string puts the most significant bit first, so character i holds bit
                // length-1-i. Example: mask 10 is "1010" with length 4; i=0 gives type 3 and i=2
                // gives type 1, so the result is {1, 3}.
                int streamType = streamsNum - i - 1;
                if (validStreams.contains(streamType)) {
                    streams.add(streamType);
                }
            }
        }
        return streams;
    }

    /**
     * Returns 0 after adding the selected stream types to the caller's set, or -1 when the JSON
     * cannot be parsed or the masks conflict. On -1, and when both masks are absent, the set is
     * left unchanged.
     */
    public static int getStreamOffloadPolicy(String audioPolicy, Set<Integer> streams) {
        Integer allowedStream = null;
        Integer barredStream = null;
        JSONObject audioInfo;
        try {
            audioInfo = JSON.parseObject(audioPolicy);
            if (audioInfo != null) {
                allowedStream = audioInfo.getInteger("allowedStream");
                barredStream = audioInfo.getInteger("barredStream");
            }
        } catch (JSONException e) {
            DmsdpLog.logWarning(TAG, "getAudioStreamOffloadPolicy JSONException" + e.getMessage());
            return -1;
        }
        // Reached when parsing yields null instead of throwing; both masks are still null here.
        if (audioInfo == null) {
            return -1;
        }

        DmsdpLog.logInfo(TAG, "getAudioStreamOffloadPolicy JSONObject" + audioInfo.toString());
        if (allowedStream == null && barredStream == null) {
            DmsdpLog.logInfo(TAG, "Allowed and barred stream are empty");
            return 0;
        }
        // A bit that is both allowed and barred is a contradiction. For example, allowed 10 and
        // barred 2 share bit 1 (10 & 2 = 2), so the call fails before touching the set.
        if (allowedStream != null && barredStream != null && (allowedStream & barredStream) != 0) {
            DmsdpLog.logError(TAG, "Allowed and not prohibited overlap");
            return -1;
        }
        Set<Integer> audioStreams;
        // With no allow mask every valid stream starts allowed, so barred 8 alone yields all valid
        // types except 3; with an allow mask only its valid bits start allowed.
        if (allowedStream == null) {
            audioStreams = new HashSet<>(validStreams);
        } else {
            audioStreams = decodeStreamMask(allowedStream);
        }
        // decodeStreamMask(null) is empty, so a missing bar mask removes nothing.
        audioStreams.removeAll(decodeStreamMask(barredStream));
        streams.addAll(audioStreams);
        return 0;
    }

    /**
     * check overlap stream type
     * :param streamMask: taget management Array
     * :return: true : stream type is not overlap; false:stream type is overlap
     */
    private static boolean checkStreamOverlap(int[][] streamMask) {
        // Counts, for each of the 32 bit positions, how many of the three mask rows set it.
        // parseStreamPolicy stores only 0 or 1 per cell, so a total above 1 means two groups claim
        // the same stream bit.
        for (int genre = 0; genre < 32; ++genre) {
            int totalBit = 0;
            for (int serial = 0; serial < 3; ++serial) {
                totalBit += streamMask[serial][genre];
            }
            if (totalBit > 1) {
                DmsdpLog.logError(TAG, "Stream type overlap.");
                return false;
            }
        }
        return true;
    }

    /**
     * analysis audio stream type
     * :param code: stream policy code, like 3:5:8
     * :return: false: code error is invalid;true: code correct is valid
     */
    private static boolean parseStreamPolicy(String code) {
        // Up to three colon-separated decimal masks are accepted, and each becomes one row of
        // streamMask with one cell per bit. Example: "3:4:8" sets bits 0 and 1, then bit 2, then
        // bit 3, with no overlap, so it passes; "3:5" fails because both masks set bit 0.
        String[] strings = code.split(":");
        if (strings.length > 3) {
            DmsdpLog.logError(TAG, "policy num is " + strings.length);
            return false;
        }
        int serial = 0;
        int[][] streamMask = new int[][] {new int[32], new int[32], new int[32]};
        for (String maskStr : strings) {
            int intCode = 0;
            try {
                intCode = Integer.parseInt(maskStr);
            } catch (NumberFormatException e) {
                DmsdpLog.logError(TAG, "policy format err.");
                return false;
            }
            // A zero mask is rejected outright, and an empty field already fails parseInt, so no
            // group may be empty.
            if (intCode == 0) {
                return false;
            }
            int genre = 0;
            // Peels bits from the low end. A negative mask never reaches 0 under the sign-keeping
            // >> shift, so the genre limit of 32 ends the loop and rejects it.
            while (intCode != 0) {
                if (serial >= 3 || genre >= 32) {
                    return false;
                }
                streamMask[serial][genre] = intCode & 0x01;
                intCode = intCode >> 1;
                ++genre;
            }
            ++serial;
        }
        return checkStreamOverlap(streamMask);
    }

    /**
     * get audio multi path info
     * :param extendInfo: audio info change by multi path
     * :return : if audio multi path is valid,return policy info;null is invalid
     */
    private static String parseMultiAudioPolicy(final String extendInfo) {
        // Expects JSON whose "extendInfo" object carries "MultiAudioBusCap" and
        // "MultiAudioBusPolicy". It returns the policy text unchanged only when both are present,
        // the cap parses as true and the policy passes parseStreamPolicy; otherwise it returns
        // null.
        boolean isMultiAudioVaild = false;
        String audioPolicy = null;
        String mulAudioCap;
        try {
            JSONObject extendInfoJson = JSON.parseObject(extendInfo);
            JSONObject extendInfoObj = extendInfoJson.getJSONObject("extendInfo");
            if (extendInfoObj == null) {
                return null;
            }
            mulAudioCap = extendInfoObj.getString("MultiAudioBusCap");
            audioPolicy = extendInfoObj.getString("MultiAudioBusPolicy");
        } catch (JSONException jsonException) {
            DmsdpLog.logDebug(TAG, "JSON parse audio info fail.");
            return null;
        }

        if (mulAudioCap != null && audioPolicy != null) {
            DmsdpLog.logDebug(TAG, "cap is " + mulAudioCap + ",policy is " + audioPolicy);
            // Boolean.parseBoolean is true only for "true" in any letter case, so any other cap
            // text, such as "1", counts as false.
            if (!Boolean.parseBoolean(mulAudioCap) ) {
                DmsdpLog.logError(TAG, "cap is error");
            } else if (!parseStreamPolicy(audioPolicy) ) {
                DmsdpLog.logError(TAG, "policy is error");
            } else {
                isMultiAudioVaild = true;
            }
        }
        if (!isMultiAudioVaild) {
            DmsdpLog.logDebug(TAG, "multi audio parameters invaild.");
            return null;
        }
        return audioPolicy;
    }

    /**
     * handle audio info of a remote device
     * :param networkId: id of the remote device
     * :param data: audio info, stream code and extend info separated by '|'
     * :return : audio parameters if the multi audio policy is valid, else the audio info string
     */
    public static String handleAudioInfo(String networkId, final byte[] data) {
        // Returns null only when decoding fails, which cannot happen for UTF-8 since every Java
        // platform supports it. Empty or malformed input, or an invalid policy, returns the
        // decoded text unchanged.
        String audioString = null;
        try {
            audioString = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "data encode format exception");
            return null;
        }
        if (audioString.length() == 0) {
            DmsdpLog.logError(TAG, "audioInfo is null");
            return audioString;
        }
        // Field 0 is the stream code and field 1 the extend-info JSON. split drops trailing empty
        // fields, so "5|" yields one field and is treated as malformed.
        String[] audioArray = audioString.split("\\|");
        if (audioArray.length < 2) {
            DmsdpLog.logError(TAG, " audio string format error");
            return audioString;
        }
        DmsdpLog.logDebug(TAG, "audioInfo is " + audioString);

        String audioPolicy = parseMultiAudioPolicy(audioArray[1]);
        if (audioPolicy == null) {
            DmsdpLog.logError(TAG, "audio policy is null");
            return audioString;
        }

        String streamCode = audioArray[0];
        // The result is only logged: the parameter string below is returned whether or not the
        // session manager accepted the stream code.
        int ret = SessionManagerProxy.getInstance().setServicePolicy(networkId, streamCode);
        if (ret != 0) {
            DmsdpLog.logError(TAG, "set multi audio path fail!");
        } else {
            DmsdpLog.logInfo(TAG, "set multi audio path success");
        }

        // Builds a semicolon-separated key=value string whose split mixer mode is the validated
        // policy text, e.g. policy "3:4" ends the string with SPLIT_MIXER_MODE=3:4.
        audioString = "TARGET_DEVICE=33554432;SPLIT_MIXER_MODE=" + audioPolicy;
        return audioString;
    }
}
