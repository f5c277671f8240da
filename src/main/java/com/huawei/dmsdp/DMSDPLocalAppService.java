/*
 * Bound service that exposes IDMSDPLocalAdapter to client apps. Binding or rebinding sets
 * LocalAppDiscover's discovering flag, and unbinding clears it. The stub registers client
 * callbacks through PermissionManager, passing deviceCallbackHandler, which adds a callback to
 * LocalAppManager only when its result is 0. Status and parameter changes first call
 * checkLocalAppPermission. Status 200 disconnects the device's channel, and parameter value 100
 * restarts video while deviceStatus is 2.
 */
package com.huawei.dmsdp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.channel.LocalAppChannel;
import com.huawei.dmsdp.discover.LocalAppDiscover;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.localapp.LocalAppManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.security.PermissionManager;
import com.huawei.dmsdp.util.security.hms.ResultListener;
import com.huawei.dmsdpsdk.localapp.IDMSDPLocalAdapter;
import com.huawei.dmsdpsdk.localapp.IDeviceCallback;

/**
 * Camera与System的设备业务逻辑交互接口
 *
 */
public class DMSDPLocalAppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        DmsdpLog.logDebug("DMSDPLocalAppService", "DMSDPLocalAppService onBind ");
        // The flag is set before the stub is handed out.
        LocalAppDiscover.getInstance().discovering = true;
        // A new stub, with its own deviceCallbackHandler, is created for each onBind call.
        return new LocalAdapterStub();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PermissionManager.createLocalAppAssistant(getApplicationContext());
        DmsdpLog.logDebug("DMSDPLocalAppService", "DMSDPLocalAppService onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PermissionManager.destroyLocalAppAssistant();
        DmsdpLog.logDebug("DMSDPLocalAppService", "DMSDPLocalAppService onDestroy");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        LocalAppDiscover.getInstance().discovering = true;
        DmsdpLog.logInfo("DMSDPLocalAppService", "DMSDPLocalAppService onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DmsdpLog.logInfo("DMSDPLocalAppService", "DMSDPLocalAppService onUnbind");
        LocalAppDiscover.getInstance().discovering = false;
        // The default onUnbind returns false, so a later bind goes through onBind again rather
        // than onRebind. Both paths set the flag.
        return super.onUnbind(intent);
    }

    final class LocalAdapterStub extends IDMSDPLocalAdapter.Stub {
        // 远程调用接口注册
        @Override
        public final int addDeviceCallback(String packageName, String appName, String signatureHash,
                IDeviceCallback callback) {
            // Always returns 0, whatever the registration outcome. deviceCallbackHandler is passed
            // so the outcome can be reported to it.
            PermissionManager.registerLocalAppService(packageName, appName, signatureHash, callback,
                    deviceCallbackHandler);
            return 0;
        }

        @Override
        public final int removeDeviceCallback() {
            PermissionManager.unregisterLocalAppService();
            return 0;
        }

        @Override
        public final void onDeviceStatusChange(String udid, int result) {
            PermissionManager.checkLocalAppPermission();
            DmsdpLog.logDebug("DMSDPLocalAppService",
                "onDeviceStatusChange: " + result + " device:" + DmsdpUtils.maskSensitive(udid));
            switch (result) {
                // Only result 200 acts. The device is looked up by udid in ProfileManager.devices
                // before the disconnect.
                case 200:
                    LocalAppChannel.getInstance(ChannelManagerProxy.getInstance())
                            .disconnect(ProfileManager.getInstance().devices.get(udid));
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onDevicesParamChange(String deviceId, String paramId, int paramValue)
                throws RemoteException {
            PermissionManager.checkLocalAppPermission();
            DmsdpLog.logDebug("DMSDPLocalAppService", "onDevicesParamChange: " + paramValue
                    + "device: " + DmsdpUtils.maskSensitive(paramId)
                    + " camera: " + DmsdpUtils.maskSensitive(deviceId));
            switch (paramValue) {
                case 100:
                    // Video is restarted only when deviceStatus is 2. startVideo runs only if
                    // stopVideo returned 0, after a 300 ms sleep on the calling binder thread.
                    if (LocalAppManager.getInstance().deviceStatus == 2) {
                        int result = LocalAppManager.getInstance().stopVideo(paramId, deviceId);
                        if (result == 0) {
                            try {
                                Thread.sleep(300L);
                            } catch (InterruptedException e) {
                                // If interrupted, the wait ends early and is logged, but
                                // startVideo still runs.
                                DmsdpLog.logError("DMSDPLocalAppService",
                                    "waitForStopVideo exception" + e.getLocalizedMessage());
                            }
                            LocalAppManager.getInstance().startVideo(paramId, deviceId);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * A result of 0 adds the callback to LocalAppManager, and any other value is only logged.
         */
        ResultListener deviceCallbackHandler = new ResultListener() {
            @Override
            public final void onResult(IDeviceCallback callback, int result) {
                if (result == 0) {
                    // 添加用户App注册的回调
                    LocalAppManager.getInstance().addDeviceCallback(callback);
                } else {
                    DmsdpLog.logDebug("DMSDPLocalAppService",
                        "serviceBindHmsOnCallback result is err,callback is:" + callback);
                }
            }
        };
    }
}
