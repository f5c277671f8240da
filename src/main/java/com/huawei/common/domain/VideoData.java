package com.huawei.common.domain;

/**
 * One encoded video frame sent as JSON: its timestamp and the frame data in Base64.
 */
public class VideoData {
    private long ts;
    private String data;

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
