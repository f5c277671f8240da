/*
 * Drives the flash mode buttons on the sink camera preview screen and keeps them in step with the
 * flash mode reported for the camera. A tap on the main flash button opens a pair of choices, off
 * or always on. Picking one asks the AndroidCamera2Manager to switch the flash, restyles the icons
 * and collapses the pair. updateSinkFlashUi takes a new flash mode, and when it differs from the
 * last one it posts a message whose handler redraws the main button, and passes the mode to the
 * manager. Taps do nothing until setCameraManager has supplied a manager.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.CameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

/**
 * Sink相机的闪光灯控制
 *
 */
public class CameraFlashController implements View.OnClickListener {
    private static final String TAG = "CameraFlashController";

    /**
     * Source设备摄像头开灯消息
     */
    private static final int SOURCE_FLASH_OPEN_MSG = 902;

    /**
     * Source设备摄像头关灯消息
     */
    private static final int SOURCE_FLASH_CLOSE_MSG = 903;

    private ImageView mFlashButton;

    private ImageView mFlashOffImg;

    private ImageView mFlashLightImg;

    private AndroidCamera2Manager mCameraManager;

    /**
     * Read once when the controller is built; if CameraHandler has no context yet, the constructor
     * wires no views.
     */
    private Context mContext = CameraHandler.getContext();

