/*
 * Handles tap-to-focus on the sink camera preview. A touch moves and animates a focus box, and its
 * point becomes autofocus and auto-exposure metering regions sent to the AndroidCamera2Manager.
 * Regions are squares a fifth (AF) or a quarter (AE) of the preview width, placed around the tap
 * and mapped to sensor active-array coordinates by a matrix built from the camera's orientation
 * and facing. initFocusArea must supply the preview size and setCameraManager the manager before a
 * touch. After the finger lifts, a delayed message hides the box.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.CameraFocusBox;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.CameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.ConstantValue;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.lang.ref.WeakReference;

public class CameraFocusController {
    private static final String TAG = "CameraFocusController";

    private CameraFocusBox mFocusView;

    /**
     * Preview bounds from initFocusArea, with the origin at 0,0; used to bound tap squares and to
     * build the transformer.
     */
    private Rect mPreviewRect;

    /**
     * Tap point in view pixels, truncated to whole numbers; calcTapAreaForCamera2 reads it.
     */
    private float currentX;

    private float currentY;

    private AndroidCamera2Manager mCameraManager;

    private FocusMsgHandler mHandler;

    private CameraFocusTransformer mTransformer;

    /**
     * One Rect reused on every tap to hold the rounded camera-space region.
     */
    private Rect mFocusRect;

    /**
     * The controller is held weakly, so queued messages do not keep it, or its activity, alive.
     * Message 16 hides the focus box; a tap's UP sends it after HIDE_FOCUS_DELAY.
     */
    static class FocusMsgHandler extends Handler {
        final WeakReference<CameraFocusController> mFocusMgr;

        FocusMsgHandler(CameraFocusController focusMgr, Looper looper) {
            super(looper);
            mFocusMgr = new WeakReference<>(focusMgr);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 对焦结束，隐藏对焦框
                case 16:
                    if (mFocusMgr.get() != null) {
                        mFocusMgr.get().hideFocusUI();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public CameraFocusController(CameraPreviewActivity activity) {
        Context context = CameraHandler.getContext();
        // Without a context the focus view, handler and focus rect stay null.
        if (context == null) {
            HwLog.e(TAG, "Camera handler has not init or context is null");
            return;
        }
        mFocusView = new CameraFocusBox(context);
        mFocusView.setVisibility(View.GONE);
        mFocusView.resetToDefaultPosition();
        // The box is added to the activity's content hidden, with a 0 by 0 layout.
        activity.addContentView(mFocusView, new RelativeLayout.LayoutParams(0, 0));
        // Main looper, so hide messages run on the UI thread.
        mHandler = new FocusMsgHandler(this, Looper.getMainLooper());
        mFocusRect = new Rect();
    }

    public void initFocusArea(int width, int height) {
        if (mFocusView != null) {
            mFocusView.initFocusArea(width, height);
        }
        mPreviewRect = new Rect(0, 0, width, height);
        // If the manager is not set yet, the transformer is built on the first tap instead; a
        // later call with the manager set replaces it for the new size.
        if (mCameraManager != null) {
            mTransformer = new CameraFocusTransformer(mCameraManager.getCharacteristics(), rectToRectF(mPreviewRect));
        }
    }

    public void doTouchFocusEvent(MotionEvent event) {
        if (mCameraManager == null) {
            HwLog.e(TAG, "mCameraManager is null");
            return;
        }
        if (mFocusView == null) {
            HwLog.e(TAG, "mFocusView is null");
            return;
        }
        // Coordinates are truncated to int before use; getFocusArea sets the same values again.
        currentX = (int) event.getX();
        currentY = (int) event.getY();
        mFocusView.moveToPosition();
        mFocusView.startFocus((int) event.getX(), (int) event.getY());
        // Both regions come from the same point, each with metering weight 1000.
        MeteringRectangle afArea = getFocusArea((int) event.getX(), (int) event.getY(), true);
        MeteringRectangle aeArea = getFocusArea((int) event.getX(), (int) event.getY(), false);
        mCameraManager.doCameraAfAeControl(afArea, aeArea);

        // Every touch cancels a pending hide, so the box stays while the user keeps touching; only
        // ACTION_UP schedules a new hide.
        mHandler.removeMessages(ConstantValue.MSG_HIDE_FOCUS);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFocusView.startAnimation();
                break;
            case MotionEvent.ACTION_UP:
                mFocusView.endAnimation();
                mHandler.sendEmptyMessageDelayed(ConstantValue.MSG_HIDE_FOCUS, ConstantValue.HIDE_FOCUS_DELAY);
                break;
            default:
                break;
        }
    }

    /**
     * Reached only from the handler's hide message.
     */
    private void hideFocusUI() {
        mFocusView.hideFocusView();
    }

    private MeteringRectangle getFocusArea(float x, float y, boolean isAfSize) {
        currentX = x;
        currentY = y;

        MeteringRectangle focusRect = null;
        if (isAfSize) {
            // Example: a 1000-pixel-wide preview gives a 200-pixel AF square and a 250-pixel AE
            // square.
            focusRect = calcTapAreaForCamera2(mPreviewRect.width() / 5, 1000);
        } else {
             focusRect = calcTapAreaForCamera2(mPreviewRect.width() / 4, 1000);
        }
        return focusRect;

    }

    private MeteringRectangle calcTapAreaForCamera2(int size, int meteringWeight) {
        // The corner is the tap minus half the size, passed to CameraBaseUtil.clamp with the near
        // preview edge and the far edge minus size as bounds; e.g. tap x 950 and size 200 on a
        // 1000-wide preview gives 850 with bounds 0 and 800.
        int left = CameraBaseUtil.clamp((int) currentX - size / 2, mPreviewRect.left, mPreviewRect.right - size);
        int top = CameraBaseUtil.clamp((int) currentY - size / 2, mPreviewRect.top, mPreviewRect.bottom - size);
        RectF rectF = new RectF(left, top, left + size, top + size);
        // Built here when initFocusArea ran before the manager was set.
        if (mTransformer == null) {
            mTransformer = new CameraFocusTransformer(mCameraManager.getCharacteristics(), rectToRectF(mPreviewRect));
        }
        RectF result = mTransformer.toCameraSpace(rectF);
        // Rounds the mapped corners to whole pixels in mFocusRect.
        toFocusRect(result);
        return new MeteringRectangle(mFocusRect, meteringWeight);
    }

    private RectF rectToRectF(Rect rect) {
        return new RectF(rect);
    }

    private void toFocusRect(RectF rectF) {
        mFocusRect.left = Math.round(rectF.left);
        mFocusRect.top = Math.round(rectF.top);
        mFocusRect.right = Math.round(rectF.right);
        mFocusRect.bottom = Math.round(rectF.bottom);

    }

    public void setCameraManager(AndroidCamera2Manager mgr) {
        mCameraManager = mgr;
    }

    /**
     * Maps rectangles in preview pixels to the sensor active-array coordinates used by metering
     * regions; the matrix is fixed when the transformer is built.
     */
    public class CameraFocusTransformer {

        private RectF mDriverRectF;

        private final Matrix mPreviewToCameraTransform;

        public CameraFocusTransformer(CameraCharacteristics characteristics, RectF previewRect) {
            // A preview with zero width or height is rejected with IllegalArgumentException before
            // any matrix is built.
            if (!hasNonZeroArea(previewRect)) {
                throw new IllegalArgumentException("previewRect");
            }
            Rect driver = CameraBaseUtil.get(characteristics, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Integer sensorOrientation = CameraBaseUtil.get(characteristics,
                CameraCharacteristics.SENSOR_ORIENTATION);
            int orientation;
            // With no reported sensor orientation, 90 degrees is assumed.
            if (sensorOrientation == null) {
                orientation = 90;
            } else {
                orientation = sensorOrientation;
            }
            mDriverRectF = new RectF(driver);
            Integer facing = CameraBaseUtil.get(characteristics, CameraCharacteristics.LENS_FACING);
            // Only a front-facing lens mirrors X; an unknown facing counts as not mirrored.
            boolean mirror = (facing != null) && (facing == CameraCharacteristics.LENS_FACING_FRONT);
            mPreviewToCameraTransform = previewToCameraTransform(mirror, orientation, previewRect);
        }

        public RectF toCameraSpace(RectF source) {
            RectF result = new RectF();
            mPreviewToCameraTransform.mapRect(result, source);
            return result;
        }

        private Matrix previewToCameraTransform(boolean mirrorX, int displayOrientation, RectF previewRect) {
            Matrix transform = new Matrix();

            // Need mirror for front camera.
            transform.setScale(mirrorX ? -1 : 1, 1);

            // Rotating by minus the orientation undoes the sensor rotation; e.g. 90 turns a 1000
            // by 600 preview at the origin into bounds 600 wide and 1000 tall, spanning y from
            // -1000 to 0.
            transform.postRotate(-displayOrientation);
            // mapRect writes into previewRect, so it now holds the rotated bounds that
            // setRectToRect fits to the active array.
            transform.mapRect(previewRect);
            Matrix fillTransform = new Matrix();

            // Map previewRect to driver rect.
            fillTransform.setRectToRect(previewRect, mDriverRectF, Matrix.ScaleToFit.FILL);

            // Combine the rotation with the preview-to-driver mapping.
            transform.setConcat(fillTransform, transform);
            // The result applies the mirror, then the rotation, then the fit; with the example
            // above and a 4000 by 3000 active array at the origin, x scales by 4000/600 and y by
            // 3000/1000 after shifting up from -1000.
            return transform;
        }

        private boolean hasNonZeroArea(RectF rect) {
            return rect.width() != 0 && rect.height() != 0;
        }

    }

    public CameraFocusBox getFocusView() {
        return mFocusView;
    }
}
