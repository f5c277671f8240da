/*
 * Base type of the audio players, with two ways to get data to a track. Buffered players take data
 * in prepare and push it out from the no-arg play, which a buffer loop in AudioPlayerManager calls
 * again and again. The three-argument play writes straight to the track instead. After a direct
 * write that wrote bytes, it sends the chunk's timestamp and the track's last frame time to
 * AudioPlayerManager.onAvSync. audioTrackWriteLock belongs to each player: direct writes take its
 * read lock, and the buffered write in HiCarAudioPlayer takes its write lock.
 */
package com.huawei.dmsdpdevice.audio.manage.audioplayer;

import android.os.SystemClock;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;
import com.huawei.dmsdpdevice.audio.manage.DVAudioTrack;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AudioPlayer {

    private static final String LOG_TAG = "AudioPlayer";

    /**
     * Milliseconds; a direct write slower than this is logged as a warning, any other as debug.
     */
    protected static final int DEFAULT_WRITE_COST = 50;

    protected ReentrantReadWriteLock audioTrackWriteLock = new ReentrantReadWriteLock();

    public abstract void init(AudioPlayerConfig playerConfig);

    public abstract void stop();

    public abstract void clean();

    public abstract boolean isAvailable();

    public abstract void setAudioDelayBuffer(int delayBuffer);

    public void setMaxDelayBuffer(int maxDelayBuffer) {
    }

    /**
     * Default for players without a buffer: writes nothing and returns 0, so a buffer loop around
     * it only spins.
     */
    public int play() {
        return 0;
    }

    /**
     * prepare
     *
     * @param virtualStreamData virtualStreamData
     * @param audioTrack audioTrack
     * @param streamType streamType
     */
    public abstract void prepare(VirtualStreamData virtualStreamData, DVAudioTrack audioTrack, int streamType);

    /**
     * play
     *
     * @param virtualStreamData virtualStreamData
     * @param audioTrack audioTrack
     * @param streamType streamType
     * @return play bytes size
     */
    public int play(VirtualStreamData virtualStreamData, DVAudioTrack audioTrack, int streamType) {
        if (!paramsCheck(virtualStreamData, audioTrack)) {
            return 0;
        }
        int msgSize = 0;
        // Start time is taken before the lock, so the measured cost includes waiting while a
        // buffered write holds the write lock.
        long nowTime = SystemClock.uptimeMillis();
        if (audioTrack != null && virtualStreamData != null) {
            audioTrackWriteLock.readLock().lock();
            try {
                msgSize = audioTrack.write(virtualStreamData);
            } finally {
                audioTrackWriteLock.readLock().unlock();
            }
            if (SystemClock.uptimeMillis() - nowTime > DEFAULT_WRITE_COST) {
                DmsdpLog.logWarning(LOG_TAG, "write cost:" + (SystemClock.uptimeMillis() - nowTime)
                        + ",play positon is:" + audioTrack.getPlaybackHeadPosition()
                        + " size:" + msgSize + " streamtype:" + streamType);
            } else {
                DmsdpLog.logDebug(LOG_TAG, "write cost:" + (SystemClock.uptimeMillis() - nowTime)
                        + ",play positon is:" + audioTrack.getPlaybackHeadPosition()
                        + " size:" + msgSize + " streamtype:" + streamType);
            }
            // A result of zero or below sends no A/V sync data.
            if (msgSize > 0) {
                AudioPlayerManager.getInstance().onAvSync(streamType, virtualStreamData.getTimeStampUs(), audioTrack.getLastFrameTimeUs());
            }
        }
        return msgSize;
    }

    private boolean paramsCheck(VirtualStreamData virtualStreamData, DVAudioTrack audioTrack) {
        if (virtualStreamData == null) {
            DmsdpLog.logWarning(LOG_TAG, "data is null ");
            return false;
        }
        if (audioTrack == null) {
            DmsdpLog.logWarning(LOG_TAG, "audioTrack is null ");
            return false;
        }
        return true;
    }
}
