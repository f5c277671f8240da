package com.huawei.dmsdpdevice.audio.manage;

import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;

/**
 * StreamDataInfo.
 *
 */
public class StreamDataInfo {
    /**
     * Package-private fields and constructor: only code in this package, such as JitterBuffer,
     * creates entries or reads the fields directly.
     */
    VirtualStreamData streamData;
    DVAudioTrack audioTrack;
    int streamType;

    /**
     * StreamDataInfo.
     *
     * @param streamData stream data.
     * @param audioTrack audio track
     * @param streamType stream Type
     */
    StreamDataInfo(VirtualStreamData streamData, DVAudioTrack audioTrack, int streamType) {
        this.streamData = streamData;
        this.audioTrack = audioTrack;
        this.streamType = streamType;
    }

    /**
     * getStreamData.
     *
     * @return the stream data.
     */
    public VirtualStreamData getStreamData() {
        return streamData;
    }

    /**
     * getAudioTrack.
     *
     * @return the audio track.
     */
    public DVAudioTrack getAudioTrack() {
        return audioTrack;
    }

    /**
     * getStreamType.
     *
     * @return the stream type
     */
    public int getStreamType() {
        return streamType;
    }
}
