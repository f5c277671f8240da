/*
 * Layout for the sink camera preview screen, with a status line naming the remote device, a
 * running timer and a close button that turns to follow the device angle. Angle readings arrive
 * through onOrientationChanged. It first records a coarse orientation, where only the first
 * reading places the button without animation, then picks a narrower target and animates toward
 * it. The close button opens a lazily built three-button dialog that can stop sharing, cancel or
 * go to the home screen, and each button clears the cached dialog.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Manager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.SinkCameraStateMachine;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkCameraState;

import java.util.Locale;

public class SinkCameraLayout extends RelativeLayout {
    private static final String TAG = SinkCameraLayout.class.getSimpleName();

    private static final int MAX_DEGREE = 360;
    /**
     * Half-width of the wide bands used to pick currentOrientation; together those bands cover
     * every angle from 0 to 360.
     */
    private static final int RANGE_DEGREE = 45;
    /**
     * Half-width of the narrow bands that pick the animation target; angles in the gaps between
     * them leave mToDegree unchanged.
     */
    private static final int RANGE_ANGLE = 15;
    private static final int ANIMATION_DURATION = 350;

    /**
     * Explicit home activity launched by the back-to-desktop dialog button.
     */
    private static final String LAUNCHER_PACKAGE_NAME = "com.huawei.android.launcher";
    private static final String LAUNCHER_CLASS_NAME = "com.huawei.android.launcher.unihome.UniHomeLauncher";

    private TimerTextView timeTextView;

    private ImageView closeButton;

    private AlertDialog alertDialog;

    private TextView statusTextView;

    /**
     * A reading of -1 carries no angle and is dropped before any state changes.
     */
    private static final int ORIENTATION_UNKNOWN = -1;

    /**
     * Null until the first valid reading; initRotation relies on that to place the button without
     * animating.
     */
    private DeviceDegree currentOrientation;

    /**
     * Rotation the button was last placed or aimed at, and the target chosen by handleOrientation;
     * both start at 0.
     */
    private int mFromDegree;
    private int mToDegree;
    /**
     * Kept so a new reading or a dialog exit can cancel the running rotation.
     */
    private ObjectAnimator mRotateAnimation;

    /**
     * Ignores taps while the dialog is already visible, so repeated taps don't call show again.
     */
    private View.OnClickListener onCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (alertDialog != null && alertDialog.isShowing()) {
                //do nothing
            } else {
                showConfirmExitDialog();
            }
        }
    };

    public SinkCameraLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups assume the inflated children carry these ids; the status text is formatted
        // once here, so a later change of remote device name is not shown.
        timeTextView = findViewById(R.id.sink_timer_text_view);
        statusTextView = findViewById(R.id.status_text_view);

        String statusText = SinkCameraLayout.getLocalizeString(getResources().getString(R.string.source_sharing_status_text), CameraHandler.getRemoteDeviceName());
        statusTextView.setText(statusText);

        closeButton = findViewById(R.id.close_button);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(onCloseClickListener);
        closeButton.setContentDescription(getResources().getString(R.string.accessibility_stop_sharing_to_source));

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Worked example: a first reading of 90 selects DEGREE_270 in the wide bands, so initRotation
     * sets the button and mFromDegree to 270; the narrow band also gives 270, so
     * handleRotationAnimation has nothing to animate.
     */
    protected void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        // Device angles map to the opposite quarter, so near 270 gives 90 and near 90 gives 270.
        // Band edges overlap and branch order decides: 45 lands in the 0 band, 225 in the band
        // around 270, and 135 in the 180 band.
        if ((orientation >= MAX_DEGREE - RANGE_DEGREE && orientation <= MAX_DEGREE)
                || (orientation >= 0 && orientation <= RANGE_DEGREE)) {
            updateCurrentOrientation(DeviceDegree.DEGREE_0);
        } else if (orientation >= DeviceDegree.DEGREE_270.getDegree() - RANGE_DEGREE
                && orientation <= DeviceDegree.DEGREE_270.getDegree() + RANGE_DEGREE) {
            updateCurrentOrientation(DeviceDegree.DEGREE_90);
        } else if (orientation >= DeviceDegree.DEGREE_180.getDegree() - RANGE_DEGREE
                && orientation <= DeviceDegree.DEGREE_180.getDegree() + RANGE_DEGREE) {
            updateCurrentOrientation(DeviceDegree.DEGREE_180);
        } else if (orientation >= DeviceDegree.DEGREE_90.getDegree() - RANGE_DEGREE
                && orientation <= DeviceDegree.DEGREE_90.getDegree() + RANGE_DEGREE) {
            updateCurrentOrientation(DeviceDegree.DEGREE_270);
        } else {
            // Only values outside 0..360 reach here, and they still go on to handleOrientation.
            HwLog.w(TAG, "invalid orientation: " + orientation);
        }

        HwLog.d(TAG, "orientation: " + orientation);
        handleOrientation(orientation);
        handleRotationAnimation();
    }

    /**
     * update orientation
     * @param orientation orientation
     */
    private void updateCurrentOrientation(DeviceDegree orientation) {
        // Beyond storing the new value, only the first change away from null does any work,
        // because initRotation acts only then.
        if (currentOrientation == orientation) {
            return;
        }

        initRotation(currentOrientation, orientation);
        HwLog.w(TAG, "currentOrientation: " + currentOrientation + " degree " + orientation);
        currentOrientation = orientation;
    }

    /**
     * Every button clears alertDialog, so the next close tap after a button press builds a fresh
     * dialog.
     */
    private void buildDialog() {
        String confirmString = SinkCameraLayout.getLocalizeString(getResources().getString(R.string.sink_stop_sharing_or_not), CameraHandler.getRemoteDeviceName());
        // 33947691: dialog theme resource id provided by the system framework
        alertDialog = new AlertDialog.Builder(getContext(), 33947691)
                .setMessage(confirmString)
                .setPositiveButton(R.string.sink_stop_sharing, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AndroidCamera2Manager mCamera2Manager = AndroidCamera2Handler.getInstance().getCamera2Manager();
                        if (mCamera2Manager != null) {
                            // The state machine is notified and the camera closed only if a camera
                            // manager exists; the timer, host activity and animation are torn down
                            // either way.
                            SinkCameraStateMachine.getInstance().execute(22);
                            mCamera2Manager.setCurrentState(SinkCameraState.STOP_BTN_CLICK);
                            mCamera2Manager.closeCamera();
                        }
                        dialog.cancel();
                        alertDialog = null;
                        timeTextView.stop();
                        // Finishing happens only when the view is hosted directly by an Activity.
                        if (getContext() instanceof Activity) {
                            ((Activity) getContext()).finish();
                        }
                        releaseRotationAnimation();
                    }
                })
                .setNeutralButton(R.string.res_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        alertDialog = null;
                    }
                })
                .setNegativeButton(R.string.sink_back_to_desktop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        alertDialog = null;

                        // Only the preview activity gets a floating window before the home screen
                        // is brought up.
                        if (getContext() instanceof SinkCameraPreviewActivity) {
                            ((SinkCameraPreviewActivity) getContext()).startFloatingWindow();
                        }
                        final Intent intent = new Intent(Intent.ACTION_MAIN);
                        final ComponentName componentName = new ComponentName(LAUNCHER_PACKAGE_NAME,
                                LAUNCHER_CLASS_NAME);
                        intent.setComponent(componentName);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // Android requires NEW_TASK when starting from a non-Activity context;
                        // here it is set whatever the host is.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        CameraHandler.startActivity(getContext(), intent);

                        releaseRotationAnimation();
                    }
                })
                .create();
        // Outside taps don't close the dialog. If it is closed without a button, for example by
        // the back key, alertDialog stays set.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    private void showConfirmExitDialog() {
        // Reuses a dialog that was closed without a button; otherwise builds one first.
        if (alertDialog != null) {
            alertDialog.show();
        } else {
            buildDialog();
            alertDialog.show();
        }
    }

    /**
     * get localize string, use for i18n
     * @param source format string
     * @return localize string
     */
    public static String getLocalizeString(String source, Object ... paramList) {
        // Formats with the display-category default locale, so numbers follow the UI language;
        // arguments without a matching specifier are ignored.
        return String.format(Locale.getDefault(Locale.Category.DISPLAY), source, paramList);
    }

    /**
     * handle rotation animation
     */
    private void handleRotationAnimation() {
        // Equal values mean either nothing changed or the angle sits in a gap between narrow bands
        // with the target unchanged.
        if (mFromDegree == mToDegree) {
            HwLog.d(TAG, "this situation don't need do animation");
            return;
        }
        HwLog.d(TAG, "formDegree " + mFromDegree + " toDegree " + mToDegree);
        if (mRotateAnimation != null) {
            mRotateAnimation.cancel();
        }
        // The two wraps keep 0 and 270 a quarter turn apart: 0→270 runs 360→270 and 270→0 runs
        // 270→360, instead of three-quarter turns. The second check sees the adjusted start, so at
        // most one wrap applies.
        int formDegree = mFromDegree;
        if (formDegree == DeviceDegree.DEGREE_0.getDegree() && mToDegree == DeviceDegree.DEGREE_270.getDegree()) {
            formDegree = DeviceDegree.DEGREE_360.getDegree();
        }

        int toDegree = mToDegree;
        if (formDegree == DeviceDegree.DEGREE_270.getDegree() && toDegree == DeviceDegree.DEGREE_0.getDegree()) {
            toDegree = DeviceDegree.DEGREE_360.getDegree();
        }
        mRotateAnimation = ObjectAnimator.ofFloat(closeButton, "rotation", formDegree, toDegree);
        mRotateAnimation.setDuration(ANIMATION_DURATION);
        mRotateAnimation.start();
        // The target becomes the next start, so the next animation begins where this one was
        // aimed, not where a cancelled one stopped.
        mFromDegree = mToDegree;
    }

    /**
     * init rotation
     * @param nowOri nowOrientation
     * @param newOri newOrientation
     */
    private void initRotation(DeviceDegree nowOri, DeviceDegree newOri) {
        // Only the first valid reading sets the button directly; later readings move it only
        // through the animation.
        if (nowOri == null) {
            HwLog.d(TAG, "initRotation " + newOri.getDegree());
            closeButton.setRotation(newOri.getDegree());
            mFromDegree = newOri.getDegree();
        }
    }

    /**
     * handle orientation
     * @param orientation degrees of orientation change
     */
    private void handleOrientation(int orientation) {
        // Bands are 345..15, 255..285, 165..195 and 75..105. Angles outside them keep the
        // previous target.
        if ((orientation >= DeviceDegree.DEGREE_0.getDegree() && orientation <= RANGE_ANGLE)
                || (orientation >= MAX_DEGREE - RANGE_ANGLE && orientation <= MAX_DEGREE)) {
            // Same inverted mapping as onOrientationChanged, but with ±15-degree bands. For
            // example, 100 gives 270, while 30 falls in the wide 0 band for currentOrientation but
            // leaves mToDegree unchanged here.
            mToDegree = DeviceDegree.DEGREE_0.getDegree();
        } else if (orientation >= DeviceDegree.DEGREE_270.getDegree() - RANGE_ANGLE
                && orientation <= DeviceDegree.DEGREE_270.getDegree() + RANGE_ANGLE) {
            mToDegree = DeviceDegree.DEGREE_90.getDegree();
        } else if (orientation >= DeviceDegree.DEGREE_180.getDegree() - RANGE_ANGLE
                && orientation <= DeviceDegree.DEGREE_180.getDegree() + RANGE_ANGLE) {
            mToDegree = DeviceDegree.DEGREE_180.getDegree();
        } else if (orientation >= DeviceDegree.DEGREE_90.getDegree() - RANGE_ANGLE
                && orientation <= DeviceDegree.DEGREE_90.getDegree() + RANGE_ANGLE) {
            mToDegree = DeviceDegree.DEGREE_270.getDegree();
        } else {
            HwLog.d(TAG, "invalid orientation: " + orientation);
        }

        HwLog.d(TAG, "mToDegree: " + mToDegree);
    }

    /**
     * 当Activity退出时调用，以释放资源
     */
    private void releaseRotationAnimation() {
        if (mRotateAnimation != null) {
            // Nulling the field makes later calls do nothing until a new animation starts.
            mRotateAnimation.cancel();
            mRotateAnimation = null;
        }
    }

    /**
     * Rotation values in degrees; DEGREE_360 is used only as the wrap-around endpoint in
     * handleRotationAnimation.
     */
    enum DeviceDegree {
        DEGREE_0(0),

        DEGREE_90(90),

        DEGREE_180(180),

        DEGREE_270(270),

        DEGREE_360(360);
        private int degree;

        DeviceDegree(int degree) {
            this.degree = degree;
        }

        public final int getDegree() {
            return degree;
        }
    }
}
