package com.huawei.dmsdpdevice.audio.manage;

import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;

import java.util.LinkedList;

/**
 * JitterBuffer.
 *
 */
public class JitterBuffer {
    /**
     * FIFO queue: packets are added at the tail and read from the head, one at a time.
     */
    private LinkedList<StreamDataInfo> mList;

    /**
     * JitterBuffer construct.
     *
     */
    public JitterBuffer() {
        mList = new LinkedList<StreamDataInfo>();
    }

    /**
     * putData: Save the parsed data to the buffer queue.
     *
     * @param streamData stream data
     * @param audioTrack audio track
     * @param streamType stream type
     */
    public void putData(VirtualStreamData streamData, DVAudioTrack audioTrack, int streamType) {
        // Every access locks this object, so one thread can write while another reads.
        synchronized (this) {
            mList.addLast(new StreamDataInfo(streamData, audioTrack, streamType));
        }
    }

    /**
     * getData: Read the package information, audioTrack pointer, and audioTrack parameters
     * from the buffer queue.
     *
     * @return stream data info
     */
    public StreamDataInfo getData() {
        // Returns null when the queue is empty instead of throwing.
        synchronized (this) {
            StreamDataInfo streamDataInfo = null;
            if (mList.size() != 0) {
                streamDataInfo = mList.getFirst();
                mList.removeFirst();
            }
            return streamDataInfo;
        }
    }

    /**
     * getBufferSize: get delay buffer size.
     *
     * @return mList size
     */
    public int getBufferSize() {
        synchronized (this) {
            return mList.size();
        }
    }

    /**
     * clearBuffer: clear mList
     */
    public void clearBuffer() {
        synchronized (this) {
            mList.clear();
        }
    }
}
