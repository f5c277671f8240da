/*
 * Receives raw partial-refresh frames, queues them by play time and draws them on a dedicated
 * thread through a RefreshProcessor, in step with a base time set from outside. onDataReceived and
 * setCurrentbaseTime both wake the draw thread through drawSyncCond. The draw thread clears the
 * processor's buffer after a base change and drops frames of older bases. It holds frames of newer
 * bases and draws matching ones once 16 ms have passed since the base arrived. A HandlerThread
 * installs processors and delivers delayed wake-ups, and lock guards the processor, the scale
 * matrix and thread start and stop.
 */
package com.huawei.dmsdpsdk.partialrefresh.processor;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpsdk.partialrefresh.constant.RefreshStatus;
import com.huawei.dmsdpsdk.partialrefresh.decoder.RefreshFrameDecoder;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RefreshFrameProcessor
 */
public class RefreshFrameProcessor {
    /**
     * TAG
     */
    private static final String TAG = "RefreshFrameProcessor";

    /**
     * Posted by setRefreshProcessor, with the new RefreshProcessor as msg.obj.
     */
    private static final int MSG_SET_PROCESSOR = 1;

    /**
     * Posted with a delay by processFrames; handling it only opens drawSyncCond.
     */
    private static final int MSG_NOTIFY_FRAME_PROCESS = 2;

    /**
     * Guards refreshProcessor, matrix and the start and teardown of drawThread; the draw thread
     * holds it while clearing and assembling.
     */
    private final Object lock = new Object();

    private AtomicInteger winWidth = new AtomicInteger(0);

    private AtomicInteger winHeight = new AtomicInteger(0);

    private AtomicInteger videoWidth = new AtomicInteger(0);

    private AtomicInteger videoHeight = new AtomicInteger(0);

    /**
     * Starts as STOP, so onDataReceived discards data until startFrameProcess runs.
     */
    private AtomicInteger currentStatus = new AtomicInteger(RefreshStatus.STATUS_STOP.getStatus());

    /**
     * Base time in convertTimeStamp form; queued frames are matched against it by exact equality.
     */
    private AtomicLong currentbaseTime = new AtomicLong(0);

    /**
     * elapsedRealtime in ms when the current base was set; drawing waits until 16 ms after it.
     */
    private AtomicLong baseUpdateTime = new AtomicLong(0);

    /**
     * Set by setCurrentbaseTime and cleared by the draw thread after it clears the processor's
     * buffer, so several base changes before the thread wakes cause one clear.
     */
    private AtomicBoolean isVideoUpdate = new AtomicBoolean(false);

    /**
     * The draw thread compares itself with this field and exits once it is replaced or nulled. So
     * a thread that outlasts the 20 ms wait in stopFrameProcess still stops at its next check.
     */
    private volatile Thread drawThread;

    private RefreshMsgHandler refreshMsgHandler;

    private RefreshProcessor refreshProcessor;

    private Matrix matrix = new Matrix();

    /**
     * Opened by new data, base changes, stop and delayed notifies, and closed by the draw thread
     * after each wake. Signals that arrive before the thread runs merge into one pass.
     */
    private ConditionVariable drawSyncCond = new ConditionVariable(false);

    /**
     * Opened by the draw thread as it exits; stopFrameProcess waits on it.
     */
    private ConditionVariable drawThreadExitCond = new ConditionVariable(false);

    /**
     * Earliest play time first; 100 is only the initial capacity, since the queue is unbounded.
     */
    private PriorityBlockingQueue<RefreshFrame> dataQueue =
        new PriorityBlockingQueue<RefreshFrame>(100, new Comparator<RefreshFrame>() {
            @Override
            public int compare(RefreshFrame r1, RefreshFrame r2) {
                long time1 = r1.getPlayTime();
                long time2 = r2.getPlayTime();
                return Long.compare(time1, time2);
            }
        });

    /**
     * getInstance
     *
     * @return instance of RefreshFrameProcessor
     */
    public static RefreshFrameProcessor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * This handler thread runs for the life of the singleton; processor changes and delayed
     * wake-ups run on it, not on the caller's thread.
     */
    private RefreshFrameProcessor() {
        HandlerThread ht = new HandlerThread(RefreshMsgHandler.class.getSimpleName());
        ht.start();
        refreshMsgHandler = new RefreshMsgHandler(ht.getLooper());
    }

    /**
     * getRefreshStatus
     *
     * @return current refresh status
     */
    public RefreshStatus getRefreshStatus() {
        return RefreshStatus.getStatus(currentStatus.get());
    }

