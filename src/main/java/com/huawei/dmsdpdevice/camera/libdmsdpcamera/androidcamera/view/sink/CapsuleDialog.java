/*
 * Activity that shows a confirmation dialog naming the remote device from
 * CameraHandler.getRemoteDeviceName(), as a system alert window. The positive button reports state
 * event 230, sends the capsule broadcast (0, true, false) and finishes. The negative button only
 * dismisses and finishes. onDestroy dismisses a dialog that is still showing and clears the field.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.util.Locale;

public class CapsuleDialog extends Activity {
    private static final String TAG = "CapsuleDialog";
    public static final String PACKAGE_NAME = "com.huawei.dmsdp";
    public static final String CLASS_NAME = "com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.CapsuleDialog";
    private AlertDialog mCapsuleDialog;

    public static final int CAPSULE_DISABLE = 0;
    public static final int CAPSULE_ENABLE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps an existing dialog for this instance rather than building a second one.
        if (mCapsuleDialog != null) {
            HwLog.e(TAG, "CapsuleDialog is exist!");
            return;
        }
        mCapsuleDialog = showCapsuleDialog();
        mCapsuleDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mCapsuleDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (mCapsuleDialog != null && mCapsuleDialog.isShowing()) {
            mCapsuleDialog.dismiss();
        }
        // The field is cleared so the guard in onCreate no longer sees a dialog.
        mCapsuleDialog = null;
        super.onDestroy();
    }

    private AlertDialog showCapsuleDialog() {
        HwLog.d(TAG, "CapsuleDialogService showCapsuleDialog");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(String.format(Locale.ENGLISH, getString(R.string.capsule_dialog_content),
                                        CameraHandler.getRemoteDeviceName()));
        // Sends the same capsule broadcast arguments that CameraPermissionDialog uses on create
        // and on timeout.
        dialog.setPositiveButton(R.string.capsule_dialog_negative_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HwLog.d(TAG, "capsuleDialog PositiveButton click");
                CameraHandler.processCameraStateEvent(230);
                CameraHandler.sendCapsuleBroadcast(0,
                                                   true, false);
                dialog.dismiss();
                finish();
            }
        });

        dialog.setNegativeButton(R.string.res_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HwLog.d(TAG, "capsuleDialog NegativeButton click");
                dialog.dismiss();
                finish();
            }
        }).create();
        // Because the dialog is not cancelable, the back key cannot close it; only its buttons or
        // onDestroy do.
        dialog.setCancelable(false);
        return dialog.create();
    }
}
