/*
 * Routes device-capability start and stop requests by service type: types 256 and 512 go through
 * the session manager proxy and VirtualModem listener registration, while 2097152 is handed to the
 * module controller registered for that type, which the private constructor installs. Two maps
 * keyed by service id record whether each path has already started, so a repeated start only calls
 * onReady, and stop empties the matching map. One shared instance holds this state; the maps are
 * concurrent, but each check and its later put are separate steps.
 */
package com.huawei.dmsdp.modem;

import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.feature.modem.VirtualModemDVServiceModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DVModemProxy implements DeviceCapability {
    private static final String TAG = "DVModemProxy";

    /**
     * Built eagerly, and building it registers the controller for 2097152, so that controller is
     * present until unRegisterDVServiceModule removes it.
     */
    private static DVModemProxy sInstance = new DVModemProxy();

    /**
     * Started flag per serviceId for the 2097152 path; only true is ever stored here.
     */
    private ConcurrentHashMap<String, Boolean> modemFullMap = new ConcurrentHashMap<>(1);

    /**
     * Flag per serviceId for the 256/512 path: true after a successful prepare, false after a
     * failed one, so a failed id is tried again on its next start.
     */
    private ConcurrentHashMap<String, Boolean> modemMap = new ConcurrentHashMap<>(1);

    /**
     * Controllers keyed by service type; registerDVServiceModule keeps the first controller given
     * for a type.
     */
    private ConcurrentHashMap<Integer, ModuleServiceController> mDVServiceModuleMap = new ConcurrentHashMap<>(1);

    public static DVModemProxy getInstance() {
        return sInstance;
    }

    private DVModemProxy() {
        registerDVServiceModule(2097152, new VirtualModemDVServiceModule());
    }

    @Override
    public int start(ServiceInfo service, int subType, int optionType,
                     Map extra, CapabilityCallback callback) {
        // Types without a branch return -1 and never touch the callback.
        switch (service.serviceType) {
            case 256:
            case 512:
                return startModemAudioService(service, optionType, callback);
            case 2097152:
                return startModemFullService(service, callback);
            default:
                return -1;
        }
    }

    @Override
    public int stop(ServiceInfo service, int subType, int optionType, CapabilityCallback callback) {
        switch (service.serviceType) {
            case 256:
            case 512:
                return stopModemAudioService(service, callback);
            case 2097152:
                return stopModemFullService(service, callback);
            default:
                return -1;
        }
    }

    @Override
    public int update(ServiceInfo service, int subType, int optionType) {
        return 0;
    }

    private int startModemAudioService(ServiceInfo service, int optionType, CapabilityCallback callback) {
        DmsdpLog.logInfo(TAG, "startDeviceServiceByType: start modem service");
        String deviceId = service.serviceId;
        // A cached true short-circuits: the callback fires and prepareDeviceService is not called
        // again. containsKey is checked first because unboxing the null from a missing entry would
        // throw.
        if (modemMap.containsKey(deviceId) && modemMap.get(deviceId)) {
            callback.onReady();
            return 0;
        }
        int modemStartResult = SessionManagerProxy.getInstance().prepareDeviceService(service.deviceId, deviceId,
                DmsdpUtils.toServiceIndex(service.serviceType));
        DmsdpLog.logInfo(TAG, "startDeviceServiceByType: modemStartResult=" + modemStartResult);
        if (modemStartResult == 0) {
            DmsdpLog.logDebug(TAG, "startDeviceServiceByType: modem callback success");
            // The VirtualModem listener is registered before onReady is sent, and the flag is
            // stored after it.
            VirtualModem.getInstance().registerListener(service, optionType);
            callback.onReady();
            modemMap.put(deviceId, true);
        } else {
            DmsdpLog.logError(TAG, "startDeviceServiceByType: modem callback fail");
            callback.onFailure();
            modemMap.put(deviceId, false);
            return -1;
        }
        return 0;
    }

    private int startModemFullService(ServiceInfo service, CapabilityCallback callback) {
        if (service == null) {
            return -1;
        }
        DmsdpLog.logInfo(TAG, "start Modem Full Service");
        String deviceId = service.serviceId;
        if (modemFullMap.containsKey(deviceId) && modemFullMap.get(deviceId)) {
            callback.onReady();
            return 0;
        }
        // Without a registered controller this returns -1 and the callback is never invoked.
        if (!mDVServiceModuleMap.containsKey(2097152)) {
            DmsdpLog.logDebug(TAG, "do not contain the virtual modem full service");
            return -1;
        }
        // The controller's result decides: 0 marks the service id started and reports ready; any
        // other value reports failure and leaves the map untouched, so the next start tries again.
        if (mDVServiceModuleMap.get(2097152).startModuleService(service, 0) == 0) {
            callback.onReady();
            modemFullMap.put(deviceId, true);
        } else {
            callback.onFailure();
            return -1;
        }
        return 0;
    }

    private int stopModemAudioService(ServiceInfo service, CapabilityCallback callback) {
        DmsdpLog.logInfo(TAG, "stopDeviceServiceByType: stop modem service");
        // Unregistering resets VirtualModem's mic and speaker flags and first asks it to move the
        // modem back to the phone; onReady is then sent before the session is pre-disabled.
        VirtualModem.getInstance().unRegisterListener(service);
        callback.onReady();
        // Empties the whole map, not only this service id's entry, so every service id is prepared
        // again on its next start.
        modemMap.clear();
        SessionManagerProxy.getInstance().preDisableDeviceService(service.deviceId,
                service.serviceId, 0);
        return 0;
    }

    private int stopModemFullService(ServiceInfo service, CapabilityCallback callback) {
        if (service == null) {
            return -1;
        }
        DmsdpLog.logInfo(TAG, "stopModemFullService: stop modem service");
        // Ready is reported and the started flags are cleared before the controller lookup, so
        // both happen even when -1 is returned below.
        callback.onReady();
        modemFullMap.clear();
        if (!mDVServiceModuleMap.containsKey(2097152)) {
            DmsdpLog.logDebug(TAG, "this service module is not exit");
            return -1;
        }
        return mDVServiceModuleMap.get(2097152).stopModuleService(service, 0);
    }

    public void registerDVServiceModule(int type, ModuleServiceController controller) {
        if (controller != null && mDVServiceModuleMap != null) {
            // A type already present keeps its existing controller; the putIfAbsent result only
            // catches another thread inserting between the check and the put.
            if (!mDVServiceModuleMap.containsKey(type)) {
                if (mDVServiceModuleMap.putIfAbsent(type, controller) != null) {
                    DmsdpLog.logError(TAG, "Type has been put new into map, Type = " + type);
                }
            }
        }
    }

    public void unRegisterDVServiceModule(int type) {
        if (mDVServiceModuleMap.containsKey(type)) {
            mDVServiceModuleMap.remove(type);
        }
        DmsdpLog.logError(TAG, "Type has been remove from map, Type = " + type);
    }

    public int requestModemFullService(InnerDMSDPDevice service) {
        if (service == null) {
            return -1;
        }
        // Unlike start and stop, this passes the device straight to the controller's
        // requestModuleService and returns its result; -1 covers a null device or a missing
        // controller.
        ModuleServiceController controller = mDVServiceModuleMap.get(2097152);
        if (controller == null) {
            return -1;
        }
        return controller.requestModuleService(service, 0);
    }
}
