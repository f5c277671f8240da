/*
 * Reacts to a subscribed profile change that carries a privacy switch name, once the service is
 * running. When the matching Android secure setting reads 0, it tears down the distributed
 * sessions of the affected business. Camera off covers the packages of business 1, and microphone
 * off covers business 2. Each package first gets a service-info update with code 208 through
 * DeviceManager2, and then SessionManagerAgent drops its session with the current remote device.
 */
package com.huawei.dmsdpdevice;

import android.provider.Settings;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.util.RemoteDeviceUtil;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.profile.service.AbstractSubscribeProfileListener;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;
import com.huawei.profile.subscription.deviceinfo.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceSwitchSubscriberService extends AbstractSubscribeProfileListener {
    private static final String TAG = "PHONE_ResourceSwitchSubscriberService";

    /**
     * Compared against the switch name returned by subInfo.a().
     */
    private static final String CAMERA_SWITCH = "cameraSwitch";

    private static final String MICROPHONE_SWITCH = "microphoneSwitch";

    /**
     * Stops the distributed camera or microphone services when the matching privacy switch is turned off.
     */
    @Override
    public final void a(SubscribeInfo subInfo, List<? extends a_2> output) {
        // Checked first, so nothing is read, dispatched or torn down while the service is down.
        if (!UtilAgent.isServiceRunning()) {
            DmsdpLog.logError(TAG, "Service is not running!");
            return;
        }
        String remoteDeviceId = RemoteDeviceUtil.getRemoteDeviceId();
        HashMap<Integer, ArrayList<String>> map = UtilAgent.getPackagesByBusinessId();
        // A missing setting defaults to 1 (on), so only an explicit 0 starts a teardown.
        int cameraSwitch = Settings.Secure.getInt(UtilAgent.getContext().getContentResolver(),
                "ohos_privacycontrol_camera_switch", 1);
        String switchName = subInfo.a();
        ArrayList<String> list = new ArrayList<>();
        // The setting alone is not enough: the event must also name this switch. A microphone
        // event therefore does nothing to camera sessions, even when the camera setting is 0.
        if (cameraSwitch == 0
            && switchName != null && !switchName.isEmpty() && switchName.equals(CAMERA_SWITCH)) {
            // getOrDefault gives an empty list when the map has no entry for business 1, and the
            // loop is then skipped.
            list = map.getOrDefault(1, new ArrayList<>());
            for (String pkgName : list) {
                // Only in the distributed camera controller scene does it send camera state event
                // 230 and a capsule broadcast before the package's switch event is dispatched.
                if (AndroidCamera2Handler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                    DmsdpLog.logDebug(TAG, "cameraSwicth close!");
                    CameraHandler.processCameraStateEvent(230);
                    CameraHandler.sendCapsuleBroadcast(0, true, false);
                }
                // Notifies the remote side before handleLostService drops the session, so the
                // update goes out while the session still exists.
                dispatchSwitchEvent(1, pkgName);
                SessionManagerAgent.getInstance().handleLostService(remoteDeviceId, pkgName);
                // After the session is dropped, the scene is moved to OTHER_SCENE so that
                // CameraHandler no longer reports the distributed controller scene.
                if (CameraHandler.getSinkUsingScene() == SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER) {
                    CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
                }
            }
        }
        int microphoneSwitch = Settings.Secure.getInt(UtilAgent.getContext().getContentResolver(),
                "ohos_privacycontrol_microphone_switch", 1);
        if (microphoneSwitch == 0
            && switchName != null && !switchName.isEmpty() && switchName.equals(MICROPHONE_SWITCH)) {
            // A list that was reassigned here replaces any camera list that was assigned above;
            // only this last list is cleared at the end.
            list = map.getOrDefault(2, new ArrayList<>());
            for (String pkgName : list) {
                dispatchSwitchEvent(2, pkgName);
                SessionManagerAgent.getInstance().handleLostService(remoteDeviceId, pkgName);
            }
        }
        // list is the last list looped over, or the fresh empty list when neither branch ran.
        list.clear();
    }

    /**
     * Builds a ServiceInfo from the local device id and name held by LocalInfoCollector, plus the
     * package name and business id, and sends it with code 208. A null package only logs and sends
     * nothing.
     */
    private static void dispatchSwitchEvent(int businessId,  String packageName) {
        if (packageName == null) {
            DmsdpLog.logDebug(TAG, "serviceId is null!");
            return;
        }
        ServiceInfo serviceInfo = new ServiceInfo(LocalInfoCollector.Holder.getInstance().localDevice.deviceId,
                LocalInfoCollector.Holder.getInstance().localDevice.deviceName, packageName, businessId);
        DeviceManager2.getInstance().sendUpdateServiceInfo(serviceInfo, 208);
    }
}
