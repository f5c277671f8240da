/*
 * Holds the audio capability of one service: its id, a type code, and lists of supported sample
 * rates, channel masks and formats. The constructor and each list setter replace a null list with
 * an empty one, so the getters never return null. Non-null lists are stored and returned as the
 * same objects, so a caller's later changes to a list are visible here.
 */
package com.huawei.dmsdpdevice.audio.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio Device Capability
 */
public class AudioDeviceCapability {
    private String serviceId;

    private int type;

    private List<Integer> sampleRates = new ArrayList<>(3);

    private List<Integer> channelMasks = new ArrayList<>(3);

    private List<Integer> formats = new ArrayList<>(3);

    public AudioDeviceCapability(String serviceId, int type, List<Integer> sampleRates, List<Integer> channelMasks,
                                 List<Integer> formats) {
        this.serviceId = serviceId;
        this.type = type;
        // A non-null argument is kept by reference and not copied.
        this.sampleRates = sampleRates == null ? new ArrayList<>(3) : sampleRates;
        this.channelMasks = channelMasks == null ? new ArrayList<>(3) : channelMasks;
        this.formats = formats == null ? new ArrayList<>(3) : formats;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Integer> getSampleRates() {
        return this.sampleRates;
    }

    public void setSampleRates(List<Integer> sampleRates) {
        this.sampleRates = sampleRates == null ? new ArrayList<>(3) : sampleRates;
    }

    /**
     * Pairs with setChannelMask and returns the list stored under channelMasks.
     */
    public List<Integer> getChannelMask() {
        return this.channelMasks;
    }

    public void setChannelMask(List<Integer> channelMasks) {
        this.channelMasks = channelMasks == null ? new ArrayList<>(3) : channelMasks;
    }

    public List<Integer> getFormat() {
        return this.formats;
    }

    /**
     * A null argument becomes an empty list, so getFormat returns an empty list rather than null.
     */
    public void setFormat(List<Integer> formats) {
        this.formats = formats == null ? new ArrayList<>(3) : formats;
    }

    @Override
    public String toString() {
        // Each list is printed with its own toString, for example "sampleRates=[44100, 48000]".
        return "AudioDeviceCapability{" + "serviceId='" + serviceId + '\'' + ", type=" + type + ", sampleRates="
                + sampleRates + ", channelMasks=" + channelMasks + ", formats=" + formats + '}';
    }
}