    /**
     * setRefreshProcessor
     *
     * @param refreshProcessor RefreshProcessor
     */
    public void setRefreshProcessor(RefreshProcessor refreshProcessor) {
        // Replacing an existing processor halts drawing until the next setCurrentbaseTime moves
        // the status back to START; setting the first processor leaves the status alone.
        if (this.refreshProcessor != null) {
            currentStatus.set(RefreshStatus.STATUS_WAIT_BASE.getStatus());
            HwLog.d(TAG, "updateProcessor: set currentStatus to STATUS_WAIT_BASE");
        }
        // The field is set later on the handler thread, so the new processor may not be in place
        // yet when this returns.
        Message msg = refreshMsgHandler.obtainMessage(MSG_SET_PROCESSOR, refreshProcessor);
        refreshMsgHandler.sendMessage(msg);
    }

    /**
     * onDataReceived
     *
     * @param data raw stream data
     */
    public void onDataReceived(byte[] data) {
        // Data arriving while stopped or paused is discarded, not buffered.
        if (isNeedStop()) {
            HwLog.e(TAG, "onDataReceived: currentStatus is " + currentStatus.get() + " ,no data need processed");
            return;
        }
        RefreshFrame frame = RefreshFrameDecoder.decodeFrame(data);
        if (frame == null) {
            HwLog.e(TAG, "onDataReceived: decodeFrame failed");
            return;
        }

        // Frames are queued whatever their base; processFrames later drops stale ones and holds
        // future ones.
        dataQueue.add(frame);
        drawSyncCond.open();
        HwLog.d(TAG, "onDataReceived: " + frame);
    }

    /**
     * startFrameProcess
     */
    public void startFrameProcess() {
        HwLog.i(TAG, "startFrameProcess");
        synchronized (lock) {
            // Setting START before the thread exists keeps its first isNeedStop check from ending
            // it at once. A call while the thread is running only resets the status, which also
            // lifts WAIT_BASE.
            currentStatus.set(RefreshStatus.STATUS_START.getStatus());
            // Closed so the next stop waits for this thread's exit instead of seeing an earlier
            // signal.
            drawThreadExitCond.close();
            if (drawThread == null) {
                HwLog.d(TAG, "start FrameProcess thread");
                drawThread = new Thread(new FrameProcess());
                drawThread.start();
            }
        }
    }

    /**
     * stopFrameProcess
     */
    public void stopFrameProcess() {
        HwLog.i(TAG, "stopFrameProcess begin");
        synchronized (lock) {
            currentStatus.set(RefreshStatus.STATUS_STOP.getStatus());
            if (drawThread != null) {
                // Wakes the draw thread so it sees STOP and leaves its loop.
                drawSyncCond.open();
                // Waits at most 20 ms; if the thread is still inside processFrames, nulling
                // drawThread below makes it stop at its next check.
                drawThreadExitCond.block(20);
                drawThreadExitCond.close();
                drawThread = null;
            }
            // Pending frames are discarded, so a later start begins with an empty queue.
            dataQueue.clear();
        }
        HwLog.i(TAG, "stopFrameProcess end");
    }

    /**
     * setCurrentbaseTime
     *
     * @param currentbaseTime base time
     */
    public void setCurrentbaseTime(long currentbaseTime) {
        HwLog.d(TAG, "set Current base Time " + currentbaseTime);
        // Frame base times are rounded through RefreshFrame.convertTimeStamp; the current base goes
        // the same way so the two compare equal.
        this.currentbaseTime.set(RefreshFrame.convertTimeStamp(currentbaseTime));
        // Marks when this base arrived; matching frames wait until 16 ms after it.
        this.baseUpdateTime.set(SystemClock.elapsedRealtime());
        isVideoUpdate.set(true);
        // Only WAIT_BASE moves to START; STOP and PAUSE stay as they are.
        currentStatus.compareAndSet(RefreshStatus.STATUS_WAIT_BASE.getStatus(),
            RefreshStatus.STATUS_START.getStatus());
        drawSyncCond.open();
    }

    /**
     * Read by RefreshFrame.isValid to reject frames of older bases.
     */
    long getCurrentbaseTime() {
        return currentbaseTime.get();
    }

    /**
     * getVideoWidth
     *
     * @return videoWidth
     */
    public int getVideoWidth() {
        return videoWidth.get();
    }

    /**
     * getVideoHeight
     *
     * @return videoHeight
     */
    public int getVideoHeight() {
        return videoHeight.get();
    }

