/*
 * Relays device discovery events to a client IDiscoverListener and fans them out to sub-receivers
 * sharing the discovery. A device is reported with its inner id when the app uid passes
 * LocalPermission or its package passes isTrustedPackage. Any other app gets an outer id
 * registered through addOuterDeviceId. foundDevices tracks the devices reported so far, so a
 * sub-receiver added later first has those devices replayed on the shared handler. Binder death
 * cancels the discovery for this listener.
 */
package com.huawei.dmsdp.controller;

import android.os.Handler;
import android.os.RemoteException;

import com.huawei.common.util.DeviceConverter;
import com.huawei.common.controller.DiscoverListenerReceiver;
import com.huawei.common.domain.DiscoverListenerConfig;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.security.PermissionManager;
import com.huawei.dmsdp.util.permission.LocalPermission;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.IDiscoverListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoverListenerReceiverProxy extends DiscoverListenerReceiver {
    /**
     * Copy-on-write lists iterate over a snapshot, so additions during replay or fan-out do not
     * throw ConcurrentModificationException.
     */
    private List<DiscoverListenerReceiverProxy> subReceivers = new CopyOnWriteArrayList<>();
    List<InnerDMSDPDevice> foundDevices = new CopyOnWriteArrayList<>();

    /**
     * Uid of the client app, resolved to a package name on every event to choose between inner and
     * outer device ids.
     */
    private int appUid;

    public DiscoverListenerReceiverProxy(DiscoverListenerConfig discoverConfig, int appUid) {
        super(discoverConfig);
        this.appUid = appUid;
    }

    public final void addSubReceiver(DiscoverListenerReceiverProxy subReceiver) {
        DmsdpLog.logError("DiscoverListenerReceiverProxy", "addSubReceiver already startDiscover");
        Handler handler = DmsdpUtils.getHandler();
        // Without the shared handler, the sub-receiver is neither replayed to nor added, so it
        // receives no events.
        if (handler == null) {
            DmsdpLog.logError("DiscoverListenerReceiverProxy", "addSubReceiver handler is null");
            return;
        }
        // Replay is posted to the handler and runs after this method returns, while the
        // sub-receiver joins the fan-out list at once.
        handler.post(() -> {
            notifyExistingDevices(subReceiver);
        });
        subReceivers.add(subReceiver);
    }

    private void notifyExistingDevices(DiscoverListenerReceiverProxy subReceiver) {
        for (InnerDMSDPDevice device : foundDevices) {
            // Sub-receivers get the inner device object, not the one converted for this receiver's
            // client.
            subReceiver.onDeviceFound(device);
        }
    }

    @Override
    public final void handleBinderDied(int businessId, IDiscoverListener listener) {
        DmsdpLog.logError(
            "DiscoverListenerReceiverProxy", "binderDied " + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        DmsdpDeviceController.getInstance().cancelDiscovery(businessId, listener);
    }

    @Override
    public final void handleDeviceFound(InnerDMSDPDevice innerDevice) {
        try {
            IDiscoverListener listener = this.listener;
            String nameForUid = DmsdpUtils.getContext().getPackageManager().getNameForUid(this.appUid);
            // An app that passes either check sees the raw inner id; every other app goes through
            // the id converter.
            if (LocalPermission.checkPermission(this.appUid) || DeviceIdConverter.isTrustedPackage(nameForUid)) {
                DmsdpLog.logDebug("DiscoverListenerReceiverProxy", "system or whitelist apk, no need convert device id: " + this.appUid);
                listener.onDeviceFound(DeviceConverter.toSdkDevice(innerDevice));
            } else {
                boolean isSignatureTrusted = PermissionManager.checkMeetimeOrCameraSign(DmsdpUtils.getContext(),
                    nameForUid);
                DmsdpLog.logDebug("DiscoverListenerReceiverProxy", "third party apk, need convert id? " + (!isSignatureTrusted) + ",appUid:" + this.appUid);
                // Registers the device with the converter, passing the signature check result,
                // before getOuterDevice looks it up.
                DeviceIdConverter.InstanceHolder.getInstance().addOuterDeviceId(innerDevice.deviceId, isSignatureTrusted);
                DMSDPDevice outerDevice = DeviceIdConverter.InstanceHolder.getInstance().getOuterDevice(DeviceConverter.toSdkDevice(innerDevice));
                // Because of this early return, a device with no outer form is neither recorded in
                // foundDevices nor passed to sub-receivers.
                if (outerDevice == null) {
                    DmsdpLog.logError("DiscoverListenerReceiverProxy", "outerDevice is null");
                    return;
                }
                listener.onDeviceFound(outerDevice);
            }
            // A RemoteException from the client skips both recording and fan-out, so later replays
            // omit that device.
            this.foundDevices.add(innerDevice);
            for (DiscoverListenerReceiverProxy subReceiver : subReceivers) {
                subReceiver.onDeviceFound(innerDevice);
            }
        } catch (RemoteException e) {
            DmsdpLog.logError("DiscoverListenerReceiverProxy", "RemoteException onDeviceFound.");
        }
    }

    @Override
    public final void handleDeviceLost(InnerDMSDPDevice innerDevice) {
        try {
            IDiscoverListener listener = this.listener;
            String nameForUid = DmsdpUtils.getContext().getPackageManager().getNameForUid(this.appUid);
            if (LocalPermission.checkPermission(this.appUid) || DeviceIdConverter.isTrustedPackage(nameForUid)) {
                DmsdpLog.logDebug("DiscoverListenerReceiverProxy", "system or whitelist apk, no need convert device id: " + this.appUid);
                listener.onDeviceLost(DeviceConverter.toSdkDevice(innerDevice));
            } else {
                // Here trust rests on the Meetime or the camera signature check, as for found
                // devices.
                boolean checkMeetimeSign = PermissionManager.checkMeetimeOrCameraSign(DmsdpUtils.getContext(),
                    nameForUid);
                DmsdpLog.logDebug("DiscoverListenerReceiverProxy", "third party apk, need convert id? " + (!checkMeetimeSign) + ",appUid:" + this.appUid);
                DeviceIdConverter.InstanceHolder.getInstance().addOuterDeviceId(innerDevice.deviceId, checkMeetimeSign);
                DMSDPDevice outerDevice = DeviceIdConverter.InstanceHolder.getInstance().getOuterDevice(DeviceConverter.toSdkDevice(innerDevice));
                if (outerDevice == null) {
                    DmsdpLog.logError("DiscoverListenerReceiverProxy", "outerDevice is null");
                    return;
                }
                listener.onDeviceLost(outerDevice);
            }
            // Removes the first element equal to innerDevice; a device never recorded leaves the
            // list unchanged.
            this.foundDevices.remove(innerDevice);
            // Sub-receivers learn of the loss with the inner device, just as for found devices.
            for (DiscoverListenerReceiverProxy subReceiver : subReceivers) {
                subReceiver.onDeviceLost(innerDevice);
            }
        } catch (RemoteException e) {
            DmsdpLog.logError("DiscoverListenerReceiverProxy", "RemoteException onDeviceLost");
        }
    }
}
