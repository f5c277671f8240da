/*
 * Shows the open camera's preview in a small overlay window that the user can drag and that snaps
 * to the nearest screen edge when released. onCreate must run first, because it builds the window
 * manager reference and the shared layoutParams. onStartCommand then inflates the view and adds
 * it, but only if the camera handler has both a manager and open parameters and overlay permission
 * is granted. The camera is opened onto the TextureView once its surface exists. A tap starts
 * CameraPreviewActivity with the preview size and stops the service, and onDestroy removes the
 * window. A static flag tracks whether an instance is alive.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;

import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraParam;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Shows the camera preview in a floating window.
 */
public class FloatingVideoService extends Service {
    private static final String TAG = FloatingVideoService.class.getSimpleName();

    /**
     * Window size in raw pixels, applied without density scaling; the edge checks in the touch
     * code treat the window as this many pixels wide.
     */
    private static final int FLOAT_WINDOW_HEIGHT = 340;

    private static final int FLOAT_WINDOW_WIDTH = 220;

    /**
     * Static so other code can ask through isStarted() without a service reference; it is true
     * from onCreate until onDestroy.
     */
    private static boolean isStarted = false;

    /**
     * Screen width read once in onCreate; the background choice compares positions against it,
     * while the release snap reads the display width again at that moment.
     */
    private int widthPixels;

    private WindowManager windowManager;

    /**
     * Shared by onCreate, the touch listener and the snap animator; each change to x or y takes
     * effect only through updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;

    private View displayView;

    private TextureView mVideoTextureView;

    /**
     * Returning null makes the service start-only; nothing can bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = true;
        if (getSystemService(Context.WINDOW_SERVICE) instanceof WindowManager) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        layoutParams = new WindowManager.LayoutParams();
        // Android 8.0 后修改了浮动窗口的属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Apps may not use the older overlay types from Android O onward, so
            // TYPE_APPLICATION_OVERLAY is chosen there and TYPE_PHONE below it.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            HwLog.i(TAG, "onCreate type is TYPE_APPLICATION_OVERLAY");
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            HwLog.i(TAG, "onCreate type is TYPE_PHONE");
        }
        try {
            // Calls the hidden LayoutParams method named setTrustedOverlay by reflection. If it is
            // missing or access is refused, only an error is logged and setup continues with the
            // plain params.
            Method setTrustedOverlay = WindowManager.LayoutParams.class.getDeclaredMethod("setTrustedOverlay");
            setTrustedOverlay.setAccessible(true);
            setTrustedOverlay.invoke(layoutParams);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | SecurityException e) {
            HwLog.e(TAG, "setTrustedOverlay fail");
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        widthPixels = displayMetrics.widthPixels;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Not focusable, so the window never takes key input; not touch modal, so touches outside
        // its bounds go to the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = FLOAT_WINDOW_WIDTH;
        layoutParams.height = FLOAT_WINDOW_HEIGHT;
        // Starts docked at the right edge, one fifth of the way down: on a 1080 x 2340 screen, x =
        // 1080 - 220 = 860 and y = 2340 / 5 = 468.
        layoutParams.x = widthPixels - layoutParams.width;
        layoutParams.y = displayMetrics.heightPixels / 5;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showFloatingWindow();
        return super.onStartCommand(intent, flags, startId);
    }

    private void showFloatingWindow() {
        AndroidCamera2Manager camera2Manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
        CameraParam cameraParam = AndroidCamera2Handler.getInstance().getOpenCameraParam();
        // Without a manager or parameters there is nothing to open, so no window is added; the
        // service keeps running with displayView still null.
        if (camera2Manager == null || cameraParam == null) {
            HwLog.e(TAG, "Camera2Manager or cameraParam is null, return.");
            return;
        }
        // Without overlay permission the method silently adds nothing.
        if (Settings.canDrawOverlays(this)) {
            displayView = LayoutInflater.from(this).inflate(R.layout.video_display, null);
            displayView.setOnTouchListener(new FloatingOnTouchListener());
            mVideoTextureView = displayView.findViewById(R.id.video_textureview);
            // The surface listener and the outline are installed before addView, so the listener
            // is already in place when attaching the window makes the surface available.
            setSurfaceTextureListener(camera2Manager, cameraParam);
            setOutlineProvider();
            mVideoTextureView.setClipToOutline(true);
            displayViewOnClickListener(camera2Manager);
            windowManager.addView(displayView, layoutParams);
        }
    }

    private void setSurfaceTextureListener(AndroidCamera2Manager cameraMgr, CameraParam cameraParam) {
        mVideoTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (cameraParam == null) {
                    HwLog.e(TAG, "onSurfaceTextureAvailable: cameraParam is null");
                    return;
                }
                if (cameraMgr == null) {
                    HwLog.e(TAG, "onSurfaceTextureAvailable: cameraMgr is null");
                    return;
                }
                // Opening the camera is deferred to this callback because preview output needs a
                // live surface on mVideoTextureView.
                cameraMgr.openCamera(cameraParam.getId(), true, mVideoTextureView);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells TextureView not to release the SurfaceTexture itself when
                // the view goes away.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    private void setOutlineProvider() {
        // 给视频加上一个圆角矩形边框
        mVideoTextureView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                // Measures the visible on-screen rectangle only to get the view's width and
                // height; the outline itself is placed at the view's own origin.
                view.getGlobalVisibleRect(rect);
                int leftMargin = 0;
                int topMargin = 0;
                Rect selfRect = new Rect(leftMargin, topMargin,
                    rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
                // Rounds the corners with a 36 px radius; the clip only applies because
                // setClipToOutline(true) is called after this provider is set.
                outline.setRoundRect(selfRect, 36f);
            }
        });
    }

    private void displayViewOnClickListener(AndroidCamera2Manager manager) {
        displayView.setOnClickListener(v -> {
            // 启动Activity，播放视频
            Intent intent = new Intent(FloatingVideoService.this, CameraPreviewActivity.class);
            // The preview size is read at tap time, so the activity receives the dimensions the
            // manager is using now.
            intent.putExtra("WIDTH", manager.getPreviewSize().getWidth());
            intent.putExtra("HEIGHT", manager.getPreviewSize().getHeight());
            // A new task is required because the activity is started from a service context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            DeviceFoldHelper.setLaunchWindowingMode(activityOptions, 102, this);
            startActivity(intent, activityOptions.toBundle());
            // stopSelf leads to onDestroy, which removes the overlay now that the activity is
            // showing the preview.
            if (isStarted) {
                stopSelf();
            }
        });
    }

    public static boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // displayView stays null when showFloatingWindow bailed out, so removal is skipped in that
        // case.
        if (displayView != null) {
            displayView.setVisibility(View.GONE);
            windowManager.removeView(displayView);
        }
        isStarted = false;
    }

    /**
     * Drives dragging and edge snapping. It must return false for quick taps so the click listener
     * on displayView still fires.
     */
    class FloatingOnTouchListener implements View.OnTouchListener {
        int startX;

