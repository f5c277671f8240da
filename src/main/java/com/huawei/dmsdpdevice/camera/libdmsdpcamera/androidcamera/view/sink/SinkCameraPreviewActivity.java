/*
 * Shows a remote camera preview full-screen on a TextureView and sends the user to a floating
 * preview service when the screen is left. Frame width and height come from the launching intent,
 * or later from startResetTextureView. resetTextureViewSize turns them into a view size, and
 * configureTransform maps the camera buffer onto that view once the surface exists. The surface
 * callback starts the camera manager through the shared AndroidCamera2Handler singleton, which
 * also holds this activity. On destroy, releasePreview runs once and decides from the manager's
 * state and the finish and redirect flags whether to close the camera. Foldable and three-fold
 * display modes change the requested orientation, the front-camera mirroring and the close button
 * position.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.SinkCameraStateMachine;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.BaseCameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.LockScreenNotification;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.SystemEventBroadCastReceiver;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.ProductShapeUtils;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraParam;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkCameraState;

import java.math.BigDecimal;
import java.util.List;

public class SinkCameraPreviewActivity extends BaseCameraPreviewActivity {
    private static final String TAG = SinkCameraPreviewActivity.class.getSimpleName();

    /**
     * Sent by startResetTextureView when a non-reopening call follows a reopening one; the handler
     * then restores the view from the stored frame size.
     */
    private static final int RESET_SURFACE_VIEW_MSG = 2;

    /**
     * Sent when the session starts reopening; the handler resizes the view with a zero frame,
     * which leaves it with no height.
     */
    private static final int HIDE_SURFACE_VIEW_MSG = 1;

    /**
     * Tab bar height in dp, converted with dipToPx in adaptActivityMargin.
     */
    private static final int TAB_BAR_LAYOUT_HEIGHT = 48;

    private static final int STACK_TOP = 0;

    /**
     * Added before the int cast in dipToPx so positive results round to the nearest pixel instead
     * of truncating.
     */
    private static final float DP_PX_SCALE = 0.5f;

    /**
     * Delay in milliseconds between onSaveInstanceState and the check that may start the floating
     * window.
     */
    private static final int ACTIVITY_DELAY_TIME = 200;

    private static final int TASK_MAX_NUM = 1;

    private static final int DEFAULT_STATUS_BAR_HEIGHT = 48;

    /**
     * Expected text of the field at HW_FOLD_DISP_DOUBLE_DISPLAY_POS in the fold display property;
     * getIsGrlProduct compares against it.
     */
    private static final String HW_FOLD_DISP_3_FLIP_VALUE = "300";

    private static final int HW_GRL_DISPLAY_MODE_F = 2;

    private static final int HW_GRL_DISPLAY_MODE_M = 1;

    /**
     * The only display mode that requests landscape; all other modes of that product request
     * portrait.
     */
    private static final int HW_GRL_DISPLAY_MODE_G = 7;

    /**
     * Horizontal scale that flips the front preview left to right in handleFoldScreenFrontCamera.
     */
    private static final float MIRROR_PARAM = -1f;

    private static final float NORMAL_PARAM = 1f;

    /**
     * Number of comma-separated fields the fold display property must have before field 8 is read,
     * so indexing past the end cannot happen.
     */
    private static final int HW_FOLD_DISP_SIZE = 9;

    private static final String BROADCAST_CATION_VISUAL = "com.huawei.motion.change.noification";

    private static final String BROADCAST_VISUAL_PERMISSION = "com.huawei.android.launcher.permission.HW_MOTION";

    private static final String CAMERA_ID = "cameraId";

    private static final float RATIO_16_TO_9 = 16.0f / 9;

    private static final float RATIO_4_TO_3 = 4.0f / 3;

    private static final int HW_FOLD_DISP_DOUBLE_DISPLAY_POS = 8;

    private TextureView textureView;

    private OrientationEventListener orientationEventListener;

    private SystemEventBroadCastReceiver systemEventReceiver;

    private LinearLayout tabBar;

    private RelativeLayout closeButtonLayout;

    private RelativeLayout blankSpace;

    private TimerTextView timeTextView;

    /**
     * Frame size of the camera stream, defaulting to 1920 by 1080. It is read by
     * configureTransform as the buffer size and by the message handler when the view is restored.
     */
    private int previewWidth = 1920;

    private int previewHeight = 1080;

    /**
     * Last floating window position from the intent, passed on unchanged to the floating preview
     * service.
     */
    private int floatingPositionX;

    private int floatingPositionY;

    /**
     * Cleared by releasePreview so its body runs at most once, and checked by the delayed floating
     * task so nothing starts after release.
     */
    private boolean isAliveFlag = true;

    /**
     * Set when Back sends the task behind; the delayed floating task consumes it and still opens
     * the floating window.
     */
    private boolean isClickBackBtn = false;

    private String cameraId;

    /**
     * Top margin given to the texture view by adaptActivityMargin; reLayoutCloseButtonHeight
     * measures its offsets from it.
     */
    private int topBarHeight;

    /**
     * When true and the camera is opened, releasePreview leaves the camera open.
     */
    private boolean isFinishCalled;

    private boolean isGrlProduct;

    /**
     * Display mode and orientation last applied, kept only for the three-fold product so
     * updateGrlDisplay can detect a change.
     */
    private int displayMode;

    private int requestedOrientation;

    /**
     * Marks that the view was hidden for a session reopen, so the next non-reopening call restores
     * it once.
     */
    private boolean isSessionReopening;

    /**
     * Static, so it is shared by every instance; onStart clears it and releasePreview reads it
     * before resetting the camera state.
     */
    private static boolean isFloatRedirect;

    private SinkCameraLayout sinkCameraLayout;

    /**
     * Bound to the main looper, so layout changes requested from startResetTextureView and the
     * delayed floating task run on the UI thread.
     */
    private ActivityMsgHandler mMsgHandler = new ActivityMsgHandler(Looper.getMainLooper());

    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            HwLog.i(TAG, "onSurfaceTextureAvailable: width = " + width + ", height = " + height);
            // The camera manager is started only once a surface exists to render into; the
            // transform is then fitted to the surface size reported here.
            AndroidCamera2Handler.getInstance().startCameraManager(true);
            configureTransform(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself once it is
            // destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * The parameters are the view size and shadow the frame-size fields, which are reached through
     * this. The buffer rectangle uses the frame size transposed and is centered on the view; the
     * view is mapped onto it, then scaled uniformly by the larger ratio. Example: a 1080x1920 view
     * with a 1920x1080 frame gives a buffer of 1080x1920, an identity mapping and a scale of
     * max(1920/1920, 1080/1080) = 1.
     */
    private void configureTransform(int previewWidth, int previewHeight) {
        if (textureView == null) {
            return;
        }
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, previewWidth, previewHeight);
        RectF bufferRect = new RectF(0, 0, this.previewHeight, this.previewWidth);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

        float scale = Math.max(
            (float) previewHeight / this.previewWidth,
            (float) previewWidth / this.previewHeight);

        matrix.postScale(scale, scale, centerX, centerY);
        // Rotation by zero degrees leaves the matrix unchanged.
        matrix.postRotate(0, centerX, centerY);
        textureView.setTransform(matrix);
    }

    /**
     * Applies only on devices with a notch: it lets the content extend into the cutout area on the
     * short edges, with a full-screen window and a translucent status bar.
     */
    private void setNotchInScreen() {
        if (DeviceFoldHelper.hasNotch()) {
            HwLog.i(TAG, "has notch in screen, content expansion to the notch area");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        // Throws if called before onCreate has found the texture view, or after onCreate returned
        // early.
        return textureView.getSurfaceTexture();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HwLog.d(TAG, " CameraPreviewActivity onCreate");
        super.onCreate(savedInstanceState);
        // The lock screen notification is cancelled on every creation, including the early-return
        // path below.
        LockScreenNotification.getInstance().cancelNotification();
        int styleId = this.getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
        if (styleId > 0) {
            this.getApplicationContext().setTheme(styleId);
        }
        // When the source is no longer using the camera, the task is removed and no views,
        // receiver or listener are set up, so later callbacks must cope with those fields being
        // null.
        if (!AndroidCamera2Handler.getInstance().isCameraUsingBySource()) {
            DeviceFoldHelper.removeActivityTask(this);
            return;
        }
        if (getIntent() != null) {
            previewWidth = getIntent().getIntExtra("WIDTH", 1920);
            previewHeight = getIntent().getIntExtra("HEIGHT", 1080);
            floatingPositionX = getIntent().getIntExtra("xvalue", 0);
            floatingPositionY = getIntent().getIntExtra("yvalue", 0);
            cameraId = getIntent().getStringExtra(CAMERA_ID);
        }
        // Orientation and window features are set before setContentView; Android throws if
        // requestWindowFeature comes after content has been added.
        configRequestedOrientation();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setNotchInScreen();
        setContentView(R.layout.sink_camera2_preview_layout);
        sinkCameraLayout = findViewById(R.id.camera_preview_layout);
        tabBar = findViewById(R.id.tab_bar);
        // Draws the tab bar above the texture view, which shares its parent layout.
        tabBar.bringToFront();
        closeButtonLayout = findViewById(R.id.close_button_layout);
        timeTextView = findViewById(R.id.sink_timer_text_view);
        timeTextView.start();
        textureView = findViewById(R.id.sink_texture);
        textureView.setSurfaceTextureListener(textureListener);
        textureView.setKeepScreenOn(true);
        blankSpace = findViewById(R.id.blank_space);
        // Runs before adaptActivityMargin, while topBarHeight is still 0; the final
        // reLayoutCloseButtonHeight call repeats the close button layout with the real top margin.
        resetTextureViewSize(previewWidth, previewHeight);
        AndroidCamera2Handler.getInstance().setPreviewActivity(this);
        isFinishCalled = false;

        AndroidCamera2Manager camera2Manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        registerReceiver();

        if (camera2Manager != null) {
            textureView.setContentDescription(CameraHandler.getContext().getString(camera2Manager.isBackCamera()
                ? R.string.accessibility_back_preview : R.string.accessibility_front_preview));
        }

        enableOrientationListener();
        adaptActivityMargin(this, tabBar);
        handleFoldScreenFrontCamera();

        setNavigationBarStatusBarTranslucent();
        reLayoutCloseButtonHeight();
    }

    /**
     * Each sensor reading goes to the preview layout; the listener is enabled only when the device
     * can report orientation, and releasePreview disables it.
     */
    private void enableOrientationListener() {
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (sinkCameraLayout != null) {
                    sinkCameraLayout.onOrientationChanged(orientation);
                }
            }
        };
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs first so the new display mode is stored before resetTextureViewSize lays out the
        // close button from it.
        updateGrlDisplay();

        resetTextureViewSize(previewWidth, previewHeight);
        if (sinkCameraLayout != null) {
            sinkCameraLayout.postInvalidate();
        }
        handleFoldScreenFrontCamera();
    }

    /**
     * The view takes the full screen width and a height of width times frameWidth over
     * frameHeight, capped at screen height minus the tab bar. When capped, the width shrinks to
     * keep the ratio and the tab bar gets equal side margins. Example: a 1080x2000 screen with a
     * 100 px tab bar caps at 1900; a 1920x1080 frame wants 1920, so it becomes 1900 high and
     * 1080*1900/1920 = 1068 wide, with a 6 px margin each side.
     */
    private void resetTextureViewSize(int frameWidth, int frameHeight) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int marginPixel = 0;
        int tabBarHeight = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
        int maxHeight = metrics.heightPixels - tabBarHeight;
        int textureViewWidth = metrics.widthPixels;
        // a zero frame size hides the preview by giving it no height
        int textureViewHeight = 0;

        if (frameHeight != 0 && frameWidth != 0) {
            int height = metrics.widthPixels * frameWidth / frameHeight;
            if (height > maxHeight) {
                height = maxHeight;
                textureViewWidth = frameHeight * maxHeight / frameWidth;
                marginPixel = (metrics.widthPixels - textureViewWidth) / 2;
            }
            textureViewHeight = height;

            // Tab bar margins are changed only for a non-zero frame, so hiding the view leaves the
            // previous margins in place.
            ViewGroup.LayoutParams params = tabBar.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams temLayoutParams = (RelativeLayout.LayoutParams) params;
                temLayoutParams.setMarginStart(marginPixel);
                temLayoutParams.setMarginEnd(marginPixel);
            }
        }

        ViewGroup.LayoutParams layoutparams = textureView.getLayoutParams();
        if (layoutparams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams temLayoutParams = (RelativeLayout.LayoutParams) layoutparams;
            temLayoutParams.width = textureViewWidth;
            temLayoutParams.height = textureViewHeight;
        }
        textureView.setLayoutParams(layoutparams);

        reLayoutCloseButtonHeight();
    }

    /**
     * The same receiver is registered twice. The first filter only accepts broadcasts from senders
     * holding the motion permission; the second accepts close-system-dialogs broadcasts without a
     * permission. A single unregisterReceiver in releasePreview removes both.
     */
    private void registerReceiver() {
        systemEventReceiver = new SystemEventBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(BROADCAST_CATION_VISUAL);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(systemEventReceiver, intentFilter, BROADCAST_VISUAL_PERMISSION, null);
        registerReceiver(systemEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Entering multi-window mode stops a running floating preview service.
        if (isInMultiWindowMode && CameraHandler.isServiceAlive()) {
            CameraHandler.stopService(this);
        }
    }

    @Override
    protected void onDestroy() {
        HwLog.d(TAG, "onDestroy");
        // The state machine gets event 23 before teardown; releasePreview then decides whether the
        // camera closes.
        SinkCameraStateMachine.getInstance().execute(23);
        super.onDestroy();
        releasePreview();
        // The task is removed only after the preview has been released.
        DeviceFoldHelper.removeActivityTask(this);
    }

    private void releasePreview() {
        HwLog.d(TAG, "destroy alive:" + isAliveFlag + ",isFinish:" + isFinishCalled);
        if (!isAliveFlag) {
            return;
        }

        AndroidCamera2Manager camera2Manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (camera2Manager != null) {
            // The state is read once, before it may be overwritten just below, so the close
            // decision uses the state the activity was destroyed in.
            SinkCameraState currentState = camera2Manager.getCurrentState();
            HwLog.d(TAG, "destroy currentState = " + currentState);
            // An opened camera that is not moving to the floating window and not finishing gets
            // its state reset to the state machine's current camera state.
            if (currentState == SinkCameraState.OPENED && !isFloatRedirect && !isFinishCalled) {
                camera2Manager.setCurrentState(SinkCameraStateMachine.getInstance().getCameraState());
            }
            // The camera is closed unless it is still opening, or it is opened and
            // setFinishCalled(true) was called. Example: OPENED with finish not called closes;
            // OPENED with finish called stays open; OPENING never closes here.
            if (currentState != SinkCameraState.OPENED || !isFinishCalled) {
                if (currentState != SinkCameraState.OPENING) {
                    HwLog.i(TAG, "come to close camera");
                    camera2Manager.closeCamera(cameraId);
                }
            }
        }

        CameraHandler.setShowToast(true);

        if (timeTextView != null) {
            timeTextView.stop();
        }
        isAliveFlag = false;

        // The state is read again here, after closeCamera, and a stop from the recent-apps list
        // also stops the floating service.
        if (camera2Manager != null && camera2Manager.getCurrentState() == SinkCameraState.STOP_FROM_RECENT) {
            if (CameraHandler.isServiceAlive()) {
                CameraHandler.stopService(this);
            }
        }
        if (systemEventReceiver != null) {
            try {
                unregisterReceiver(systemEventReceiver);
            } catch (IllegalArgumentException e) {
                HwLog.e(TAG, "unRegisterReceiver systemEventReceiver IllegalArgumentException");
            }
        }
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }

        // Toasts are re-enabled above and shown only after the receiver and orientation listener
        // are released.
        CameraHandler.showToast();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent updates the frame size and floating position and resizes the view; cameraId
        // is kept from onCreate.
        if (intent != null) {
            previewWidth = intent.getIntExtra("WIDTH", 1920);
            previewHeight = intent.getIntExtra("HEIGHT", 1080);
            floatingPositionX = intent.getIntExtra("xvalue", 0);
            floatingPositionY = intent.getIntExtra("yvalue", 0);
            resetTextureViewSize(previewWidth, previewHeight);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HwLog.d(TAG, "onRestart");
        AndroidCamera2Manager camera2Manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        CameraParam cameraParam = AndroidCamera2Handler.getInstance().getOpenCameraParam();
        if (camera2Manager == null || cameraParam == null) {
            HwLog.e(TAG, "Camera2Manager or cameraParam is null, return.");
            return;
        }
        // Coming back from stopped, the camera is reopened with the last open parameters onto this
        // view, and any floating preview service is stopped because the full-screen preview takes
        // over.
        camera2Manager.openCamera(cameraParam.getId(), true, textureView);
        if (CameraHandler.isServiceAlive()) {
            CameraHandler.stopService(this);
        }
        CameraHandler.sendCapsuleBroadcast(0, true, false);
    }

    @Override
    public void onPause() {
        HwLog.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStart() {
        HwLog.d(TAG, "onStart");
        super.onStart();
        // Returning to the foreground cancels any pending floating redirect for the next
        // releasePreview.
        isFloatRedirect = false;
    }

    @Override
    protected void onStop() {
        HwLog.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        HwLog.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sends the whole task behind instead of finishing, so the camera
        // stays open; the flag lets the delayed task open the floating window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            isClickBackBtn = true;
            return true;
        }
        // Home starts the floating window right away, then falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            startFloatingWindow();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The task is sent to the back after the default back handling.
        moveTaskToBack(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        HwLog.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        synchronized (this) {
            // The floating-window check is delayed so that receiver flags for home, recent apps
            // and back have time to be set before the task reads them.
            mMsgHandler.postDelayed(buildStartFloatingTask(), ACTIVITY_DELAY_TIME);
        }
    }

    /**
     * Does nothing once released or while the service runs. Otherwise it consumes at most one flag
     * in the order return-home, home, recent apps, back; any of these leads to the floating
     * window. Without a flag, a screen that is on and unlocked opens the window unless this
     * activity is still the top activity, and a screen that is off or locked does not.
     */
    private Runnable buildStartFloatingTask() {
        return new Runnable() {
            @Override
            public void run() {
                boolean isScreenOn = AndroidCamera2Handler.isScreenOnAndUnlocked();
                if (!isAliveFlag || CameraHandler.isServiceAlive()) {
                    return;
                }
                boolean isToPIP = true;
                if (SystemEventBroadCastReceiver.isReturnHome()) {
                    SystemEventBroadCastReceiver.setReturnHome(false);
                } else if (SystemEventBroadCastReceiver.isHomeClicked()) {
                    SystemEventBroadCastReceiver.setHomeClicked(false);
                } else if (SystemEventBroadCastReceiver.isRecentAppClicked()) {
                    SystemEventBroadCastReceiver.setRecentAppClicked(false);
                } else if (isClickBackBtn) {
                    isClickBackBtn = false;
                } else if (isScreenOn) {
                    if (isActivityInForeground()) {
                        HwLog.e(TAG, "onSaveInstanceState timerTask not execute!");
                        isToPIP = false;
                    }
                } else {
                    isToPIP = false;
                }
                if (isToPIP) {
                    startFloatingWindow();
                }
            }
        };
    }

    protected void startFloatingWindow() {
        // A running service means the floating window already exists, so a second one is never
        // started.
        if (CameraHandler.isServiceAlive()) {
            return;
        }
        Intent floatingPreviewIntent = new Intent(this.getApplicationContext(), FloatingPreviewService.class);
        floatingPreviewIntent.putExtra("xvalue", floatingPositionX);
        floatingPreviewIntent.putExtra("yvalue", floatingPositionY);
        CameraHandler.startService(this, floatingPreviewIntent);
        Log.i(TAG, "start floating window");
    }

    /**
     * Always stores the new frame size. A reopening call hides the view; the first later
     * non-reopening call restores it with the stored size. A non-reopening call with no reopen
     * pending only stores the size, and the view is resized later by another path.
     */
    public synchronized void startResetTextureView(int frameWidth, int frameHeight, boolean isReopening) {
        previewWidth = frameWidth;
        previewHeight = frameHeight;
        if (isReopening) {
            mMsgHandler.sendEmptyMessage(HIDE_SURFACE_VIEW_MSG);
            isSessionReopening = true;
        } else {
            if (isSessionReopening) {
                mMsgHandler.sendEmptyMessage(RESET_SURFACE_VIEW_MSG);
                isSessionReopening = false;
            }
        }
    }

    /**
     * Puts the tab bar below the status bar and makes it 48 dp high. On phones the texture view
     * starts below the tab bar; otherwise it starts at the top. The chosen texture top is stored
     * in topBarHeight for the close button layout.
     */
    private void adaptActivityMargin(Activity context, View contentView) {
        HwLog.d(TAG, "adaptActivityMargin");
        if (context == null || contentView == null || textureView == null) {
            HwLog.e(TAG, "adaptActivityMargin params is null");
            return;
        }
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        ViewGroup.LayoutParams cameraParams = textureView.getLayoutParams();

        if (params instanceof RelativeLayout.LayoutParams
            && cameraParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
            RelativeLayout.LayoutParams cameraLayoutParams = (RelativeLayout.LayoutParams) cameraParams;
            layoutParams.topMargin = getStatusBarHeight(context);
            layoutParams.height = dipToPx(context, TAB_BAR_LAYOUT_HEIGHT);
            if (ProductShapeUtils.isPhone()) {
                cameraLayoutParams.topMargin = layoutParams.topMargin + layoutParams.height;
            } else {
                cameraLayoutParams.topMargin = 0;
            }

            topBarHeight = cameraLayoutParams.topMargin;
            contentView.setLayoutParams(layoutParams);
            textureView.setLayoutParams(cameraLayoutParams);
        }
    }

    /**
     * Uses the platform status bar height resource when present; otherwise 48 dp converted to
     * pixels. A null context gives 0.
     */
    private int getStatusBarHeight(Context context) {
        if (null == context) {
            return 0;
        }
        int result = DEFAULT_STATUS_BAR_HEIGHT;
        int resourceId = context.getResources()
            .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            result = dipToPx(context, result);
        }
        return result;
    }

    /**
     * Example: 48 dp at density 3 gives (int)(144 + 0.5) = 144 px.
     */
    private int dipToPx(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + DP_PX_SCALE);
    }

    private boolean isFoldingScreenFull() {
        // True only when the fold helper reports display mode 1.
        return DeviceFoldHelper.getDisplayMode() == 1;
    }

    private boolean isFoldingScreenPhone() {
        return DeviceFoldHelper.isFoldable();
    }

    /**
     * handle the special case for folding screen front camera
     */
    public void handleFoldScreenFrontCamera() {
        // Only the front camera is handled. It is mirrored when a fold device is in full mode and
        // the manager asks for mirroring; on any other fold state it is shown unmirrored. On other
        // devices the current scale is left unchanged.
        AndroidCamera2Manager camera2Manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (camera2Manager == null
            || camera2Manager.isBackCamera()) {
            return;
        }
        if (isFoldingScreenFull() && camera2Manager.isFoldDeviceNeedMirror()) {
            textureView.setScaleX(MIRROR_PARAM);
        } else if (isFoldingScreenPhone()) {
            textureView.setScaleX(NORMAL_PARAM);
        } else {
            HwLog.d(TAG, "other device type!");
        }
    }

    public boolean isActivityInForeground() {
        ActivityManager activityManager = null;
        if (getSystemService(Context.ACTIVITY_SERVICE) instanceof ActivityManager) {
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (activityManager == null) {
            HwLog.d(TAG, "activityManager is null!");
            return false;
        }
        // Only the top running task is read, and its top activity's class name is compared with
        // this class; an empty or missing list counts as background.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(TASK_MAX_NUM);
        if (runningTaskInfo != null && !runningTaskInfo.isEmpty()) {
            ComponentName componentName = runningTaskInfo.get(STACK_TOP).topActivity;
            if (componentName != null && componentName.getClassName().equals(this.getClass().getName())) {
                HwLog.d(TAG, "Activity in Foreground!");
                return true;
            } else {
                HwLog.d(TAG, "Activity in Background!");
            }
        }
        return false;
    }

    private void setNavigationBarStatusBarTranslucent() {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            // Sets the whole system UI visibility value, so it replaces the flags set in
            // setNotchInScreen; layout behind the navigation and status bars is requested here
            // together with a transparent navigation bar.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    private void reLayoutCloseButtonHeight() {
        // The display width times 4/3, truncated; for a 1080 px wide display this gives 1440.
        int deviceWidth = BigDecimal.valueOf(getWindowManager().getDefaultDisplay().getWidth())
            .multiply(BigDecimal.valueOf(RATIO_4_TO_3)).intValue();
        ViewGroup.LayoutParams blankSpaceParams = blankSpace.getLayoutParams();
        ViewGroup.LayoutParams closeLayoutParams = closeButtonLayout.getLayoutParams();
        if (blankSpaceParams instanceof RelativeLayout.LayoutParams
            && closeLayoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams blankSpaceLayoutParams = (RelativeLayout.LayoutParams) blankSpaceParams;
            RelativeLayout.LayoutParams closeLayouParams = (RelativeLayout.LayoutParams) closeLayoutParams;
            // The blank space starts below the top bar plus the 4:3 height. The close button is
            // placed below the top bar, the blank space height and a share of that height: a third
            // in the landscape three-fold mode, a half in full fold mode, and the whole otherwise.
            blankSpaceLayoutParams.topMargin = topBarHeight + deviceWidth;
            if (isGrlProduct && displayMode == HW_GRL_DISPLAY_MODE_G) {
                closeLayouParams.topMargin = topBarHeight + blankSpaceLayoutParams.height + deviceWidth / 3;
                return;
            }
            if (isFoldingScreenFull()) {
                closeLayouParams.topMargin = topBarHeight + blankSpaceLayoutParams.height + deviceWidth / 2;
            } else {
                closeLayouParams.topMargin = topBarHeight + blankSpaceLayoutParams.height + deviceWidth;
            }
        }
    }

    /**
     * Read by releasePreview so a redirect to the floating window keeps the camera state as it is;
     * onStart clears it.
     */
    public static void setFloatRedirect(boolean floatRedirect) {
        SinkCameraPreviewActivity.isFloatRedirect = floatRedirect;
    }

    /**
     * Updates the accessibility description when the camera switches between back and front.
     */
    public void setActivityTextureView(boolean isBackCamera) {
        textureView.setContentDescription(CameraHandler.getContext().getString(isBackCamera
            ? R.string.accessibility_back_preview : R.string.accessibility_front_preview));
    }

    public void setFinishCalled(boolean isFinishCalled) {
        HwLog.d(TAG, "setFinishCalled:" + isFinishCalled);
        this.isFinishCalled = isFinishCalled;
    }

    /**
     * The three-fold product requests landscape only in display mode 7 and portrait otherwise, and
     * records both values for updateGrlDisplay. Every other product is always portrait, and
     * displayMode stays 0.
     */
    private void configRequestedOrientation() {
        isGrlProduct = getIsGrlProduct();
        if (isGrlProduct) {
            displayMode = DeviceFoldHelper.getDisplayMode();
            requestedOrientation =
                displayMode == HW_GRL_DISPLAY_MODE_G ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(requestedOrientation);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The orientation is requested again only when it changes. Moving from display mode 1 to mode
     * 7 or 2 with the front camera closes and reopens the camera on this view; the log calls this
     * a reversed-preview fix. The new mode is stored at the end, so each transition triggers the
     * reopen once.
     */
    private void updateGrlDisplay() {
        if (!isGrlProduct) {
            return;
        }
        int newDisplayMode = DeviceFoldHelper.getDisplayMode();
        int newRequestedOrientation = newDisplayMode == HW_GRL_DISPLAY_MODE_G
            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (newRequestedOrientation != requestedOrientation) {
            Log.i(TAG, "updateGrlDisplay: set requestedOrientation = " + newRequestedOrientation);
            setRequestedOrientation(newRequestedOrientation);
        }
        if (displayMode == HW_GRL_DISPLAY_MODE_M
            && (newDisplayMode == HW_GRL_DISPLAY_MODE_G || newDisplayMode == HW_GRL_DISPLAY_MODE_F)) {
            AndroidCamera2Manager camera2Manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
            CameraParam cameraParam = AndroidCamera2Handler.getInstance().getOpenCameraParam();
            if (camera2Manager != null && cameraParam != null && !camera2Manager.isBackCamera()) {
                Log.i(TAG, "updateGrlDisplay: fix reversed preview");
                camera2Manager.closeCamera(cameraParam.getId());
                camera2Manager.openCamera(cameraParam.getId(), false, textureView);
            }
        }
        displayMode = newDisplayMode;
        requestedOrientation = newRequestedOrientation;
    }

    private static boolean getIsGrlProduct() {
        // The fold display property must be non-empty, split into exactly nine comma-separated
        // fields, with field 8 equal to the expected value; anything else means a different
        // product.
        String productSupportInfo = SystemPropertiesEx.get("ro.config.hw_fold_disp");
        if (productSupportInfo == null || productSupportInfo.isEmpty()) {
            return false;
        }
        String[] info = productSupportInfo.split(",");
        if (info.length != HW_FOLD_DISP_SIZE
            || !HW_FOLD_DISP_3_FLIP_VALUE.equals(info[HW_FOLD_DISP_DOUBLE_DISPLAY_POS])) {
            return false;
        }
        return true;
    }

    /**
     * An inner class, so it reads the activity's current frame size when a message is handled
     * rather than when it was sent.
     */
    class ActivityMsgHandler extends Handler {
        private static final String TAG = "ActivityMsgHandler";

        ActivityMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            HwLog.d(TAG, "handleMessage: " + msg.what);
            if (msg.what == HIDE_SURFACE_VIEW_MSG) {
                // A zero frame gives the texture view zero height, hiding the preview while the
                // session reopens.
                resetTextureViewSize(0, 0);
            } else if (msg.what == RESET_SURFACE_VIEW_MSG) {
                HwLog.d(TAG, "previewWidth: " + previewWidth + " previewHeight " + previewHeight);
                resetTextureViewSize(previewWidth, previewHeight);
            } else {
                HwLog.d(TAG, "unknown message: " + msg.what);
            }
        }
    }

}
