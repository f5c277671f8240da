package com.huawei.dmsdpdevice.audio.manage;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;

/**
 * DelayBufferManager.
 *
 */
public class DelayBufferManager {
    /**
     * Buffers packets in front of playback: nothing is read until sDelayBuffer packets are queued,
     * then reads run with a cap of sMaxDelayBuffer.
     */
    private static final String TAG = "DelayBufferManager";
    private static final int HICAR_DELAY_BUFFER = 25;
    private static final int HICAR_DELAY_MAX_BUFFER = 30;
    private static final int HICAR_NO_DELAY_BUFFER = 15;
    private static final int DELAY_MAX_BUFFER = 10000;
    private JitterBuffer mJitterBuffer;
    /**
     * Volatile because the writer and reader of the buffer may be on different threads.
     */
    private volatile JitterBufferState mState;
    private int sDelayBuffer;
    private int sMinDelayBuffer;
    private int sMaxDelayBuffer;

    /**
     * DelayBufferManager construct.
     *
     */
    public DelayBufferManager() {
        // Defaults are 25 packets before playback starts, at most 30 while playing, and at most 15
        // in NO_DELAY.
        sDelayBuffer = HICAR_DELAY_BUFFER;
        sMinDelayBuffer = HICAR_NO_DELAY_BUFFER;
        sMaxDelayBuffer = HICAR_DELAY_MAX_BUFFER;
        mJitterBuffer = new JitterBuffer();
        mState = JitterBufferState.PLAY_DELAY;
    }

    /**
     * putData: Save the parsed data to the buffer queue.
     *
     * @param streamData virtual audio data to be stored in buffer queue
     * @param audioTrack set audio track to buffer queue
     * @param streamType set stream type to buffer queue
     */
    public void putData(VirtualStreamData streamData, DVAudioTrack audioTrack, int streamType) {
        switch (mState) {
            case PLAY_DELAY:
                // Once the prefill target is reached, PLAY_START begins with the packet that
                // reached it, so no packet is lost at the switch.
                if (mJitterBuffer.getBufferSize() < sDelayBuffer) {
                    mJitterBuffer.putData(streamData, audioTrack, streamType);
                } else {
                    DmsdpLog.logError(TAG, "play delay full buffer and drop data");
                }
                if (mJitterBuffer.getBufferSize() >= sDelayBuffer) {
                    mState = JitterBufferState.PLAY_START;
                    DmsdpLog.logInfo(TAG, "play start state");
                }
                break;
            // Capped at sMinDelayBuffer; extra packets are dropped, not queued.
            case NO_DELAY:
                if (mJitterBuffer.getBufferSize() >= sMinDelayBuffer) {
                    DmsdpLog.logError(TAG, "no delay full buffer and drop data");
                    return;
                }
                mJitterBuffer.putData(streamData, audioTrack, streamType);
                break;
            case PLAY_START:
                if (mJitterBuffer.getBufferSize() >= sMaxDelayBuffer) {
                    DmsdpLog.logError(TAG, "play start full buffer and drop data");
                    return;
                }
                mJitterBuffer.putData(streamData, audioTrack, streamType);
                break;
            default:
                break;
        }
    }

    /**
     * getData: Read the package information, audioTrack pointer, and audioTrack parameters
     * from the buffer queue.
     *
     * @return stream data info
     */
    public StreamDataInfo getData() {
        // In PLAY_DELAY nothing is handed out, so the prefill builds up before playback.
        switch (mState) {
            case NO_DELAY:
                if (mJitterBuffer.getBufferSize() == 0) {
                    DmsdpLog.logInfo(TAG, "no delay buffer size: 0");
                    return null;
                }
                return mJitterBuffer.getData();
            case PLAY_START:
                if (mJitterBuffer.getBufferSize() == 0) {
                    DmsdpLog.logInfo(TAG, "play start buffer size: 0");
                    return null;
                }
                return mJitterBuffer.getData();
            default:
                break;
        }
        return null;
    }

    /**
     * stop JitterBuffer, stop delay buffer when anti-jitter buffer stops
     *
     */
    public void stopJitterBuffer() {
        DmsdpLog.logDebug(TAG, "stop JitterBuffer");
        // Back to PLAY_DELAY with an empty queue, so the next stream waits for a full prefill
        // again.
        mState = JitterBufferState.PLAY_DELAY;
        mJitterBuffer.clearBuffer();
    }

    /**
     * start JitterBuffer, start delay buffer when anti-jitter buffer starts
     *
     */
    public void startJitterBuffer() {
        DmsdpLog.logDebug(TAG, "start JitterBuffer");
        mState = JitterBufferState.PLAY_DELAY;
        mJitterBuffer.clearBuffer();
    }

    /**
     * setMaxDelayBuffer: set the maximum number of cache data packets.
     *
     * @param maxDelayBuffer the maximum number of cache data packets
     */
    public void setMaxDelayBuffer(int maxDelayBuffer) {
        // Values below 30 are ignored; setAudioDelayBuffer may still shift the cap later.
        if (maxDelayBuffer < HICAR_DELAY_MAX_BUFFER) {
            return;
        }
        sMaxDelayBuffer = maxDelayBuffer;
    }

    /**
     * setAudioDelayBuffer: set audio delay buffer.
     *
     * @param delayBuffer delay buffer
     */
    public void setAudioDelayBuffer(int delayBuffer) {
        // Values above 10000 are rejected; negative values are accepted.
        if (delayBuffer > DELAY_MAX_BUFFER) {
            DmsdpLog.logWarning(TAG, "setAudioDelayBuffer error param, delayBuffer:" + delayBuffer);
            return;
        }
        // All three limits move by delayBuffer - 25 from their current values, so calls add up: 40
        // from the defaults gives 40, 45, 30, and a second 40 gives 55, 60, 45.
        sDelayBuffer = sDelayBuffer + delayBuffer - HICAR_DELAY_BUFFER;
        sMaxDelayBuffer = sMaxDelayBuffer + delayBuffer - HICAR_DELAY_BUFFER;
        sMinDelayBuffer = sMinDelayBuffer + delayBuffer - HICAR_DELAY_BUFFER;
        DmsdpLog.logInfo(TAG, "delay buffer:" + delayBuffer + "sDelayBuffer:" + sDelayBuffer
                + ",sMaxDelayBuffer:" + sMaxDelayBuffer + ",sMinDelayBuffer:" + sMinDelayBuffer);
    }

    /**
     * JitterBufferState.
     *
     */
    public enum JitterBufferState {
        NO_DELAY,
        PLAY_DELAY,
        PLAY_START
    }
}
