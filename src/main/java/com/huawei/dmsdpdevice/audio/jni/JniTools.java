/*
 * Bridges native audio calls to the VirtualAudioProxy singleton. Requests to open, read, write and
 * close playback and capture streams are forwarded one-to-one, and string settings are turned into
 * integer parameters on the way. Each call fetches the proxy anew, so the class keeps no state of
 * its own.
 */
package com.huawei.dmsdpdevice.audio.jni;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.dao.AudioExtendedAttributes;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;
import com.huawei.dmsdpdevice.audio.manage.VirtualAudioProxy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class JniTools {
    private static final String LOG_TAG = "JniTools";

    /**
     * Each setting whose value parses as a decimal int is forwarded, so "48000" becomes 48000. A
     * value such as "auto", or a null value, is logged and dropped without stopping the rest.
     */
    public void setAudioParameter(String objectType, int threadType, Map<String, String> dmsdpSettings) {
        DmsdpLog.logInfo(LOG_TAG, "invoke setAudioParameter");
        // The 3 is only an initial capacity; more settings still fit.
        Map<String, Integer> audioParameters = new HashMap<>(3);
        for (Map.Entry<String, String> tmp : dmsdpSettings.entrySet()) {
            try {
                audioParameters.put(tmp.getKey(), Integer.parseInt(tmp.getValue()));
            } catch (NumberFormatException e) {
                DmsdpLog.logError(LOG_TAG, "set audio parameter,value is not integer");
            }
        }
        VirtualAudioProxy.getInstance().setAudioParameter(objectType, threadType, audioParameters);
    }

    public int writeStreamBuffer(String objectType, int audioTrack, VirtualStreamData streamData) {
        return VirtualAudioProxy.getInstance().writeStreamBuffer(objectType, audioTrack, streamData);
    }

    public void closeAudioTrack(int audioTrack) {
        DmsdpLog.logInfo(LOG_TAG, "invoke closeAudioTrack");
        VirtualAudioProxy.getInstance().closeAudioTrack(audioTrack);
    }

    /**
     * Uses the same conversion as setAudioParameter, but each key and raw value is logged before
     * parsing, so dropped entries can still be traced in the log.
     */
    public void openAudioRecord(String objectType, int threadType, int audioSource, Map<String, String> dmsdpSettings) {
        DmsdpLog.logInfo(LOG_TAG, "invoke OpenAudioRecord,inputSource is:" + audioSource);
        Map<String, Integer> audioParameters = new HashMap<>(3);
        for (Map.Entry<String, String> tmp : dmsdpSettings.entrySet()) {
            String tmpKey = tmp.getKey();
            String tmpValue = tmp.getValue();
            DmsdpLog.logInfo(LOG_TAG,
                String.format(Locale.ENGLISH, "invoke OpenAudioRecord,profile key is:%s," + "value is:%s",
                    tmpKey, tmpValue));
            try {
                audioParameters.put(tmpKey, Integer.parseInt(tmpValue));
            } catch (NumberFormatException e) {
                DmsdpLog.logError(LOG_TAG, "open audio record,value is not integer");
            }
        }
        VirtualAudioProxy.getInstance().openAudioRecord(objectType, threadType, audioSource, audioParameters);
    }

    /**
     * Only the record handle and stream data reach the proxy; objectType is accepted but not
     * passed on.
     */
    public int readStreamBuffer(String objectType, int audioRecord, VirtualStreamData streamParams) {
        return VirtualAudioProxy.getInstance().readStreamBuffer(audioRecord, streamParams);
    }

    public void closeAudioRecord(int audioRecord) {
        DmsdpLog.logInfo(LOG_TAG, "invoke CloseAudioRecord");
        VirtualAudioProxy.getInstance().closeAudioRecord(audioRecord);
    }

    /**
     * Builds a fresh snapshot of whether the proxy reports AAudio support for mic and speaker;
     * later changes in the proxy are not reflected in an object already returned.
     */
    public AudioExtendedAttributes getAudioExtendedAttributes() {
         AudioExtendedAttributes audioExtendedAttributes = new AudioExtendedAttributes();
         audioExtendedAttributes.setSupportAAudioMic(VirtualAudioProxy.getInstance().isMicAAudio());
         audioExtendedAttributes.setSupportAAudioSpeaker(VirtualAudioProxy.getInstance().isSpeakerAAudio());
         return audioExtendedAttributes;
    }
}