    /**
     * Last mode passed to updateSinkFlashUi; it starts at 0, the value of
     * CaptureRequest.FLASH_MODE_OFF, and is compared with FLASH_MODE_TORCH to pick which choice
     * looks selected.
     */
    private int mLastFlashMode = 0;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates this controller.
     */
    private Handler updateSinkFlashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SOURCE_FLASH_OPEN_MSG:
                    HwLog.d(TAG, "handleMessage: SOURCE_FLASH_OPEN_MSG");
                    sourceUpdateSinkFlashUI(true);
                    break;
                case SOURCE_FLASH_CLOSE_MSG:
                    HwLog.d(TAG, "handleMessage: SOURCE_FLASH_CLOSE_MSG");
                    sourceUpdateSinkFlashUI(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 构造方法
     * @param activity 预览界面
     */
    public CameraFlashController(CameraPreviewActivity activity) {
        // On this path no click listener is set, so no tap reaches onClick.
        if (mContext == null || activity == null) {
            HwLog.e(TAG, "Camera handler has not init or context is null");
            return;
        }
        // The main button is shown here; the two choice buttons keep their layout visibility until
        // the pair opens.
        mFlashButton = (ImageView) activity.findViewById(R.id.flash_button);
        mFlashButton.setOnClickListener(this);
        mFlashButton.setVisibility(View.VISIBLE);

        mFlashOffImg = (ImageView) activity.findViewById(R.id.flash_off);
        mFlashOffImg.setOnClickListener(this);

        mFlashLightImg = (ImageView) activity.findViewById(R.id.flash_always_on);
        mFlashLightImg.setOnClickListener(this);
    }

    /**
     * 单击事件处理函数，按钮单击时调用
     * @param view 单击按钮
     */
    @Override
    public void onClick(View view) {
        // Taps before setCameraManager are logged and ignored.
        if (view == null || mCameraManager == null) {
            HwLog.e(TAG, "view or mCameraManager is null");
            return;
        }
        // 处理闪光灯模式切换按钮功能事件
        if (view.getId() == R.id.flash_button) {
            showFlashBtnGroupImg();
        } else if (view.getId() == R.id.flash_off) {
            // The flash is switched before the icons change; mLastFlashMode is updated only by
            // updateSinkFlashUi, not here.
            mCameraManager.doCameraFlashControl(false);
            // 设置相关按钮为“闪光灯关闭”样式
            mFlashOffImg.setImageDrawable
                    (mContext.getDrawable(R.drawable.flash_off_selected));
            mFlashLightImg.setImageDrawable
                    (mContext.getDrawable(R.drawable.flash_always_on_unselected));
            mFlashButton.setImageDrawable
                    (mContext.getDrawable(R.drawable.flash_off_unselected));
            mFlashButton.setContentDescription
                    (CameraBaseUtil.getString(R.string.accessibility_falsh_mode_off));

            hideFlashBtnGroupImg();
        } else if (view.getId() == R.id.flash_always_on) {
            mCameraManager.doCameraFlashControl(true);
            // 设置相关按钮为“闪光灯常亮”样式
            mFlashOffImg.setImageDrawable
                    (mContext.getDrawable(R.drawable.flash_off_unselected));
            mFlashLightImg.setImageDrawable
                    (mContext.getDrawable(R.drawable.flash_always_on_selected));
            mFlashButton.setImageDrawable
                    (mContext.getDrawable(R.drawable.flash_always_on_unselected));
            mFlashButton.setContentDescription
                    (CameraBaseUtil.getString(R.string.accessibility_falsh_mode_torch));

            hideFlashBtnGroupImg();
        } else {
            HwLog.e(TAG, "Invalid view id = " + view.getId());
        }
    }

    /**
     * 隐藏除闪光灯模式切换按钮外的其他按钮
     */
    private void hideFlashBtnGroupImg() {
        mFlashButton.setVisibility(View.VISIBLE);
        // Announces the main button, whose description was just changed, to accessibility
        // services.
        mFlashButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        mFlashOffImg.setVisibility(View.GONE);
        mFlashLightImg.setVisibility(View.GONE);
    }

    /**
     * 展开闪光灯模式设置按钮组
     */
    private void showFlashBtnGroupImg() {
        // Any mode other than torch, including the initial 0, shows off as the selected choice.
        if (mLastFlashMode == CaptureRequest.FLASH_MODE_TORCH) {
            mFlashLightImg.setImageDrawable(mContext.getDrawable(R.drawable.flash_always_on_selected));
            mFlashOffImg.setImageDrawable(mContext.getDrawable(R.drawable.flash_off_unselected));
        } else {
            mFlashLightImg.setImageDrawable(mContext.getDrawable(R.drawable.flash_always_on_unselected));
            mFlashOffImg.setImageDrawable(mContext.getDrawable(R.drawable.flash_off_selected));
        }
        // The main button hides while the choices are shown; hideFlashBtnGroupImg and
        // sourceUpdateSinkFlashUI reverse this.
        mFlashButton.setVisibility(View.GONE);
        mFlashOffImg.setVisibility(View.VISIBLE);
        mFlashLightImg.setVisibility(View.VISIBLE);
    }

    /**
     * 根据新的闪光灯模式更新界面
     * @param flashMode 闪光灯模式
     */
    public void updateSinkFlashUi(int flashMode) {
        HwLog.d(TAG, " old lashMode " + mLastFlashMode + " new flashMode " + flashMode);
        // Example: last 0 and new FLASH_MODE_TORCH posts the open message and informs the manager;
        // a repeated torch value sends nothing but is still stored.
        if (mLastFlashMode != flashMode) {
            Message sourceMsg = Message.obtain();
            // Every mode other than torch counts as off.
            if (flashMode == CaptureRequest.FLASH_MODE_TORCH) {
                sourceMsg.what = SOURCE_FLASH_OPEN_MSG;
            } else {
                sourceMsg.what = SOURCE_FLASH_CLOSE_MSG;
            }
            // Posted rather than changing views directly, so the redraw runs on the handler's
            // looper whichever thread calls this.
            updateSinkFlashHandler.sendMessage(sourceMsg);
            if (mCameraManager != null) {
                mCameraManager.updateLatestFlashMode(flashMode);
            }
        }
        mLastFlashMode = flashMode;
    }

    /**
     * source设备闪光模式改变时 刷新界面
     * @param isOn 闪光灯是否打开
     */
    private void sourceUpdateSinkFlashUI(boolean isOn) {
        // Also collapses the choice pair, so an open pair closes when the mode changes.
        if (isOn) {
            mFlashButton.setImageDrawable
                    (mContext.getDrawable(R.drawable.flash_always_on_unselected));
        } else {
            mFlashButton.setImageDrawable
                    (mContext.getDrawable(R.drawable.flash_off_unselected));
        }
        mFlashButton.setVisibility(View.VISIBLE);
        mFlashOffImg.setVisibility(View.GONE);
        mFlashLightImg.setVisibility(View.GONE);
    }

    /**
     * 设置CameraFlashController的摄像头管理器
     * @param mgr 摄像头管理器
     */
    public void setCameraManager(AndroidCamera2Manager mgr) {
        mCameraManager = mgr;
    }
}
