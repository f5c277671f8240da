/*
 * Two independent capability flags, both false until their setters are called.
 */
package com.huawei.dmsdpdevice.audio.dao;

/**
 * AudioExtendedAttributes
 */
public class AudioExtendedAttributes {

    private boolean isSupportAAudioMic;

    private boolean isSupportAAudioSpeaker;

    public boolean isSupportAAudioMic() {
        return isSupportAAudioMic;
    }

    public void setSupportAAudioMic(boolean supportAAudioMic) {
        isSupportAAudioMic = supportAAudioMic;
    }

    public boolean isSupportAAudioSpeaker() {
        return isSupportAAudioSpeaker;
    }

    public void setSupportAAudioSpeaker(boolean supportAAudioSpeaker) {
        isSupportAAudioSpeaker = supportAAudioSpeaker;
    }
}