    /**
     * updateVideoSize
     *
     * @param frame PartialRefreshFrame
     */
    public void updateVideoSize(RefreshFrame frame) {
        // An unchanged size returns early, so window size and scale are recomputed only when the
        // size changes.
        if (this.videoWidth.get() == frame.getVideoWidth() && this.videoHeight.get() == frame.getVideoHeight()) {
            return;
        }
        this.videoWidth.set(frame.getVideoWidth());
        this.videoHeight.set(frame.getVideoHeight());
        // The window size is read again first, so the new scale uses the processor's current
        // window.
        setWindowSize();
        setMatrixScale();
        HwLog.d(TAG, "Update videoWidth to " + videoWidth.get() + " ,videoHeight to " + videoHeight.get());
    }

    private void setWindowSize() {
        if (refreshProcessor == null) {
            HwLog.e(TAG, "setWindowSize: processor is null");
            return;
        }

        this.winWidth.set(refreshProcessor.getWindowWidth());
        this.winHeight.set(refreshProcessor.getWindowHeight());
        HwLog.d(TAG,
            "setWindowSize: " + "set winWidth to " + winWidth.get() + " ,winHeight to " + winHeight.get());
    }

    /**
     * Skips when any size is 0 and keeps the previous scale, since the scale divides by the video
     * size.
     */
    private void setMatrixScale() {
        if (this.winWidth.get() == 0 || this.winHeight.get() == 0 || this.videoWidth.get() == 0 || this.videoHeight
            .get() == 0) {
            HwLog.e(TAG,
                "setMatrixScale failed: " + "winWidth " + winWidth.get() + " ,winHeight " + winHeight.get()
                    + " ,videoWidth " + videoWidth.get() + " , videoHeight " + videoHeight.get());
            return;
        }

        synchronized (lock) {
            // Example: a 1920x1080 window over a 960x540 video gives a scale of 2 on both axes.
            matrix.setScale((float) winWidth.get() / videoWidth.get(), (float) winHeight.get() / videoHeight.get());
            HwLog.d(TAG, "setMatrixScale to " + matrix);
        }
    }

    /**
     * PAUSE counts as stopped, both for incoming data and for the draw loop.
     */
    private boolean isNeedStop() {
        if (currentStatus.get() == RefreshStatus.STATUS_STOP.getStatus()
            || currentStatus.get() == RefreshStatus.STATUS_PAUSE.getStatus()) {
            return true;
        }
        return false;
    }

    private static class SingletonHolder {
        private static final RefreshFrameProcessor INSTANCE = new RefreshFrameProcessor();

        private SingletonHolder() {
        }
    }

    /**
     * Runs on the HandlerThread made in the constructor.
     */
    class RefreshMsgHandler extends Handler {
        private static final String TAG = "SDK_RefreshMsgHandler";

        RefreshMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            HwLog.d(TAG, "handleMessage:" + msg.what);
            switch (msg.what) {
                case MSG_SET_PROCESSOR:
                    setProcessorInner(msg);
                    break;
                case MSG_NOTIFY_FRAME_PROCESS:
                    drawSyncCond.open();
                    break;
                default:
                    break;
            }
        }

