/*
 * Plain header with three int fields. The shorter constructors chain to the full one and fill the
 * missing fields with 0. For example, new VirtualStreamDataHeader(1) gives type 1, usage 0 and
 * dataType 0, and the no-argument form leaves all three at 0.
 */
package com.huawei.dmsdpdevice.audio.dao;

/**
 * VirtualStreamDataHeader
 */
public class VirtualStreamDataHeader {

    /**
     * MULTI_STREAM_DATA
     */
    public static final int MULTI_STREAM_DATA = 1;
    private int type;

    private int usage;

    private int dataType;

    public VirtualStreamDataHeader() {
    }

    public VirtualStreamDataHeader(int type) {
        this(type, 0);
    }

    /**
     * Delegates to the three-argument constructor with dataType 0.
     */
    public VirtualStreamDataHeader(int type, int usage) {
        this(type, usage, 0);
    }

    public VirtualStreamDataHeader(int type, int usage, int dataType) {
        this.type = type;
        this.usage = usage;
        this.dataType = dataType;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUsage() {
        return this.usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public int getDataType() {
        return this.dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
