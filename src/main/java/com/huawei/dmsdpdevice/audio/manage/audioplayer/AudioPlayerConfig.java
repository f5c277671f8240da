/*
 * Carries the two settings HiCarAudioPlayer.init reads: whether to buffer audio with a delay, and
 * the name it puts in its write-cost log lines.
 */
package com.huawei.dmsdpdevice.audio.manage.audioplayer;

public class AudioPlayerConfig {
    private boolean isNeedDelay;
    private String bufferManagerName;

    public boolean isNeedDelay() {
        return isNeedDelay;
    }

    public void setNeedDelay(boolean needDelay) {
        isNeedDelay = needDelay;
    }

    public String getBufferManagerName() {
        return bufferManagerName;
    }

    public void setBufferManagerName(String bufferManagerName) {
        this.bufferManagerName = bufferManagerName;
    }
}
