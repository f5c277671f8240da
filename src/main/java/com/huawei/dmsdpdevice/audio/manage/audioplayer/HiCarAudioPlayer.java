/*
 * Player that, when init gets a config asking for delay, buffers audio in a DelayBufferManager.
 * prepare queues each chunk with its track and stream type, and each play() from the buffer loop
 * takes one entry, writes its bytes to that entry's track and runs the A/V sync. Without that
 * config, prepare, play, clean and the buffer-size setters do nothing, and only the inherited
 * direct play writes audio. stop calls stopJitterBuffer and marks the player unavailable, which
 * ends its loop; clean only calls stopJitterBuffer.
 */
package com.huawei.dmsdpdevice.audio.manage.audioplayer;

import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;
import com.huawei.dmsdpdevice.audio.manage.DVAudioTrack;
import com.huawei.dmsdpdevice.audio.manage.DelayBufferManager;
import com.huawei.dmsdpdevice.audio.manage.StreamDataInfo;

public class HiCarAudioPlayer extends AudioPlayer {
    private static final String LOG_TAG = "HiCarAudioPlayer";

    private volatile boolean isAvailable = true;

    private DelayBufferManager delayBufferManager;

    private boolean isNeedDelay = false;

    private String bufferManagerName;

    public HiCarAudioPlayer() {
        DmsdpLog.logDebug(LOG_TAG, " Initialization ");
    }

    @Override
    public void init(AudioPlayerConfig config) {
        // Set before the null check, so init(null) leaves the name empty rather than null.
        bufferManagerName = "";
        if (config == null) {
            return;
        }
        if (config.isNeedDelay()) {
            isNeedDelay = true;
            delayBufferManager = new DelayBufferManager();
        }
        if (!TextUtils.isEmpty(config.getBufferManagerName())) {
            bufferManagerName = config.getBufferManagerName();
        }
    }

    @Override
    public void prepare(VirtualStreamData virtualStreamData, DVAudioTrack audioTrack, int streamType) {
        if (isNeedDelay && delayBufferManager != null) {
            delayBufferManager.putData(virtualStreamData, audioTrack, streamType);
        }
    }

    @Override
    public int play() {
        if (isNeedDelay && delayBufferManager != null) {
            return playInDelayMode();
        }
        return 0;
    }

    @Override
    public void stop() {
        if (isNeedDelay && delayBufferManager != null) {
            DmsdpLog.logDebug(LOG_TAG, "thread task stop ..");
            delayBufferManager.stopJitterBuffer();
        }
        // The buffer loop reads this after each play, so the loop ends after the current pass.
        isAvailable = false;
    }

    @Override
    public void clean() {
        if (isNeedDelay && delayBufferManager != null) {
            delayBufferManager.stopJitterBuffer();
        }
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    private int playInDelayMode() {
        int msgSize = 0;
        StreamDataInfo streamDataInfo = delayBufferManager.getData();
        if (streamDataInfo != null) {
            long nowTime = SystemClock.uptimeMillis();
            byte[] audioBytes = streamDataInfo.getStreamData().getData();
            DVAudioTrack audioTrack = streamDataInfo.getAudioTrack();
            // The write lock keeps direct writes through this same player from running while a
            // buffered entry is written.
            audioTrackWriteLock.writeLock().lock();
            try {
                msgSize = audioTrack.write(audioBytes, 0, audioBytes.length);
            } finally {
                audioTrackWriteLock.writeLock().unlock();
            }
            long nowTimeNew = SystemClock.uptimeMillis() - nowTime;
            DmsdpLog.logDebug(LOG_TAG, bufferManagerName + " write cost:" + nowTimeNew);
            // Called directly rather than through onAvSync, so no negative-timestamp check runs
            // here, and a sync sleep of up to 149 ms delays this loop's next read.
            AudioPlayerManager.getInstance().avSync(streamDataInfo.getStreamType(),
                    streamDataInfo.getStreamData().getTimeStampUs(), audioTrack.getLastFrameTimeUs());
        }
        return msgSize;
    }

    @Override
    public void setAudioDelayBuffer(int delayBuffer) {
        if (delayBufferManager != null) {
            delayBufferManager.setAudioDelayBuffer(delayBuffer);
        }
    }

    @Override
    public void setMaxDelayBuffer(int maxDelayBuffer) {
        if (delayBufferManager != null) {
            delayBufferManager.setMaxDelayBuffer(maxDelayBuffer);
        }
    }
}
