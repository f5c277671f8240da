/*
 * Activity that asks the user whether a remote device may use the camera. onCreate checks
 * isSameHWAccount for the permission device id to choose between two dialogs. It shows the chosen
 * dialog as a non-cancelable system alert and starts a countdown of the intent's "leftTime"
 * milliseconds. It then reports state event 132, sends a capsule broadcast and registers a local
 * receiver for a finish broadcast. Allow reports 134, reject reports 133 and timeout reports 135;
 * each button, the timeout and the finish broadcast dismiss the dialog and finish the activity.
 * onDestroy cancels the timer, dismisses a dialog that is still showing and unregisters the
 * receiver.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.util.Locale;

public class CameraPermissionDialog extends Activity {
    /**
     * Local broadcast action that closes the prompt from outside without reporting a state event.
     */
    private static final String RES_ALERT_CODE_FINISH = "res_alert_code_finish";
    /**
     * Secure settings key that the same-account checkbox writes: 1 when checked, 0 when unchecked.
     */
    private static final String DEVICE_CAMERA_PERMISSION_ALL_SWITCH="device_camera_permission_add_switch";

    public static final String PERMISSION_DIALOG_PACKAGE_NAME = "com.huawei.dmsdpdevice.camera.libdmsdpcamera";
    public static final String PERMISSION_DIALOG_CLASS_NAME = "com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.CameraPermissionDialog";
    private static final String TAG = "CameraPermissionDialog";
    /**
     * The countdown ticks every 1000 ms, so the reject label refreshes once per second.
     */
    private static final long INTERVAL_TIMES = 1000L;
    private AlertDialog permissionDialog;
    private CountDownTimer countDownTimer;

    /**
     * Passed as the second argument when an existing device record is updated on allow.
     */
    private static final int CAMERA_BUSINESS = 0;
    /**
     * Camera status stored on allow, both for new records and for updated ones.
     */
    private static final int CAMERA_SWITCH_OPEN = 1;
    /**
     * Mic status given to records newly inserted by createPermissionDevice.
     */
    private static final int AVAILABLE_MIC_VALUE = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without a CameraHandler context, the activity finishes at once, before any dialog, timer
        // or receiver exists.
        if (CameraHandler.getContext() == null || permissionDialog != null) {
            HwLog.e(TAG, "permissionDialog is exist or service has not started!");
            finish();
            return;
        }
        HwLog.d(TAG, "CameraPermissionDialog onCreate");
        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }
        // If "leftTime" is missing, getLong returns 0, and a timer of 0 ms calls onFinish as soon
        // as it starts.
        String deviceName = getIntent().getExtras().getString(
            "deviceName");
        long leftTime = getIntent().getExtras().getLong(
            "leftTime");
        HwLog.d(TAG, "leftTime is " + String.valueOf(leftTime));
        // Same-account devices get the variant with a checkbox, and allowing there writes the
        // grant to the permission database.
        String deviceId = CameraHandler.getPermissionRemoteDeviceId();
        if (AndroidCamera2Handler.getInstance().isSameHWAccount(CameraHandler.getContext(), deviceId)) {
            permissionDialog = showSameAccountCameraPermissionDialog(deviceId, deviceName);
        } else {
            permissionDialog = showCameraPermissionDialog(deviceName);
        }
        // With both settings off, the prompt can only close through a button, the timeout, the
        // finish broadcast or onDestroy.
        permissionDialog.setCancelable(false);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        permissionDialog.show();
        // The timer starts after show() because onTick changes the negative button, which the
        // dialog only has once it is created.
        countDownTimer = getCountDownTimer(leftTime);
        countDownTimer.start();
        CameraHandler.processCameraStateEvent(132);
        // The receiver is registered only after permissionDialog is assigned, because it dismisses
        // that dialog directly.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RES_ALERT_CODE_FINISH);
        LocalBroadcastManager.getInstance(getApplicationContext())
                          .registerReceiver(mReceiver, intentFilter);
        CameraHandler.sendCapsuleBroadcast(0,
                                           true, false);
    }

    /**
     * Builds the prompt for other accounts. It tints the camera icon with emui_primary and puts
     * deviceName into permission_dialog_content. Allow reports 134 and reject reports 133, and
     * both finish the activity. The dialog is only created here; onCreate shows it.
     */
    private AlertDialog showCameraPermissionDialog(String deviceName) {
        HwLog.d(TAG, "CameraPermissionDialog showCameraPermissionDialog");
        View cutomView = LayoutInflater.from(this).inflate(R.layout.camera_permission_dialog, null, false);
        ImageView imageContent = cutomView.findViewById(R.id.image_content);
        Drawable top = getDrawable(R.drawable.ic_camera);
        top.setTint(getColor(R.color.emui_primary));
        TextView textContent = cutomView.findViewById(R.id.camera_permission_dialog_title);

        imageContent.setImageDrawable(top);
        // Locale.ENGLISH fixes how the format specifiers are rendered, whatever the device locale.
        textContent.setText(String.format(Locale.ENGLISH,
            getString(R.string.permission_dialog_content), deviceName));

        AlertDialog.Builder dialog = new AlertDialog.Builder(this) . setView(cutomView);
        dialog.setPositiveButton(R.string.res_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HwLog.d(TAG, "PermissionDialog PositiveButton click"); 
                CameraHandler.processCameraStateEvent(134);
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(R.string.res_reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HwLog.d(TAG, "PermissionDialog NegativeButton click");
                CameraHandler.processCameraStateEvent(133);
                dialog.dismiss();
                finish();
            }
        });
        return dialog.create();
    }

    /**
     * On allow, looks up deviceId in CameraPermissionDAO. If no record exists, it inserts a new
     * one; otherwise it sets the camera status to CAMERA_SWITCH_OPEN and updates the record.
     * Reject reports 133 and stores nothing.
     */
    private AlertDialog showSameAccountCameraPermissionDialog(final String deviceId, final String deviceName) {
        HwLog.d(TAG, "CameraPermissionDialog showCameraPermissionDialog");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        
        View cutomView = LayoutInflater.from(this).inflate(R.layout.same_account_camera_permission_dialog, null, false);
        // If inflation yields null, the activity starts finishing and an empty dialog is returned,
        // so onCreate can still configure and show a non-null dialog.
        if (cutomView == null) {
            HwLog.e(TAG, "find same_account_camera_permission_dialog is null");
            finish();
            return dialog.create();
        }
        renderDialogLayoutView(deviceName, cutomView);
        dialog.setView(cutomView);
        dialog.setPositiveButton(R.string.res_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraPermissionDevice cameraPermissionDevice = CameraPermissionDAO.getInstance(CameraHandler.getContext()).queryDeviceInfoByByDeviceId(deviceId);
                // The query returns a record whose device id is null when the device is not stored
                // yet.
                if (cameraPermissionDevice.getDeviceId() == null) {
                    cameraPermissionDevice = createPermissionDevice(deviceId, deviceName);
                    Uri res = CameraPermissionDAO.getInstance(CameraHandler.getContext()).insertPermissionDevice(cameraPermissionDevice);
                    // A failed insert is only logged; event 134 is still reported and the activity
                    // still finishes.
                    if (res == null) {
                        HwLog.i(TAG, "showSameAccountCameraPermissionDialog insert new device into db failed!");
                    }
                } else {
                    cameraPermissionDevice.setCameraStatus(CAMERA_SWITCH_OPEN);
                    CameraPermissionDAO.getInstance(CameraHandler.getContext()).updatePermissionDevice(cameraPermissionDevice, CAMERA_BUSINESS);
                }
                CameraHandler.processCameraStateEvent(134);
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(R.string.res_reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraHandler.processCameraStateEvent(133);
                dialog.dismiss();
                finish();
            }
        });
        return dialog.create();
    }

    /**
     * Fills the same-account layout with the tinted icon, the title with the device name, and the
     * checkbox. The checkbox writes the Secure setting on every toggle, whichever button is
     * pressed later.
     */
    private void renderDialogLayoutView(String deviceName, View cutomView) {
        ImageView imageContent = cutomView.findViewById(R.id.same_image_content);
        Drawable top = getDrawable(R.drawable.ic_camera);
        top.setTint(getColor(R.color.emui_primary));
        imageContent.setImageDrawable(top);

        TextView textContent = cutomView.findViewById(R.id.same_camera_permission_dialog_title);
        CheckBox checkBox = cutomView.findViewById(R.id.same_camera_permission_dialog_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box stores 1; unchecking it stores 0.
                int showDialog = 0;
                if (isChecked) {
                    showDialog = 1;
                }
                Settings.Secure.putInt(getContentResolver(), DEVICE_CAMERA_PERMISSION_ALL_SWITCH, showDialog);
            }
        });
        textContent.setText(String.format(Locale.ENGLISH,
                getString(R.string.permission_dialog_content), deviceName));
    }

    /**
     * The record for a first-time grant: camera open, mic status AVAILABLE_MIC_VALUE, and last-use
     * time set to now in epoch milliseconds.
     */
    private CameraPermissionDevice createPermissionDevice(String deviceId, String deviceName) {
        CameraPermissionDevice cameraPermissionDevice = new CameraPermissionDevice();
        cameraPermissionDevice.setDeviceId(deviceId);
        cameraPermissionDevice.setDeviceName(deviceName);
        cameraPermissionDevice.setCameraStatus(CAMERA_SWITCH_OPEN);
        cameraPermissionDevice.setLastUseTime(System.currentTimeMillis());
        cameraPermissionDevice.setMicStatus(AVAILABLE_MIC_VALUE);
        return cameraPermissionDevice;
    }

    /**
     * Cancels any earlier timer so only one countdown drives the dialog. The returned timer is not
     * started; the caller must start it.
     */
    private CountDownTimer getCountDownTimer(long leftTime) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        return new CountDownTimer(leftTime, INTERVAL_TIMES) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (null == permissionDialog) {
                    return;
                }
                // Integer division truncates, so 9500 ms left shows 9. The seconds are formatted
                // into the res_reject string to label the reject button.
                int leftTime = (int) (millisUntilFinished / 1000);
                String content = String.format(Locale.ENGLISH, getString(R.string.res_reject), leftTime);
                permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(content);
            }

            @Override
            public void onFinish() {
                HwLog.d(TAG, "countDownTimer onFinish");
                // The field is cleared before finish(), so onDestroy does not cancel a timer that
                // has already ended.
                CameraHandler.processCameraStateEvent(135);
                CameraHandler.sendCapsuleBroadcast(0, true, false);
                countDownTimer = null;
                permissionDialog.dismiss();
                finish();
            }
        };
    }

    /**
     * Handles RES_ALERT_CODE_FINISH sent through LocalBroadcastManager. It closes the prompt and
     * reports no state event, unlike the buttons and the timeout.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action!=null && !TextUtils.isEmpty(action)) {
                if (action.equals(RES_ALERT_CODE_FINISH)) {
                    HwLog.d(TAG, "CameraPermissionDialog RES_ALERT_CODE_FINISH");
                    permissionDialog.dismiss();
                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The timer is cancelled first, so no tick or finish callback runs against a dismissed
        // dialog after teardown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