        private void setProcessorInner(Message msg) {
            if (!(msg.obj instanceof RefreshProcessor)) {
                HwLog.e(TAG, "setProcessorInner: processor is invalid");
                return;
            }

            // Processor, window size, video size and scale are set under one lock, so the draw
            // thread never sees a new processor with the old scale.
            RefreshProcessor processor = (RefreshProcessor) msg.obj;
            synchronized (lock) {
                RefreshFrameProcessor.getInstance().refreshProcessor = processor;
                setWindowSize();
                videoWidth.set(processor.getVideoWidth());
                videoHeight.set(processor.getVideoHeight());
                setMatrixScale();
            }

            HwLog.d(TAG,
                "setProcessorInner: winWidth " + winWidth.get() + " ,winHeight " + winHeight.get() + "videoWidth "
                    + videoWidth.get() + ", videoHeight " + videoHeight.get());
        }
    }

    /**
     * Body of the draw thread; it loops until the status is STOP or PAUSE or the thread is
     * replaced.
     */
    class FrameProcess implements Runnable {
        private FrameProcess() {
        }

        @Override
        public void run() {
            HwLog.i(TAG, "FrameProcess thread in");
            while (!isNeedStop()) {
                // Blocks until a signal opens the condition; closing right after means the next
                // block waits for a fresh signal.
                drawSyncCond.block();
                drawSyncCond.close();
                if (isNeedStop() || drawThread != Thread.currentThread()) {
                    break;
                }

                // Each base change clears the processor's buffered content before any frame of the
                // new base is drawn.
                if (isVideoUpdate.get()) {
                    HwLog.d(TAG, "base time update, clearBufferFrames");
                    clearBufferFrames();
                    isVideoUpdate.set(false);
                }

                // In WAIT_BASE the thread keeps looping but draws nothing, and queued frames stay
                // until a base arrives.
                if (currentStatus.get() == RefreshStatus.STATUS_WAIT_BASE.getStatus()) {
                    HwLog.i(TAG,
                        "currentStatus is " + currentStatus.get() + ", do not process frames");
                    continue;
                }

                processFrames();
            }

            HwLog.i(TAG, "FrameProcess thread out");
            drawThreadExitCond.open();
        }

        private void clearBufferFrames() {
            synchronized (lock) {
                if (refreshProcessor == null) {
                    HwLog.d(TAG, "clearBufferFrames: refreshProcessor is null");
                    return;
                }
                refreshProcessor.clear();
            }
        }

        private void processFrames() {
            while (true) {
                if (drawThread != Thread.currentThread()) {
                    break;
                }
                // Peeks rather than polls, so the head stays queued while it waits for its base or
                // for the 16 ms delay.
                RefreshFrame frame = dataQueue.peek();
                // The head has the earliest play time; if its base is newer than the current one,
                // processing stops even if later frames match.
                if (frame == null || frame.getBaseTime() > currentbaseTime.get()) {
                    break; // all frame process
                } else if (frame.getBaseTime() != currentbaseTime.get()) {
                    // Drop the frame if it is a stale refresh frame.
                    HwLog.d(TAG, "Drop Partial refresh frame: " + frame);
                    dataQueue.remove(frame);
                    frame.addBitMapToCache();
                    continue;
                }

                // base time match
                long currentTime = SystemClock.elapsedRealtime();
                // Example: a base set at 1000 ms and a current time of 1010 ms give diffTime 10
                // and a timeout of 7 ms. After that the handler opens drawSyncCond and this loop
                // runs again.
                long diffTime = currentTime - baseUpdateTime.get();
                if (diffTime < 16) {
                    // time not matched, wait 16ms-diffTime ms
                    long timeout = 16 - diffTime + 1;
                    HwLog.d(TAG, "process frame " + timeout + " ms later");
                    Message message = refreshMsgHandler.obtainMessage(MSG_NOTIFY_FRAME_PROCESS);
                    refreshMsgHandler.sendMessageDelayed(message, timeout);
                    break;
                }

                // remove can fail if stopFrameProcess cleared the queue in the meantime; the loop
                // then peeks again.
                if (!dataQueue.remove(frame)) {
                    continue;
                }

                HwLog.d(TAG, "Process Partial refresh frame: " + frame);
                assembleFrame(frame);
                // Bitmaps go to BitmapCache after this call, whether or not assembleFrame drew
                // them.
                frame.addBitMapToCache();
            }
        }

        private void assembleFrame(RefreshFrame frame) {
            synchronized (lock) {
                // A frame whose size differs from the last recorded video size is skipped whole.
                if (frame.getVideoWidth() != videoWidth.get() || frame.getVideoHeight() != videoHeight.get()) {
                    HwLog.e(TAG, "invalid videoSize, frame videoWidth " + frame.getVideoWidth()
                        + " ,frame videoHeight " + frame.getVideoHeight()
                        + "current videoWidth " + videoWidth.get()
                        + " ,current videoHeight " + videoHeight.get());
                    return;
                }

                RectF dst;
                Rect dstRect;
                for (RefreshFrame.RectData rectData : frame.getRectDataList()) {
                    if (refreshProcessor == null) {
                        HwLog.d(TAG, "assembleFrame: refreshProcessor is null");
                        continue;
                    }
                    dst = new RectF(rectData.getRect().left, rectData.getRect().top, rectData.getRect().right,
                        rectData.getRect().bottom);
                    // Maps the video-space rect into window space with the current scale. roundOut
                    // then widens it to whole pixels, flooring left and top and ceiling right and
                    // bottom. Example: (10,10,21,21) at scale 1.5 becomes (15,15,31.5,31.5),
                    // invalidated as (15,15,32,32).
                    matrix.mapRect(dst);
                    dstRect = new Rect();
                    dst.roundOut(dstRect);
                    // assemble gets the unscaled video rect, while invalidateRect gets the scaled
                    // window rect.
                    refreshProcessor.assemble(rectData.getBitmap(), rectData.getRect());
                    refreshProcessor.invalidateRect(dstRect);

                    HwLog.d(TAG, "postInvalidate: " + rectData.getRect() + " to " + dst);
                }
            }
        }
    }
}
