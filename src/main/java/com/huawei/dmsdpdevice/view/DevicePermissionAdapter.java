/*
 * Shows one row per device with a switch for a single permission: camera when permissionType is 0
 * and microphone otherwise. Turning a switch on writes the allowed status straight to the
 * permission store. Turning it off first flips the switch back on and opens a confirmation dialog
 * that cannot be cancelled. Only the dialog's positive button writes the revoked status and stops
 * the device's services through disconnectDevice. The row item's status is updated to match, so a
 * row that is bound again shows the latest state.
 */
package com.huawei.dmsdpdevice.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.hwsqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DevicePermissionAdapter extends ArrayAdapter<DeviceListViewItem> {
    private static final String TAG = "PHONE_DMSDPDialogPermissionAdapter";

    private Context context;

    /**
     * 0 means camera and any other value means mic; onDisableConfirmed also passes it as the
     * store's second argument.
     */
    private int permissionType;

    private int layoutResId = R.layout.device_list_view_item;

    public DevicePermissionAdapter(Context context, List<DeviceListViewItem> objects, int permissionType) {
        super(context, R.layout.device_list_view_item, objects);
        this.context = context;
        this.permissionType = permissionType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PermissionViewHolder holder = new PermissionViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            holder.nameText = convertView.findViewById(R.id.permission_list_view_text);
            holder.permissionSwitch = convertView.findViewById(R.id.permission_list_view_switch);
            convertView.setTag(holder);
        } else {
            if (convertView.getTag() instanceof PermissionViewHolder) {
                holder = (PermissionViewHolder) convertView.getTag();
            }
        }
        DeviceListViewItem viewItem = getItem(position);
        holder.nameText.setText(viewItem.name);
        // At this point the switch may still carry the listener from the position it was last
        // bound to; the isPressed check in onSwitchChanged keeps this programmatic change from
        // acting on that older item.
        holder.permissionSwitch.setChecked(viewItem.status == 1);

        // The listener is replaced on every bind, so a recycled switch always acts on the item for
        // its current position.
        holder.permissionSwitch.setOnCheckedChangeListener((buttonView, isChecked)
            -> onSwitchChanged(viewItem, buttonView, isChecked));

        return convertView;
    }

    private void onSwitchChanged(DeviceListViewItem item, CompoundButton buttonView, boolean isChecked) {
        // Only changes made by the user's own press go further; calls to setChecked, such as the
        // one during binding, are ignored.
        if (!buttonView.isPressed()) {
            return;
        }
        CameraPermissionDevice permissionDevice = item.cameraPermissionDevice;
        try {
            if (isChecked) {
                if (permissionType == 0) {
                    permissionDevice.setCameraStatus(1);
                    // The second argument is 0 for camera and 1 for mic, the same pairing
                    // saveDeviceStatus in InvitationAlertDialog uses.
                    CameraPermissionDAO.getInstance(context).updatePermissionDevice(permissionDevice, 0);
                } else {
                    permissionDevice.setMicStatus(1);
                    CameraPermissionDAO.getInstance(context).updatePermissionDevice(permissionDevice, 1);
                }
                item.status = 1;
            } else {
                // The switch stays on until the user confirms; if the user cancels, nothing else
                // needs to be undone.
                buttonView.setChecked(true);
                String message;
                if (permissionType == 0) {
                    message = context.getString(R.string.disable_access_cam_tips);
                } else {
                    message = context.getString(R.string.disable_access_mic_tips);
                }
                String title = String.format(Locale.ENGLISH, context.getString(R.string.disable_access),
                    permissionDevice.getDeviceName());
                // Both dialog buttons share this listener, and which tells them apart; the row
                // status drops to 0 only on the positive button.
                showPermissionDialog((dialog, which) -> {
                    onDisableConfirmed(permissionDevice, buttonView, dialog, which);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        item.status = 0;
                    }
                }, title, message);
            }
        } catch (SQLiteException e) {
            HwLog.e(TAG, " SQLiteException!!!");
        }
    }

    private void onDisableConfirmed(CameraPermissionDevice permissionDevice,
        CompoundButton buttonView, DialogInterface dialog, int which) {
        // The negative button only dismisses the dialog, and the switch stays on as it was set
        // above.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (permissionType == 0) {
                permissionDevice.setCameraStatus(0);
            } else {
                permissionDevice.setMicStatus(0);
            }
            // The revoked status is stored before the switch is turned off and the device is
            // disconnected.
            CameraPermissionDAO.getInstance(context).updatePermissionDevice(permissionDevice, permissionType);
            buttonView.setChecked(false);
            disconnectDevice(permissionDevice.getDeviceId());
        }
        dialog.dismiss();
    }

    public void showPermissionDialog(DialogInterface.OnClickListener listener, String title, String message) {
        HwLog.d(TAG, "CameraPermissionDialog showCameraPermissionDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.disable, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        final AlertDialog dialog = builder.create();
        // Without cancel on back or outside touch, only the two buttons can close the dialog, so
        // the listener always receives a button value.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The system alert window type lets the dialog show from this adapter's context rather
        // than inside an activity window.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * Stops the services of a connected device whose access has been revoked.
     *
     * @param deviceId device id
     */
    public static void disconnectDevice(String deviceId) {
        // Returns at once when the lowest bit of the common flags is clear, so nothing is sent.
        if ((CommonUtil.getFlags() & 1) == 0) {
            HwLog.d(TAG, "service is null, don't need to disconnect the device.");
            return;
        }
        // Only devices found in the connected-device map are handled; any other id returns without
        // doing anything.
        InnerDMSDPDevice tweetDevice = DeviceManager2.getInstance().connectedDevices.get(deviceId);
        if (tweetDevice != null) {
            HwLog.i(TAG, "disConnectDevice current device = " + tweetDevice);
        } else {
            return;
        }
        // Takes the service ids registered under business id 1 through an unchecked cast. A
        // missing key gives an empty list, so the loop does nothing.
        ArrayList<String> serviceIdList = (ArrayList<String>) (ArrayList) UtilAgent.getPackagesByBusinessId()
            .getOrDefault(1, new ArrayList<>());
        for (String serviceId : serviceIdList) {
            // While the camera controller scene is active, the camera state event and capsule
            // broadcast are sent before each service is reported lost.
            if (AndroidCamera2Handler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                HwLog.i(TAG, "cameraSwicth close!");
                CameraHandler.processCameraStateEvent(230);
                CameraHandler.sendCapsuleBroadcast(0, true, false);
            }
            // A null service id skips the service-info update, but handleLostService is still
            // called with it.
            if (serviceId == null) {
                HwLog.d(TAG, "serviceId is null!");
            } else {
                ServiceInfo serviceInfo = new ServiceInfo(
                    LocalInfoCollector.Holder.getInstance().localDevice.deviceId,
                    LocalInfoCollector.Holder.getInstance().localDevice.deviceName,
                    serviceId, 1);
                DeviceManager2.getInstance().sendUpdateServiceInfo(serviceInfo, 208);
            }
            SessionManagerAgent.getInstance().handleLostService(deviceId, serviceId);
            // Once the services are reported lost, the scene is moved from camera controller to
            // OTHER_SCENE.
            if (CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
            }
        }
    }

    static final class PermissionViewHolder {
        TextView nameText;

        Switch permissionSwitch;
    }
}
