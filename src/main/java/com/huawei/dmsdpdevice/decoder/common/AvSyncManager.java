/*
 * Decides for each video frame whether to show it now, drop it or delay it, by comparing video
 * timing with the latest audio timing. Audio code publishes a three-value array through
 * writeAudioData. getVpts reads that array, computes a phase difference in microseconds from the
 * capture timestamps and the local uptime clock, and maps it to a wait time or a sentinel. Frames
 * beyond the wider limits are counted, and a run of 30 in a row makes RenderManager clear a
 * buffer. startAvSync and stopAvSync reset the counters and switch the result between the computed
 * action and a constant 0.
 */
package com.huawei.dmsdpdevice.decoder.common;

import android.os.SystemClock;

import com.huawei.common.util.DmsdpLog;

import java.nio.LongBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class AvSyncManager {
    public static final long MILLI_TO_MICRO_SECOND = 1000;
    public static final long NODELAY_VIDEOFRAME = 0;
    public static final long DROP_VIDEOFRAME = -1;
    public static final long VIDEO_TOO_FAST = -2;
    public static final long AUDIO_TOO_FAST = -3;
    public static final int AUDIO_CTS_POS = 0;
    public static final int AUDIO_PTS_POS = 1;
    public static final int AUDIO_CURR_POS = 2;
    public static final int SYNCHRONIZE_DATA_ILLEGAL = -1;
    public static final int AUDIO_SYNC_BUFFER_LENGTH = 3;
    protected static final long ILLEGAL_APTS = 500000;
    protected static final long MIN_SPD = -185000;
    protected static final long MAX_SPD = 110000;
    protected static final long MAX_LEGAL_SUNC_PHASE_DISTORTION = 260000;
    protected static final long MIN_LEGAL_SUNC_PHASE_DISTORTION = -335000;

    private static final String TAG = "AvSyncManager";

    private static final int MAX_AVSYNC_CONTINUOUS_LARGE_GAP_FRAMES = 30;


    private static volatile AvSyncManager avSyncManager = new AvSyncManager();

    private final Object mAudioLOCK = new Object();

    /**
     * Starts as an all-zero array from allocate. writeAudioData then wraps the caller's array
     * without copying, and getAudioData hands out that same backing array.
     */
    private LongBuffer mAudioBuffers = LongBuffer.allocate(AUDIO_SYNC_BUFFER_LENGTH);

    private long mLastAudioCts = -1;
    private long mLastAudioPts = -1;
    private long mLastVideoCts = -1;
    private long mLastVideoPts = -1;

    private boolean isAudioTooFast = false;
    private boolean isVideoTooFast = false;

    private final AtomicInteger mVideoTooFastFrames = new AtomicInteger(0);
    private final AtomicInteger mAudioTooFastFrames = new AtomicInteger(0);

    private boolean isUseAvSync = true;

    /**
     * getInstance
     *
     * @return AvSyncManager
     */
    public static AvSyncManager getInstance() {
        return avSyncManager;
    }

    /**
     * writeAudioData
     *
     * @param buffers buffers
     */
    public boolean writeAudioData(long[] buffers) {
        synchronized (mAudioLOCK) {
            // Any other length leaves the previous audio data in place and returns false.
            if (buffers.length == AUDIO_SYNC_BUFFER_LENGTH) {
                mAudioBuffers = LongBuffer.wrap(buffers);
                return true;
            } else {
                DmsdpLog.logError(TAG, "ERROR : writeAudioData fail, because of illegal buffers length");
            }
            return false;
        }

    }

    /**
     * getAudioData
     *
     * @return long[]
     */
    public long[] getAudioData() {
        synchronized (mAudioLOCK) {
            return mAudioBuffers.array();
        }

    }

    /**
     * Returns 0 to show the frame now, DROP_VIDEOFRAME (-1) to drop it, or a positive wait in
     * microseconds. The VIDEO_TOO_FAST and AUDIO_TOO_FAST sentinels only update the flags and
     * counters and then become 0.
     */
    public long getVpts(long vcts) {
        long spd = getSpd(vcts);
        // Each counter resets on any frame with a different result, so it counts consecutive
        // frames only.
        if (spd == AUDIO_TOO_FAST) {
            isAudioTooFast = true;
            mAudioTooFastFrames.incrementAndGet();
        } else {
            isAudioTooFast = false;
            mAudioTooFastFrames.set(0);
        }

        if (spd == VIDEO_TOO_FAST) {
            isVideoTooFast = true;
            mVideoTooFastFrames.incrementAndGet();
        } else {
            isVideoTooFast = false;
            mVideoTooFastFrames.set(0);
        }

        //判断是否已有连续大偏移的记录
        solveAvSync();

        long finalSpd = 0;
        if (isUseAvSync) {

            if (spd == DROP_VIDEOFRAME) {
                DmsdpLog.logDebug(TAG, "video is too slow (spd > " + MAX_SPD + " us), drop it!");
                finalSpd = spd;
            } else if (spd > 0) {
                DmsdpLog.logDebug(TAG, "video is too fast(spd < " + MIN_SPD
                        + " us), wait for " + spd + " us");
                finalSpd = spd;
            } else {
                DmsdpLog.logDebug(TAG, "video is no opreate");
                finalSpd = 0;
            }
        } else {
            finalSpd = 0;
        }

        return finalSpd;
    }

    private long getSpd(long vcts) {
        long acts = -1;
        long apts = -1;
        long vpts = -1;
        long spd;

        long[] ast = null;
        if (null != avSyncManager) {
            ast = avSyncManager.getAudioData();
        }
        if ((ast != null) && (ast.length == AUDIO_SYNC_BUFFER_LENGTH)) {
            acts = ast[AUDIO_CTS_POS];
            apts = ast[AUDIO_PTS_POS];
        }

        // Local presentation time: uptime in milliseconds scaled to microseconds, so it has
        // millisecond resolution.
        vpts = SystemClock.uptimeMillis() * MILLI_TO_MICRO_SECOND;

        // Local time elapsed since the audio presentation, minus source time between audio and
        // video capture. Example: acts 1,000,000, apts 5,000,000, vcts 1,200,000 and vpts
        // 5,400,000 give 400,000 - 200,000 = 200,000. That is above MAX_SPD but not above 260,000,
        // so the result is DROP_VIDEOFRAME.
        spd = (vpts - apts) - (vcts - acts);

        DmsdpLog.logDebug(TAG,
                "Acts : " + acts + "\t, Apts : " + apts + "\t, Vcts : "
                        + vcts + ",\t Vpts : " + vpts
                        + ",\tSPD:" + spd + "\t, deltaActs :   "
                        + (acts - mLastAudioCts) + "\t, deltaApts :   "
                        + (apts - mLastAudioPts) + "\t, deltaVcts : "
                        + (vcts - mLastVideoCts) + "\t, deltaVpts : "
                        + (vpts - mLastVideoPts));

        mLastAudioCts = acts;
        mLastAudioPts = apts;
        mLastVideoCts = vcts;
        mLastVideoPts = vpts;

        // An apts of -1, or one more than 0.5 s away from the local clock, gives no usable
        // reference. The frame is then shown at once and both counters reset.
        if ((apts == SYNCHRONIZE_DATA_ILLEGAL) || (Math.abs(vpts - apts) > ILLEGAL_APTS)) {
            return NODELAY_VIDEOFRAME;
        }

        if ((apts > 0) && (vcts > 0 )) {
            if (spd > MAX_SPD) {/*mean video is too slow, should drop the video Frame to sync with audio Frame*/
                if (spd > MAX_LEGAL_SUNC_PHASE_DISTORTION) {
                    DmsdpLog.logDebug(TAG,
                            "video is very slow, something might wrong, force sync!!!!!!");
                    return AUDIO_TOO_FAST;
                } else {
                    return DROP_VIDEOFRAME;
                }
            } else if (spd < MIN_SPD) {/*mean video is too fast, should delay show the video Frame to sync with audio Frame*/
                if (spd < MIN_LEGAL_SUNC_PHASE_DISTORTION) {
                    DmsdpLog.logDebug(TAG,
                            "video is very fast, something might wrong, force sync!!!!!!");
                    return VIDEO_TOO_FAST;
                } else {
                    // Waits only for the part beyond MIN_SPD: an spd of -250,000 gives 250,000 -
                    // 185,000 = 65,000 µs.
                    return -spd  + MIN_SPD;
                }
            } else {
                DmsdpLog.logDebug(TAG, "video is no opreate");
            }
        } else {
            DmsdpLog.logDebug(TAG, "Acts Vcts format is illegal, do nothing !");
        }

        return NODELAY_VIDEOFRAME;
    }

    //当多帧同时出现超出阈值的avsync偏移, 强制清视音频buffer以保证av同步正常
    private void solveAvSync() {
        // Video-too-fast runs pass true, which makes RenderManager.clearAvBuffer clear the audio
        // buffer. Audio-too-fast runs pass false, which clears the queued video packets.
        if (mVideoTooFastFrames.get() >= MAX_AVSYNC_CONTINUOUS_LARGE_GAP_FRAMES) {
            DmsdpLog.logDebug(TAG, "video frame continuous too fast, force sync!!");
            RenderManager.getInstance().clearAvBuffer(true); //video encounters a few reachs audio
            mVideoTooFastFrames.set(0);
        }

        if (mAudioTooFastFrames.get() >= MAX_AVSYNC_CONTINUOUS_LARGE_GAP_FRAMES) {
            DmsdpLog.logDebug(TAG, "audio frame continuous too fast, force sync!!");
            RenderManager.getInstance().clearAvBuffer(false); //audio encounters a few reachs video
            mAudioTooFastFrames.set(0);
        }
    }

    private void initAvSync() {
        mVideoTooFastFrames.set(0);
        mAudioTooFastFrames.set(0);
    }

    public void stopAvSync() {
        initAvSync();
        isUseAvSync = false;
    }

    public void startAvSync() {
        initAvSync();
        isUseAvSync = true;
    }

    public boolean isAvSync() {
        // Reflects only the most recent getVpts call: false when that frame went past either wide
        // limit.
        return !(isAudioTooFast || isVideoTooFast);
    }
}
