/*
 * Shows the live preview of a camera opened through AndroidCamera2Handler. It sizes and transforms
 * a TextureView for a portrait screen, and once the surface exists it hands the shared
 * AndroidCamera2Manager to the focus controller, and for the back camera also to the flash and
 * zoom controllers. One-finger touches go to focus and two-finger touches go to zoom; with touch
 * exploration on, hover events are rewritten into touch events and routed the same way. When the
 * activity leaves the foreground by back, home, recent apps or multi-window, a delayed check in
 * onSaveInstanceState starts FloatingVideoService. onRestart and entering multi-window stop that
 * service, and onDestroy closes the camera.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller.CameraFlashController;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller.CameraFocusController;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller.CameraZoomController;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraParam;

import java.util.Timer;
import java.util.TimerTask;

public class CameraPreviewActivity extends BaseCameraPreviewActivity
    implements View.OnHoverListener, View.OnTouchListener {
    private static final String TAG = CameraPreviewActivity.class.getSimpleName();

    /**
     * Five icons share the flash row, so there are four gaps between them; changIconGap divides
     * the spare width by this gap count.
     */
    private static final int DEFAULT_ICON_COUNT = 5;

    private static final int DEFAULT_ICON_GAP_COUNT = 4;

    /**
     * Icon width in dp, converted to pixels by dip2px.
     */
    private static final int DEFAULT_ICON_WIDTH = 24;

    /**
     * Delay in milliseconds before the timer task in onSaveInstanceState reads the flags set by
     * onKeyDown and SystemEventBroadCastReceiver.
     */
    private static final int ACTIVITY_DELAY_TIME = 200;

    private static final String BROADCAST_CATION_VISUAL = "com.huawei.motion.change.noification";

    /**
     * Permission a sender must hold for broadcasts delivered through the first filter in
     * registerReceiver.
     */
    private static final String BROADCAST_VISUAL_PERMISSION =
            "com.huawei.android.launcher.permission.HW_MOTION";
    private static final String CAMERA_ID = "cameraId";

    /**
     * Added before truncation so that dip2px rounds to the nearest pixel instead of always down.
     */
    private static final float CONVERT_UNIT = 0.5f;
    private SystemEventBroadCastReceiver mReceiver;

    /**
     * Cleared in onDestroy; the delayed timer task checks it so no service is started for a
     * destroyed activity.
     */
    private boolean isAlive = true;

    private TextureView mTextureView;

    private AndroidCamera2Manager mCameraManager;

    private CameraFocusController mFocusController;

    private CameraZoomController mZoomController;

    private CameraFlashController mFlashController;

    /**
     * True only when the camera manager reports the back camera; the flash and zoom controllers
     * exist only then.
     */
    private boolean isShowFlashAndZoom = false;

    /**
     * Set by onKeyDown on back and reset by the timer task in onSaveInstanceState once it has
     * started the service for it.
     */
    private boolean isClickBackBtn = false;

    /**
     * Defaults used when the intent has no WIDTH or HEIGHT extra; configureTransform treats them
     * as the landscape buffer size and swaps them for the portrait view.
     */
    private int mPreviewWidth = 1920;
    private int mPreviewHeight = 1080;

    /**
     * Taken from the intent extra and passed to closeCamera in onDestroy; onRestart reopens using
     * the handler's CameraParam id instead.
     */
    private String mCameraId;

    /**
     * Stays null if the system service is not an AccessibilityManager, which makes
     * isTouchExplorationEnabled return false.
     */
    private AccessibilityManager mAccessibilityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HwLog.d(TAG, " CameraPreviewActivity onCreate");
        super.onCreate(savedInstanceState);

        // 相机已经关闭时不进行任何操作
        if (!AndroidCamera2Handler.getInstance().isCameraUsingBySource()) {
            // In that case no view, controller or receiver is set up, so onDestroy finds mReceiver
            // and mCameraManager null and skips them.
            DeviceFoldHelper.removeActivityTask(this);
            return;
        }

        if (getIntent() != null) {
            mPreviewWidth =
                    getIntent().getIntExtra("WIDTH", 1920);
            mPreviewHeight =
                    getIntent().getIntExtra("HEIGHT", 1080);

            mCameraId = getIntent().getStringExtra(CAMERA_ID);
        }

        // Portrait is fixed; resetTextureViewSize and configureTransform both assume a portrait
        // screen showing landscape preview dimensions.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.camera2_preview_layout);
        mTextureView = findViewById(R.id.texture);
        mTextureView.setSurfaceTextureListener(mTextureListener);
        mTextureView.setOnTouchListener(this);
        mTextureView.setOnHoverListener(this);
        mTextureView.setKeepScreenOn(true);
        resetTextureViewSize(mPreviewWidth, mPreviewHeight); // 根据预览宽高初始化预览窗口

        AndroidCamera2Handler.getInstance().setPreviewActivity(this);

        if (CameraHandler.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)
                instanceof AccessibilityManager) {
            mAccessibilityManager = (AccessibilityManager) (CameraHandler.getContext()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE));
        }

        mCameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (mCameraManager != null && mCameraManager.isBackCamera()) {
            isShowFlashAndZoom = true;
        }

        if (isShowFlashAndZoom) {
            mFlashController = new CameraFlashController(this);
            mZoomController = new CameraZoomController(this);
        }

        // Focus works for either camera, so this controller is always created.
        mFocusController = new CameraFocusController(this);

        registerReceiver();
        // Must run after setContentView because it looks up the flash row views.
        changIconGap();
        if (mCameraManager != null) {
            // Content description for screen readers, chosen by which camera is in use.
            mTextureView.setContentDescription(
                    CameraHandler.getContext()
                            .getString(mCameraManager.isBackCamera() ? R.string.accessibility_back_preview
                                    : R.string.accessibility_front_preview));
        }
    }

    /**
     * Registers the receiver with two filters. The first is limited to senders holding
     * BROADCAST_VISUAL_PERMISSION; the second accepts ACTION_CLOSE_SYSTEM_DIALOGS without that
     * permission.
     */
    private void registerReceiver() {
        mReceiver = new SystemEventBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(BROADCAST_CATION_VISUAL);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mReceiver, filter, BROADCAST_VISUAL_PERMISSION, null);

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        registerReceiver(mReceiver, actionFilter);
    }

    /**
     * Spreads the flash icons: after the first layout of flash_content, the width the five icons
     * leave free is split into four equal gaps and set as end margin on the flash_always_on icon.
     * For example, a 1080 px row with 24 dp icons at density 3.0 (72 px each) leaves 1080 - 360 =
     * 720 px, or 180 px per gap.
     */
    private void changIconGap() {
        View flashIcon = findViewById(R.id.flash_always_on);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout flash_content = findViewById(R.id.flash_content);
        flash_content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed on the first callback, so the margin is computed once from the first
                // measured width.
                flash_content.removeOnLayoutChangeListener(this);
                int flashContentWidth = flash_content.getWidth();
                int iconContentWidth = DEFAULT_ICON_COUNT * dip2px(CameraPreviewActivity.this,DEFAULT_ICON_WIDTH);
                int iconGap = (flashContentWidth - iconContentWidth)/DEFAULT_ICON_GAP_COUNT;
                layoutParams.setMarginEnd(iconGap);
                flashIcon.setLayoutParams(layoutParams);
            }
        });

    }

    /**
     * Converts dp to pixels using the display density, rounded via CONVERT_UNIT: 24 dp at density
     * 3.0 gives 72.5, truncated to 72.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + CameraPreviewActivity.CONVERT_UNIT);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Leaving multi-window does nothing here; only entering it stops a running floating
        // window.
        if (isInMultiWindowMode) {
            if (FloatingVideoService.isStarted()) {
                stopService(new Intent(CameraPreviewActivity.this, FloatingVideoService.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        HwLog.d(TAG, " CameraPreviewActivity onDestroy");
        super.onDestroy();
        // Any pending onSaveInstanceState timer task reads this before starting the service.
        isAlive = false;

        if (FloatingVideoService.isStarted()) {
            Intent intent = new Intent(CameraPreviewActivity.this, FloatingVideoService.class);
            stopService(intent);
        }

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        // 页面退出时关闭相机
        if (mCameraManager != null) {
            // mCameraId comes from the intent extra and is null when that extra was absent.
            mCameraManager.closeCamera(mCameraId);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reopens the camera with the parameters the handler last opened, drawing into this
        // TextureView, then stops any floating window.
        CameraParam cameraParam = AndroidCamera2Handler.getInstance().getOpenCameraParam();
        if (mCameraManager == null || cameraParam == null) {
            HwLog.e(TAG, "Camera2Manager or cameraParam is null, return.");
            return;
        }

        mCameraManager.openCamera(cameraParam.getId(), true, mTextureView);

        if (FloatingVideoService.isStarted()) {
            stopService(new Intent(CameraPreviewActivity.this, FloatingVideoService.class));
        }
    }

    @Override
    public void onPause() {
        HwLog.d(TAG, " CameraPreviewActivity onPause");
        super.onPause();
    }

    @Override
    protected void onStart() {
        HwLog.d(TAG, " CameraPreviewActivity onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        HwLog.d(TAG, " CameraPreviewActivity onStop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        HwLog.d(TAG, " CameraPreviewActivity onResume");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        HwLog.d(TAG, " CameraPreviewActivity onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // A new Timer is created per call, and the task cancels it first so the timer thread ends
        // after this single run. The task runs on that timer thread, not the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            final Context context = getApplicationContext();

            @Override
            public void run() {
                timer.cancel();
                if (isAlive) {
                    if (!FloatingVideoService.isStarted()) {
                        // Reasons are checked in a fixed order, and the service is started for the
                        // first match only, resetting that reason's flag. Multi-window counts even
                        // without a flag. Nothing happens if the service is already running.
                        if (SystemEventBroadCastReceiver.isReturnHome() || isInMultiWindowMode()) {
                            startService(
                                    new Intent(context, FloatingVideoService.class));
                            SystemEventBroadCastReceiver.setReturnHome(false);
                        } else if (SystemEventBroadCastReceiver.isHomeClicked()
                                && !isInMultiWindowMode()) {
                            startService(
                                    new Intent(context, FloatingVideoService.class));
                            SystemEventBroadCastReceiver.setHomeClicked(false);
                        } else if (SystemEventBroadCastReceiver.isRecentAppClicked()) {
                            startService(
                                    new Intent(context, FloatingVideoService.class));
                            SystemEventBroadCastReceiver.setRecentAppClicked(false);
                        } else if (isClickBackBtn) {
                            startService(
                                    new Intent(context, FloatingVideoService.class));
                            isClickBackBtn = false;
                        } else {
                            HwLog.e(TAG, "onSaveInstanceState timerTask not execute!");
                        }
                    }
                }
            }
        }, ACTIVITY_DELAY_TIME);
    }

    /**
     * Uses the full screen width and a height scaled by width/height; on a 1080 px wide screen
     * with a 1920x1080 preview this gives 1080 x 1920. A zero height produces a zero-height view
     * rather than a division by zero. The method returns early if CameraHandler has no context.
     */
    public void resetTextureViewSize(int width, int height) {
        Context context = CameraHandler.getContext();
        if (context == null) {
            HwLog.e(TAG, "Camera handler has not init or context is null");
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int textureViewWidth = dm.widthPixels;
        int textureViewHeight = 0;
        if (height != 0) {
            textureViewHeight = (dm.widthPixels * width) / height;
        }

        RelativeLayout.LayoutParams param =
                new RelativeLayout.LayoutParams(textureViewWidth, textureViewHeight);
        mTextureView.setLayoutParams(param);
    }

    /**
     * Centres a buffer rect of preview height by width (swapped for portrait) on the view and maps
     * the view onto it. It then scales by the larger of the two ratios, so the preview covers the
     * view. For a 1080x1920 view and a 1920x1080 preview both rects match and the scale is
     * max(1920/1920, 1080/1080) = 1, giving an identity matrix.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (null == mTextureView) {
            return;
        }
        Matrix matrix = new Matrix();

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, mPreviewHeight, mPreviewWidth);

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        bufferRect.offset(centerX - bufferRect.centerX(),
                centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

        float scale = Math
                .max(
                        (float) viewHeight / mPreviewWidth,
                        (float) viewWidth / mPreviewHeight);
        matrix.postScale(scale, scale, centerX, centerY);
        matrix.postRotate(0, centerX, centerY);

        mTextureView.setTransform(matrix);
    }

    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            HwLog.e(TAG, "onSurfaceTextureAvailable: width = " + width + ", height = " + height);

            configureTransform(width, height);
            // The camera manager is started only once the surface exists; the controllers then
            // receive the shared mCameraManager and the view size.
            AndroidCamera2Handler.getInstance().startCameraManager(true);

            if (mFlashController != null) {
                mFlashController.setCameraManager(mCameraManager);
            }

            if (mZoomController != null) {
                mZoomController.setCameraManager(mCameraManager);
                mZoomController.initZoomController(width, height);
            }

            if (mFocusController != null) {
                mFocusController.setCameraManager(mCameraManager);
                mFocusController.initFocusArea(width, height);

                // Offsets the focus box by the view's left and top so its coordinates line up with
                // the texture view inside the parent layout.
                CameraFocusBox box = mFocusController.getFocusView();
                if (box != null) {
                    box.setTranslationX(mTextureView.getLeft());
                    box.setTranslationY(mTextureView.getTop());
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Only the transform is recomputed; the controllers keep the sizes given in
            // onSurfaceTextureAvailable.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // A front camera has no flash or zoom controller, so only the controllers that exist
            // are cleared.
            // 解除各控制器对 camera2Manager 的引用
            if (mFlashController != null) {
                mFlashController.setCameraManager(null);
            }
            if (mFocusController != null) {
                mFocusController.setCameraManager(null);
            }
            if (mZoomController != null) {
                mZoomController.setCameraManager(null);
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return mTextureView.getSurfaceTexture();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Routing works as follows. More than two pointers are ignored unless the action is a
        // cancel. One pointer drives tap focus. Two pointers, or a cancel with more, drive pinch
        // zoom, which exists only for the back camera. Any routed event returns true, even when
        // its controller is null.
        int pointerCount = event.getPointerCount();
        int actionMasked = event.getActionMasked();

        if ((pointerCount > 2) && actionMasked != MotionEvent.ACTION_CANCEL) {
            return false;
        } else if (pointerCount < 2) {
            if (mFocusController != null) {
                mFocusController.doTouchFocusEvent(event);
            }
        } else {
            if (isShowFlashAndZoom) {
                if (mZoomController != null) {
                    mZoomController.doTouchZoomEvent(event);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        if (v == null || event == null || !isTouchExplorationEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                // Hover actions are rewritten in place so the controllers see a normal down, move,
                // up sequence; other actions pass through unchanged.
                event.setAction(MotionEvent.ACTION_DOWN);
                v.requestFocus();
                break;

            case MotionEvent.ACTION_HOVER_MOVE:
                event.setAction(MotionEvent.ACTION_MOVE);
                break;

            case MotionEvent.ACTION_HOVER_EXIT:
                event.setAction(MotionEvent.ACTION_UP);
                break;

            default:
                break;
        }

        // The rewritten event goes through the same pointer routing as real touches.
        onTouch(v, event);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        /// back键将activity退到后台以便进入浮窗
        moveTaskToBack(true);
    }

    /**
     * 响应按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /// back键将activity退到后台以便进入浮窗
            moveTaskToBack(true);
            // The onSaveInstanceState timer task reads this flag to start the floating window
            // after back.
            isClickBackBtn = true;
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            // 浮窗已经处于打开状态或者手机处于分屏状态时，不进行任何操作
            if (!FloatingVideoService.isStarted() && !isInMultiWindowMode()) {
                startService(new Intent(this, FloatingVideoService.class));
            }
            // After the service check, the home key is still passed on to the superclass.
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public CameraZoomController getZoomController() {
        // Null for the front camera, because zoom and flash controllers are created only for the
        // back camera.
        return mZoomController;
    }

    @Override
    public CameraFlashController getFlashController() {
        return mFlashController;
    }

    private boolean isTouchExplorationEnabled() {
        // False when no AccessibilityManager was obtained, which makes onHover ignore all hover
        // events.
        return (mAccessibilityManager != null) && mAccessibilityManager.isTouchExplorationEnabled();
    }
}
