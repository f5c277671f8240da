package com.huawei.dmsdpsdk.devicevirtualization;

/**
 * One audio profile of a device's audio capabilities (parsed from JSON, so it has setters).
 */
public class AudioProfile {
    private int sampleRate;
    private int format;
    private int channel;

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
