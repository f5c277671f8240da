/*
 * Drives camera zoom from a pinch gesture and a zoom bar, turns each zoom factor into a centred
 * crop rectangle on the sensor, and moves the bar to follow zoom values reported from outside it.
 * A smoothing loop runs on its own HandlerThread: on each tick a caller-supplied producer runnable
 * fills a bounded deque through produceZoomValue, the loop polls one value into currentZoomVal,
 * and the consumer runnable reads it back through consumeZoomValue. Ticks are paced by delayTime,
 * which updateDelayTime derives from the sensor frame duration; that same call decrements a static
 * pending-capture counter that consumeZoomValue increments, so the loop holds back while three or
 * more captures are pending. initZoomController must run before touch events are passed to
 * doTouchZoomEvent, because it creates the gesture detector.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.CameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.CameraZoomBar;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.Camera3AUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.ConstantValue;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * camera operate Controller
 */
public class CameraZoomController implements ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = "CameraZoomController";

    /**
     * Message codes for updateSinkZoomHandler: one moves the bar to a reported zoom, the other
     * ends that movement.
     */
    private static final int SOURCE_ZOOM_UPDATE_MSG = 900;

    private static final int SOURCE_ZOOM_STOP_MSG = 901;

    /**
     * Milliseconds between smoothing ticks; the default is close to one frame at 30 fps, and
     * updateDelayTime replaces it with the real frame duration.
     */
    private static double delayTime = 33.333;

    /**
     * Largest zoom in the supported range, taken in initZoomController; applyZoom4Bar uses it to
     * choose how to round the crop size.
     */
    private static float maxZoomValue = 10f;

    /**
     * Last frame duration seen by updateDelayTime, in nanoseconds, so that delayTime is recomputed
     * only when it changes.
     */
    private static Long mSensorFrameDuration;

    /**
     * Captures handed to the consumer but not yet acknowledged by updateDelayTime; it is static,
     * so every controller instance shares it.
     */
    private static AtomicInteger mCaptureQueueSize = new AtomicInteger(0);

    private ScaleGestureDetector scaleGestureDetector;

    private CameraZoomBar mZoomBarView;

    private TextView mBigTextView;

    private TextView mCenterTextX;

    private CameraPreviewActivity mPreviewActivity;

    private LinearLayout mCameraBigTextLayout;

    private SlideSmoothRunnable slideSmoothRunnable;

    private Runnable producer;

    private Runnable consumer;

    private Looper zoomLooper;

    private Handler zoomHandler;

    /**
     * Boxed so that a null from values.poll() can be stored and detected by the loop.
     */
    private Float currentZoomVal = 0f;

    private AndroidCamera2Manager mCameraManager;

    /**
     * Holds at most 10 pending zoom values; produceZoomValue drops a value when the deque is full
     * instead of blocking the producer.
     */
    private LinkedBlockingDeque<Float> values = new LinkedBlockingDeque<>(10);

    /**
     * Variable is used for updating sink ui when sink par are
     * in not operate
     */
    private float mLastZoom = 1.0f;

    /**
     * Variable is used for saving zoom before update sink ui
     */
    private float mSourceLastZoom = 1.0f;

    /**
     * Variable is used for updating sink ui when sink par are
     * in not operate
     */
    private boolean isSourceUpdateSinkZoom;

    /**
     * Runs on the looper of the thread that built the controller, so bar updates requested from
     * other threads are applied there.
     */
    private Handler updateSinkZoomHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SOURCE_ZOOM_UPDATE_MSG:
                    HwLog.d(TAG, "handleMessage: UPDATE_SINK_UI");
                    if (mZoomBarView == null) {
                        HwLog.e(TAG, "mZoomBarView == null!");
                        return;
                    }
                    // The bar is moved only when the change did not come from a click on the bar
                    // itself; the click flag is then cleared for the next report.
                    if (!mZoomBarView.isClick()) {
                        isSourceUpdateSinkZoom = true;
                        updateSinkZoomBarUi((float) msg.obj);
                    }
                    mZoomBarView.setClick(false);
                    // The reported zoom is stored as the sink's current zoom whether or not the
                    // bar was moved.
                    restoreSinkZoomValue((float) msg.obj);
                    break;
                case SOURCE_ZOOM_STOP_MSG:
                    HwLog.d(TAG, "handleMessage: NO_UPDATE_SINK_UI");
                    stopUpdateSinkZoomBarUi((float) msg.obj);
                    isSourceUpdateSinkZoom = false;
                    break;
                default:
                    break;
            }
        }
    };

    public CameraZoomController(CameraPreviewActivity activity) {
        mPreviewActivity = activity;
        // The zoom range must be initialised first, because initZoomController and the clamping
        // code read it from Camera3AUtil.
        Camera3AUtil.initZoomLevelRange(AndroidCamera2Handler.getInstance().getCamera2Manager());
        AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (cameraManager != null) {
            // Restores the last zoom values kept by the camera manager, so a new controller starts
            // from the bar state the previous one left.
            mLastZoom = cameraManager.getLastZoom();
            mSourceLastZoom = cameraManager.getSourceLastZoom();
        }
    }

    /**
     * initialize the view associated with zoom operate and initialize zoom.
     *
     * @param preWidth  preview width
     * @param preHeight preview height
     */
    public void initZoomController(int preWidth, int preHeight) {
        LinearLayout cameraZoomLayout = mPreviewActivity.findViewById(R.id.zoom_layout);
        if (cameraZoomLayout != null) {
            ViewGroup.LayoutParams cameraZoomParams = cameraZoomLayout.getLayoutParams();
            if (!(cameraZoomParams instanceof RelativeLayout.LayoutParams)) {
                HwLog.e(TAG, "get cameraZoomLayoutParams error");
                return;
            }
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) cameraZoomParams;
            // Pins the zoom layout to the right edge and centres it vertically: with preHeight
            // 1080 the top and bottom margins are each (1080 - view height) / 2.
            int zoomLayoutX = (preWidth - ConstantValue.SMOOTH_ZOOM_VIEW_WIDTH - ConstantValue.DOTS_DRAW_RIGHT_MARGIN_OPENED);
            int zoomLayoutY = (int) ((preHeight - ConstantValue.SMOOTH_ZOOM_VIEW_HEIGHT) * 0.5f);
            param.setMargins(zoomLayoutX, zoomLayoutY, ConstantValue.DOTS_DRAW_RIGHT_MARGIN_OPENED, zoomLayoutY);
            cameraZoomLayout.setLayoutParams(param);
            cameraZoomLayout.setVisibility(View.VISIBLE);
            mZoomBarView = mPreviewActivity.findViewById(R.id.camera_operate_zoom_bar);
            if (mZoomBarView != null) {
                mZoomBarView.init(this);
            }
            // The detector is created only when the zoom layout is found; doTouchZoomEvent depends
            // on it.
            scaleGestureDetector = new ScaleGestureDetector(CameraHandler.getContext(), this, null);
        }

        mCameraBigTextLayout = mPreviewActivity.findViewById(R.id.big_text_layout);
        if (mCameraBigTextLayout != null) {
            ViewGroup.LayoutParams cameraBigTextParams = mCameraBigTextLayout.getLayoutParams();
            if (!(cameraBigTextParams instanceof RelativeLayout.LayoutParams)) {
                HwLog.e(TAG, "get cameraBigTextLayoutParams error");
                return;
            }
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) cameraBigTextParams;
            // Centres a 332 by 280 box: for a 1920 by 1080 preview the margins are (1920 - 332) /
            // 2 = 794 and (1080 - 280) / 2 = 400.
            int textLayoutX = (int) ((preWidth - 332) * 0.5f);
            int textLayoutY = (int) ((preHeight - 280) * 0.5f);
            param.setMargins(textLayoutX, textLayoutY, 0, 0);
            mCameraBigTextLayout.setLayoutParams(param);
            // Kept hidden until showCenterTip shows it during a zoom.
            mCameraBigTextLayout.setVisibility(View.GONE);
            mBigTextView = mPreviewActivity.findViewById(R.id.center_big_text);
            mCenterTextX = mPreviewActivity.findViewById(R.id.center_text_x);
        }

        // The last entry of the range is used as the maximum; if the range is null or empty, the
        // previous value (10 at first) stays.
        Float[] zoomArrays = Camera3AUtil.getZoomRange();
        if (zoomArrays != null && zoomArrays.length > 0) {
            maxZoomValue = zoomArrays[zoomArrays.length - 1];
        }
    }

    /**
     * Start Zoom task
     *
     * @param producerZoomRunnable Producer runnable
     * @param consumerZoomRunnable Consumer runnable
     */
    public void start(Runnable producerZoomRunnable, Runnable consumerZoomRunnable) {
        HwLog.d(TAG, "[Smooth Zoom] Start.");
        // The zoom thread and looper are created when needed and kept until stop(); each start()
        // posts a fresh runnable to it.
        zoomHandler = new Handler(getZoomLooper());
        this.producer = producerZoomRunnable;
        this.consumer = consumerZoomRunnable;
        // A new runnable is made on every start and marked as started before it is posted, so its
        // loop runs as soon as the zoom thread picks it up.
        slideSmoothRunnable = new SlideSmoothRunnable();
        slideSmoothRunnable.start();
        zoomHandler.post(slideSmoothRunnable);
    }

    /**
     * Stop Zoom task
     */
    public void stop() {
        // Clearing the flag lets the loop finish its current pass, clear the deque and return.
        if (isSlideZoomRunnableRunning()) {
            HwLog.d(TAG, "[Slide Smooth Zoom] Stop");
            slideSmoothRunnable.stop();
        }

        if (zoomHandler != null) {
            // Removes the runnable if it was posted but has not begun running.
            zoomHandler.removeCallbacksAndMessages(null);
        }

        if (zoomLooper != null) {
            // quitSafely lets work already running finish; nulling the field makes the next start
            // create a new thread.
            zoomLooper.quitSafely();
            zoomLooper = null;
        }
    }

    private boolean isSlideZoomRunnableRunning() {
        if (slideSmoothRunnable != null && slideSmoothRunnable.isRunning()) {
            return true;
        }
        return false;
    }

    /**
     * pass touch event to the pinch zoom detector
     *
     * @param event touch event
     */
    public void doTouchZoomEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (detector == null) {
            return true;
        }
        // Previous span minus current span: fingers spreading from 400 to 420 px give -20, which
        // is passed to the bar as its offset.
        float detectSpan = detector.getPreviousSpan() - detector.getCurrentSpan();
        if (mZoomBarView != null) {
            mZoomBarView.setOffset(detectSpan, 0, true);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Marks the bar as scaling; updateSinkZoomUi checks this so that reported zoom values do
        // not move the bar during a pinch.
        mZoomBarView.setScaling(true);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (mZoomBarView != null) {
            // Ends the pinch as a release at the gesture's focus height and hides the centre text.
            mZoomBarView.onActionUp(detector.getFocusY(), true);
        }
        hideCenterTip();
    }

    /**
     * apply zoom for zoom bar.
     *
     * @param zoom the apply zoom
     */
    public void applyZoom4Bar(float zoom) {
        // Reads the field once so that the same reference is checked and used.
        AndroidCamera2Manager cameraManager = mCameraManager;
        if (cameraManager == null) {
            HwLog.e(TAG, "mCameraManager is null!");
            return;
        }
        Rect srcRect = Camera3AUtil.getSensorRect();
        if (srcRect != null) {
            BigDecimal bigDecimalSrcRectWidth = BigDecimal.valueOf(srcRect.width());
            BigDecimal bigDecimalSrcRectHeight = BigDecimal.valueOf(srcRect.height());
            BigDecimal bigDecimalZoom = BigDecimal.valueOf(zoom);
            BigDecimal bigDecimalTwo = BigDecimal.valueOf(2);
            // Half the crop size is the sensor size divided by zoom, then by two: a 4000 by 3000
            // sensor at zoom 2.5 gives 800 by 600, which with centre (2000, 1500) yields the rect
            // (1200, 900, 2800, 2100).
            double widthValue = bigDecimalSrcRectWidth.divide(bigDecimalZoom, MathContext.DECIMAL64)
                    .divide(bigDecimalTwo).doubleValue();
            double heightValue = bigDecimalSrcRectHeight.divide(bigDecimalZoom, MathContext.DECIMAL64)
                    .divide(bigDecimalTwo).doubleValue();
            int xLength = (int) Math.floor(widthValue);
            int yLength = (int) Math.floor(heightValue);
            // Rounding down shrinks the crop and raises the effective zoom; if that passes the
            // maximum, rounding up is used. For width 4001 at zoom 10, the half-width is 200.05,
            // the floor of 200 gives 10.0025, which is above 10, so 201 (about 9.95) is used.
            if (srcRect.width() / 2.0f / xLength > maxZoomValue) {
                xLength = (int) Math.ceil(widthValue);
                yLength = (int) Math.ceil(heightValue);
            }
            Rect rect = new Rect(srcRect.centerX() - xLength, srcRect.centerY() - yLength,
                    srcRect.centerX() + xLength, srcRect.centerY() + yLength);
            cameraManager.doCameraZoomControl(rect, zoom);
        }
    }

    /**
     * Show big text when center place of zoom.
     *
     * @param text text which is drawn in middle of screen during zooming
     */
    public void showCenterTip(String text) {
        if (mBigTextView != null) {
            // The "x" suffix is hidden when the text contains the lens_wide string and shown
            // otherwise.
            if (text.contains(CameraBaseUtil.getString(R.string.lens_wide))) {
                mCenterTextX.setVisibility(View.GONE);
            } else {
                mCenterTextX.setVisibility(View.VISIBLE);
            }
            mBigTextView.setText(text);
            mCameraBigTextLayout.setVisibility(View.VISIBLE);
            mBigTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide big text
     */
    public void hideCenterTip() {
        if (mBigTextView != null) {
            mCameraBigTextLayout.setVisibility(View.GONE);
            mBigTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Produce Zoom value
     *
     * @param value Zoom value
     */
    public void produceZoomValue(Float value) {
        HwLog.d(TAG, "[Smooth Zoom] Produce doCameraZoomControl value: " + value);
        try {
            // add throws IllegalStateException when all 10 slots are full; the exception is caught
            // and logged, so the new value is dropped.
            values.add(value);
        } catch (IllegalStateException e) {
            HwLog.e(TAG, "Produce doCameraZoomControl value, IllegalStateException" + e.getLocalizedMessage());
        }

    }

    /**
     * Consume Zoom value
     *
     * @return Zoom value
     */
    public float consumeZoomValue() {
        HwLog.d(TAG, "[Smooth Zoom] Consume doCameraZoomControl value: " + currentZoomVal);
        // Each value handed out counts as one pending capture until updateDelayTime acknowledges
        // it.
        mCaptureQueueSize.getAndIncrement();
        return currentZoomVal;
    }

    private void stopUpdateSinkZoomBarUi(float zoom) {
        if (mZoomBarView != null && isSourceUpdateSinkZoom) {
            // Sends the bar to the quick-choice position the ruler gives for this zoom and ends
            // the movement as a release there, not as a user touch.
            int quickChoiceIndex = mZoomBarView.getDotsRuler().getQuickChoiceIndex(zoom);
            float yOffset = mZoomBarView.getDotsRuler().getQuickChoicePosition(quickChoiceIndex, true);
            mZoomBarView.onActionUp(yOffset, false);
        }
    }

    private void updateSinkZoomBarUi(float currentZoom) {
        HwLog.d(TAG, "updateSinkZoomBarUi: mPreviousZoom " + mSourceLastZoom + " currentZoom " + currentZoom);
        // The offset is measured from the previous reported zoom to the new one, so
        // mSourceLastZoom must be updated afterwards and kept in the camera manager for the next
        // step.
        float offsetY = mZoomBarView.getOffsetYByZoomValue(mSourceLastZoom, currentZoom);
        mZoomBarView.setRealZoom(currentZoom);
        mZoomBarView.setOffset(offsetY, 0, false);
        mSourceLastZoom = currentZoom;
        AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (cameraManager != null) {
            cameraManager.setSourceLastZoom(mSourceLastZoom);
        }
    }

    /**
     * smooth zoom runnable parent class
     */
    public class SmoothRunnable implements Runnable {
        /**
         * capture image queue is full flag
         */
        protected boolean isCaptureQueueFull = false;

        /**
         * task is running
         */
        protected volatile boolean isStarted = false;

        /**
         * totalTime is the time base the next tick is measured from; deltaTime is the lateness
         * built up over past ticks.
         */
        protected double totalTime, deltaTime;

        private double lastRunTime;

        /**
         * Zoom value last handed to the consumer, or a blend of it with values skipped while the
         * capture queue was full.
         */
        private float lastZoomVal;

        /**
         * start smooth zoom
         */
        public void start() {
            isStarted = true;
        }

        /**
         * stop smooth zoom
         */
        public void stop() {
            isStarted = false;
        }

        /**
         * judge is running
         *
         * @return running flag
         */
        public boolean isRunning() {
            return isStarted;
        }

        /**
         * reset delta and last run time
         */
        public void resetTime() {
            deltaTime = 0;
            // Both clocks start at the current time, so the first tick fires once delayTime has
            // passed.
            lastRunTime = System.currentTimeMillis();
            totalTime = System.currentTimeMillis();
        }

        /**
         * update delta and run time
         */
        public void updateTime() {
            // Adds how much the last interval overran delayTime, while totalTime moves on by
            // exactly delayTime. With delayTime 33.333 and a 40 ms interval, deltaTime grows by
            // 6.667, so the next threshold drops to 26.667 and the loop catches up.
            deltaTime += (System.currentTimeMillis() - lastRunTime) - delayTime;
            totalTime += delayTime;
            lastRunTime = System.currentTimeMillis();
        }

        /**
         * Consume zoom value, main smooth zoom logic
         */
        public void consume() {
            // With three or more captures pending the consumer is skipped, and the skipped value
            // is blended into lastZoomVal. On recovery the new value is averaged with that blend:
            // last 2.0 and skipped 3.0 give 2.5, then a new 3.2 is sent as 2.85.
            if (mCaptureQueueSize.get() < 3) {
                if (isCaptureQueueFull) {
                    isCaptureQueueFull = false;
                    currentZoomVal = (lastZoomVal + currentZoomVal) / 2;
                }
                // Checks the flag again so that a stop arriving during this pass sends nothing
                // more.
                if (consumer != null && isStarted) {
                    consumer.run();
                }
                lastZoomVal = currentZoomVal;
            } else {
                HwLog.d(TAG, "[Smooth Zoom] Capture queue is full, size : " + mCaptureQueueSize.get());
                isCaptureQueueFull = true;
                lastZoomVal = (lastZoomVal + currentZoomVal) / 2;
            }
        }

        /**
         * The base class does nothing when run; SlideSmoothRunnable supplies the timed loop.
         */
        @Override
        public void run() {
        }
    }

    /**
     * smooth zoom runnable child class
     */
    public class SlideSmoothRunnable extends SmoothRunnable {
        @Override
        public void run() {
            resetTime();
            HwLog.d(TAG, "[Slide Smooth Zoom] Zoom task start.");
            // Reads the clock continuously without sleeping, until stop() clears the flag.
            while (isStarted) {
                // A tick fires once the time since totalTime reaches delayTime minus the lateness
                // built up so far.
                if (System.currentTimeMillis() - totalTime >= delayTime - deltaTime) {
                    if (producer != null) {
                        // The producer runs on this zoom thread at each tick, before the deque is
                        // read.
                        producer.run();
                    }
                    // use FIFO
                    currentZoomVal = values.poll();
                    if (currentZoomVal == null) {
                        HwLog.d(TAG, "[Slide Smooth Zoom] Current queue is empty.");
                        // When the deque is empty, consume and updateTime are skipped, so the next
                        // pass runs the producer again without advancing the timing.
                        continue;
                    }
                    consume();
                    updateTime();
                }
            }
            // Leftover values and the full-queue flag are cleared, so the next start begins empty.
            values.clear();
            isCaptureQueueFull = false;
            HwLog.d(TAG, "[Slide Smooth Zoom] Zoom task end.");
        }
    }

    private Looper getZoomLooper() {
        // The thread is created on first use and reused until stop() quits its looper.
        if (zoomLooper == null) {
            HandlerThread zoomThread = new HandlerThread("ZoomThread");
            zoomThread.start();
            zoomLooper = zoomThread.getLooper();
        }
        return zoomLooper;
    }

    /**
     * update delay time
     *
     * @param sensorFrameDuration sensor frame duration
     */
    public static void updateDelayTime(Long sensorFrameDuration) {
        if (sensorFrameDuration != null && !sensorFrameDuration.equals(mSensorFrameDuration)) {
            HwLog.d(TAG, "Sensor frame duration changed: " + sensorFrameDuration);
            mSensorFrameDuration = sensorFrameDuration;
            // Converts nanoseconds to milliseconds: 16,666,666 ns becomes a delay of 16.666666 ms
            // (60 fps).
            delayTime = sensorFrameDuration / 1000000d;
        }

        // Each call acknowledges one capture counted by consumeZoomValue; the counter is not taken
        // below zero.
        if (mCaptureQueueSize.get() > 0) {
            mCaptureQueueSize.decrementAndGet();
        }
    }

    /**
     * set camera manager instance
     *
     * @param manager manager instance
     */
    public void setCameraManager(AndroidCamera2Manager manager) {
        // applyZoom4Bar does nothing until a manager has been set.
        this.mCameraManager = manager;
    }

    /**
     * update sink ui when sink and source are not operate
     *
     * @param zoom zoom of updating ui
     */
    public void updateSinkZoomUi(float zoom) {
        // The value is clamped first, so the comparisons and stored values stay within the
        // supported range.
        zoom = getZoomValueByRange(zoom);
        // While there is no bar or the user is pinching or touching it, the zoom is only recorded,
        // so the bar is not moved under the user's finger.
        if (mZoomBarView == null || mZoomBarView.isScaling() || mZoomBarView.isTouching()) {
            mLastZoom = zoom;
            AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
            if (cameraManager != null) {
                cameraManager.setLastZoom(mLastZoom);
            }
            return;
        }
        // On a change, the previous zoom becomes the starting point for the bar offset. For
        // reports of 1.0, 1.5 and 1.5, the second sends an update from 1.0 to 1.5, and the third
        // sends a stop once the handler has set isSourceUpdateSinkZoom.
        if (!CameraBaseUtil.floatEqual(mLastZoom, zoom)) {
            mSourceLastZoom = mLastZoom;
            Message updateMessage = Message.obtain();
            updateMessage.what = SOURCE_ZOOM_UPDATE_MSG;
            updateMessage.obj = zoom;
            updateSinkZoomHandler.sendMessage(updateMessage);
        }
        if (CameraBaseUtil.floatEqual(mLastZoom, zoom) && isSourceUpdateSinkZoom) {
            // last time is update and next time is not update
            Message stopMessage = Message.obtain();
            stopMessage.what = SOURCE_ZOOM_STOP_MSG;
            stopMessage.obj = zoom;
            updateSinkZoomHandler.sendMessage(stopMessage);
        }
        // Kept locally and in the camera manager, so that a new controller starts from this value.
        mLastZoom = zoom;
        AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (cameraManager != null) {
            cameraManager.setLastZoom(mLastZoom);
        }
    }

    /**
     * Set last zoom value
     */
    public void setLastZoom(float lastZoom) {
        mLastZoom = lastZoom;
    }

    /**
     * Get last zoom value
     */
    public float getLastZoom() {
        return mLastZoom;
    }

    /**
     * Stores the zoom on the current camera manager, if there is one.
     */
    private void restoreSinkZoomValue(float zoom) {
        AndroidCamera2Manager manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (manager != null) {
            manager.setSinkCurrentZoom(zoom);
        }
    }

    private float getZoomValueByRange(float zoom) {
        float updateZoom;
        if (mZoomBarView == null) {
            HwLog.e(TAG, "mZoomBarView is null");
            return zoom;
        }
        // Clamps to the real zoom range: with a range of 1 to 10, 0.5 becomes 1 and 12 becomes 10;
        // without a bar view the value is returned unchanged.
        if (Float.compare(zoom, Camera3AUtil.getRealMinZoom()) < 0) {
            updateZoom = Camera3AUtil.getRealMinZoom();
        } else {
            updateZoom = zoom;
        }
        if (Float.compare(zoom, Camera3AUtil.getRealMaxZoom()) > 0) {
            updateZoom = Camera3AUtil.getRealMaxZoom();
        }
        return updateZoom;
    }
}
