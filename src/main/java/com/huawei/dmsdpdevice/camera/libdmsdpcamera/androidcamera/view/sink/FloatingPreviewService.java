/*
 * Shows the camera preview in a small draggable overlay window above other apps, for when the full
 * preview activity is not in the foreground. onCreate registers the service with
 * AndroidCamera2Handler, reads system bar sizes, builds the window parameters in initLayout and
 * starts an orientation listener. onStartCommand restores a snapped position from the intent and
 * inflates the view in showFloatingWindow; its TextureView opens the camera once its surface
 * exists. Dragging is clamped to bounds from setPositionEdge, release animates to the nearer side,
 * and a tap relaunches SinkCameraPreviewActivity and stops the service. startResetTextureView
 * shrinks the window to zero, then rebuilds it after a delay on the main-looper handler.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;
import com.huawei.dmsdpdevice.camera.DisplayUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.BaseCameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.ProductShapeUtils;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraParam;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

public class FloatingPreviewService extends Service {
    private static final String TAG = "FloatingPreviewService";

    /**
     * Navigation setting value for which getNavigationBarHeight and computeNavigationBarHeight
     * report no bar height; any other stored value makes them return navigationBarHeight.
     */
    private static final int GESTURE_NAVIGATION_ON = 1;

    /**
     * 曲面屏参数中左间距、右间距和基准长度的下标
     */
    private static final int PADDING_LEFT_INDEX = 0;

    /**
     * Index 1 of the same comma-separated list is never read; only the left, right and base-length
     * fields feed getCurvedSidePadding.
     */
    private static final int PADDING_RIGHT_INDEX = 2;

    private static final int PADDING_BASE_LENGTH_INDEX = 3;

    /**
     * 距边缘该距离以内时视为已吸附  px
     */
    private static final int FLOATING_LEFT_ADSORPTION_DISTANCE = 5;

    private static final int DEGREE_90 = 90;

    private static final int DEGREE_180 = 180;

    private static final int DEGREE_270 = 270;

    private static final int DEGREE_0 = 0;

    /**
     * scaleX values set on the texture in handleFoldScreenFrontCamera; -1 flips the preview
     * horizontally and 1 restores it.
     */
    private static final float NORMAL_PARAM = 1.0f;

    private static final float MIRROR_PARAM = -1.0f;

    /**
     * Message codes for ServiceMsgHandler: startResetTextureView sends STOP at once and START
     * after RESTART_FLOATING_VIEW_DELAY_TIME milliseconds.
     */
    private static final int START_FLOATING_SURFACE_VIEW_MSG = 4;

    private static final int STOP_FLOATING_SURFACE_VIEW_MSG = 3;

    private static final int RESTART_FLOATING_VIEW_DELAY_TIME = 300;

    /**
     * Converted to a drawable alpha as (int) (0.86 * 255) = 219.
     */
    private static final float BACKGROUND_ALPHA = 0.86f;

    private static final String KEY_NAVIGATION_IS_MIN = "navigationbar_is_min";

    /**
     * Intent extras used both ways: onClick writes the window position into the activity intent,
     * and onStartCommand reads them back to place the window.
     */
    public static final String POSITION_X_VALUE = "xvalue";

    public static final String POSITION_Y_VALUE = "yvalue";

    private WindowManager windowManager;

    private View displayView;

    private TextureView previewTextureView;

    /**
     * Display queried through DisplayUtil for the screen size; the shown code never reassigns it.
     */
    private int mWindowCastModeDisplayId = Display.DEFAULT_DISPLAY;

    private OrientationEventListener mOrientationEventListener;

    /**
     * Last display rotation in degrees handled by rotateHandle; setPositionEdge switches on this
     * value rather than on a fresh getDegree reading.
     */
    private int mDegree;

    /**
     * Screen size in pixels, refreshed in initLayout, on configuration changes and in
     * rotateHandle; every bound and snap position is derived from it.
     */
    private int widthPixels;

    private int heightPixels;

    /**
     * Preview size inside the padding, set by the portrait handlers and read by the portrait
     * outline and texture centring.
     */
    private int mContentWidth;

    private int mContentHeight;

    /**
     * Corner radius written by setRadius and recalculated on each getOutline call.
     */
    private float mRadius;

    /**
     * navigationBar height.
     */
    private int navigationBarHeight;

    /**
     * Clamp range for layoutParams.x and y, filled by setPositionEdge; the minimum x can be
     * negative so the window slides under a curved edge or notch.
     */
    private int maxPositionX;

    private int maxPositionY;

    private int minPositionX;

    private int minPositionY;

    private int statusBarHeight;

    private WindowManager.LayoutParams layoutParams;

    /**
     * Window size in the unrotated layout, width across and height down; portrait handlers swap
     * them into layoutParams, and startResetTextureView overwrites them with the requested size.
     */
    private int mLayoutWidth;

    private int mLayoutHeight;

    /**
     * Equal to the status bar height only in phone mode on a device with a notch, otherwise 0.
     */
    private int notchHeight;

    private ServiceMsgHandler mMsgHandler;

    /**
     * Half of the total curved-side padding, so the allowance for one side of the screen.
     */
    private int safeSideWidth;

    public FloatingPreviewService() {
        // Bound to the main looper so the delayed reset messages run on the UI thread, where the
        // window is added and updated.
        mMsgHandler = new ServiceMsgHandler(Looper.getMainLooper());
    }

    @Override
    public void onCreate() {
        HwLog.d(TAG, "FloatingPreviewService onCreate");
        super.onCreate();

        // 向AndroidCamera2Handler中放入FloatingPreviewService
        AndroidCamera2Handler.getInstance().setFloatingService(this);

        // 发送胶囊广播
        CameraHandler.sendCapsuleBroadcast(0, true, false);

        // 如果预览activity在前台则停止service
        BaseCameraPreviewActivity activity
                = AndroidCamera2Handler.getInstance().getPreviewActivityStorage();
        // Returning here happens before windowManager and layoutParams are set, so no overlay is
        // created while the full preview activity is showing.
        if (activity != null && activity instanceof SinkCameraPreviewActivity
                && ((SinkCameraPreviewActivity) activity).isActivityInForeground()) {
            HwLog.d(TAG, "activity in Foreground, stop service self");
            stopSelf();
            return;
        }

        // windowManager must be set before getDegree runs below, because getDegree reads the
        // display from it.
        if (getSystemService(WINDOW_SERVICE) instanceof WindowManager) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        // Status and navigation bar heights come from the platform dimension resources, looked up
        // by name in the android package.
        statusBarHeight = getResources().getDimensionPixelSize(
                getResources().getIdentifier("status_bar_height", "dimen", "android"));

        notchHeight = isPhoneMode() && DeviceFoldHelper.hasNotch() ? statusBarHeight : 0;
        navigationBarHeight = getResources().getDimensionPixelSize(getResources()
                .getIdentifier("navigation_bar_height", "dimen", "android"));
        // mDegree must be set before initLayout, because setPositionEdge inside it picks the
        // bounds by mDegree.
        mDegree = getDegree();
        initLayout();
        enableOrientationListener();
    }

    /**
     * Reads a comma-separated system property by reflection: fields 0 and 2 are left and right
     * padding, field 3 the screen length they apply to. Different screen lengths scale each side,
     * e.g. left 40, right 40, base 2000 on a 2500 px long side gives floor(2500 * 40 / 2000) = 50
     * per side, 100 in total. Returns 0 when the property is empty or reflection fails.
     */
    private int getCurvedSidePadding(Context context) {
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method get = systemPropertiesClass.getMethod("get", String.class, String.class);
            Object hwCurvedSideObj = get.invoke(systemPropertiesClass, "ro.config.hw_curved_side_disp",
                    "");
            if (hwCurvedSideObj instanceof String) {
                String hwCurvedSideString = (String) hwCurvedSideObj;
                if (!TextUtils.isEmpty(hwCurvedSideString)) {
                    String[] hwCurvedSide = hwCurvedSideString.split(",");
                    int statusBarPadding = parseInt((hwCurvedSide[PADDING_LEFT_INDEX])) + parseInt(
                            hwCurvedSide[PADDING_RIGHT_INDEX]);
                    Point point = new Point();
                    Object service = context.getSystemService(WINDOW_SERVICE);
                    if (service instanceof WindowManager) {
                        ((WindowManager) service).getDefaultDisplay().getRealSize(point);
                        // 取屏幕长边
                        int screenLength = point.y;
                        // The long side is used, so the result is the same in any rotation.
                        if (point.x > point.y) {
                            screenLength = point.x;
                        }

                        int nativeAdaptedScreenLength = parseInt(hwCurvedSide[PADDING_BASE_LENGTH_INDEX]);
                        // A base length of 0, which parseInt also yields for bad text, returns the
                        // unscaled sum and avoids dividing by zero.
                        if (screenLength == nativeAdaptedScreenLength || nativeAdaptedScreenLength == 0) {
                            return statusBarPadding;
                        }
                        int leftDistance = (int) Math.floor(
                                screenLength * parseInt(hwCurvedSide[PADDING_LEFT_INDEX])
                                        / (float) nativeAdaptedScreenLength);
                        int rightDistance = (int) Math.floor(
                                screenLength * parseInt(hwCurvedSide[PADDING_RIGHT_INDEX])
                                        / (float) nativeAdaptedScreenLength);
                        return leftDistance + rightDistance;
                    }
                    // Without a WindowManager the screen length is unknown, so the unscaled sum is
                    // returned.
                    return statusBarPadding;
                }
            }
        } catch (ClassNotFoundException e) {
            HwLog.e(TAG, "Get curved side class not found");
        } catch (NoSuchMethodException e) {
            HwLog.e(TAG, "Get curved side method not found");
        } catch (IllegalAccessException e) {
            HwLog.e(TAG, "Get curved side unable to access");
        } catch (InvocationTargetException e) {
            HwLog.e(TAG, "Get curved side invocation target exception: " + e.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Returns 0 instead of throwing on non-numeric text, so a malformed property field counts as
     * zero padding.
     */
    private int parseInt(String valueString) {
        try {
            return Integer.parseInt(valueString);
        } catch (NumberFormatException e) {
            HwLog.e(TAG, " int parse exception. ");
        } catch (UnsupportedOperationException e) {
            HwLog.e(TAG, " int parse unsupportedOperationException.");
        }
        return 0;
    }

    /**
     * The first call always snaps to the right bound. Later calls keep a window already snapped to
     * the left; otherwise they snap right, except on a full folding screen at 90 degrees, where x
     * is the screen width minus the rotated window width, the status bar and any navigation bar.
     */
    private void updateXValue(boolean isFirst) {
        if (isFirst) {
            layoutParams.x = maxPositionX;
            return;
        }

        if (layoutParams.x == minPositionX) {
            return;
        }

        if (ProductShapeUtils.isFoldingScreenFull() && getDegree() == 90) {
            layoutParams.x = widthPixels - mLayoutHeight - statusBarHeight - computeNavigationBarHeight();
        } else {
            layoutParams.x = maxPositionX;
        }
    }

    /**
     * Each call creates a new LayoutParams, so any previous position and size is dropped;
     * resetFloatingLayoutSize relies on this to rebuild the window.
     */
    private void initLayout() {
        HwLog.i(TAG, "initLayout");

        layoutParams = new WindowManager.LayoutParams();

        int version = Build.VERSION.SDK_INT;

        // An application overlay window can only be added with the draw-overlay permission, which
        // showFloatingWindow checks before adding the view.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        layoutParams.format = PixelFormat.RGBA_8888;

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL leave keys and outside touches to the app beneath;
        // LAYOUT_NO_LIMITS allows the negative minimum x from setPositionEdge.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // The hidden setTrustedOverlay method is called by reflection; if it is missing or
        // refused, the failure is only logged and setup continues.
        try {
            Method setTrustedOverlay = WindowManager.LayoutParams.class.getDeclaredMethod("setTrustedOverlay");
            setTrustedOverlay.setAccessible(true);
            setTrustedOverlay.invoke(layoutParams);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | SecurityException e) {
            HwLog.e(TAG, "setTrustedOverlay fail");
        }

        AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        // Without a camera manager the window size, screen size and bounds are left uncomputed.
        if (cameraManager == null) {
            return;
        }

        if (version >= Build.VERSION_CODES.M) {
            // Height is the preview width/height ratio times the width dimension, e.g. a 1920x1080
            // preview with a 200 px width and 8 px padding gives 1.7778 * 200 = 355 (truncated by
            // intValue), so the window is 216 by 371.
            float wdRatio = cameraManager.getPreviewSize().getWidth() * 1.0f / cameraManager.getPreviewSize().getHeight();

            int intLayoutWidth = getResources().getDimensionPixelSize(R.dimen.sink_floating_preview_width);

            int previewPadding = getResources().getDimensionPixelSize(R.dimen.sink_floating_preview_padding);

            layoutParams.width = intLayoutWidth + 2 * previewPadding;

            mLayoutWidth = layoutParams.width;

            int layoutHeight = BigDecimal.valueOf(wdRatio).multiply(BigDecimal.valueOf(intLayoutWidth)).intValue();

            layoutParams.height = layoutHeight + 2 * previewPadding;

            mLayoutHeight = layoutParams.height;

            // In portrait the window is laid out with width and height swapped, while mLayoutWidth
            // and mLayoutHeight keep the unrotated values.
            if (getDegree() == DEGREE_90 || getDegree() == DEGREE_270) {
                layoutParams.width = mLayoutHeight;
                layoutParams.height = mLayoutWidth;
            }
        }

        widthPixels = DisplayUtil.getDisplayWidth(mWindowCastModeDisplayId);
        heightPixels = DisplayUtil.getDisplayHeight(mWindowCastModeDisplayId);

        safeSideWidth = getCurvedSidePadding(this) / 2;

        // setPositionEdge needs the screen size and window size set above; y starts at the top
        // margin dimension plus minPositionY, which is always 0.
        setPositionEdge();
        updateXValue(true);
        layoutParams.y = getResources().getDimensionPixelSize(R.dimen.sink_floating_margin_top) + minPositionY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent happens when the system restarts the service, and START_NOT_STICKY avoids
        // another restart.
        if (intent == null) {
            HwLog.d(TAG, "intent is null");
            return START_NOT_STICKY;
        }

        // 发送胶囊广播
        CameraHandler.sendCapsuleBroadcast(0, true, false);

        // 如果预览activity在前台则停止service
        BaseCameraPreviewActivity activity
                = AndroidCamera2Handler.getInstance().getPreviewActivityStorage();
        if (activity != null && activity instanceof SinkCameraPreviewActivity
                && ((SinkCameraPreviewActivity) activity).isActivityInForeground()) {
            HwLog.d(TAG, "activity in Foreground, stop service self");
            stopSelf();
            return START_NOT_STICKY;
        }

        // A position of exactly (0, 0) counts as no saved position, so the window keeps the
        // position from initLayout.
        int lastPositionX = intent.getIntExtra(POSITION_X_VALUE, 0);
        int lastPositionY = intent.getIntExtra(POSITION_Y_VALUE, 0);
        if (lastPositionX != 0 || lastPositionY != 0) {
            // layoutParams is still null if onCreate returned early because the activity was in
            // the foreground.
            if (layoutParams != null) {
                // 以屏幕宽度的一半作为分界线，吸附左右边
                if (lastPositionX < (widthPixels / 2)) {
                    layoutParams.x = minPositionX;
                } else {
                    layoutParams.x = maxPositionX;
                }
                layoutParams.y = lastPositionY;
            }
        }

        // If the view already exists this only refreshes the accessibility text and rotation
        // handling, because the view is inflated only once.
        showFloatingWindow(false);

        handleFoldScreenFrontCamera();
        return super.onStartCommand(intent, flags, startId);
    }

    private void setConfigurationListener() {
        // The listener can only be attached when the inflated root is a SinkFloatingLayout;
        // otherwise configuration changes are not handled here.
        if (!(displayView instanceof SinkFloatingLayout)) {
            return;
        }

        SinkFloatingLayout floatingLayout = (SinkFloatingLayout) displayView;

        floatingLayout.setConfigurationChangeListener(new ConfigurationChangeInterface() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                DisplayMetrics metrics = new DisplayMetrics();
                if (windowManager == null || windowManager.getDefaultDisplay() == null) {
                    HwLog.d(TAG, "windowManager is null or getDefaultDisplay is null");
                    return;
                }

                // Screen size and bounds are recomputed first, so the right-edge snap in
                // updateXValue and the y clamp use the new configuration.
                widthPixels = DisplayUtil.getDisplayWidth(mWindowCastModeDisplayId);
                heightPixels = DisplayUtil.getDisplayHeight(mWindowCastModeDisplayId);

                setPositionEdge();
                updateXValue(false);
                if (layoutParams.y > maxPositionY) {
                    layoutParams.y = maxPositionY;
                }

                // Night mode set to yes or no makes the background reset to the left-radius
                // drawable and the window update; an undefined night mode skips both.
                int uiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (uiMode == Configuration.UI_MODE_NIGHT_YES
                        || uiMode == Configuration.UI_MODE_NIGHT_NO) {
                    displayView.setBackground(getBackgroundDrawable(R.drawable.sink_bg_left_radius));
                    windowManager.updateViewLayout(displayView, layoutParams);
                }

                handleFoldScreenFrontCamera();
                updateFloatingLayout(displayView, false);
                return;
            }
        });
    }

    private void showFloatingWindow(boolean isChangeSize) {
        // 当小窗还没显示上时，显示悬浮窗：悬浮窗只生成一个
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            // isChangeSize true skips inflation so a resize reuses the existing view.
            if (isChangeSize == false && displayView == null) {
                displayView = LayoutInflater.from(this).inflate(R.layout.sink_floating_preview, null);
                displayView.setOnTouchListener(new FloatingOnTouchListener());
                // The background follows the window position; the left-radius drawable is used
                // near the right bound and the right-radius one near the left bound.
                if (layoutParams.x >= maxPositionX - FLOATING_LEFT_ADSORPTION_DISTANCE) {
                    displayView.setBackground(getBackgroundDrawable(R.drawable.sink_bg_left_radius));
                } else if (layoutParams.x <= minPositionX + FLOATING_LEFT_ADSORPTION_DISTANCE) {
                    displayView.setBackground(getBackgroundDrawable(R.drawable.sink_bg_right_radius));
                } else {
                    displayView.setBackground(getBackgroundDrawable(R.drawable.sink_bg_all_radius));
                }
                displayView.setOnClickListener(onClickListener);
                windowManager.addView(displayView, layoutParams);
                // The configuration listener is attached only after addView, when the view is in a
                // window.
                setConfigurationListener();

                previewTextureView = (TextureView) displayView.findViewById(R.id.sink_floating_texture);
                // The camera is not opened here; onSurfaceTextureAvailable opens it once the
                // texture surface exists.
                previewTextureView.setSurfaceTextureListener(surfaceTextureListener);
            }

            AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
            if (cameraManager != null) {
                previewTextureView.setContentDescription(CameraHandler.getContext()
                        .getString(cameraManager.isBackCamera()
                                ? R.string.accessibility_back_preview : R.string.accessibility_front_preview));
            }

            // 区分横屏和竖屏的布局
            int degree = getDegree();
            // Rotations of 90 and 270 use the portrait layout; 0 and 180 keep the unrotated size
            // and only rotate the texture by mDegree.
            if (degree == DEGREE_90 || degree == DEGREE_270) {
                handleInitPortrait();
            } else {
                previewTextureView.setRotation(mDegree);
                setOutlineProvider(false);
            }
        }
    }

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        // Opens the camera with the id stored in AndroidCamera2Handler and draws into
        // previewTextureView; it logs and returns if the parameters or the manager are missing.
        @Override
        public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surfaceTexture, int width, int height) {
            HwLog.d(TAG, "onSurfaceTextureAvailable invoke");
            AndroidCamera2Manager cameraMgr = AndroidCamera2Handler.getInstance().getCamera2Manager();
            CameraParam cameraParam = AndroidCamera2Handler.getInstance().getOpenCameraParam();
            if (cameraParam == null) {
                HwLog.e(TAG, "onSurfaceTextureAvailable: cameraParam is null");
                return;
            }

            if (cameraMgr == null) {
                HwLog.e(TAG, "onSurfaceTextureAvailable: cameraMgr is null");
                return;
            }

            cameraMgr.openCamera(cameraParam.getId(), true, previewTextureView);
        }

        @Override
        public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surfaceTexture, int width,
                int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surfaceTexture) {
            // Returning false tells TextureView not to release the SurfaceTexture itself, leaving
            // that to whoever holds it.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surfaceTexture) {
        }
    };

    @Override
    public void onDestroy() {
        HwLog.d(TAG, "onDestroy");
        super.onDestroy();
        // The view is hidden before removal so it disappears at once even if removal is slow.
        if (displayView != null) {
            HwLog.d(TAG, " displayView is not null");
            displayView.setVisibility(View.GONE);
        }

        CameraHandler.showToast();

        // Disabling the listener stops rotateHandle callbacks, which would otherwise use the
        // window objects cleared below.
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }

        if (windowManager != null && displayView != null) {
            windowManager.removeView(displayView);
        }

        // Nulling these makes late touch, click and animation callbacks stop at their null checks
        // instead of updating a removed window.
        layoutParams = null;
        windowManager = null;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // Hands off to the full preview: it sets the redirect flag, passes the preview size and
        // current window position, finishes any stored preview activity, stops this service and
        // starts the activity. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
        // service context.
        @Override
        public void onClick(View view) {
            HwLog.e(TAG, "FloatingPreviewService onClick");
            AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
            if (cameraManager == null) {
                HwLog.e(TAG, "onClickListener: cameraMgr is null");
                return;
            }

            if (windowManager == null) {
                HwLog.e(TAG, "windowManager is null");
                return;
            }

            SinkCameraPreviewActivity.setFloatRedirect(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(FloatingPreviewService.this, SinkCameraPreviewActivity.class);
                intent.putExtra("WIDTH", cameraManager.getPreviewSize().getWidth());
                intent.putExtra("HEIGHT", cameraManager.getPreviewSize().getHeight());
                intent.putExtra(POSITION_X_VALUE, layoutParams.x);
                intent.putExtra(POSITION_Y_VALUE, layoutParams.y);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // 关闭预览页面和悬浮窗服务
                BaseCameraPreviewActivity activity =
                        AndroidCamera2Handler.getInstance().getPreviewActivityStorage();
                if (activity != null) {
                    CameraHandler.finishActivity(activity);
                }
                CameraHandler.stopService(FloatingPreviewService.this);

                // 启动预览页面
                CameraHandler.startActivity(FloatingPreviewService.this, intent);
            }
        }
    };

    /**
     * startX and startY are the touch offset inside the view, so subtracting them from the raw
     * screen position keeps the grabbed point under the finger.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int startX;

        private int startY;

        private boolean isMove;

        private int finalMoveX;

        private long startTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            HwLog.d(TAG, " FloatingPreviewService onTouch ");
            if (windowManager == null) {
                HwLog.e(TAG, "windowManager is null");
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = (int) event.getX();
                    startY = (int) event.getY();
                    startTime = System.currentTimeMillis();
                    isMove = false;
                    // Bounds are recomputed on every press because status bar visibility and
                    // navigation settings may have changed since the last drag.
                    setPositionEdge();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int mCurrentPositionX = (int) (event.getRawX() - startX);
                    if (mDegree == DEGREE_90) {
                        // At 90 degrees the raw x is shifted left by the notch height to match the
                        // minimum x of -notchHeight.
                        mCurrentPositionX -= notchHeight;
                    }
                    // 限制在可移动区域内
                    mCurrentPositionX = setValidPosition(mCurrentPositionX, minPositionX, maxPositionX);

                    // The status bar height is subtracted only when the bar is visible, per
                    // getStatusBarHeight.
                    int mCurrentPositionY =
                            (int) (event.getRawY() - startY - getStatusBarHeight());

                    mCurrentPositionY = setValidPosition(mCurrentPositionY, minPositionY, maxPositionY);

                    // isMove becomes true only when the clamped position actually changes, so a
                    // press that stays put still counts as a click.
                    if (layoutParams.x != mCurrentPositionX
                            || layoutParams.y != mCurrentPositionY) {
                        isMove = true;
                    }
                    layoutParams.x = mCurrentPositionX;
                    layoutParams.y = mCurrentPositionY;

                    updateFloatingLayout(v, true);
                    return true;
                case MotionEvent.ACTION_UP:
                    processMotionEventActionUp(v);

                    // 移动过时消费事件，不触发点击事件
                    return isMove;
                default:
                    break;
            }

            return false;
        }

        /**
         * The window's centre picks the side, e.g. x 300 plus half of a 216 px width is 408, which
         * is under 540 on a 1080 px screen, so it snaps to minPositionX. The animation lasts one
         * millisecond per pixel of distance, so a window 300 px away takes 300 ms.
         */
        private void processMotionEventActionUp(final View view) {
            // 触碰结束时，获取靠近的侧边的限制坐标
            int centerPosition = layoutParams.x + view.getMeasuredWidth() / 2;
            if (centerPosition >= widthPixels / 2) {
                finalMoveX = maxPositionX;
            } else {
                finalMoveX = minPositionX;
            }

            int moveSteps = Math.abs(layoutParams.x - finalMoveX);

            // 创建动画实例
            ValueAnimator valueAnimator =
                    ValueAnimator.ofInt(layoutParams.x, finalMoveX).setDuration(moveSteps);

            // 设置监听
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // onDestroy clears layoutParams, so an animation still running after the
                    // service ends stops here.
                    if (layoutParams == null) {
                        HwLog.e(TAG, "layoutParams is null");
                        return;
                    }

                    layoutParams.x = (Integer) animation.getAnimatedValue();
                    updateFloatingLayout(view, true);
                }
            });

            valueAnimator.start();
        }

        /**
         * Clamps to the range; the lower bound is checked first, so if the bounds cross, a value
         * below the minimum still gets the minimum.
         */
        private int setValidPosition(int value, int miniValue, int maxValue) {
            if (value < miniValue) {
                return miniValue;
            }

            if (value > maxValue) {
                return maxValue;
            }

            return value;
        }
    }

    private Drawable getBackgroundDrawable(int resId) {
        // The drawable is fetched from resources on every call and then its alpha is set.
        Drawable background = getResources().getDrawable(resId);
        background.setAlpha((int) (BACKGROUND_ALPHA * 255));
        return background;
    }

    /**
     * @param view 需要更新Layout的视图view
     * @param positionChanged 是否改变了位置
     */
    private void updateFloatingLayout(View view, boolean positionChanged) {
        if (positionChanged) {
            windowManager.updateViewLayout(view, layoutParams);
        }

        // 根据位置设置相应的显示样式
        if (layoutParams.x >= maxPositionX - FLOATING_LEFT_ADSORPTION_DISTANCE) {
            displayView.setBackground(getBackgroundDrawable(R.drawable.sink_bg_left_radius));
        } else if (layoutParams.x <= minPositionX + FLOATING_LEFT_ADSORPTION_DISTANCE) {
            displayView.setBackground(getBackgroundDrawable(R.drawable.sink_bg_right_radius));
        } else {
            displayView.setBackground(getBackgroundDrawable(R.drawable.sink_bg_all_radius));
        }
    }

    /**
     * Returns null when there is no context, no display manager, or the display id is invalid.
     */
    private Display getWindowFullModeDisplay() {
        Context context = CameraHandler.getContext();
        if (context == null) {
            return null;
        }

        DisplayManager manager =
                (DisplayManager) CameraHandler.getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (manager == null) {
            return null;
        }

        Display display = null;
        if (mWindowCastModeDisplayId != Display.INVALID_DISPLAY) {
            display = manager.getDisplay(mWindowCastModeDisplayId);
        }
        return display;
    }

    /**
     * Runs on every orientation sensor event but returns at once unless the display rotation
     * itself changed, so sensor jitter costs only a rotation lookup.
     */
    private void rotateHandle() {
        int degree = getDegree();
        if (mDegree == degree) {
            return;
        }

        mDegree = degree;
        HwLog.d(TAG, "rotateHandle degree " + degree);

        widthPixels = DisplayUtil.getDisplayWidth(mWindowCastModeDisplayId);
        heightPixels = DisplayUtil.getDisplayHeight(mWindowCastModeDisplayId);

        // Before the view is inflated only the stored rotation and screen size change, so the next
        // layout starts from the current rotation.
        if (previewTextureView == null) {
            HwLog.e(TAG, "TextureView is not initialized");
            return;
        }

        if (mDegree == 0 || mDegree == 180) { // 横屏处理
            handleLandScape();
        } else if (mDegree == 90 || mDegree == 270) { // 竖屏处理
            handlePortrait();
        }

        // After the handlers run, bounds are recomputed for the new mDegree and x is set to
        // maxPositionX, which replaces the x the handlers computed.
        setPositionEdge();
        layoutParams.x = maxPositionX;
        windowManager.updateViewLayout(displayView, layoutParams);
    }

    private void setOutlineProvider(boolean isPortrait) {
        // Clips the texture to a rounded rectangle. In landscape the rectangle is the view's
        // visible size on screen; in portrait it is mContentHeight by mContentWidth. The radius
        // comes from a vendor theme attribute when that theme resource exists, else from the
        // module's radius dimension.
        previewTextureView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);

                int leftMargin = 0;
                int topMargin = 0;

                int selfWidth = rect.right - rect.left - leftMargin;
                int selfHeight = rect.bottom - rect.top + topMargin;

                if (isPortrait == true) {
                    selfWidth = mContentHeight;
                    selfHeight = mContentWidth;
                }

                Rect outlineRect = new Rect(0, 0, selfWidth, selfHeight);
                int resourceID = getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
                if (resourceID > 0) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(getBaseContext(), resourceID);
                    TypedValue typedValue = new TypedValue();
                    // 从EMUI主题中取圆角半径属性
                    wrapper.getTheme().resolveAttribute(33620212, typedValue, true);
                    mRadius = getResources().getDimensionPixelSize(typedValue.resourceId);
                    outline.setRoundRect(outlineRect, mRadius);
                } else {
                    mRadius = getResources().getDimensionPixelSize(R.dimen.sink_floating_preview_radius);
                    outline.setRoundRect(outlineRect, mRadius);
                }
            }
        });
        previewTextureView.setClipToOutline(true);
    }

    private void enableOrientationListener() {
        // ORIENTATION_UNKNOWN is reported when the device lies flat, and those events are skipped.
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                rotateHandle();
            }
        };

        // If the device cannot detect orientation the listener stays off, and rotation is then
        // handled only through configuration changes.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    private int getDegree() {
        // Maps Surface rotation constants to degrees; anything else is logged and treated as 0. It
        // requires windowManager to be non-null.
        int rotation = windowManager.getDefaultDisplay().getOrientation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                HwLog.d(TAG, "other degree!");
        }
        return degrees;
    }

    /**
     * 横屏处理
     */
    private void handleLandScape() {
        // Places the window at the right edge, inset by one curved side, and restores the
        // unrotated size, clearing offsets left by the portrait layout.
        layoutParams.x = widthPixels - mLayoutWidth - safeSideWidth;

        layoutParams.y = getResources().getDimensionPixelSize(R.dimen.sink_floating_margin_top) + minPositionY;
        layoutParams.width = mLayoutWidth;
        layoutParams.height = mLayoutHeight;

        previewTextureView.setTranslationX(0);
        previewTextureView.setTranslationY(0);
        previewTextureView.setRotation(mDegree);
    }

    /**
     * 竖屏处理
     */
    private void handlePortrait() {
        // On full folding screens the side inset is the status bar height at 90 degrees and the
        // curved-side half at 270; other devices always use the status bar height. Any navigation
        // bar height from computeNavigationBarHeight is also subtracted.
        if (ProductShapeUtils.isFoldingScreenFull()) {
            int sidePadding = getDegree() == DEGREE_90 ? statusBarHeight : safeSideWidth;
            layoutParams.x = widthPixels - mLayoutHeight - sidePadding- computeNavigationBarHeight();
        } else {
            layoutParams.x = widthPixels - mLayoutHeight - statusBarHeight - computeNavigationBarHeight();
        }
        HwLog.d(TAG, "handlePortrait widthPixels= " + widthPixels + " mLayoutHeight " + mLayoutHeight
                + "statusBarHeight " + safeSideWidth + " layoutParams.x " + layoutParams.x);
        layoutParams.y = getResources().getDimensionPixelSize(R.dimen.sink_floating_margin_top) + minPositionY;

        layoutParams.height = mLayoutWidth;
        layoutParams.width = mLayoutHeight;

        int padding = getResources().getDimensionPixelSize(R.dimen.sink_floating_preview_padding);
        mContentWidth = layoutParams.width - 2 * padding;
        mContentHeight = layoutParams.height - 2 * padding;
        // This local LinearLayout.LayoutParams shadows the window field, which is why the window
        // parameters are reached as this.layoutParams below.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(mContentHeight, mContentWidth);
        // 留出边界，显示padding部分背景
        layoutParams.setMargins(padding, padding, padding, padding);
        layoutParams.gravity = Gravity.CENTER;

        previewTextureView.setLayoutParams(layoutParams);
        setRadius();
        HwLog.d(TAG, "layoutParams.width " + this.layoutParams.width + " layoutParams.height "
                + this.layoutParams.height + " mContentHeight " + mContentHeight
                + " mContentWidth " + mContentWidth);
        // Centres the texture horizontally before rotation, e.g. (371 - 200) / 2 = 85, so its
        // centre at 85 + 100 lines up with the window centre, around which setRotation turns it.
        previewTextureView.setX((this.layoutParams.width - mContentHeight) / 2);

        previewTextureView.setTranslationY(0);

        if (!ProductShapeUtils.isFoldingScreenFull()) {
            // The texture is turned opposite to the display, 270 at 90 degrees and 90 at 270, so
            // the preview stays upright.
            previewTextureView.setRotation(mDegree == DEGREE_90 ? DEGREE_270 : DEGREE_90);
            return;
        }
        AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (cameraManager == null) {
            HwLog.d(TAG, "cameraManager is null!");
            return;
        }

        if (cameraManager.isBackCamera() || ProductShapeUtils.isFoldingScreenPhone()) {
            previewTextureView.setRotation(mDegree == DEGREE_90 ? DEGREE_270 : DEGREE_90);
        } else {
            // 前镜头的全面屏设备
            previewTextureView.setRotation(mDegree);
        }
    }

    /**
     * Reports the navigation bar height only in phone mode, in 90 or 270 degree rotation, with a
     * navigation setting other than gesture navigation; a missing setting gives 0.
     */
    private int computeNavigationBarHeight() {
        int degree = getDegree();
        if (isPhoneMode()) {
            if (degree == 90 || degree == 270) {
                try {
                    if (Settings.Global.getInt(getContentResolver(), KEY_NAVIGATION_IS_MIN)
                            != GESTURE_NAVIGATION_ON) {
                        return navigationBarHeight;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    HwLog.e(TAG, "KEY_NAVIGATION_IS_MIN not found!");
                }
            }
        }
        return 0;
    }

    /**
     * Initial portrait layout from showFloatingWindow. Unlike handlePortrait, non-full devices
     * inset by the curved-side half, y is left unchanged, the outline is installed, and the window
     * is updated here.
     */
    private void handleInitPortrait() {
        if (ProductShapeUtils.isFoldingScreenFull()) {
            int sidePadding = getDegree() == DEGREE_90 ? statusBarHeight : safeSideWidth;
            layoutParams.x = widthPixels - mLayoutHeight - sidePadding - computeNavigationBarHeight();
        } else {
            // Example: a 2340 px wide landscape screen, a 371 px window, a 20 px side half and no
            // navigation bar gives x = 2340 - 371 - 20 = 1949.
            layoutParams.x = widthPixels - mLayoutHeight - safeSideWidth - computeNavigationBarHeight();
        }
        HwLog.d(TAG, "handleInitPortrait widthPixels= " + widthPixels + " mLayoutHeight "
                + mLayoutHeight + "statusBarHeight " + statusBarHeight + " layoutParams.x "
                + layoutParams.x);

        layoutParams.height = mLayoutWidth;
        layoutParams.width = mLayoutHeight;

        int padding = getResources().getDimensionPixelSize(R.dimen.sink_floating_preview_padding);
        mContentWidth = layoutParams.width - 2 * padding;
        mContentHeight = layoutParams.height - 2 * padding;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(mContentHeight, mContentWidth);
        // 留出边界，显示padding部分背景
        layoutParams.setMargins(padding, padding, padding, padding);
        layoutParams.gravity = Gravity.CENTER;
        previewTextureView.setLayoutParams(layoutParams);
        setRadius();

        // With the same numbers as handlePortrait, (540 - 280) / 2 = 130.
        previewTextureView.setX((this.layoutParams.width - mContentHeight) / 2);
        previewTextureView.setTranslationY(0);

        // 预览旋转
        if (!ProductShapeUtils.isFoldingScreenFull()) {
            previewTextureView.setRotation(mDegree == DEGREE_90 ? DEGREE_270 : DEGREE_90);
        } else {
            AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
            if (cameraManager == null) {
                HwLog.d(TAG, "cameraManager is null!");
                return;
            }

            if (cameraManager.isBackCamera() || ProductShapeUtils.isFoldingScreenPhone()) {
                previewTextureView.setRotation(mDegree == DEGREE_90 ? DEGREE_270 : DEGREE_90);
            } else {
                // 前镜头的全面屏设备
                previewTextureView.setRotation(mDegree);
            }
        }

        // The outline uses the portrait content sizes computed just above, so it must be installed
        // after them.
        setOutlineProvider(true);

        if (mDegree == DEGREE_90 || mDegree == DEGREE_270
                && computeNavigationBarHeight() > 0) {
            this.layoutParams.x = this.layoutParams.x - notchHeight;
        }

        // Only portrait pushes the layout here; the landscape branch of showFloatingWindow does
        // not update the window.
        if (getDegree() == DEGREE_90 || getDegree() == DEGREE_270) {
            windowManager.updateViewLayout(displayView, this.layoutParams);
        }
    }

    /**
     * Applies only to the front camera. It mirrors the preview on full folding screens whose
     * camera manager asks for mirroring, turning it again in portrait, and clears the mirror on
     * folding phones. It uses previewTextureView, so it needs the view inflated.
     */
    public void handleFoldScreenFrontCamera() {
        AndroidCamera2Manager cameraManager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        if (cameraManager == null) {
            return;
        }

        if (cameraManager.isBackCamera()) {
            return;
        }

        if (ProductShapeUtils.isFoldingScreenFull() && cameraManager.isFoldDeviceNeedMirror()) {
            previewTextureView.setScaleX(MIRROR_PARAM);
            int degree = getDegree();
            if (degree == DEGREE_90 || degree == DEGREE_270) {
                previewTextureView.setRotation(degree == DEGREE_90 ? DEGREE_270 : DEGREE_90);
            }
        } else if (ProductShapeUtils.isFoldingScreenPhone()) {
            previewTextureView.setScaleX(NORMAL_PARAM);
        } else {
            HwLog.d(TAG, "other device type!");
        }
    }

    /**
     * True for a phone-mode device with a notch that is rotated to 90 or 270 degrees.
     */
    private boolean isNotchPhoneRotate() {
        return isPhoneMode() && DeviceFoldHelper.hasNotch()
                && (getDegree() == 90 || getDegree() == 270);
    }

    /**
     * A zero width or height collapses the window to 0 by 0, which the STOP message uses to hide
     * the preview while it is rebuilt.
     */
    private void resetFloatingLayoutSize(int width, int height) {
        if (windowManager == null || layoutParams == null) {
            return;
        }

        if (width == 0 || height == 0) {
            layoutParams.width = 0;
            layoutParams.height = 0;
            windowManager.updateViewLayout(displayView, layoutParams);
            return;
        }

        // The ratio is rounded half-up to four decimals, e.g. 1920 / 1080 = 1.7778, then
        // multiplied by the width dimension as in initLayout.
        float wdRatio = BigDecimal.valueOf(width)
                .divide(BigDecimal.valueOf(height), 4, BigDecimal.ROUND_HALF_UP).floatValue();

        int intLayoutWidth = getResources().getDimensionPixelSize(R.dimen.sink_floating_preview_width);
        int previewPadding = getResources().getDimensionPixelSize(R.dimen.sink_floating_preview_padding);

        layoutParams.width = intLayoutWidth + 2 * previewPadding;

        int layoutHeight = BigDecimal.valueOf(wdRatio).multiply(BigDecimal.valueOf(intLayoutWidth)).intValue();

        layoutParams.height = layoutHeight + 2 * previewPadding;

        mLayoutWidth = layoutParams.width;
        mLayoutHeight = layoutParams.height;

        // initLayout then replaces layoutParams with a new object sized from the camera preview
        // size and rotation and recomputes the bounds, so the window size set above does not carry
        // into it.
        initLayout();
        showFloatingWindow(true);
        updateFloatingLayout(displayView, false);
        handleFoldScreenFrontCamera();

        if (getDegree() == DEGREE_90 || getDegree() == DEGREE_270) {
            boolean isNotchRotate = isNotchPhoneRotate();
            // For a rotated notch phone x is the screen width minus the window height and the
            // status bar height; otherwise x is the screen width minus mLayoutHeight. For example,
            // 2340 - 371 - 80 = 1889 or 2340 - 371 = 1969.
            int subX = isNotchRotate ? widthPixels - mLayoutHeight : widthPixels;
            layoutParams.x = subX - (isNotchRotate ? statusBarHeight : mLayoutHeight);
        } else {
            layoutParams.x = widthPixels - mLayoutWidth;
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.sink_floating_preview_padding);
        mContentWidth = layoutParams.width - 2 * padding;
        mContentHeight = layoutParams.height - 2 * padding;
        LinearLayout.LayoutParams layoutParams = null;

        // As in the portrait handlers, rotated layouts give the texture swapped content sizes so
        // it fits once rotated.
        if (getDegree() == 90 || getDegree() == 270) {
            layoutParams = new LinearLayout.LayoutParams(
                    mContentHeight, mContentWidth);
        } else {
            layoutParams = new LinearLayout.LayoutParams(
                    mContentWidth, mContentHeight);
        }
        // 留出边界，显示padding部分背景
        layoutParams.setMargins(padding, padding, padding, padding);
        layoutParams.gravity = Gravity.CENTER;

        previewTextureView.setLayoutParams(layoutParams);

        if (getDegree() == DEGREE_90 || getDegree() == DEGREE_270) {
            previewTextureView.setX((this.layoutParams.width - mContentHeight) / 2);
            previewTextureView.setTranslationY(0);
        }

        // One final update pushes the recomputed x and the rebuilt parameters to the window after
        // all the steps above.
        windowManager.updateViewLayout(displayView, this.layoutParams);
    }

    /**
     * Called to resize the window: the size is stored, the window is collapsed at once, and it is
     * rebuilt 300 ms later. The START message reads the fields when it runs, so a second call
     * within the delay changes the size that is used.
     */
    public void startResetTextureView(int width, int height) {
        mLayoutWidth = width;
        mLayoutHeight = height;

        mMsgHandler.sendEmptyMessage(STOP_FLOATING_SURFACE_VIEW_MSG);
        mMsgHandler.sendEmptyMessageDelayed(START_FLOATING_SURFACE_VIEW_MSG, RESTART_FLOATING_VIEW_DELAY_TIME);
    }

    class ServiceMsgHandler extends Handler {
        private static final String TAG = "ServiceMsgHandler";

        ServiceMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == STOP_FLOATING_SURFACE_VIEW_MSG) {
                resetFloatingLayoutSize(0, 0);
            } else if (msg.what == START_FLOATING_SURFACE_VIEW_MSG) {
                resetFloatingLayoutSize(mLayoutWidth, mLayoutHeight);
            } else {
                // Codes other than the two reset messages are only logged.
                HwLog.d(TAG, "unknown message: " + msg.what);
            }
        }
    }

    /**
     * Phone mode is a phone that is not a full-screen folding device; the notch and navigation-bar
     * adjustments apply only in this mode.
     */
    private boolean isPhoneMode() {
        return ProductShapeUtils.isPhone() && !ProductShapeUtils.isFoldingScreenFull();
    }

    /**
     * Returns null until showFloatingWindow has inflated the view.
     */
    public TextureView getPreviewTextureView() {
        return previewTextureView;
    }

    /**
     * Updates only the accessibility description to name the back or front camera; it requires the
     * view to be inflated.
     */
    public void setPreviewTextureView(boolean isBackCamera) {
        previewTextureView.setContentDescription(CameraHandler.getContext()
                .getString(isBackCamera ? R.string.accessibility_back_preview
                        : R.string.accessibility_front_preview));
    }

    /**
     * Uses the same theme lookup as the outline provider, but only stores the radius and does not
     * change any outline.
     */
    private void setRadius() {
        int resourceId =
                getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
        if (resourceId > 0) {
            ContextThemeWrapper contextWrapper =
                    new ContextThemeWrapper(getBaseContext(), resourceId);
            TypedValue typedValue = new TypedValue();
            // 从EMUI主题中取圆角半径属性
            contextWrapper.getTheme().resolveAttribute(33620212, typedValue, true);
            mRadius = getResources().getDimensionPixelSize(typedValue.resourceId);
        } else {
            mRadius = getResources().getDimensionPixelSize(
                    R.dimen.sink_floating_preview_radius);
        }
    }

    private void setPositionEdge() {
        // This local value shadows the field and is 0 under gesture navigation, so gesture mode
        // leaves no room for a bar.
        int navigationBarHeight = getNavigationBarHeight();
        minPositionY = 0;
        // Bounds depend on the last handled rotation. For example, at 0 degrees on a 1080 by 2340
        // screen with a 216 by 371 window, an 80 px status bar and a 130 px navigation bar,
        // maxPositionX = 864 and maxPositionY = 2340 - 371 - 80 - 130 = 1759.
        switch (mDegree) {
            case DEGREE_0:
                minPositionX = - safeSideWidth;
                maxPositionX = widthPixels - layoutParams.width;
                maxPositionY = heightPixels - layoutParams.height
                        - getStatusBarHeight() - navigationBarHeight;
                break;
            case DEGREE_90:
                minPositionX = - notchHeight;
                maxPositionX = widthPixels - layoutParams.width - navigationBarHeight - notchHeight;
                maxPositionY = heightPixels - layoutParams.height
                        - getStatusBarHeight();
                break;
            case DEGREE_180:
                minPositionX = - safeSideWidth;
                maxPositionX = widthPixels - layoutParams.width;
                // At 180 degrees the notch and navigation bar are subtracted from the y range only
                // when a navigation bar is counted.
                maxPositionY = heightPixels - layoutParams.height
                        - getStatusBarHeight()
                        - (navigationBarHeight > 0 ? notchHeight + navigationBarHeight : 0);
                break;
            case DEGREE_270:
                minPositionX = 0;
                // At 270 degrees the same notch-plus-navigation allowance is taken from the right
                // edge instead.
                maxPositionX = widthPixels - layoutParams.width
                        - (navigationBarHeight > 0 ? notchHeight + navigationBarHeight : 0);
                maxPositionY = heightPixels - layoutParams.height
                        - getStatusBarHeight();
                break;
            default:
                return;
        }
    }

    private int getStatusBarHeight() {
        // From Android R on, the status bar counts only while it is visible in the current window
        // insets, so a hidden bar gives 0; older versions always count it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (windowManager.getCurrentWindowMetrics().getWindowInsets()
                    .isVisible(WindowInsets.Type.statusBars())) {
                return statusBarHeight;
            } else {
                return 0;
            }
        } else {
            return statusBarHeight;
        }
    }

    /**
     * Unlike computeNavigationBarHeight, this ignores rotation and phone mode and checks only the
     * navigation setting; a missing setting gives 0.
     */
    private int getNavigationBarHeight() {
        try {
            if (Settings.Global.getInt(getContentResolver(), KEY_NAVIGATION_IS_MIN)
                    != GESTURE_NAVIGATION_ON) {
                return navigationBarHeight;
            }
        } catch (Settings.SettingNotFoundException e) {
            HwLog.e(TAG, "KEY_NAVIGATION_IS_MIN not found!");
        }
        return 0;
    }
}