        int startY;

        long startTime;

        boolean isMove;

        int finalMoveX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the touch point relative to the view, so the window can later be
                    // moved without jumping under the finger.
                    startX = (int) event.getX();
                    startY = (int) event.getY();
                    startTime = System.currentTimeMillis();
                    isMove = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 根据手指位置和按下时在视图内的偏移量计算窗口坐标
                    layoutParams.x = (int) (event.getRawX() - startX);
                    layoutParams.y = (int) (event.getRawY() - startY);
                    windowManager.updateViewLayout(v, layoutParams);
                    // Picks the background by position: past widthPixels - 220 (docked right) it
                    // uses bg_left_radius; at x ≤ 5 (docked left) it uses bg_right_radius;
                    // elsewhere it uses bg_all_radius.
                    if (widthPixels - layoutParams.width <= layoutParams.x) {
                        displayView.setBackgroundResource(R.drawable.bg_left_radius);
                    } else if (layoutParams.x <= 5) {
                        displayView.setBackgroundResource(R.drawable.bg_right_radius);
                    } else {
                        displayView.setBackgroundResource(R.drawable.bg_all_radius);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Press duration alone separates a drag from a tap: anything held longer than
                    // 100 ms counts as a move, however little the finger moved.
                    if (System.currentTimeMillis() - startTime > 100) {
                        isMove = true;
                    } else {
                        isMove = false;
                    }
                    //判断手指抬起的时候,更接近于左边还是右边
                    int width = windowManager.getDefaultDisplay().getWidth();
                    // Snaps by comparing the window centre with the screen centre. On a 1080 px
                    // display with a 220 px view, x = 400 gives 510 < 540, so it goes to 0; x =
                    // 500 gives 610 ≥ 540, so it goes to 860.
                    if (layoutParams.x + v.getMeasuredWidth() / 2 >= width / 2) {
                        finalMoveX = width - v.getMeasuredWidth();
                    } else {
                        finalMoveX = 0;
                    }
                    // Duration is 1 ms per pixel travelled: 400 px to the left edge takes 400 ms.
                    // A window already docked gets 0 ms.
                    int time = Math.abs(layoutParams.x - finalMoveX);
                    //动画继承ValueAnimator,设置Int类型的值，平滑移动
                    ValueAnimator animator = ValueAnimator.ofInt(layoutParams.x, finalMoveX).setDuration(time);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The service may remove the view while the animation runs; updating a
                            // detached view's layout would fail, so such frames are skipped.
                            if (!v.isAttachedToWindow()) {
                                return;
                            }
                            // 获得当前动画的x坐标值
                            int curValue = (Integer) animation.getAnimatedValue();
                            layoutParams.x = curValue;
                            windowManager.updateViewLayout(v, layoutParams);
                            if (widthPixels - layoutParams.width <= layoutParams.x) {
                                displayView.setBackgroundResource(R.drawable.bg_left_radius);
                            } else if (layoutParams.x <= 5) {
                                displayView.setBackgroundResource(R.drawable.bg_right_radius);
                            } else {
                                displayView.setBackgroundResource(R.drawable.bg_all_radius);
                            }
                        }
                    });
                    animator.start();
                    //解决ACTION_DOWN和ACTION_UP时间较短,而导致onclick和ontouch的冲突问题
                    return isMove;
                default:
                    break;
            }
            return false;
        }
    }

}
