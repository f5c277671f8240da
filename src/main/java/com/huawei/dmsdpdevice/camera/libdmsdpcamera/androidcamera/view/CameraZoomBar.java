/*
 * Implements a vertical camera zoom slider: a column of dots with larger marks for quick zoom
 * choices, min and max labels, and a round thumb showing the current zoom. Touch input runs from
 * onTouchEvent through onActionDown, setZoomOffset and onActionUp into a three-state machine (INIT
 * compact preview, OPEN full ruler, SLIDE dragging) kept by setState. The machine reports zoom
 * values to the CameraZoomController. The inner Thumb, DotsRuler and RangeText read the bar's
 * shared fields (state, sinkCurrentZoom, preview margins) when drawing, so changes to those fields
 * show on the next invalidate. init creates the animators and reads the zoom range, and onLayout
 * sizes the ruler, so both must run before touch input. After each release a delayed runnable
 * animates the thumb back to the compact INIT layout, and with touch exploration on, one virtual
 * view per quick choice announces zoom values on hover.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller.CameraZoomController;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.Camera3AUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.ConstantValue;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraZoomState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraZoomBar extends View {
    private static final String TAG = "CameraZoomBar";

    /**
     * Set on ACTION_DOWN. Cleared when a release is handled in INIT or when the return-to-INIT
     * animation ends. While true, the last zoom is not saved at animation end.
     */
    private boolean isTouching;

    /**
     * Set only from outside through setScaling and cleared when the return-to-INIT animation ends.
     * While true, the last zoom is likewise not saved.
     */
    private boolean isScaling;

    /**
     * Becomes true when a release is handled in INIT state. The class never clears it; callers
     * read and reset it through isClick and setClick.
     */
    private boolean isClick;

    /**
     * Y of the ACTION_DOWN. It is used for the 4 px drag threshold and is also the position handed
     * to onActionUp, so release handling hit-tests where the finger went down, not where it
     * lifted.
     */
    private float downEventY;

    /**
     * Y of the previous touch event, so setZoomOffset can turn absolute positions into per-event
     * deltas.
     */
    private float lastEventY;

    /**
     * Lower bound of the logarithmic position-to-zoom mapping. A value below 1 also selects the
     * wide-lens label wherever a zoom formats the same as it.
     */
    private float minRatio;

    /**
     * Upper bound of the same mapping, shared with DotsRuler and RangeText through setMaxRatio.
     */
    private float maxRatio;

    /**
     * 当前缩放的倍率
     */
    private float sinkCurrentZoom;

    /**
     * Index into the ruler's filtered quick-choice list, not into defaultQuickChoices. It is 1
     * after init until onLayout recomputes it from the current zoom.
     */
    private int quickChoiceIndex; //在快捷变倍中选中的倍数索引

    /**
     * Counted from the unfiltered defaults. startSlideAnimatorListener reads it to fade in the
     * range labels only when it equals 2.
     */
    private int quickChoiceSize; //变倍或变焦的快捷档总数目

    /**
     * The five animators below are created once in initAnimator; resumeAnimator is instead rebuilt
     * each time the bar returns to INIT.
     */
    private ValueAnimator startSlideAnimator;
    private ValueAnimator openScaleAnimator;//展开档位框
    private ValueAnimator clickMaxScaleAnimator;
    private ValueAnimator startSlideInOpenAnimator;
    private ValueAnimator startSlideEndAnimator;
    /**
     * Null until animateToInitialRunnable first runs. Its end listener switches the state back to
     * INIT.
     */
    private ValueAnimator resumeAnimator;

    /**
     * Carries the long-press and return-to-INIT runnables. removeCallbacksAndMessages(null) in
     * onActionDown and setOffset drops both at once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable longPressRunnable; //延迟长按事件

    private Thumb thumb = new Thumb(this);
    private DotsRuler dotsRuler = new DotsRuler(this);
    private RangeText rangeText = new RangeText(this);
    /**
     * Unfiltered factors from Camera3AUtil.getZoomRange. Its size, not the filtered ruler size,
     * sets the vertical span used for the preview margins.
     */
    private List<ZoomChoice> defaultQuickChoices = new ArrayList<>();
    private CameraZoomController mCameraZoomController;//缩放回调接口
    private boolean isDownEventOutside = false;

    private float previewChoicesMarginBottom;//快捷变倍底部与控制条底部的距离
    /**
     * Thumb Y captured when the open animation starts, so openScaleAnimatorListener can
     * interpolate from it to the opened Y.
     */
    private float previewPositionY;
    private float previewChoicesMarginTop;//变倍控制条顶部距离人眼识别最上方快捷项的距离
    private CameraZoomState state;
    /**
     * Drawn by RangeText instead of the bottom number when the minimum zoom is below 1.
     */
    private final String wideTitle = CameraBaseUtil.getString(R.string.lens_wide);
    /**
     * Used in place of the position-derived zoom when setOffset is called with applyZoom false. It
     * is set only through setRealZoom.
     */
    private float realZoom = 1.0f;

    private AccessibilityManager mAccessibilityManager;
    private VirtualView mLastHoveredChild;
    /**
     * One entry per filtered quick choice, carrying a hit rectangle for hover events. Rebuilt in
     * updateDotsMarginInPreview when the count changes.
     */
    private List<VirtualView> mVirtualChildren;

    /**
     * All three constructors set the same defaults. The bar stays unusable until init supplies the
     * controller and animators.
     */
    public CameraZoomBar(Context context) {
        super(context);
        state = CameraZoomState.INIT;
        sinkCurrentZoom = 1.0f;
        previewChoicesMarginBottom = 0;
        previewChoicesMarginTop = 0;
    }

    public CameraZoomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = CameraZoomState.INIT;
        sinkCurrentZoom = 1.0f;
        previewChoicesMarginBottom = 0;
        previewChoicesMarginTop = 0;
    }

    public CameraZoomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        state = CameraZoomState.INIT;
        sinkCurrentZoom = 1.0f;
        previewChoicesMarginBottom = 0;
        previewChoicesMarginTop = 0;
    }

    /**
     * Takes the starting zoom from the camera manager when one exists, so the thumb and labels
     * begin at the live zoom. Animators must exist before initDefaultConfiguration, because later
     * layout and touch paths start and cancel them.
     */
    public void init(CameraZoomController controller) {
        AndroidCamera2Manager manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (manager != null) {
            sinkCurrentZoom = manager.getSinkCurrentZoom();
        }
        mCameraZoomController = controller;
        mAccessibilityManager = (AccessibilityManager) getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        initAnimator();
        initDefaultConfiguration();
        //主要设置能够长按，isLongClickable()才能为true
        setClickable(true);
        setLongClickable(true);
    }

    /**
     * Min and max are set before the quick choices because DotsRuler.setQuickChoices filters by
     * the ruler's bounds. With min 1 and max 10, a factor of 0.5 or 20 would be dropped.
     */
    private void initDefaultConfiguration() {
        Float[] factors = Camera3AUtil.getZoomRange();
        setMinRatio(Camera3AUtil.getRealMinZoom());
        setMaxRatio(Camera3AUtil.getRealMaxZoom());
        setDefaultQuickChoices(factors);
        setTextOrientation(0);
        setState(CameraZoomState.INIT, true);
        quickChoiceIndex = 1;
        // Counts the defaults before filtering, so it can exceed the number of dots actually
        // drawn.
        quickChoiceSize = defaultQuickChoices.size();
    }

    /**
     * Each animator runs from 0 to 1 over 150 ms, and its listener turns that progress into
     * widths, alphas or positions.
     */
    private void initAnimator() {
        clickMaxScaleAnimator = ValueAnimator.ofFloat(0, 1);
        clickMaxScaleAnimator.setInterpolator(new LinearInterpolator());
        clickMaxScaleAnimator.setDuration(150L);
        clickMaxScaleAnimator.addUpdateListener(clickMaxScaleAnimatorListener);

        openScaleAnimator = ValueAnimator.ofFloat(0, 1);
        openScaleAnimator.setInterpolator(new LinearInterpolator());
        openScaleAnimator.setDuration(150L);
        openScaleAnimator.addUpdateListener(openScaleAnimatorListener);

        startSlideAnimator = ValueAnimator.ofFloat(0, 1);
        startSlideAnimator.setDuration(150L);
        startSlideAnimator.setInterpolator(new DecelerateInterpolator());
        startSlideAnimator.addUpdateListener(startSlideAnimatorListener);

        startSlideInOpenAnimator = ValueAnimator.ofFloat(0, 1);
        startSlideInOpenAnimator.setDuration(150L);
        startSlideInOpenAnimator.setInterpolator(new DecelerateInterpolator());
        startSlideInOpenAnimator.addUpdateListener(startSlideInOpenAnimatorListener);

        startSlideEndAnimator = ValueAnimator.ofFloat(0, 1);
        startSlideEndAnimator.setDuration(150L);
        startSlideEndAnimator.setInterpolator(new DecelerateInterpolator());
        startSlideEndAnimator.addUpdateListener(startSlideEndAnimatorListener);
    }

    /**
     * Acts only while the animator is running. After cancelling it rewinds the fraction to 0, so
     * the animated values restart from the beginning on the next start.
     */
    private void cancelAnimator(ValueAnimator animator) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator.setCurrentFraction(0);
        }
    }

    /**
     * end() jumps to the final value and fires onAnimationEnd. For resumeAnimator that runs the
     * listener which sets INIT and may store the last zoom.
     */
    private void setAnimator2End(ValueAnimator animator) {
        if (animator != null && animator.isRunning()) {
            HwLog.i(TAG, "setAnimator2End begin");
            animator.end();
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) {
            return;
        }
        setAnimatorToInitState();
        setState(CameraZoomState.INIT, true);
        quickChoiceIndex = dotsRuler.getQuickChoiceIndex(sinkCurrentZoom);
        HwLog.d(TAG, "quickChoiceIndex: " + quickChoiceIndex);
        // With a height of 400 and an opened margin of 20, the 360 px left over gives 36 gaps of
        // 10 px between the 37 dots.
        float drawHeight = getHeight() - 2 * ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED;
        HwLog.d(TAG, "getWidth = " + getWidth() + ", drawHeight = " + drawHeight);
        // Must precede updateDotsMarginInPreview, whose margins are derived from the dot spacing
        // computed here.
        dotsRuler.setWidthAndHeight(getWidth(), drawHeight);
        updateDotsMarginInPreview();
        // Runs last because the compact thumb position depends on the preview margins just
        // computed.
        updateThumbY();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEnabled()) {
            rangeText.draw(canvas);
            dotsRuler.draw(canvas);
        }
    }

    /**
     * Degrees of text rotation. RangeText treats 90 and 270 specially; any other value is laid out
     * like 0.
     */
    public void setTextOrientation(int orientation) {
        thumb.setOrientation(orientation);
        rangeText.setOrientation(orientation);
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        HwLog.d(TAG, "onSaveInstanceState");
        if (mCameraZoomController != null) {
            mCameraZoomController.stop();
        }
        return super.onSaveInstanceState();
    }

    /**
     * The 1e-5 widening lets a point lying exactly on the thumb edge count as inside. DotsRuler
     * uses the same test to hide dots under the thumb.
     */
    private boolean isInThumb(float yPos) {
        return yPos > thumb.getTop() - 1e-5 && yPos < thumb.getBottom() + 1e-5;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                downEventY = lastEventY = event.getY();
                isDownEventOutside = isDownEventOutsideArea(downEventY);
                if (isDownEventOutside) {
                    HwLog.i(TAG, "onTouchEvent DOWN ignored, state=" + state + ", downEventY=" + downEventY);
                    isDownEventOutside = false;
                    return false;
                }
                // A down in the horizontal padding is consumed but skips onActionDown, so no long
                // press is armed. Later moves of the gesture can still slide the thumb.
                if (event.getX() < getPaddingLeft() || event.getX() > getWidth() - getPaddingRight()) {
                    isDownEventOutside = false;
                    return true;
                }
                onActionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDownEventOutside) {
                    return false;
                }
                // Measured from the down point rather than the last event. Jitter of up to 4 px
                // keeps a tap a tap, but once the bar is in SLIDE every move is applied.
                if (Math.abs(event.getY() - downEventY) > 4.0f || state == CameraZoomState.SLIDE) {
                    setZoomOffset(event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDownEventOutside) {
                    isDownEventOutside = false;
                    return false;
                }
                zoomOnTouchMode();
                onActionUp(downEventY, true);
                break;
            default:
                break;
        }
        isDownEventOutside = false;
        return true;
    }

    /**
     * Announces only with touch exploration on. It speaks once for each virtual view still marked
     * selected by hover.
     */
    private void zoomOnTouchMode() {
        if (mAccessibilityManager != null && mAccessibilityManager.isTouchExplorationEnabled()
                && mVirtualChildren != null) {
            for (VirtualView virtualView : mVirtualChildren) {
                if (virtualView.isSelected) {
                    announceCurrentZoom();
                }
            }
        }
    }

    /**
     * The value is floored to one decimal, and the plural form is chosen by its ceiling: 2.37 is
     * announced as 2.3, with the quantity 3 selecting the plural.
     */
    private void announceCurrentZoom() {
        String scaleTips = getCenterZoomTips(sinkCurrentZoom, minRatio);

        if (CameraBaseUtil.getString(R.string.lens_wide).equals(scaleTips)) {
            announceForAccessibility(scaleTips);
        } else {
            // Going through Float.toString keeps the decimal value: new BigDecimal(2.3f) would be
            // 2.2999999523..., which floors to 2.2, while the string "2.3" stays 2.3.
            BigDecimal value = new BigDecimal(Float.toString(sinkCurrentZoom)).setScale(1, RoundingMode.FLOOR);
            announceForAccessibility(String.format(Locale.ENGLISH, getResources().getQuantityString(
                    R.plurals.accessibility_long_press_zoom_scale_tips,
                    (int) Math.ceil(value.doubleValue()), value.floatValue()), value.floatValue()));
        }
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        boolean handled = false;
        if (mVirtualChildren != null && mAccessibilityManager != null &&  mAccessibilityManager.isTouchExplorationEnabled()) {
            for (VirtualView virtualView : mVirtualChildren) {
                // do view xy offset transform for touch rect
                if (virtualView.rect.contains((int)event.getX() + getScrollX(), (int)event.getY() + getScrollY())) {
                    handled = handleHoverEvent(event, virtualView);
                }
            }
        }
        return handled;
    }

    /**
     * Dispatches a hover event to the virtual views.
     */
    private boolean handleHoverEvent(MotionEvent event, VirtualView virtualView) {
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_HOVER_ENTER:
                mLastHoveredChild = virtualView;
                // NOTE: Always pass this to the virtual view, so that we don't need to check in
                // onHoverVirtualView() and can pass the same logic for ACTION_MOVE. If we check,
                // we will get some duplicate invocation when ACTION_MOVE follows.
                boolean handled = onHoverVirtualView(virtualView, event);
                // Set so that hover exit events can be propagated if returned true
                event.setAction(action);

                return handled;
            case MotionEvent.ACTION_HOVER_MOVE:
                if (virtualView == mLastHoveredChild) {
                    // NOTE: This is crucial. See comment above.
                    boolean eventHandled = onHoverVirtualView(virtualView, event);

                    event.setAction(action);
                    return eventHandled;
                } else {
                    // Simulate exit event for last child
                    MotionEvent hoverEvent = event;
                    if (event.getHistorySize() > 0) {
                        hoverEvent = MotionEvent.obtainNoHistory(event);
                    }
                    hoverEvent.setAction(MotionEvent.ACTION_HOVER_EXIT);
                    onHoverVirtualView(mLastHoveredChild, hoverEvent);

                    // Then simulate enter event for new child
                    hoverEvent.setAction(MotionEvent.ACTION_HOVER_ENTER);
                    onHoverVirtualView(virtualView, hoverEvent);

                    // Set current as last
                    mLastHoveredChild = virtualView;

                    // Back to move for the current child
                    hoverEvent.setAction(MotionEvent.ACTION_HOVER_MOVE);
                    boolean propagationHandled = onHoverVirtualView(virtualView, hoverEvent);

                    // Clean up
                    if (hoverEvent != event) {
                        hoverEvent.recycle();
                    } else {
                        event.setAction(action);
                    }

                    return propagationHandled;
                }
            case MotionEvent.ACTION_HOVER_EXIT:
                mLastHoveredChild = null;
                // NOTE: See comment above
                boolean hoverExitHandled = onHoverVirtualView(virtualView, event);

                event.setAction(action);

                return hoverExitHandled;
            default:
                return false;
        }
    }

    /**
     * A null child logs and reports false; every other call reports true. Enter marks the child
     * selected, announces a zoom, sends a focus event and takes focus. Exit clears the selection
     * and sends focus-cleared.
     */
    private boolean onHoverVirtualView(VirtualView virtualView, MotionEvent event) {
        if (virtualView == null) {
            HwLog.i(TAG, "Virtual view is null");
            return false;
        }

        final int action = event.getAction();
        boolean handled = true;

        switch(action) {
            case MotionEvent.ACTION_HOVER_ENTER:
                virtualView.isSelected = true;
                float tips = virtualView.zoomRatio;
                // With choices 1, 2 and 5 and a live zoom of 3.4, the nearest choice is 2.
                // Hovering that dot announces 3.4, while hovering 5 announces 5.
                float nearZoom = getNearQuickZoom(sinkCurrentZoom, dotsRuler.getQuickChoices());
                if (CameraBaseUtil.floatEqual(nearZoom, virtualView.zoomRatio)) {
                    tips = sinkCurrentZoom;
                }
                String scaleTips = getCenterZoomTips(tips, minRatio);

                if (CameraBaseUtil.getString(R.string.lens_wide).equals(scaleTips)) {
                    announceForAccessibility(scaleTips);
                } else {
                    BigDecimal value = new BigDecimal(Float.toString(tips)).setScale(1, RoundingMode.FLOOR);
                    String content = String.format(Locale.ENGLISH, getResources().getQuantityString(
                            R.plurals.accessibility_long_press_zoom_scale_tips,
                            (int)Math.ceil(value.doubleValue()), value.floatValue()), value.floatValue());
                    announceForAccessibility(content);
                }
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                setFocusableInTouchMode(true);
                requestFocus();
                break;

            case MotionEvent.ACTION_HOVER_EXIT:
                virtualView.isSelected = false;
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * If the open animation is running it is cancelled. Otherwise the pending return to INIT is
     * dropped and a running resume animation is forced to its end, which switches the state to
     * INIT through its listener.
     */
    private void setAnimatorToInitState() {
        if (openScaleAnimator != null && openScaleAnimator.isRunning()) {
            openScaleAnimator.cancel();
            HwLog.d(TAG, "openScaleAnimator isRunning, cancel due to setValueByConfiguration");
        } else {
            HwLog.d(TAG, "openScaleAnimator is not Running");
            handler.removeCallbacks(animateToInitialRunnable);
            setAnimator2End(resumeAnimator);
        }
    }

    /**
     * In INIT only the compact ruler span, widened by one thumb width on each side, accepts a
     * down. In other states everything except a strip of UNCLICKABLE_PADDING at the top and at the
     * bottom accepts it.
     */
    private boolean isDownEventOutsideArea(float downEventY) {
        if (state == CameraZoomState.INIT) {
            return downEventY > dotsRuler.getBottomY(state) + thumb.getWidth() ||
                    downEventY < dotsRuler.getTopY(state) - thumb.getWidth();
        } else {
            return downEventY < ConstantValue.UNCLICKABLE_PADDING
                    || downEventY > getHeight() - ConstantValue.UNCLICKABLE_PADDING;
        }
    }

    /**
     * Any movement cancels the pending long press, so a drag never also fires it. lastEventY is
     * updated after use so the next delta is relative to this event.
     */
    private void setZoomOffset(float currentEventY) {
        float deltaY = currentEventY - lastEventY;
        handler.removeCallbacks(longPressRunnable);
        setOffset(deltaY, 0, true);
        lastEventY = currentEventY;
    }

    /**
     * Clears every pending runnable, including a scheduled return to INIT, and stops the resume
     * animation so the thumb stays put under the finger. It then arms a 300 ms long press.
     */
    private void onActionDown() {
        HwLog.d(TAG, "ActionDown on doCameraZoomControl bar");
        handler.removeCallbacksAndMessages(null);
        cancelAnimator(resumeAnimator);
        setOnLongPress();
    }

    /**
     * Public so callers can run a release with applyZoom false, which moves the UI without sending
     * the zoom to the camera. The manager receives the zoom as it was before handlerState, which
     * can still change it for a tap on a quick choice.
     */
    public void onActionUp(float eventY, boolean applyZoom) {
        HwLog.d(TAG, "ActionUp on doCameraZoomControl bar");
        handler.removeCallbacks(longPressRunnable);
        float lastZoom = sinkCurrentZoom;
        AndroidCamera2Manager manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (manager != null) {
            manager.setSinkCurrentZoom(sinkCurrentZoom);
        }
        handlerState(eventY, applyZoom);
        if (mCameraZoomController != null) {
            mCameraZoomController.hideCenterTip();
            // Zoom is applied and announced only when requested and only if handling the release
            // changed it. A finished slide is applied inside setState instead, because sliding
            // does not change the zoom during release.
            if (!applyZoom || CameraBaseUtil.floatEqual(lastZoom, sinkCurrentZoom)) {
                return;
            }
            mCameraZoomController.applyZoom4Bar(sinkCurrentZoom);
            announceCurrentZoom();
        }
    }

    /**
     * In INIT a release either opens the ruler or picks a compact dot. In OPEN it picks a dot or a
     * free position. A release after SLIDE moves to OPEN, shrinks the thumb back and schedules the
     * return to INIT 1.5 s later.
     */
    private void handlerState(float eventY, boolean applyZoom) {
        switch (state) {
            case INIT:
                onActionUpInInitial(eventY, applyZoom);
                isClick = true;
                isTouching = false;
                break;
            case OPEN:
                onActionUpInOpen(eventY);
                break;
            case SLIDE:
                setState(CameraZoomState.OPEN, applyZoom);
                startSlideEndAnimator.start();
                invalidate();
                animateToInitialState(1500L);
                break;
            default:
                break;
        }
    }

    /**
     * Only the SLIDE boundary involves the controller. Entering SLIDE starts the producer/consumer
     * zoom stream; leaving it stops the stream and applies the final zoom. Both happen only when
     * applyZoom is true. The ruler's dot indexes and the thumb's clamp range are then rebuilt for
     * the new state.
     */
    private void setState(CameraZoomState newState, boolean applyZoom) {
        HwLog.d(TAG, "setState oldState: " + state + "=> newState: " + newState);
        if (state != CameraZoomState.SLIDE && newState == CameraZoomState.SLIDE && applyZoom) {
            startCamerZoom();
        }

        if (state == CameraZoomState.SLIDE && newState != CameraZoomState.SLIDE && applyZoom) {
            mCameraZoomController.stop();
            mCameraZoomController.applyZoom4Bar(sinkCurrentZoom);
        }
        state = newState;
        dotsRuler.setState(newState);
        thumb.setState(state);
    }

    /**
     * Builds a producer that reports the bar's current zoom and a consumer that takes a zoom from
     * the controller and applies it. The bar only supplies the two runnables; the controller's
     * start decides when they run.
     */
    private void startCamerZoom() {
        Runnable producerRunnable = new Runnable() {
            @Override
            public void run() {
                mCameraZoomController.produceZoomValue(sinkCurrentZoom);
            }
        };

        Runnable cosumerRunnable = new Runnable() {
            @Override
            public void run() {
                if (mCameraZoomController != null) {
                    float consumerZoom = mCameraZoomController.consumeZoomValue();
                    mCameraZoomController.applyZoom4Bar(consumerZoom);
                }
            }
        };
        mCameraZoomController.start(producerRunnable, cosumerRunnable);
    }

    /**
     * Centres the compact ruler vertically: both margins take half of the height left over after
     * the quick-choice span. With a dot spacing of 10 and three defaults, the span is 70 × 2 =
     * 140, so a height of 400 gives margins of 130. A rect around the lowest dot is stored as the
     * bubble-tip anchor.
     */
    private void updateDotsMarginInPreview() {
        int quickChoiceNum = dotsRuler.getQuickChoiceSize();

        if (quickChoiceNum > 1) {
            // 小圆点竖排的总距离(最上方小圆点至最小小圆点的距离)
            float dotsToBottom = dotsRuler.getEachQuickChoiceDistance() * (defaultQuickChoices.size() - 1);
            previewChoicesMarginBottom = previewChoicesMarginTop = (getHeight() - dotsToBottom) * 0.5f;
            setTag(R.id.bubble_tip_anchor_rect, new Rect(getWidth() / 2 - ConstantValue.ANCHOR_DOT_RADIUS,
                    (int) (getHeight() - previewChoicesMarginBottom - ConstantValue.ANCHOR_DOT_RADIUS
                            + ConstantValue.OFFSET_INCREMENT_VALUE),
                    getWidth() / 2 + ConstantValue.ANCHOR_DOT_RADIUS,
                    (int) (getHeight() - previewChoicesMarginBottom + ConstantValue.ANCHOR_DOT_RADIUS
                            + ConstantValue.OFFSET_INCREMENT_VALUE)));
        } else {
            // With at most one choice, the top margin takes the previous bottom value and the
            // bottom margin becomes half the height.
            previewChoicesMarginTop = previewChoicesMarginBottom;
            previewChoicesMarginBottom = getHeight() * 0.5f;
        }

        // The list is rebuilt only when the count differs. Each virtual view keeps the zoom of the
        // choice it was created for.
        if (mVirtualChildren == null || mVirtualChildren.size() != quickChoiceNum) {
            mVirtualChildren = new ArrayList<>(quickChoiceNum);
            for (ZoomChoice choice : dotsRuler.getQuickChoices()) {
                mVirtualChildren.add(new VirtualView(new Rect(), choice.getZoomValue()));
            }
        }

        // Splits the span between the margins, extended by TOUCH_MODE_DOT_EXTERNAL_MARGIN, into
        // equal full-width bands stacked upward. The first child, holding the lowest zoom, gets
        // the bottom band.
        if (mVirtualChildren != null && mVirtualChildren.size() > 0) {
            int bottom = (int) (getHeight() + ConstantValue.TOUCH_MODE_DOT_EXTERNAL_MARGIN
                    - previewChoicesMarginBottom);
            int itemHeight = (int)((getHeight() + ConstantValue.TOUCH_MODE_DOT_EXTERNAL_MARGIN
                    - previewChoicesMarginTop - previewChoicesMarginBottom) / mVirtualChildren.size());
            for (VirtualView view : mVirtualChildren) {
                view.rect.set(0, bottom - itemHeight, getWidth(), bottom);
                bottom -= itemHeight;
            }
        }

        HwLog.d(TAG, String.format(Locale.ENGLISH, "updateDotsMarginInPreview bottom=%.2f, top=%.2f, quickChoiceNum=%d",
                previewChoicesMarginBottom, previewChoicesMarginTop, quickChoiceNum));
    }

    /**
     * Resets the ruler and labels to the compact look, places the thumb on the compact mark of
     * quickChoiceIndex, and records where the current zoom sits on the opened ruler so the open
     * animation moves there.
     */
    private void updateThumbY() {
        dotsRuler.setOpenProgress(0);
        rangeText.setOpenProgress(0);

        float markY;
        if (dotsRuler.getQuickChoiceSize() > 1) {
            markY = dotsRuler.getQuickChoicePosition(quickChoiceIndex, false);
            float openExpectedY = dotsRuler.getOpenedPosition(sinkCurrentZoom);
            thumb.setCurrentY(markY, false);
            thumb.setOpenedY(openExpectedY);
        } else {
            markY = dotsRuler.getDotPositionY(0, false);
            thumb.setCurrentY(markY, false);
            thumb.setOpenedY(dotsRuler.getOpenedPosition(sinkCurrentZoom));
        }
    }

    /**
     * Public entry for drags, also callable with applyZoom false to move the thumb without sending
     * zoom to the camera. From INIT or OPEN it first starts the matching thumb-enlarging
     * animation, then switches to SLIDE, moves the thumb from its opened Y, clears pending
     * runnables and recomputes the zoom.
     */
    public void setOffset(float deltaY, float deltaX, boolean applyZoom) {
        if (!isEnabled()) {
            HwLog.d(TAG, "doCameraZoomControl disabled, setOffset ignored");
            return;
        }
        if (state == CameraZoomState.INIT || state == CameraZoomState.OPEN) {
            if (state == CameraZoomState.INIT && startSlideAnimator != null) {
                startSlideAnimator.start();
            } else if (startSlideInOpenAnimator != null) {
                startSlideInOpenAnimator.start();
            } else {
                HwLog.d(TAG, "startSlideAnimator or startSlideInOpenAnimator is null");
            }
        }

        setState(CameraZoomState.SLIDE, applyZoom);

        thumb.slideBy(deltaY, deltaX);
        handler.removeCallbacksAndMessages(null);
        cancelAnimator(resumeAnimator);
        setCurrentZoom(deltaY, applyZoom);
    }

    /**
     * A zero delta keeps the current zoom. Otherwise the zoom is read from the thumb position,
     * unless applyZoom is false, in which case realZoom is shown and written to the manager.
     */
    private void setCurrentZoom(float deltaY, boolean applyZoom) {
        if (Math.abs(deltaY) > 0) {
            sinkCurrentZoom = getZoomValueByPositionY(thumb.getCenterY());
            if (!applyZoom) {
                sinkCurrentZoom = realZoom;
                AndroidCamera2Manager manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
                if (manager != null) {
                    manager.setSinkCurrentZoom(sinkCurrentZoom);
                }
            }
        }
        updateZoomAndThumbY(deltaY);
        // zoom == minRatio时，需要显示“广角”的文字，这里传入minRatio
        showCenterZoomTips(sinkCurrentZoom, minRatio);
        invalidate();
    }

    /**
     * Shows the centre tip and speaks it only when a controller is attached.
     */
    public void showCenterZoomTips(float zoom, float minRatio) {
        HwLog.d(TAG, "[Smooth Zoom] Show center doCameraZoomControl tips: " + zoom);
        String scaleString = getCenterZoomTips(zoom, minRatio);
        if (mCameraZoomController != null) {
            mCameraZoomController.showCenterTip(scaleString);
            announceCurrentZoom();
        }
    }

    /**
     * 缩放小数点表示
     *
     * @param zoom     当前值
     * @param minRatio 最小倍率
     * @return 返回当前倍数的显示内容
     */
    public static String getCenterZoomTips(float zoom, float minRatio) {
        // Wide-lens text replaces the number only when the minimum is below 1 and both values
        // format to the same string, so any zoom that rounds down to the minimum shows the wide
        // label.
        String scaleString = Camera3AUtil.getLocalFloatNumber(zoom, 1, 1, RoundingMode.FLOOR);
        if (minRatio < 1 && scaleString.equals(Camera3AUtil.getLocalFloatNumber(minRatio, 1, 1, RoundingMode.FLOOR))) {
            scaleString = CameraBaseUtil.getString(R.string.lens_wide);
        }
        return scaleString;
    }

    /**
     * The runnable is created once and reused. Reposting after removal keeps a single pending
     * copy, which fires only if no move or release arrives within 300 ms.
     */
    private void setOnLongPress() {
        if (longPressRunnable == null) {
            longPressRunnable = intLongPressRunnable();
        }
        handler.removeCallbacks(longPressRunnable);
        handler.postDelayed(longPressRunnable, 300L);
    }

    /**
     * A long press enters SLIDE without any movement, starting the zoom stream, and snaps the
     * thumb to its opened-layout Y.
     */
    private Runnable intLongPressRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (startSlideAnimator.isRunning()) {
                    startSlideAnimator.cancel();
                }
                if (state == CameraZoomState.INIT) {
                    startSlideAnimator.start();
                } else {
                    startSlideInOpenAnimator.start();
                }
                setState(CameraZoomState.SLIDE, true);
                thumb.setCurrentY(thumb.getOpenedY(), false);
            }
        };
    }

    /**
     * 释放后，档位条回到初始样式的动画
     */
    private ValueAnimator.AnimatorUpdateListener clickMaxScaleAnimatorListener = animation -> {
        // Grows the thumb from zero width and alpha to full, giving a pop-in when a quick choice
        // is tapped.
        thumb.setScaleProgress((float) animation.getAnimatedValue());
        invalidate();
    };

    /**
     * 小圆点及数字文字显示动画
     */
    private ValueAnimator.AnimatorUpdateListener openScaleAnimatorListener = animation -> {
        // At progress 0.5, with a preview Y of 300 and an opened Y of 200, the thumb is drawn at
        // 250 while the dots and labels are half faded in.
        float progress = (float) animation.getAnimatedValue();
        dotsRuler.setOpenProgress(progress);
        rangeText.setOpenProgress(progress);
        thumb.setCurrentY(previewPositionY + (thumb.getOpenedY() - previewPositionY) * progress, false);
        invalidate();
    };

    /**
     * 滑块按下放大动画
     */
    private ValueAnimator.AnimatorUpdateListener startSlideAnimatorListener = animation -> {
        // Widens the thumb toward its selected size. With exactly two default choices the range
        // labels fade in along with the dots.
        float progress = (float) animation.getAnimatedValue();
        thumb.setSelectProgress(progress);
        if (quickChoiceSize == 2) {
            rangeText.setOpenProgress(progress);
        }
        dotsRuler.setOpenProgress(progress);
        invalidate();
    };

    /**
     * 滑块按下放大动画
     */
    private ValueAnimator.AnimatorUpdateListener startSlideInOpenAnimatorListener = animation -> {
        thumb.setSelectProgress((float) animation.getAnimatedValue());
        invalidate();
    };

    /**
     * 释放后动画
     */
    private ValueAnimator.AnimatorUpdateListener startSlideEndAnimatorListener = animation -> {
        // Reverses the selection widening: progress 0.25 leaves the thumb 75% of the way from
        // default to selected width.
        thumb.setSelectProgress(1 - (float) animation.getAnimatedValue());
        invalidate();
    };

    /**
     * Attached only to resumeAnimator. A cancel also triggers onAnimationEnd, so the flag makes
     * that end skip the switch to INIT and is then reset for the next run.
     */
    private Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        boolean isAnimationCanceled = false;

        @Override
        public void onAnimationStart(Animator animation) {
            rangeText.setOpenProgress(0);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!isAnimationCanceled) {
                setState(CameraZoomState.INIT, true);
            }
            isAnimationCanceled = false;
            // Both zooms are rounded half-up to one decimal from their exact binary values: 2.25f
            // is exact and becomes 2.3, while 2.35f is stored as 2.3499... and becomes 2.3.
            float currentZoom = new BigDecimal(sinkCurrentZoom).setScale(1, RoundingMode.HALF_UP).floatValue();
            float zoom = new BigDecimal(mCameraZoomController.getLastZoom()).setScale(1, RoundingMode.HALF_UP).floatValue();
            HwLog.d(TAG, "onAnimationEnd: currentZoom " + sinkCurrentZoom + " zoom "
                    + currentZoom + " lastZoom " + zoom);
            if (isZoomEqual(currentZoom, zoom)) {
                mCameraZoomController.setLastZoom(currentZoom);
                AndroidCamera2Manager manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
                if (manager != null) {
                    manager.setLastZoom(currentZoom);
                }
            }
            isTouching = false;
            isScaling = false;
        }

        // Returns true only when no touch or scaling is in progress, a controller exists, the
        // rounded zooms differ and the current zoom is not the minimum. Only then is the rounded
        // zoom stored as the last zoom.
        private boolean isZoomEqual(float currentZoom, float zoom) {
            if (isTouching || isScaling) {
                return false;
            }
            if (mCameraZoomController == null) {
                return false;
            }
            if (CameraBaseUtil.floatEqual(currentZoom, zoom)) {
                return false;
            }
            if (CameraBaseUtil.floatEqual(currentZoom, minRatio)) {
                return false;
            }
            return true;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Puts the labels back to full alpha, since the interrupted return leaves the bar in
            // its opened look.
            isAnimationCanceled = true;
            rangeText.setOpenProgress(1);
        }
    };

    /**
     * Does nothing once in INIT or while a return is already running. It cancels the slide and
     * open animators so they stop writing thumb and dot values, then animates the thumb over 100
     * ms to the compact mark of the highest quick choice not above the current zoom, fading the
     * dots out.
     */
    private Runnable animateToInitialRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == CameraZoomState.INIT) {
                return;
            }

            if (resumeAnimator != null && resumeAnimator.isRunning()) {
                return;
            }

            float position;
            int size = dotsRuler.getQuickChoiceSize();
            if (size > 1) {
                quickChoiceIndex = dotsRuler.getQuickChoiceIndex(sinkCurrentZoom);
                position = dotsRuler.getQuickChoicePosition(quickChoiceIndex, false);
            } else {
                position = dotsRuler.getDotPositionY(0, false);
            }
            cancelAnimator(startSlideAnimator);
            cancelAnimator(openScaleAnimator);
            resumeAnimator = ValueAnimator.ofFloat(thumb.getCurrentY(), position);
            resumeAnimator.setDuration(100L);
            resumeAnimator.setInterpolator(new DecelerateInterpolator());
            resumeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumb.setCurrentY((Float) animation.getAnimatedValue(), false);
                    dotsRuler.setOpenProgress(1 - animation.getAnimatedFraction());
                    invalidate();
                }
            });
            resumeAnimator.addListener(animatorListener);
            resumeAnimator.start();
        }
    };

    /**
     * Receives the down Y. A release on the thumb opens the full ruler and schedules the return.
     * Otherwise a tap within three dot steps of a compact quick-choice mark selects that choice;
     * tapping the current choice or empty space changes nothing.
     */
    private void onActionUpInInitial(float eventY, boolean isZooming) {
        if (isInThumb(eventY)) {
            // 按住thumb松开
            setState(CameraZoomState.OPEN, isZooming);
            if (openScaleAnimator.isRunning()) {
                openScaleAnimator.cancel();
            }
            previewPositionY = thumb.getCenterY();
            openScaleAnimator.start();
            invalidate();
            animateToInitialState(1500L);
        } else {
            int index = dotsRuler.getQuickChoiceIndexByPosition(eventY, false);
            if (index != -1 && index != quickChoiceIndex) {
                quickChoiceIndex = index;
                float openMarkY = dotsRuler.getQuickChoicePosition(index, false);
                // The opened Y is taken from the chosen zoom so that opening later lands on that
                // choice's place on the full ruler.
                float openExpectedY = dotsRuler.getQuickChoicePosition(quickChoiceIndex, true);
                thumb.setCurrentY(openMarkY, false);
                thumb.setOpenedY(openExpectedY);
                sinkCurrentZoom = dotsRuler.getQuickChoice(quickChoiceIndex).getZoomValue();
                if (clickMaxScaleAnimator.isRunning()) {
                    clickMaxScaleAnimator.cancel();
                }
                clickMaxScaleAnimator.start();
            }
        }
    }

    /**
     * A tap within two dot steps of an opened quick-choice mark snaps to it. Any other tap moves
     * the thumb there and reads the zoom from that position. Either way the bar returns to INIT
     * after 1.5 s.
     */
    private void onActionUpInOpen(float eventY) {
        int index = dotsRuler.getQuickChoiceIndexByPosition(eventY, true);
        if (index != -1) {
            quickChoiceIndex = index;
            float markY = dotsRuler.getQuickChoicePosition(index, true);
            thumb.setCurrentY(markY, false);
            thumb.setOpenedY(markY);
            sinkCurrentZoom = dotsRuler.getQuickChoice(quickChoiceIndex).getZoomValue();
            if (clickMaxScaleAnimator.isRunning()) {
                clickMaxScaleAnimator.cancel();
            }
            clickMaxScaleAnimator.start();
        } else {
            thumb.setCurrentY(eventY, true);
            thumb.setOpenedY(eventY);
            sinkCurrentZoom = getZoomValueByPositionY(thumb.getCenterY());
            // Zooms between the minimum and 1 are not kept: a tap in that band snaps the thumb to
            // the bottom dot and re-reads the zoom there, which gives the minimum.
            if (sinkCurrentZoom >= minRatio && sinkCurrentZoom < 1.0f) {
                float markY = dotsRuler.getDotPositionY(0, true);
                thumb.setCurrentY(markY, true);
                thumb.setOpenedY(markY);
                sinkCurrentZoom = getZoomValueByPositionY(thumb.getCenterY());
            }
        }
        invalidate();
        animateToInitialState(1500L);
    }

    /**
     * Earlier postings are not removed here; onActionDown, setOffset and setAnimatorToInitState
     * clear them, and the runnable ignores a call while a return is running.
     */
    private void animateToInitialState(long delayInMills) {
        HwLog.d(TAG, "animateToInitialState " + delayInMills);
        handler.postDelayed(animateToInitialRunnable, delayInMills);
    }

    /**
     * The position is mapped to a fraction of the current state's span, with 0 at the bottom and 1
     * at the top, then converted logarithmically and rounded half-up to one decimal. With bottom
     * 380, top 20 and Y 200 the fraction is 0.5; for a range of 1 to 10 that gives 3.162, shown as
     * 3.2. A zero-height span yields 1.0.
     */
    private float getZoomValueByPositionY(float positionY) {
        float startY = dotsRuler.getBottomY(state);
        float endY = dotsRuler.getTopY(state);
        float diff = startY - endY;
        if (CameraBaseUtil.floatEqual(diff, 0)) {
            HwLog.e(TAG, " getZoomValueByPositionY: beginY - endY is 0");
            return 1.0f;
        }

        float percent = (startY - positionY) / diff;
        float result = calcZoomValue(percent, minRatio, maxRatio);
        result = new BigDecimal(Float.toString(result)).setScale(1, RoundingMode.HALF_UP).floatValue();
        return result;
    }

    /**
     * Pixel offset between two zooms on the opened ruler, rounded to one decimal. It is negative
     * when moving to a larger zoom, because larger zooms sit higher with smaller Y.
     */
    public float getOffsetYByZoomValue(float fromZoomValue, float toZoomValue) {
        float offset = dotsRuler.getOpenedPosition(toZoomValue) - dotsRuler.getOpenedPosition(fromZoomValue);
        return new BigDecimal(offset).setScale(1, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Equal distances multiply the zoom by the same factor, and the fraction is clamped to 0..1.
     * Both bounds must be positive for log10. With a range of 0.5 to 8 the log span is 1.204, so a
     * fraction of 0.25 gives 10^0 = 1.0.
     */
    private static float calcZoomValue(float percent, float minValue, float maxValue) {
        double maxLogCamera = Math.log10(maxValue) - Math.log10(minValue);
        double zoomRatio = Math.pow(10.0, CameraBaseUtil.clamp(percent, 0, 1) * maxLogCamera + Math.log10(minValue));
        return (float) zoomRatio;
    }

    /**
     * Re-setting the minimum pushes the same value to the ruler and labels again. While dragging,
     * a zoom between the minimum and 1 snaps to the minimum when moving down and to 1.0 when
     * moving up, and the thumb jumps to that spot. With a minimum of 0.6, a drag upward through
     * 0.8 lands on 1.0.
     */
    private void updateZoomAndThumbY(float deltaY) {
        setMinRatio(minRatio); //刷新居中显示
        if (sinkCurrentZoom >= minRatio && sinkCurrentZoom < 1.0f && deltaY != 0) {
            sinkCurrentZoom = deltaY > 0 ? minRatio : 1.0f;
            float y = dotsRuler.getOpenedPosition(sinkCurrentZoom);
            thumb.setCurrentY(y, true);
            thumb.setOpenedY(y);
        }
    }

    /**
     * Keeps the bar's, the ruler's and the labels' copies of the minimum equal, since each draws
     * or maps with its own copy.
     */
    private void setMinRatio(float minRatio) {
        this.minRatio = minRatio;
        dotsRuler.setMinValue(minRatio);
        rangeText.setMinValue(minRatio);
    }

    private void setMaxRatio(float maxRatio) {
        this.maxRatio = maxRatio;
        dotsRuler.setMaxValue(maxRatio);
        rangeText.setMaxValue(maxRatio);
    }

    /**
     * Appends to the default list, labelling each factor with its Float text plus "x", so 2.0
     * becomes "2.0x". The ruler then filters the list by range and drops duplicates.
     */
    private void setDefaultQuickChoices(Float[] quickChoices) {
        for (int i = 0; i < quickChoices.length; i++) {
            defaultQuickChoices.add(new ZoomChoice(quickChoices[i], quickChoices[i]+"x"));
        }
        dotsRuler.setQuickChoices(defaultQuickChoices);
    }

    public DotsRuler getDotsRuler() {
        return dotsRuler;
    }

    public boolean isTouching() {
        return isTouching;
    }

    public boolean isScaling() {
        return isScaling;
    }

    public void setScaling(boolean scaling) {
        isScaling = scaling;
    }

    /**
     * Returns the largest choice not above the zoom, or the first choice when the zoom is below
     * all of them, and expects ascending values. For [1, 2, 5]: 3.4 gives 2 and 0.5 gives 1. An
     * empty list returns the zoom itself.
     */
    private float getNearQuickZoom(float zoom, List<ZoomChoice> choices) {
        if (choices.size() == 0) {
            return zoom;
        }
        int index = 0;
        for (; index < choices.size(); index++) {
            if (choices.get(index).getZoomValue() > zoom) {
                break;
            }
        }
        if (index == 0) {
            return choices.get(0).getZoomValue();
        }
        return choices.get(index - 1).getZoomValue();
    }

    public float getMaxRatio() {
        return maxRatio;
    }

    public float getMinRatio() {
        return minRatio;
    }

    public void setRealZoom(float realZoom) {
        this.realZoom = realZoom;
    }

    public boolean isClick() {
        return isClick;
    }

    public void setClick(boolean click) {
        isClick = click;
    }

    /**
     * Bundles the position and values needed to draw the thumb label so they can be passed as one
     * argument.
     */
    public class ThumbCircleDrawInfo {
        float textPosX, textPosY;
        float currentZoom;
        float minZoom;
        float viewScaleY;
        int orientation;

        public ThumbCircleDrawInfo(PointF position, float currentZoom, float min, float scaleY, int orientation) {
            this.textPosX = position.x;
            this.textPosY = position.y;
            this.currentZoom = currentZoom;
            this.minZoom = min;
            this.viewScaleY = scaleY;
            this.orientation = orientation;
        }
    }

    /**
     * Holds two Y values: currentPositionY is where the thumb is drawn, and openedPositionY is the
     * base for slides and the target of the open animation. Both are clamped to a range rebuilt on
     * each state change.
     */
    class Thumb {
        private float thumbWidth;

        private float currentPositionY;//当前坐标y

        private float openedPositionY; //展开的坐标y

        private int textOrientation; //文字旋转角度

        private int thumbAlpha;

        private Paint paintDot;
        private Paint paintValue;

        private float rangeTopY;
        private float rangeBottomY;

        private CameraZoomBar zoomView;

        Thumb(CameraZoomBar view) {
            thumbWidth = ConstantValue.THUMB_WIDTH_DEFAULT;
            thumbAlpha = 0xFF;
            textOrientation = 0;

            paintDot = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintDot.setStyle(Paint.Style.STROKE);
            paintDot.setAntiAlias(true);
            paintDot.setColor(Color.WHITE);
            paintDot.setPathEffect(new CornerPathEffect(1));
            paintDot.setShadowLayer(2, 0, 0, -1728053248);

            paintValue = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paintValue.setColor(Color.WHITE);
            paintValue.setTextAlign(Paint.Align.CENTER);
            paintValue.setShadowLayer(2, 0, 0, -1728053248);
            paintValue.setTypeface(Camera3AUtil.getNormalFont());
            paintValue.setFakeBoldText(false);

            zoomView = view;
        }

        /**
         * Width and alpha scale together with progress: at 0.5 the thumb is half its default width
         * with alpha 127.
         */
        void setScaleProgress(float progress) {
            thumbAlpha = (int) (0xFF * progress);
            thumbWidth = ConstantValue.THUMB_WIDTH_DEFAULT * progress;
        }

        /**
         * Interpolates linearly from the default width at progress 0 to the selected width at 1.
         */
        void setSelectProgress(float progress) {
            thumbWidth = ConstantValue.THUMB_WIDTH_DEFAULT
                    + (ConstantValue.THUMB_WIDTH_SELECTED - ConstantValue.THUMB_WIDTH_DEFAULT) * progress;
        }

        float getWidth() {
            return thumbWidth;
        }

        /**
         * Top and bottom are half the current width around the centre, so the touch and dot-hiding
         * area grows while the thumb is enlarged.
         */
        float getTop() {
            return currentPositionY - getWidth() * 0.5f;
        }

        float getBottom() {
            return currentPositionY + getWidth() * 0.5f;
        }

        /**
         * Always draws the ring. In INIT and OPEN the zoom text is drawn inside it; in SLIDE a
         * filled centre dot is drawn instead. The style is reset to stroke on every call, because
         * the inner dot leaves it set to fill.
         */
        private void drawThumb(Canvas canvas, float centerX) {
            paintDot.setShadowLayer(2, 0, 0, -1728053248);
            paintDot.setStrokeWidth(ConstantValue.THUMB_STROKE_WIDTH);
            paintDot.setStyle(Paint.Style.STROKE);
            paintDot.setAlpha(thumbAlpha);
            //外圆环
            canvas.drawCircle(centerX, currentPositionY, thumbWidth * 0.5f - ConstantValue.THUMB_STROKE_RADIUS, paintDot);
            //最里面的小圆点
            paintDot.setStyle(Paint.Style.FILL);
            switch (zoomView.state){
                case INIT:
                case OPEN:
                    ThumbCircleDrawInfo info = new ThumbCircleDrawInfo(new PointF(centerX, currentPositionY),
                            zoomView.sinkCurrentZoom, zoomView.minRatio, zoomView.getScaleY(), textOrientation);
                    drawThumbCircleZoomText(canvas, paintValue, info);
                break;
                case SLIDE:
                    canvas.drawCircle(centerX, currentPositionY, ConstantValue.THUMB_BIG_DOT_RADIUS, paintDot);
                default: break;
            }
        }

        /**
         * 绘制滑块圆圈中的文字
         */
        private void drawThumbCircleZoomText(Canvas canvas, Paint paint, ThumbCircleDrawInfo info) {
            float px = info.textPosX;
            float py = info.textPosY;
            float sy = info.viewScaleY;
            int orientation = info.orientation;
            //居中显示，画布旋转
            canvas.save();
            canvas.rotate(-orientation, px, py);
            //放大缩小是对画布起作用
            Camera3AUtil.setPortraitTextWhenScaled(canvas, new Point((int) (px), (int) (py)), orientation, sy);
            float currentZoom = info.currentZoom;
            float min = info.minZoom;

            //设置字体大小
            paint.setTextSize(currentZoom < 1 ? ConstantValue.TEXT_SIZE_WIDE : ConstantValue.TEXT_SIZE);
            String scaleString = getZoomText(currentZoom, min);
            float textWidth = Camera3AUtil.getTextLength(paint, scaleString);

            if (textWidth > ConstantValue.THUMB_WIDTH_INNER) { //字符串超出了缩小后圆的范围
                paint.setTextSize(ConstantValue.TEXT_SIZE_MIDDLE);
                textWidth = Camera3AUtil.getTextLength(paint, scaleString);
                if (textWidth > ConstantValue.THUMB_WIDTH_INNER) {
                    if (paint instanceof TextPaint) {
                        TextPaint textPaint = (TextPaint) paint;
                        //中间字号依然显示不全，使用StaticLayout显示2行
                        StaticLayout layout = new StaticLayout(scaleString, textPaint,
                                (int)(ConstantValue.THUMB_WIDTH_INNER), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                        //若字号再缩小一级还超出slider宽度2行,就显示小字号
                        if (layout.getLineCount() > 2) {
                            paint.setTextSize(ConstantValue.TEXT_SIZE_SMALL);
                            layout = new StaticLayout(scaleString, textPaint,
                                    (int)(ConstantValue.THUMB_WIDTH_INNER), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                        }
                        canvas.translate(px, py - layout.getHeight() / 2.0f);
                        layout.draw(canvas);
                        canvas.restore();
                    } else {
                        HwLog.e(TAG, "paintValue type error");
                    }
                    return;
                }
            }

            //画步长值，支持居中显示
            canvas.drawText(scaleString, px, Camera3AUtil.getDrawTextBaseLine(paint, py), paint);
            canvas.restore();
        }

        /**
         * Each delta is added to the opened Y, the result is clamped, and the result is copied
         * back, so successive deltas accumulate. From 200 a delta of -15 gives 185. A non-zero
         * deltaX leaves the thumb in place.
         */
        void slideBy(float deltaY, float deltaX) {
            if (deltaX == 0) {
                currentPositionY = openedPositionY + deltaY;
                currentPositionY = CameraBaseUtil.clamp(currentPositionY, rangeTopY, rangeBottomY);
            }
            openedPositionY = currentPositionY;
        }

        float getCenterY() {
            return currentPositionY;
        }

        /**
         * Clamps only when immediate. Animations pass false, so they can place the thumb at
         * preview or opened coordinates outside the current range.
         */
        void setCurrentY(float newY, boolean immediate) {
            this.currentPositionY = newY;
            if (immediate) {
                this.currentPositionY = CameraBaseUtil.clamp(this.currentPositionY, rangeTopY, rangeBottomY);
            }
        }

        /**
         * Not clamped in INIT, because the INIT range is the compact span while the opened Y
         * belongs to the full ruler.
         */
        void setOpenedY(float y) {
            this.openedPositionY = y;
            if (zoomView.state != CameraZoomState.INIT) {
                openedPositionY = CameraBaseUtil.clamp(openedPositionY, rangeTopY, rangeBottomY);
            }
        }

        float getCurrentY() {
            return currentPositionY;
        }

        float getOpenedY() {
            return openedPositionY;
        }

        /**
         * In INIT the range uses the preview margins; in OPEN and SLIDE it uses the fixed opened
         * margin at both ends.
         */
        void setState(CameraZoomState state) {
            float topMargin = state == CameraZoomState.INIT ? zoomView.previewChoicesMarginTop : ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED;
            float bottomMargin = state == CameraZoomState.INIT ? zoomView.previewChoicesMarginBottom : ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED;
            rangeTopY = topMargin;
            rangeBottomY = zoomView.getHeight() - bottomMargin;
        }

        void setOrientation(int orientation) {
            textOrientation = orientation;
        }

        /**
         * Below 1x the label becomes wide-lens text when it formats the same as the minimum.
         */
        private String getZoomText(float zoom, float min) {
            String scaleString = Camera3AUtil.getFormattedZoomValue(zoom) + "x";
            if (zoom < 1) {
                String tmp = Camera3AUtil.getFormattedZoomValue(min) + "x";
                if (scaleString.equals(tmp)) {
                    scaleString = CameraBaseUtil.getString(R.string.lens_wide);
                }
            }
            return scaleString;
        }

    }

    /**
     * Draws the maximum zoom at the top and the minimum at the bottom. Each label is hidden while
     * the thumb overlaps it, and alpha follows the open progress.
     */
    static class RangeText {
        private static final int TEXT_STATE_SHOW = 0;
        private static final int TEXT_STATE_HIDE = 1;
        private static final float FONT_SIZE = CameraBaseUtil.dpToPixel(11);
        private static final int TEXT_MARGIN_ORIGIN = CameraBaseUtil.dpToPixel(32);

        private Paint paintRangeText;

        private float verticalLineTopMargin;
        private float verticalLineBottomMargin;
        private float textLengthX;

        private float minValue;
        private float maxValue;

        private int textOrientation;
        private int textShaderColor;
        private int textAlpha;
        private int topTextState;
        private int bottomTextState;
        private CameraZoomBar zoomView;

        RangeText(CameraZoomBar view) {
            verticalLineTopMargin = TEXT_MARGIN_ORIGIN;
            verticalLineBottomMargin = TEXT_MARGIN_ORIGIN;
            textOrientation = 0;
            paintRangeText = new Paint();
            paintRangeText.setTextSize(FONT_SIZE);
            paintRangeText.setColor(Color.WHITE);
            paintRangeText.setDither(true);
            paintRangeText.setAntiAlias(true);
            paintRangeText.setTypeface(Camera3AUtil.getLightFont());
            // Width of the "x" suffix, measured once and used to place the number and the suffix
            // side by side.
            textLengthX = Camera3AUtil.getTextLength(paintRangeText, "x");
            zoomView = view;
        }

        void setMinValue(float value) {
            minValue = value;
            // Both value setters reset the typeface, which drawZoomBarValue switches between
            // normal and light fonts.
            paintRangeText.setTypeface(Camera3AUtil.getNormalFont());
        }

        void setMaxValue(float value) {
            maxValue = value;
            paintRangeText.setTypeface(Camera3AUtil.getNormalFont());
        }

        public void draw(Canvas canvas) {
            // Each label's overlap anchor lies half a font height inside its margin, at the top
            // and at the bottom.
            float upTextAnchorY = verticalLineTopMargin + FONT_SIZE * 0.5f;
            float downTextAnchorY = zoomView.getHeight() - verticalLineBottomMargin - FONT_SIZE * 0.5f;
            updateTextState(upTextAnchorY, downTextAnchorY);
            paintRangeText.setShadowLayer(2, 0, 0, textShaderColor);
            paintRangeText.setAlpha(textAlpha);
            if (topTextState == TEXT_STATE_SHOW) {
                drawZoomBarValue(canvas, maxValue, minValue, verticalLineTopMargin, true);
            }
            if (bottomTextState == TEXT_STATE_SHOW) {
                // Passing the minimum as both values lets the bottom label switch to the wide-lens
                // title when the minimum is below 1.
                drawZoomBarValue(canvas, minValue, minValue, zoomView.getHeight() - verticalLineBottomMargin, false);
            }
        }

        private void drawZoomBarValue(Canvas canvas, float zoom, float min, float positionY, boolean isTopText) {
            canvas.save();
            String textString = Camera3AUtil.getFormattedZoomValue(zoom);
            float textLength = Camera3AUtil.getTextLength(paintRangeText, textString);

            //居中显示 返回textPosX关于x后面的‘x’显示
            float[] floatValues = calculateFloatValues(isTopText, textLength);

            if (floatValues.length <= 2) {
                return;
            }

            // The canvas is rotated about the label's centre so the text stays upright under the
            // set orientation. The number uses the normal font and the "x" the light font.
            float textPosY = Camera3AUtil.getDrawTextBaseLine(paintRangeText, positionY);
            canvas.rotate(-textOrientation, zoomView.getWidth() * 0.5f, positionY);
            Camera3AUtil.setPortraitTextWhenScaled(canvas, new Point((int)(zoomView.getWidth() * 0.5f), (int)positionY),
                    textOrientation, zoomView.getScaleY());
            paintRangeText.setTypeface(Camera3AUtil.getNormalFont());
            float textPosX = floatValues[0];
            float numberPosX = floatValues[1];
            float letterXPosX = floatValues[2];
            if (min < 1.0f && CameraBaseUtil.floatEqual(min, zoom)) {
                canvas.drawText(zoomView.wideTitle, textPosX, textPosY, paintRangeText);
            } else {
                canvas.drawText(textString, numberPosX, textPosY, paintRangeText);
                paintRangeText.setTypeface(Camera3AUtil.getLightFont());
                canvas.drawText("x", letterXPosX, textPosY, paintRangeText);
            }
            canvas.restore();
        }

        /**
         * 数字、x居中显示所需要的x坐标值
         *
         * @param isTopText  true为右侧上方的数字 false为右侧下方的数字
         * @param textLength 数字字符串的长度
         * @return 返回居中显示所需的 数字中心点位置X、 数字起始位置X、 x起始位置X
         */
        private float[] calculateFloatValues(boolean isTopText, float textLength) {
            // At orientation 0, with a centre of 50, an "x" width of 6 and a number width of 20:
            // the number is centred at 47 (spanning 37 to 57) and the "x" centred at 60 (spanning
            // 57 to 63), keeping the whole label centred on 50.
            float centerPointX = zoomView.getWidth() * 0.5f + getOffsetX(isTopText, paintRangeText.getTextSize() * 0.5f);
            float numberPosX = 0, letterXPosX = 0;
            if (textOrientation == 90) {
                paintRangeText.setTextAlign(isTopText ? Paint.Align.LEFT : Paint.Align.RIGHT);
                numberPosX = centerPointX - (isTopText ? 0 : textLengthX);
                letterXPosX = numberPosX + (isTopText ? textLength : textLengthX);
            } else if (textOrientation == 270) {
                paintRangeText.setTextAlign(isTopText ? Paint.Align.RIGHT : Paint.Align.LEFT);
                numberPosX = centerPointX - (isTopText ? textLengthX : 0);
                letterXPosX = numberPosX + (isTopText ? textLengthX : textLength);
            } else {
                paintRangeText.setTextAlign(Paint.Align.CENTER);
                numberPosX = centerPointX - textLengthX * 0.5f;
                letterXPosX = numberPosX + (textLength + textLengthX) * 0.5f;
            }
            //返回居中显示所需的 数字中心点位置X、 数字起始位置X、 x起始位置X
            return new float[] {centerPointX, numberPosX, letterXPosX};
        }

        /**
         * 垂直显示4个数字X坐标的偏移值，用于在画布旋转后，将数字对准指定的坐标
         * @param isTopText 上还是下
         * @param dstOffset 上下位置坐标的偏移值 （取文字大小的一半由于旋转后X和Y的坐标相反，使用它进行偏移）
         */
        private float getOffsetX(boolean isTopText, float dstOffset) {
            // At 90 degrees the top label shifts by minus half the text size and the bottom label
            // by plus half; at 270 the signs swap; at other angles no shift is applied.
            if (textOrientation == 90) {
                return isTopText ? -dstOffset : dstOffset;
            } else if (textOrientation == 270) {
                return isTopText ? dstOffset : -dstOffset;
            }
            return 0;
        }

        /**
         * Recomputed on every draw, so labels reappear as soon as the thumb moves off them.
         */
        private void updateTextState(float upTextAnchorY, float downTextAnchorY) {
            if (zoomView.thumb.getTop() < upTextAnchorY) {
                topTextState = TEXT_STATE_HIDE;
            } else {
                topTextState = TEXT_STATE_SHOW;
            }
            if (zoomView.thumb.getBottom() > downTextAnchorY) {
                bottomTextState = TEXT_STATE_HIDE;
            } else {
                bottomTextState = TEXT_STATE_SHOW;
            }
        }

        void setOpenProgress(float progress) {
            // Progress 1 gives alpha 255 and a shadow whose colour is derived from that alpha.
            textAlpha = (int) (0xFF * progress);
            textShaderColor = Camera3AUtil.evaluateShadowColor(textAlpha, -1728053248);
        }

        void setOrientation(int orientation) {
            textOrientation = orientation;
        }
    }

    /**
     * Pairs a zoom value with a label. Here the label is set and appears only in toString.
     */
    public class ZoomChoice {
        private float zoomValue = 0f;

        private String zoomLensTag = "";

        public ZoomChoice(float value, String lensTag) {
            zoomValue = value;
            zoomLensTag = lensTag;
        }

        public float getZoomValue() {
            return zoomValue;
        }

        public void setZoomValue(float zoomValue) {
            this.zoomValue = zoomValue;
        }

        public String getZoomLensTag() {
            return zoomLensTag;
        }

        public void setZoomLensTag(String zoomLensTag) {
            this.zoomLensTag = zoomLensTag;
        }

        @Override
        public String toString() {
            return "ZoomChoice" + "{" + "zoomValue=" + zoomValue + ", zoomLensTag='" + zoomLensTag + '\'' + '}';
        }
    }

    /**
     * Lays out 37 evenly spaced dots from the bottom margin upward. Quick choices are drawn as big
     * dots at dot indexes that depend on state: every 7th dot in the compact preview, and a
     * position proportional to the zoom when opened or sliding.
     */
    public static class DotsRuler {
        /**
         * Gives 36 gaps, so dotsSpace is the drawable height divided by 36.
         */
        private static final int DOTS_TOTAL_COUNT = 37;
        private static final int QUICK_CHOICE_INDEX_OFFSET_IN_PREVIEW = 7;
        private static final int SMALL_DOT_INITIAL_ALPHA = 0x33;
        /**
         * Tap tolerance on the compact ruler in dot steps: a tap at dot 10 still reaches a choice
         * at dot 7 or 13.
         */
        private static final int QUICK_CHOICE_RESPONSE_AREA = 3;//点击展开的响应区间单位：个小圆点的大小
        private static final int QUICK_CHOICE_RESPONSE_AREA_OPENED = 2;
        /**
         * Lets a dot sitting within 0.1 px above the top margin still be drawn.
         */
        private static final float DOST_SPACE_EPSILON = 0.1f;
        private static final float TEXT_SIZE = CameraBaseUtil.dpToPixel(9);

        /**
         * X of the dot column, set from the right edge minus the opened right margin.
         */
        private float centerX;
        //小圆点及数字文字展开时底部边距
        private float dotsMarginBottom;
        //变倍控制条快档展开时与顶部的边距
        private float dotsMarginTop;
        //小圆点之间的间距
        private float dotsSpace;

        //小圆点的透明度
        private int smallDotAlpha;
        private Paint paintDot;
        private TextPaint paintValue;

        private List<ZoomChoice> quickChoices = new ArrayList<>(0);
        /**
         * Dot index of each quick choice for the current state. Rebuilt whenever the state or the
         * choices change.
         */
        private List<Integer> quickChoiceIndexs = new ArrayList<>(0);

        private float minValue;
        private float maxValue;
        private CameraZoomBar zoomView;

        DotsRuler(CameraZoomBar view) {
            paintDot = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintDot.setStyle(Paint.Style.STROKE);
            paintDot.setAntiAlias(true);
            paintDot.setColor(Color.WHITE);
            paintDot.setShadowLayer(2, 0, 0, -1728053248);

            paintValue = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paintValue.setColor(Color.WHITE);
            paintValue.setTextSize(TEXT_SIZE);
            paintValue.setTextAlign(Paint.Align.CENTER);
            paintValue.setShadowLayer(2, 0, 0, -1728053248);
            paintValue.setTypeface(Camera3AUtil.getNormalFont());
            paintValue.setFakeBoldText(false);
            zoomView = view;
            // The choice list is still empty here, so this starts as an empty list.
            quickChoiceIndexs = getQuickChoiceIndexs(view.state, quickChoices);
        }

        void setState(CameraZoomState state){
            quickChoiceIndexs = getQuickChoiceIndexs(state, quickChoices);
        }

        void setWidthAndHeight(float drawWidth, float drawHeight) {
            centerX = drawWidth - ConstantValue.DOTS_DRAW_RIGHT_MARGIN_OPENED;
            dotsSpace = drawHeight / (DOTS_TOTAL_COUNT - 1);//本质上为行数
        }

        public void setMinValue(float value) {
            minValue = value;
        }

        public void setMaxValue(float value) {
            maxValue = value;
        }

        /**
         * Margins move from the preview values at 0 to the opened margin at 1, and small-dot alpha
         * goes from 0 to 255. A preview margin of 130 with an opened margin of 20 gives 75 at
         * progress 0.5.
         */
        void setOpenProgress(float progress) {
            dotsMarginBottom = zoomView.previewChoicesMarginBottom -
                    (zoomView.previewChoicesMarginBottom - ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED) * progress;
            dotsMarginTop = zoomView.previewChoicesMarginTop - (zoomView.previewChoicesMarginTop
                    - ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED) * progress;
            smallDotAlpha = (int) (progress * 255.0f);
        }

        /**
         * Span ends depend on state: the preview margins in INIT and the fixed opened margin
         * otherwise.
         */
        float getTopY(CameraZoomState state) {
            if (state == CameraZoomState.INIT) {
                return zoomView.previewChoicesMarginTop;
            } else {
                return ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED;
            }
        }

        float getBottomY(CameraZoomState state) {
            float margin = state == CameraZoomState.INIT ? zoomView.previewChoicesMarginBottom :
                    ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED;
            return zoomView.getHeight() - margin;
        }

        /**
         * Filtering uses the ruler's current bounds, so setMinValue and setMaxValue must be called
         * first. A null list clears the choices.
         */
        void setQuickChoices(List<ZoomChoice> factors) {
            if (factors == null) {
                quickChoices = new ArrayList<>(0);
            } else {
                quickChoices = filterQuickChoices(factors, minValue, maxValue);
            }
            quickChoiceIndexs = getQuickChoiceIndexs(zoomView.state ,quickChoices);
        }

        /**
         * 过滤超出倍率范围及重复的变倍快捷档
         */
        static List<ZoomChoice> filterQuickChoices(List<ZoomChoice> factors, float min, float max) {
            // Bounds are inclusive, order is kept, and only the first of any near-equal values
            // survives. [0.5, 1, 1, 2, 20] with bounds 0.6 and 10 gives [1, 2].
            List<ZoomChoice> quickChoices = new ArrayList<>(factors.size());
            for (ZoomChoice value : factors) {
                float zoomRatio = value.getZoomValue();
                if (zoomRatio < min) {
                    continue;
                }
                if (zoomRatio > max) {
                    continue;
                }
                if (isZoomValueExisted(quickChoices, zoomRatio)) {
                    continue;
                }
                quickChoices.add(value);
            }
            return quickChoices;
        }
        private static boolean isZoomValueExisted(List<ZoomChoice> quickChoices, float ratio) {
            boolean isExist = false;
            for (ZoomChoice existedFactor : quickChoices) {
                if (CameraBaseUtil.floatEqual(existedFactor.getZoomValue(), ratio)) {
                    isExist = true;
                    break;
                }
            }
            return isExist;
        }

        /**
         * In INIT the indexes are i × 7, giving 0, 7, 14. Otherwise each is the zoom's distance
         * fraction times 36, truncated, so a fraction of 0.5 gives dot 18.
         */
        private List<Integer> getQuickChoiceIndexs(CameraZoomState state, List<ZoomChoice> choices){
            List<Integer> quickChoiceIndexs = new ArrayList<>(choices.size());
            if(choices.size() == 0){
                return quickChoiceIndexs;
            }
            if (state == CameraZoomState.INIT) {
                for (int i = 0, size = choices.size(); i < size; i++) {
                    quickChoiceIndexs.add(i * QUICK_CHOICE_INDEX_OFFSET_IN_PREVIEW);
                }
            } else {
                for (ZoomChoice choice : choices) {
                    quickChoiceIndexs.add((int) (Camera3AUtil.calcDistancePercent(choice.getZoomValue(), minValue, maxValue) * (DOTS_TOTAL_COUNT - 1)));
                }
            }

            return quickChoiceIndexs;
        }

        ZoomChoice getQuickChoice(int index) {
            // An index past the end returns the last choice.
            if (index < quickChoices.size()) {
                return quickChoices.get(index);
            }
            return quickChoices.get(quickChoices.size() - 1);
        }

        int getQuickChoiceSize() {
            return quickChoices.size();
        }

        /**
         * 获取当前变焦所处的索引
         *
         * @param currentZoom 当前变焦值
         * @return 对应坐标系第N个倍率值的索引
         */
        public int getQuickChoiceIndex(float currentZoom) {
            return getQuickChoiceIndex(currentZoom, quickChoices);
        }

        /**
         * Returns the last choice whose value is at or below the zoom, with a 1e-5 tolerance, or 0
         * when the zoom is below all of them, and expects ascending values. For [1, 2, 5]: 4.99
         * gives 1 and 5 gives 2.
         */
        public int getQuickChoiceIndex(float currentZoom, List<ZoomChoice> quickChoices) {
            int size = quickChoices.size();
            int index = 0;
            for (int i = 0; i < size; ++i) {
                float ratio = quickChoices.get(i).getZoomValue();
                if (currentZoom > ratio - 0.00001) {
                   index = i;
                } else {
                    break;
                }
            }
            return index;
        }

        /**
         * In the opened layout the position comes from the choice's zoom value. In the compact
         * layout it comes from the choice's dot index, falling back to dot 0 for an index past the
         * list.
         */
        public float getQuickChoicePosition(int quickChoiceIndex, boolean isOpenState) {
            if (isOpenState) {
                ZoomChoice targetChoice = getQuickChoice(quickChoiceIndex);
                if(targetChoice != null){
                    return getOpenedPosition(targetChoice.getZoomValue());
                }
            }
            List<Integer> choiceIndexs = getQuickChoiceIndexs(isOpenState ? CameraZoomState.OPEN : CameraZoomState.INIT,
                    quickChoices);
            int choiceIndex = quickChoiceIndex < choiceIndexs.size() ? choiceIndexs.get(quickChoiceIndex) : 0;
            return getDotPositionY(choiceIndex, isOpenState);
        }

        /**
         * With a height of 400, a margin of 20 and a fraction of 0.25, the body is 360 and the
         * position is 400 - 20 - 90 = 290.
         */
        float getOpenedPosition(float zoomValue) {
            float percent = Camera3AUtil.calcDistancePercent(zoomValue, minValue, maxValue);
            float bodyHeight = zoomView.getHeight() - 2 * ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED;
            return zoomView.getHeight() - ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED - bodyHeight * percent;
        }

        /**
         * Counts dots upward from the bottom margin of the requested layout: a height of 400, a
         * preview margin of 130, index 7 and a spacing of 10 give 200.
         */
        float getDotPositionY(int totalIndex, boolean isOpenState) {
            return BigDecimal.valueOf(zoomView.getHeight() - (isOpenState ? ConstantValue.DOTS_DRAW_TOP_MARGIN_OPENED : zoomView.previewChoicesMarginBottom))
                    .subtract(BigDecimal.valueOf(totalIndex).multiply(BigDecimal.valueOf(dotsSpace))).floatValue();
        }

        public List<ZoomChoice> getQuickChoices() {
            return quickChoices;
        }

        /**
         * Uses the animated bottom margin, so it matches what is drawn. The tapped dot is
         * truncated toward the bottom, and the first choice within the tolerance wins. With a
         * height of 400, a margin of 130, Y 205 and a spacing of 10: (400 - 130 - 205) / 10 = 6.5,
         * truncated to 6, which is within 3 of dot 7, so that choice is returned.
         */
        int getQuickChoiceIndexByPosition(float positionY, boolean isOpenState) {
            int towardIndex = (int) ((zoomView.getHeight() - dotsMarginBottom - positionY) / dotsSpace);
            int quickChoiceNum = quickChoiceIndexs.size();
            for (int choiceIndex = 0; choiceIndex < quickChoiceNum; ++choiceIndex) {
                int targetIndex = quickChoiceIndexs.get(choiceIndex);
                int diff = Math.abs(targetIndex - towardIndex);
                if (diff <= (isOpenState ? QUICK_CHOICE_RESPONSE_AREA_OPENED : QUICK_CHOICE_RESPONSE_AREA)) {
                    return choiceIndex;
                }
            }
            return -1;
        }

        public void draw(Canvas canvas) {
            // Dots are placed from the current animated bottom margin, so they move during open
            // and return animations. The thumb is drawn after them and covers them.
            for (int index = 0; index < DOTS_TOTAL_COUNT; ++index) {
                float positionY = BigDecimal.valueOf(zoomView.getHeight()).subtract(BigDecimal.valueOf(dotsMarginBottom))
                        .subtract(BigDecimal.valueOf(index).multiply(BigDecimal.valueOf(dotsSpace))).floatValue();
                drawScaleLine(canvas, index, positionY, quickChoiceIndexs);
            }
            zoomView.thumb.drawThumb(canvas, centerX);
        }

        /**
         * Dots under the thumb or above the top margin are skipped, and quick-choice dots are
         * drawn big at full alpha. Others depend on the last quick-choice dot: in INIT only dots
         * below it are drawn, faintly; in OPEN dots below it are solid and the rest fade with
         * progress; in SLIDE all are solid.
         */
        void drawScaleLine(Canvas canvas, int index, float positionY, List<Integer> quickChoiceIndexs) {
            if (zoomView.isInThumb(positionY) || positionY < dotsMarginTop - DOST_SPACE_EPSILON) {
                return;
            }
            if (quickChoiceIndexs.contains(index)) {
                drawScaleLine(canvas, ConstantValue.RULER_BIG_DOT_RADIUS, 255, positionY);
                return;
            }
            int lastIndex;
            if (quickChoiceIndexs.size() <= 1) {
                lastIndex = 0;
            } else {
                lastIndex = quickChoiceIndexs.get(quickChoiceIndexs.size() - 1);
            }
            switch (zoomView.state) {
                case INIT:
                    if (index < lastIndex) {
                        drawScaleLine(canvas, ConstantValue.RULER_SMALL_DOT_RADIUS, SMALL_DOT_INITIAL_ALPHA, positionY);
                    }
                    break;
                case OPEN:
                    if (index >= lastIndex) {
                        drawScaleLine(canvas, ConstantValue.RULER_SMALL_DOT_RADIUS, smallDotAlpha, positionY);
                    } else {
                        drawScaleLine(canvas, ConstantValue.RULER_SMALL_DOT_RADIUS, 255, positionY);
                    }
                    break;
                case SLIDE:
                    drawScaleLine(canvas, ConstantValue.RULER_SMALL_DOT_RADIUS, 255, positionY);
                    break;
                default:
            }
        }


        private void drawScaleLine(Canvas canvas, float radius, int alpha, float positionY) {
            paintDot.setStrokeWidth(1);
            paintDot.setAlpha(alpha);
            paintDot.setStyle(Paint.Style.FILL);
            // Only fully opaque dots get a shadow, so faded dots don't show a dark halo.
            if (alpha == 255) {
                paintDot.setShadowLayer(2, 0, 0, -1728053248);
            } else {
                paintDot.setShadowLayer(2, 0, 0, 0);
            }
            canvas.drawCircle(centerX, positionY, radius, paintDot);
        }

        /**
         * Spacing between compact quick-choice marks: 7 dot gaps, so 70 px for a spacing of 10.
         */
        float getEachQuickChoiceDistance() {
            return BigDecimal.valueOf(dotsSpace)
                    .multiply(BigDecimal.valueOf(QUICK_CHOICE_INDEX_OFFSET_IN_PREVIEW)).floatValue();
        }
    }

    static class VirtualView {
        private final Rect rect;
        private boolean isSelected = false;
        private final float zoomRatio;
        VirtualView(Rect bounds, float value) {
            rect = bounds;
            zoomRatio = value;
        }
    }

}
