/*
 * Activity hosting a consent dialog that asks whether a remote device may use the local camera,
 * microphone or both, and rejects on its own after a 30-second countdown. onCreate reads a
 * serviceType bitmask (1 camera, 2 mic), the device and its capability set from the intent extras.
 * It rejects without asking any capability whose stored switch is off, and finishes if none
 * remain. When both are requested, one dialog asks for camera and then mic, using the capability
 * set as the queue of prompts left and setDialogShowing to keep the dialog open between the two
 * steps. Allow stores the status and sends a service-info message through DeviceManager2; reject,
 * cancel and timeout send a rejection notice.
 */
package com.huawei.dmsdpdevice.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.capability.DeviceCapability;
import com.huawei.dmsdp.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;
import com.huawei.dmsdpdevice.device.DeviceManager2;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class InvitationAlertDialog extends Activity {
    private static final String TAG = InvitationAlertDialog.class.getSimpleName();
    private static final int ALERT_SERVICE_TYPE_CAMERA = 1;
    private static final int ALERT_SERVICE_TYPE_MIC = 2;
    private View dialogView;
    /**
     * Null until onCreate builds it and null again after onDestroy; the timer callbacks check it
     * before touching the buttons.
     */
    AlertDialog alertDialog;
    /**
     * After setup this is 1 or 2 for a single prompt, or 3 while the camera step of a two-step
     * prompt is showing.
     */
    int serviceType;
    private String displayName;
    InnerDMSDPDevice device = null;
    /**
     * Holds the prompts not yet shown; each entry is removed as its prompt appears, so an empty
     * set means no further step.
     */
    EnumSet<DeviceCapability> deviceCapabilities = null;
    TextView gradeText;
    int totalCount;
    /**
     * With totalCount, this builds the "current/total" step label, for example "1/2" then "2/2".
     */
    int currentIndex = 1;
    ImageView imageContent;
    private TextView titleText;
    /**
     * On the local broadcast "res_alert_code_finish" this finishes; the resulting onDestroy
     * dismisses the dialog and unregisters this receiver.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && !TextUtils.isEmpty(action)) {
                if (action.equals("res_alert_code_finish")) {
                    InvitationAlertDialog.super.finish();
                }
            }
        }
    };
    /**
     * 30 seconds with one-second ticks; each button click calls start again, which restarts the
     * full 30 seconds for the next step.
     */
    CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 29,600 ms remaining shows as 29.
            int seconds = (int) (millisUntilFinished / 1000);
            if (alertDialog != null) {
                String buttonString = getString(R.string.res_reject, seconds).toLowerCase(Locale.ENGLISH);
                DmsdpLog.logDebug(TAG, "buttonString " + buttonString);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(buttonString);
            }
        }

        @Override
        public void onFinish() {
            if (alertDialog != null) {
                // On timeout the reject button is clicked in code, so the reject listener answers
                // the prompt now showing.
                dialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // alertDialog is set only further down, so this stops a second setup on the same instance.
        if (alertDialog != null) {
            DmsdpLog.logError(TAG, "mAlertDialog is exist");
            return;
        }
        Intent intent = getIntent();
        if (intent == null) {
            DmsdpLog.logError(TAG, "start activity intent is null, return.");
            finish();
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            DmsdpLog.logError(TAG, "start activity bundle is null, return.");
            finish();
            return;
        }
        // A missing key gives 0, which fails the check below and finishes the activity.
        serviceType = bundle.getInt("serviceType");
        displayName = bundle.getString("displayName");
        Serializable deviceClass = bundle.getSerializable("device");
        if (deviceClass instanceof InnerDMSDPDevice) {
            device = (InnerDMSDPDevice) deviceClass;
        }
        // Unchecked cast; null when the extra is missing, which also ends in finish below.
        this.deviceCapabilities = (EnumSet<DeviceCapability>) bundle.getSerializable("deviceCapabilities");
        if (device != null && deviceCapabilities != null && serviceType != 0) {
            int cameraStatus = 0;
            int micStatus = 0;
            CameraPermissionDevice cameraPermissionDevice = CameraPermissionDAO.getInstance(this)
                    .queryDeviceInfoByByDeviceId(device.deviceId);
            // A null id means there is no stored row. A stored status of 0 (switched off) becomes
            // a flag of 1 here; 1 or -1 become 0. For example, a stored camera status of 0 gives
            // cameraStatus 1, and the camera request is rejected at once.
            if (cameraPermissionDevice.getDeviceId() != null) {
                cameraStatus = cameraPermissionDevice.getCameraStatus() == 0 ? 1 : 0;
                micStatus = cameraPermissionDevice.getMicStatus() == 0 ? 1 : 0;
            }
            // Example: serviceType 3 with camera switched off becomes 2, CAMERA leaves the set,
            // and only the camera rejection is sent.
            if ((serviceType & ALERT_SERVICE_TYPE_CAMERA) != 0 && cameraStatus != 0) {
                deviceCapabilities.remove(DeviceCapability.CAMERA);
                serviceType = serviceType & ~ALERT_SERVICE_TYPE_CAMERA;
                DeviceManager2.getInstance().notifyRejectAccessRes(device, ALERT_SERVICE_TYPE_CAMERA);
                DmsdpLog.logDebug(TAG, "camera switch in settings is off, reject request camera ability.");
            }

            if ((serviceType & ALERT_SERVICE_TYPE_MIC) != 0 && micStatus != 0) {
                deviceCapabilities.remove(DeviceCapability.MIC);
                serviceType = serviceType & ~ALERT_SERVICE_TYPE_MIC;
                DeviceManager2.getInstance().notifyRejectAccessRes(device, ALERT_SERVICE_TYPE_MIC);
                DmsdpLog.logDebug(TAG, "mic phone switch in settings is off, reject request mic phone ability.");
            }

            // Every requested capability was already rejected, so the activity ends without
            // showing a dialog.
            if (serviceType == 0 || deviceCapabilities.isEmpty()) {
                finish();
                return;
            }
            // Any serviceType that has neither bit set, such as 4, is rejected and reported with
            // the camera type.
            if ((serviceType & (ALERT_SERVICE_TYPE_CAMERA | ALERT_SERVICE_TYPE_MIC)) == 0) {
                DeviceManager2.getInstance().notifyRejectAccessRes(device, ALERT_SERVICE_TYPE_CAMERA);
                DmsdpLog.logError(TAG, "other capabilities is not supported, except for camera and mic phone.");
                finish();
                return;
            }
        } else {
            DmsdpLog.logError(TAG, "mDMSDPDevice or mCapabilities or mServiceType is null, return.");
            finish();
            return;
        }
        // Read before the removals below, so it counts every prompt that will be shown.
        totalCount = deviceCapabilities.size();
        dialogView = LayoutInflater.from(this).inflate(R.layout.invitation_alert_dialog, null, false);
        titleText = dialogView.findViewById(R.id.invitation_request_title);
        showAccessMessage(serviceType);
        imageContent = dialogView.findViewById(R.id.image_content);
        gradeText = dialogView.findViewById(R.id.text_grade);
        gradeText.setTypeface(Typeface.SANS_SERIF);
        Drawable drawableCamera = getDrawable(R.drawable.ic_camera);
        Drawable drawableMic = getDrawable(R.drawable.ic_microphone);
        drawableCamera.setTint(getColor(R.color.emui_primary));
        drawableMic.setTint(getColor(R.color.emui_primary));
        // For a single capability, the set is emptied and serviceType is set to exactly that bit,
        // so the button handlers take their one-step branch. For example, serviceType 3 with only
        // MIC left becomes 2.
        if (deviceCapabilities.size() == 1 && deviceCapabilities.contains(DeviceCapability.CAMERA)) {
            imageContent.setImageDrawable(drawableCamera);
            gradeText.setVisibility(View.GONE);
            deviceCapabilities.remove(DeviceCapability.CAMERA);
            serviceType = ALERT_SERVICE_TYPE_CAMERA;
        }
        if (deviceCapabilities.size() == 1 && deviceCapabilities.contains(DeviceCapability.MIC)) {
            imageContent.setImageDrawable(drawableMic);
            gradeText.setVisibility(View.GONE);
            deviceCapabilities.remove(DeviceCapability.MIC);
            serviceType = ALERT_SERVICE_TYPE_MIC;
        }
        // With both capabilities, camera is shown first as step "1/2". Only MIC stays queued, and
        // serviceType stays 3.
        if (deviceCapabilities.size() == 2) {
            imageContent.setImageDrawable(drawableCamera);
            gradeText.setText(currentIndex + "/" + totalCount);
            deviceCapabilities.remove(DeviceCapability.CAMERA);
        }
        View dialogView = this.dialogView;
        alertDialog = new AlertDialog.Builder(this).setView(dialogView)
                .setPositiveButton(R.string.res_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text;
                        // 1 and 2 end the activity after one answer; any other value is the camera
                        // step of a two-step prompt.
                        if (serviceType == ALERT_SERVICE_TYPE_CAMERA) {
                            saveDeviceStatus(ALERT_SERVICE_TYPE_CAMERA);
                            DeviceManager2.getInstance().sendDeviceServiceInfoMsg(device,
                                    ALERT_SERVICE_TYPE_CAMERA);
                            // Setting the flag back to true lets this dismiss work even after an
                            // earlier step cleared the flag.
                            setDialogShowing(dialog, true);
                            dialog.dismiss();
                            finish();
                        } else if (serviceType == ALERT_SERVICE_TYPE_MIC) {
                            saveDeviceStatus(ALERT_SERVICE_TYPE_MIC);
                            DeviceManager2.getInstance().sendDeviceServiceInfoMsg(device, ALERT_SERVICE_TYPE_MIC);
                            setDialogShowing(dialog, true);
                            dialog.dismiss();
                            finish();
                        } else {
                            saveDeviceStatus(ALERT_SERVICE_TYPE_CAMERA);
                            DeviceManager2.getInstance().sendDeviceServiceInfoMsg(device,
                                    ALERT_SERVICE_TYPE_CAMERA);
                            // After the camera answer, the next press is handled as the mic step.
                            serviceType = ALERT_SERVICE_TYPE_MIC;
                            if (deviceCapabilities.size() == 0) {
                                dialog.dismiss();
                                finish();
                            } else {
                                // currentIndex goes from 1 to 2, so the label reads "2/2" for the
                                // mic prompt.
                                currentIndex++;
                                text = currentIndex + "/" + totalCount;
                                gradeText.setText(text);
                                imageContent.setImageResource(R.drawable.ic_microphone);
                                showAccessMessage(ALERT_SERVICE_TYPE_MIC);
                                deviceCapabilities.remove(DeviceCapability.MIC);
                            }
                            // Keeps the dialog on screen after this click so the mic step can be
                            // answered.
                            setDialogShowing(dialog, false);
                        }
                        // Restarts the countdown for the next step; after finish it is cancelled
                        // in onDestroy.
                        countDownTimer.start();
                    }
                }).setNegativeButton(R.string.res_reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (serviceType == ALERT_SERVICE_TYPE_CAMERA) {
                    DeviceManager2.getInstance().notifyRejectAccessRes(device, ALERT_SERVICE_TYPE_CAMERA);
                    setDialogShowing(dialog, true);
                    dialog.dismiss();
                    finish();
                } else if (serviceType == ALERT_SERVICE_TYPE_MIC) {
                    DeviceManager2.getInstance().notifyRejectAccessRes(device, ALERT_SERVICE_TYPE_MIC);
                    setDialogShowing(dialog, true);
                    dialog.dismiss();
                    finish();
                } else {
                    // Rejecting the camera step still moves on to the mic prompt rather than
                    // closing the dialog.
                    DeviceManager2.getInstance().notifyRejectAccessRes(device, ALERT_SERVICE_TYPE_CAMERA);
                    serviceType = ALERT_SERVICE_TYPE_MIC;
                    if (deviceCapabilities.size() == 0) {
                        dialog.dismiss();
                        finish();
                    } else {
                        currentIndex++;
                        String text = currentIndex + "/" + totalCount;
                        gradeText.setText(text);
                        imageContent.setImageResource(R.drawable.ic_microphone);
                        showAccessMessage(ALERT_SERVICE_TYPE_MIC);
                        deviceCapabilities.remove(DeviceCapability.MIC);
                    }
                    setDialogShowing(dialog, false);
                }
                countDownTimer.start();
            }
        }).create();

        // Cancelling, for example with the back key, is reported as a reject of the prompt shown.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DeviceManager2.getInstance().notifyRejectAccessRes(device,
                        serviceType == ALERT_SERVICE_TYPE_MIC ? ALERT_SERVICE_TYPE_MIC : ALERT_SERVICE_TYPE_CAMERA);
                finish();
            }
        });
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Building the dialog here makes its buttons exist, so getButton below returns them before
        // show.
        alertDialog.create();
        Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnPositive != null && btnNegative != null) {
            if (!(btnPositive.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                DmsdpLog.logError(TAG,
                        "btnPositive.getLayoutParams() is not instance of LinearLayout.LayoutParams!");
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
                // Both buttons share one params object with a width of 149 pixels; long labels are
                // cut with an ellipsis.
                layoutParams.width = 149;
                btnPositive.setLayoutParams(layoutParams);
                btnNegative.setLayoutParams(layoutParams);
                btnPositive.setEllipsize(TextUtils.TruncateAt.END);
                btnNegative.setEllipsize(TextUtils.TruncateAt.END);
            }
        } else {
            DmsdpLog.logError(TAG, "btnPositive or btnNegative is null");
        }

        // A touch outside the dialog does nothing, while the back key still cancels through the
        // cancel listener.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        DmsdpLog.logDebug(TAG, "finish show alter dialog for use authorization.");
        countDownTimer.start();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("res_alert_code_finish");
        // Registered on the application context, the same one onDestroy uses to unregister it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, intentFilter);

        finishOtherTasks();
        // Hands the requesting device's name and id to CameraHandler once the dialog is showing.
        CameraHandler.setRemoteDeviceName(device.deviceName);
        CameraHandler.setPermissionRemoteDeviceId(device.deviceId);
    }

    /**
     * Values 1 and 3 show the camera text and 2 shows the mic text; any other value leaves the
     * title unchanged. A non-empty displayName picks the variant that names both the user and the
     * device.
     */
    final void showAccessMessage(int serviceType) {
        String accessMessage;
        switch (serviceType) {
            case ALERT_SERVICE_TYPE_CAMERA:
            case ALERT_SERVICE_TYPE_CAMERA | ALERT_SERVICE_TYPE_MIC:
                if (displayName != null && !displayName.isEmpty()) {
                    accessMessage = getResources().getString(R.string.res_user_access_message_camera);
                    titleText.setText(String.format(Locale.ENGLISH, accessMessage, displayName, device.deviceName));
                } else {
                    accessMessage = getResources().getString(R.string.res_access_message_camera);
                    titleText.setText(String.format(Locale.ENGLISH, accessMessage, device.deviceName));
                }
                break;
            case ALERT_SERVICE_TYPE_MIC:
                if (displayName != null && !displayName.isEmpty()) {
                    accessMessage = getResources().getString(R.string.res_user_access_message_mic);
                    titleText.setText(String.format(Locale.ENGLISH, accessMessage, displayName, device.deviceName));
                } else {
                    accessMessage = getResources().getString(R.string.res_access_message_mic);
                    titleText.setText(String.format(Locale.ENGLISH, accessMessage, device.deviceName));
                }
                break;
        }
    }

    /**
     * Records "allowed" (1) for the given capability. An existing row only has that capability's
     * status updated. A new row gets 1 for the given capability, -1 for the other and the current
     * time as last use.
     */
    final void saveDeviceStatus(int capability) {
        // device is non-null here because onCreate finishes before building the buttons whenever
        // it is missing.
        String deviceId = device.deviceId;
        String deviceName = device.deviceName;
        CameraPermissionDevice cameraPermissionDevice = CameraPermissionDAO.getInstance(this)
                .queryDeviceInfoByByDeviceId(deviceId);
        if (cameraPermissionDevice.getDeviceId() != null) {
            cameraPermissionDevice.setDeviceName(deviceName);
            if (capability == ALERT_SERVICE_TYPE_MIC) {
                cameraPermissionDevice.setMicStatus(1);
                CameraPermissionDAO.getInstance(this).updatePermissionDevice(cameraPermissionDevice, 1);
            } else {
                cameraPermissionDevice.setCameraStatus(1);
                // The second argument is 0 for camera and 1 for mic, matching the capability whose
                // status was just set.
                CameraPermissionDAO.getInstance(this).updatePermissionDevice(cameraPermissionDevice, 0);
            }
            DmsdpLog.logInfo(TAG, "queryDeviceInfoOrPut updatePermissionDevice");
        } else {
            cameraPermissionDevice.setDeviceId(deviceId);
            cameraPermissionDevice.setDeviceName(deviceName);
            cameraPermissionDevice.setCameraStatus(capability == ALERT_SERVICE_TYPE_MIC ? -1 : 1);
            cameraPermissionDevice.setMicStatus(capability == ALERT_SERVICE_TYPE_MIC ? 1 : -1);
            cameraPermissionDevice.setLastUseTime(System.currentTimeMillis());
            CameraPermissionDAO.getInstance(this).insertPermissionDevice(cameraPermissionDevice);
            DmsdpLog.logInfo(TAG, "queryDeviceInfoOrPut insert");
        }
    }

    // Sets the dialog's private mShowing flag; false turns the automatic dismiss after a button click into a no-op.
    static void setDialogShowing(DialogInterface dialog, boolean shown) {
        try {
            // The field is looked up on the direct superclass of the runtime class, which for
            // AlertDialog is Dialog. Any deeper subclass hits NoSuchFieldException, which is only
            // logged.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, shown);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            DmsdpLog.logError(TAG, "setDialogExist NoSuchFieldException or IllegalAccessException!");
        }
    }

    // Removes the app's other tasks so that only this dialog remains.
    private void finishOtherTasks() {
        List<ActivityManager.RecentTaskInfo> recentTaskInfoList = ActivityManagerEx.getFilteredTasks(
                ActivityManagerEx.getCurrentUser(),
                ActivityManagerEx.getDisplayId(getApplicationContext()), "com.huawei.dmsdp", null,
                true, 3);
        if (recentTaskInfoList == null) {
            DmsdpLog.logError(TAG, "recentTaskInfoList is null");
            return;
        }

        // Every task in the filtered list is removed by its id.
        for (ActivityManager.RecentTaskInfo info : recentTaskInfoList) {
            ActivityManagerEx.removeTask(info.taskId, null, null, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first, so a pending onFinish cannot click a dialog that has been
        // dismissed.
        countDownTimer.cancel();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = null;
        // onCreate can finish before the receiver is registered; an IllegalArgumentException here
        // is only logged.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
        } catch (IllegalArgumentException iae) {
            DmsdpLog.logDebug(TAG, "unregisterReceiver exception: " + iae.getLocalizedMessage());
        }
    }
}
