package com.huawei.dmsdpdevice.audio.manage;

/**
 * audio focus info
 *
 */
public class AudioFocusInfo {
    /**
     * usage
     */
    private int usage;

    /**
     * focus gain
     */
    private int focusGain;

    /**
     * audio focus info
     *
     * @param usage     usage
     * @param focusGain focus gain
     */
    public AudioFocusInfo(int usage, int focusGain) {
        // Both values are set once here and never change afterwards.
        this.usage = usage;
        this.focusGain = focusGain;
    }

    /**
     * get usage
     *
     * @return usage usage
     */
    public int getUsage() {
        return usage;
    }

    /**
     * get focus gain
     *
     * @return focus gain
     */
    public int getFocusGain() {
        return focusGain;
    }
}
