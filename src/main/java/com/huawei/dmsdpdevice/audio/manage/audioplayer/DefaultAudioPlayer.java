/*
 * Player with no buffering: init, clean, stop and setAudioDelayBuffer do nothing, prepare ignores
 * its data, and isAvailable is always true. Audio reaches a track only through the inherited
 * three-argument play.
 */
package com.huawei.dmsdpdevice.audio.manage.audioplayer;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;
import com.huawei.dmsdpdevice.audio.manage.DVAudioTrack;

public class DefaultAudioPlayer extends AudioPlayer {

    private static final String LOG_TAG = "DefaultAudioPlayer";

    public DefaultAudioPlayer() {
        DmsdpLog.logDebug(LOG_TAG, " Initialization ");
    }

    @Override
    public void init(AudioPlayerConfig playerConfig) {

    }

    @Override
    public void clean() {

    }

    @Override
    public void stop() {

    }

    /**
     * Never false, so a buffer loop started on this player would never end.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void setAudioDelayBuffer(int delayBuffer) {

    }

    @Override
    public void prepare(VirtualStreamData virtualStreamData, DVAudioTrack audioTrack, int streamType) {
        //do nothing
    }
}
