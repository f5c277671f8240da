/*
 * A stream packet made of a header, a byte payload and a microsecond timestamp. The payload is
 * cloned when it comes in and again when it goes out, so the stored bytes cannot be changed
 * through any array reference held outside. The header is stored by reference.
 */
package com.huawei.dmsdpdevice.audio.dao;

/**
 * VirtualStreamData
 */
public class VirtualStreamData {
    private VirtualStreamDataHeader head;

    private byte[] data;

    private long timeStampUs;

    public VirtualStreamData() {
    }

    public VirtualStreamData(VirtualStreamDataHeader head, byte[] data) {
        // The timestamp defaults to 0.
        this(head, data, 0);
    }

    public VirtualStreamData(VirtualStreamDataHeader head, byte[] data, long timeStampUs) {
        this.head = head;
        // A null data array throws NullPointerException here. The same happens in setData.
        this.data = data.clone();
        this.timeStampUs = timeStampUs;
    }

    public VirtualStreamDataHeader getHead() {
        return this.head;
    }

    public void setHead(VirtualStreamDataHeader head) {
        this.head = head;
    }

    public byte[] getData() {
        // After the no-argument constructor, data is null until setData is called, and this clone
        // then throws NullPointerException.
        return this.data.clone();
    }

    public void setData(byte[] data) {
        this.data = data.clone();
    }

    public long getTimeStampUs() {
        return this.timeStampUs;
    }

    public void setTimeStampUs(long timeStampUs) {
        this.timeStampUs = timeStampUs;
    }
}
