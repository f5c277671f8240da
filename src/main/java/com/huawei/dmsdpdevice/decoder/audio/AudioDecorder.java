/*
 * Plays incoming audio frames through an AudioTrack and watches how fast frames arrive. Opening
 * the decoder builds or reuses the track and starts one worker task. writeAudioBuffer then pushes
 * frames into a bounded queue that all instances share. The worker drains that queue into the
 * track and reports each frame's timestamp to AvSyncManager. writeAudioBuffer also measures the
 * per-second arrival rate and, from the last two rates, asks RenderManager to interrupt or resume
 * playback. closeAudioDecorder stops the worker, the track, A/V sync and audio focus, and empties
 * the queue.
 */
package com.huawei.dmsdpdevice.decoder.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.huawei.common.executor.TaskExecutor;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.format.AudioFormatConverter;
import com.huawei.dmsdpdevice.decoder.common.AvSyncManager;
import com.huawei.dmsdpdevice.decoder.common.CommonAudioFormat;
import com.huawei.dmsdpdevice.decoder.common.PesFramePacket;
import com.huawei.dmsdpdevice.decoder.common.RenderManager;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AudioDecorder {
    private static final String TAG = "AudioDecorder";
    /**
     * Capacity of the shared frame queue; once 500 frames are waiting, further frames are rejected
     * instead of blocking the caller.
     */
    private static final int AUDIO_MAX_FRAME_BUFFER = 500;
    private static final int DELAY_MAX = 150;
    private static final int FRMAE_RATE_RECORD_SIZE = 3;
    private static final int MAX_CONSECUTIVE_DROP_OR_SATISFY_TIMES = 2;
    /**
     * Serves two purposes. As the worker's poll timeout, it makes the worker recheck isRunning at
     * least every half second when idle. Tripled to 1500 ms, it is the window length above which
     * judgeFrameLost asks for an interruption.
     */
    private static final int MAX_FRAME_INTERVAL_TIME = 500;
    private static final int PER_SECOND_TO_MILLI = 1000;
    /**
     * Rates of 36 and 37 frames per second fall between this threshold and the next, so they count
     * toward neither interrupting nor resuming.
     */
    private static final int MIN_ACCEPTABLE_FRAME_RATE = 36;
    private static final int SMOOTH_PLAYBACK_FRAME_RATE = 38;

    static {
        System.loadLibrary("dmsdphdmisdk");
    }

    /**
     * Static, so every instance writes to and drains the same queue, and clearAudioBuffer empties
     * it for all of them.
     */
    private static ArrayBlockingQueue<PesFramePacket> mEncodeAudioOutput =
            new ArrayBlockingQueue<>(AUDIO_MAX_FRAME_BUFFER);
    /**
     * Only the write side is taken here, so it simply serializes worker start-up against closing.
     */
    private static ReentrantReadWriteLock speakerLock = new ReentrantReadWriteLock();

    private CommonAudioFormat commonAudioFormat;
    private AudioTrack mAudioTrack;
    /**
     * Holds recent per-second frame counts; judgeFrameLost trims it so that at most two remain
     * between calls.
     */
    private Queue<Integer> frameRateList = new LinkedList<>();
    private final AtomicInteger perSecondFrameCnt = new AtomicInteger(0);

    private boolean isExec = false;
    /**
     * Volatile because the worker task reads it on another thread to decide when to leave its
     * loop.
     */
    private volatile boolean isRunning = false;

    /**
     * Stays true until the first frame of a new window arrives; that frame's time then becomes
     * perSecondbeginTime.
     */
    private boolean isInitTime = true;
    private long perSecondbeginTime = 0;
    private int lastFrameRate = 0;

    public void openAudioDecorder(CommonAudioFormat audioParam) {
        // Only the sample rate and encoding are taken from audioParam, so the channel setting
        // always keeps this default. A null audioParam leaves all three defaults.
        commonAudioFormat = new CommonAudioFormat(48000,
                12, 2);
        if (audioParam != null) {
            commonAudioFormat.setSampleRateInHz(audioParam.getSampleRateInHz());
            commonAudioFormat
                    .setAudioFormat(AudioFormatConverter.mapEncoding(audioParam.getAudioFormat()));
        }
        // AudioTrack.release leaves a track uninitialized. A track kept from an earlier close is
        // therefore dropped here, and createAudioTrack, which only builds when the field is null,
        // makes a new one.
        if (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            mAudioTrack = null;
        }
        if (mAudioTrack == null) {
            mAudioTrack = createAudioTrack();
        }
        // Set before the worker starts, because its loop runs only while this is true. If
        // createAudioTrack returned null, the worker still starts but leaves at its first track
        // check.
        isRunning = true;
        createAudioBufferThread();
        AudioFocusUtils.getInstance().requestAudioFocus(mAudioTrack);
        AvSyncManager.getInstance().startAvSync();
    }

    private void createAudioBufferThread() {
        // isExec keeps one worker per instance; a failed start or a close resets it.
        if (!isExec) {
            try {
                speakerLock.writeLock().lock();
                TaskExecutor.execute(new WriteAudioBufferThread());
                isExec = true;
                DmsdpLog.logInfo(TAG, "write audio buffer thread start");
            } catch (IllegalThreadStateException ex) {
                isExec = false;
                DmsdpLog.logInfo(TAG, "audio buffer thread start exception");
            } finally {
                speakerLock.writeLock().unlock();
            }
        }
    }

    public void writeAudioBuffer(PesFramePacket frame) {
        DmsdpLog.logDebug(TAG, "setAudioData put data length=" +
                frame.getPayloads().length + "timeUs = " + frame.getTimestamp());
        // offer returns false at once when the queue is full, so the frame is dropped and status
        // 206 is reported. The dropped frame is still counted by isSmoothPlayback below.
        if (!mEncodeAudioOutput.offer(frame)) {
            DmsdpLog.logError(TAG, "setAudioData buffer is full");
            RenderManager.getInstance().notifyHdmiStatus(206);
        }
        isSmoothPlayback();
    }

    public void closeAudioDecorder() {
        DmsdpLog.logInfo(TAG, "begin close audio decorder");
        try {
            // Taken before the checks so that closing cannot overlap createAudioBufferThread. With
            // no track, the method returns without changing isRunning, isExec or the queue.
            speakerLock.writeLock().lock();
            if (mAudioTrack == null) {
                return;
            }
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.stop();
                mAudioTrack.release();
            } else {
                DmsdpLog.logInfo(TAG, "audio decorder is closed");
            }
            // Clearing isRunning makes the worker leave at its next loop check, and the stopped
            // track also makes it break. Resetting isExec lets a later open start a fresh worker.
            isRunning = false;
            isExec = false;
            clearAudioBuffer();
            AvSyncManager.getInstance().stopAvSync();
            AudioFocusUtils.getInstance().abandonAudioFocus();
        } finally {
            speakerLock.writeLock().unlock();
        }
        DmsdpLog.logInfo(TAG, "end close audio decorder");
    }

    /**
     * Builds a media-usage track only when none exists, sized to the platform's minimum buffer for
     * the chosen rate, channels and encoding, and starts it playing. Returns null if the format is
     * missing or the track fails to initialize, releasing a failed track first. An existing track
     * is reused without calling play again.
     */
    private AudioTrack createAudioTrack() {
        if (commonAudioFormat == null) {
            DmsdpLog.logError(TAG, "create audio track param is null");
            return null;
        }

        int audioSampleRate = commonAudioFormat.getSampleRateInHz();
        int channelMask = commonAudioFormat.getChannelConfig();
        int format = commonAudioFormat.getAudioFormat();
        DmsdpLog.logInfo(TAG, "new Track,audioSampleRate is:" + audioSampleRate
                + ",channelMask is:" + channelMask + ",format is:" + format);
        long beginTime = SystemClock.uptimeMillis();
        if (mAudioTrack == null) {
            int minTrackBufSize = AudioTrack.getMinBufferSize(audioSampleRate, channelMask, format);
            mAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(audioSampleRate)
                            .setChannelMask(channelMask)
                            .setEncoding(format).build())
                    .setBufferSizeInBytes(minTrackBufSize)
                    .build();
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                DmsdpLog.logError(TAG, "track initial exception");
                mAudioTrack.release();
                mAudioTrack = null;
                return null;
            }
            long endTime = SystemClock.uptimeMillis();
            DmsdpLog.logInfo(TAG, "new Track cost:" + (endTime - beginTime));
            mAudioTrack.play();
            DmsdpLog.logInfo(TAG, "start Track cost:" + (SystemClock.uptimeMillis() - endTime));
        }
        // New and reused tracks both leave here with their volume set to zero.
        mAudioTrack.setVolume(0.0F);
        return mAudioTrack;
    }

    /**
     * Worker task submitted to TaskExecutor; it is the side that takes frames out of the shared
     * queue.
     */
    class WriteAudioBufferThread implements Runnable {
        private static final int ONE_MS = 1;

        private WriteAudioBufferThread() {
        }

        @Override
        public void run() {
            DmsdpLog.logDebug(TAG, "audio buffer thread start running.");
            while (isRunning) {
                try {
                    // The worker exits for good when the track is gone, uninitialized or stopped;
                    // a later openAudioDecorder must then start a new worker.
                    if (mAudioTrack == null || mAudioTrack.getState() !=
                            AudioTrack.STATE_INITIALIZED
                            || mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        DmsdpLog.logError(TAG, "mAudioTrack has stopped");
                        break;
                    }
                    // A timed poll instead of take lets the loop notice isRunning turning false
                    // even when no frames arrive. A null result just goes round again.
                    PesFramePacket audioFrame = mEncodeAudioOutput.poll(MAX_FRAME_INTERVAL_TIME,
                            TimeUnit.MILLISECONDS);
                    DmsdpLog.logDebug(TAG, "audioBufferList size:" + mEncodeAudioOutput.size());
                    if (audioFrame != null) {
                        long beginTime = SystemClock.uptimeMillis();
                        byte[] audioData = audioFrame.getPayloads();
                        // This write blocks until the track accepts the payload, so the loop runs
                        // at the track's playback pace.
                        int length = mAudioTrack.write(audioData, 0, audioData.length);
                        long costTime = SystemClock.uptimeMillis() - beginTime;
                        DmsdpLog.logDebug(TAG, "write cost:" + costTime + "length = " + length);
                        // Called after the write, so the clock value paired with the frame's
                        // timestamp marks when the frame was handed to the track.
                        avSync(audioFrame.getTimestamp());
                    }
                } catch (InterruptedException ex) {
                    DmsdpLog.logError(TAG, "mEncodeAudioOutput take frame InterruptedException");
                }
                try {
                    // A 1 ms pause on every iteration, even right after a write.
                    TimeUnit.MILLISECONDS.sleep(ONE_MS);
                } catch (InterruptedException ex) {
                    DmsdpLog.logError(TAG, "audio buffer thread sleep InterruptedException");
                }
            }
            DmsdpLog.logDebug(TAG, "audio buffer thread stop running");
        }
    }

    private void avSync(long presentationTimeUs) {
        long asmPresentationTimeUs = presentationTimeUs;
        // Multiplying uptimeMillis by 1000 gives microseconds, so 5,000 ms becomes 5,000,000. The
        // same value fills the second and third slots of the array sent to AvSyncManager.
        long drawAudTime = SystemClock.uptimeMillis() * 1000;
        long[] timeData  = new long[]{asmPresentationTimeUs, drawAudTime, drawAudTime};
        long start = SystemClock.uptimeMillis();
        AvSyncManager.getInstance().writeAudioData(timeData);
        long end = SystemClock.uptimeMillis();
        // Only a call slower than 150 ms is logged.
        if ((end - start) > (long) DELAY_MAX) {
            DmsdpLog.logDebug(TAG,
                    "writeAvSyncData cost:" + (end - start) + ",Acts is:"
                            + asmPresentationTimeUs + ",Apts is:" + drawAudTime);
        }
    }

    public static void clearAudioBuffer() {
        DmsdpLog.logError(TAG, "begin clearAudioBuffer, audioBufferList size = "
                + mEncodeAudioOutput.size());
        mEncodeAudioOutput.clear();
    }

    /**
     * Counts arriving frames in windows of at least one second. The frame whose arrival closes a
     * window is counted in that window, and the next frame opens a new one. Example: with frames
     * every 25 ms from t=0, the frame at t=1000 is the 41st, giving a rate of 41 over a 1000 ms
     * window.
     */
    private void isSmoothPlayback() {
        long frameArrivedTime = SystemClock.uptimeMillis();
        perSecondFrameCnt.incrementAndGet();
        if (isInitTime) {
            DmsdpLog.logDebug(TAG, "begin init frame front second time");
            perSecondbeginTime = frameArrivedTime;
            isInitTime = false;
        }
        if ((frameArrivedTime - perSecondbeginTime) >= PER_SECOND_TO_MILLI
                && perSecondbeginTime != 0) {
            lastFrameRate = perSecondFrameCnt.get();
            DmsdpLog.logDebug(TAG, "frame per second frame rate begin time = " + frameArrivedTime
                    + " currectSecondBeginTime = " + perSecondbeginTime + " frameRate = "
                    + lastFrameRate);
            perSecondFrameCnt.set(0);
            isInitTime = true;
            // The real window length is passed on. A long gap, such as a frame arriving 1600 ms
            // after the window opened, trips the 1500 ms check in judgeFrameLost whatever the
            // count.
            judgeFrameLost(lastFrameRate, (frameArrivedTime - perSecondbeginTime));
        }
    }

    /**
     * The first decision comes on the third window: the list grows to three, the oldest entry is
     * removed, and the two most recent rates are judged. Every later window repeats this. Two
     * rates below 36, or a window over 1500 ms, ask to interrupt; otherwise two rates of 38 or
     * more ask to resume. Example: rates 35 and 40 give one of each, so nothing is sent.
     */
    private void judgeFrameLost(int frameRate, long secondTime) {
        frameRateList.offer(frameRate);
        DmsdpLog.logDebug(TAG, "frameRateList size = " + frameRateList.size());
        if (!frameRateList.isEmpty() && frameRateList.size() >= FRMAE_RATE_RECORD_SIZE) {
            frameRateList.poll();
            int pauseTimes = 0;
            int conSatisfyTimes = 0;
            for (Integer iter : frameRateList) {
                if (iter < MIN_ACCEPTABLE_FRAME_RATE) {
                    pauseTimes++;
                } else if (iter >= SMOOTH_PLAYBACK_FRAME_RATE) {
                    conSatisfyTimes++;
                }
            }
            if (pauseTimes >= MAX_CONSECUTIVE_DROP_OR_SATISFY_TIMES
                    || secondTime > (long) MAX_FRAME_INTERVAL_TIME * 3) {
                DmsdpLog.logInfo(TAG, "notify interrupt playback.");
                RenderManager.getInstance().notifyInterruptPlayback();
            } else if (conSatisfyTimes >= MAX_CONSECUTIVE_DROP_OR_SATISFY_TIMES) {
                DmsdpLog.logInfo(TAG, "notify resume playback.");
                RenderManager.getInstance().notifyResumePlayback();
            }
        }
    }
}
