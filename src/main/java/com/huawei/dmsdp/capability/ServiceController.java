/*
 * Tracks which calling app processes use each remote device service, and drives start and stop
 * requests through the capability that CapabilityFactory returns for the service type. Services
 * are keyed as deviceId#serviceId#requestType in the using, running, starting and changing maps,
 * and users are recorded as package:pid strings. startService marks a key as starting and calls
 * the capability with a StartCallback; on a zero result it records the caller, the running entry
 * and the profile status. The stop paths mark the key as changing, call the capability with a
 * StopCallback, then clear the usage, running and video-call records. The callbacks clear those
 * marks and broadcast status changes, and a video-call stop that leaves a device with no running
 * service disconnects the device's channels.
 */
package com.huawei.dmsdp.capability;

import android.os.Binder;
import android.text.TextUtils;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.dfx.HieventServiceError;
import com.huawei.common.util.dfx.Plog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.events.ServiceNotifier;
import com.huawei.dmsdp.hiwear.VirtualSensorProxy;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.permission.LocalPermission;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The maps below are concurrent, but their ArrayList values are not; every change to an app-name
 * list and every check-then-put on these maps happens inside synchronized (lock).
 */
public final class ServiceController {
    /** Save the application name that has opened the service. A service can be opened by multiple applications */
    public ConcurrentHashMap<String, ArrayList<String>> serviceUsingMap = new ConcurrentHashMap<>(1);
    /** Save the opened video call service */
    private ConcurrentHashMap<String, Integer> videoCallServices = new ConcurrentHashMap<>(1);
    /** Services that are being started */
    private ConcurrentHashMap<String, ServiceInfo> startingServices = new ConcurrentHashMap<>(1);
    /** Services that are being stopped */
    private ConcurrentHashMap<String, ServiceInfo> changingServices = new ConcurrentHashMap<>(1);
    /** Running service list */
    public ConcurrentHashMap<String, ServiceInfo> runningServices = new ConcurrentHashMap<>(1);
    /**
     * Guards the maps above whenever a read and a following write must not interleave with another
     * thread.
     */
    private final Object lock = new Object();

    /**
     * Only InstanceHolder constructs the controller, so every caller shares the same maps.
     */
    private ServiceController() {
    }

    /**
     * Returns 0 on success, -5 when a service type that cannot be shared is already used by
     * another app, -1 on check failures, or otherwise the capability's own result.
     */
    public final int startService(ServiceInfo service, int requestType, int businessId, Map<String, String> hiTrace) {
        DmsdpLog.logInfo("P_ServiceController", "startDeviceService service:" + service.toString());
        int res = -1;
        // Request type 3 on service type 2097152 goes straight to the capability, skipping the
        // device, usage and changing checks; nothing is recorded and ServiceNotifier is not told.
        if (requestType == 3 && service.serviceType == 2097152) {
            DeviceCapability deviceCapability = CapabilityFactory.getCapability(2097152);
            if (deviceCapability == null) {
                return res;
            }

            res = deviceCapability.start(service, requestType, businessId, hiTrace,
                    new StartCallback(service, requestType));
            return res;
        }
        // An unknown device is reported to HieventServiceError and returns -1 without a
        // ServiceNotifier report.
        if (!hasDevice(service)) {
            DmsdpLog.logError("P_ServiceController", "can not find device,check fail!");

            HieventServiceError.reportError(businessId, Integer.MAX_VALUE, service.serviceType,
                    requestType, 1, 1);

            return res;
        }
        // Example: users ["a:1","b:2"] and caller "a:1" count as another app using the key, while
        // ["a:1"] alone does not.
        if (isOtherAppUsing(service, requestType)) {
            DmsdpLog.logInfo("P_ServiceController", "service is using by other app!");
            // The caller is recorded even when -5 is returned, so a later stop from the same
            // process is recognised; types 2048, 4096 and 8192 treat sharing as success.
            addServiceUsing(service, requestType);

            if (isSpecialServiceType(service)) {
                res = 0;
            } else {
                res = -5;
            }

            return res;
        }

        // A missing property 5025 leaves the service available; a present value that is not a
        // Boolean counts as unavailable.
        boolean serviceStatus = true;
        if (service.properties.get(5025) != null) {
            Object value = service.properties.get(5025);
            serviceStatus = value instanceof Boolean ? ((Boolean) value).booleanValue() : false;
        }
        if (!serviceStatus) {
            DmsdpLog.logError("P_ServiceController", "the service is not available!");

            HieventServiceError.reportError(businessId, Integer.MAX_VALUE, service.serviceType,
                    requestType, 1, 2);

            return res;
        }
        // This first check runs without the lock for a quick rejection; the check inside the lock
        // is the one that counts.
        if (isServiceChanging(service, requestType)) {
            DmsdpLog.logError("P_ServiceController", "service is changing!");
            return res;
        }

        if (!isServiceAvailable(service)) {
            DmsdpLog.logError("P_ServiceController", "startDeviceServiceByType fail: service is not available");
        } else {
            // Repeating the check under the lock makes the check and the put atomic, so two
            // concurrent starts of the same key cannot both pass.
            synchronized (lock) {
                if (isServiceChanging(service, requestType)) {
                    DmsdpLog.logError("P_ServiceController", "service is changing!");
                    return res;
                }
                // Example: device "d1", service "s1", request type 0 give the key "d1#s1#0".
                String serviceKey = service.deviceId + "#" + service.serviceId
                        + "#" + requestType;
                startingServices.put(serviceKey, service);
            }

            DmsdpLog.logInfo("P_ServiceController",
                    "startDeviceServiceByType getServiceType is:" + service.serviceType);
            DeviceCapability deviceCapability = CapabilityFactory.getCapability(service.serviceType);
            if (deviceCapability != null) {
                res = deviceCapability.start(service, requestType, businessId, hiTrace,
                        new StartCallback(service, requestType));
            } else {
                // Without a capability the starting mark is cleared here, since no callback will
                // ever clear it; res stays -1.
                removeStartingService(service, requestType);
            }
        }

        // These records follow the capability's return value alone; a later StartCallback failure
        // only clears the starting mark and sends notifications.
        if (res == 0) {
            addServiceUsing(service, requestType);
            DmsdpLog.logDebug("P_ServiceController", "putRunningService");
            synchronized (lock) {
                String runningKey = service.deviceId + "#" + service.serviceId
                        + "#" + requestType;
                runningServices.put(runningKey, service);
            }
            DmsdpLog.logDebug("P_ServiceController", "putBusinessService");
            synchronized (lock) {
                // Only business id 4 is tracked, and removeBusinessService uses this record to
                // decide whether to disconnect the device.
                if (4 == businessId) {
                    String videoCallServiceKey = service.deviceId + "#" + service.serviceId;
                    videoCallServices.put(videoCallServiceKey, businessId);
                }
            }

            // Writes 2 to property 1002 of the profile's copy of the service, the same value
            // notifyServiceStatus writes for status 204.
            updateServiceStatus(service, 2);
        }

        // Reached by the normal path whatever the result, using operation 0 for start; the stop
        // paths use 1.
        ServiceNotifier.getInstance().reportServiceControlResult(service, 0, res);
        return res;
    }

    /**
     * Returns 0 when the service stopped or the caller was merely removed from a shared service,
     * -5 when a whitelisted app keeps it busy, and -1 or the capability result otherwise.
     */
    public final int stopService(ServiceInfo service, int requestType, int businessId) {
        DmsdpLog.logInfo("P_ServiceController", "stopDeviceService service:" + service.toString());
        int res = -1;
        // Mirrors the special start path: no usage records exist for this case, so none are
        // cleared.
        if (requestType == 3 && service.serviceType == 2097152) {
            DeviceCapability deviceCapability = CapabilityFactory.getCapability(2097152);
            if (deviceCapability == null) {
                return res;
            }

            res = deviceCapability.stop(service, requestType, businessId, new StartCallback(service, requestType));
            return res;
        }

        if (!hasDevice(service)) {
            DmsdpLog.logError("P_ServiceController", "can not find device,check fail!");

            HieventServiceError.reportError(businessId, Integer.MAX_VALUE, service.serviceType,
                    requestType, 1, 1);

            return res;
        }

        // For the shareable types 2048, 4096 and 8192, only a process recorded as a user may stop
        // the service.
        if (isSpecialServiceType(service)) {
            if (!isCurrentAppUsing(service, requestType)) {
                DmsdpLog.logError("P_ServiceController", "service is no using by this app!");
                return res;
            }

            // Type 2048 drops the caller's virtual sensor subscriptions before deciding whether
            // the service itself stops.
            if (service.serviceType == 2048) {
                VirtualSensorProxy.getInstance().unsubscribeByCaller(service);
            }

            // With other users left, only the caller's record goes and the service keeps running
            // while 0 is returned.
            if (isOtherAppUsing(service, requestType)) {
                DmsdpLog.logError("P_ServiceController", "service is using by one app!");
                // Remove the usage record of the service
                removeServiceUsing(service, requestType, false);
                res = 0;
                return res;
            }
        } else {
            // For the other types, a whitelisted user keeps the service alive: the caller's record
            // is dropped and -5 returned.
            if (isHuaweiAppUsing(service, requestType)) {
                DmsdpLog.logError("P_ServiceController", "service is occupied by huawei app!");
                removeServiceUsing(service, requestType, false);
                res = -5;
                return res;
            }
        }

        if (isServiceChanging(service, requestType)) {
            DmsdpLog.logError("P_ServiceController", "service is changing!");
            return res;
        }

        // stopDeviceServiceInner marks the key as changing; StopCallback clears it later.
        if (!isServiceAvailable(service)) {
            DmsdpLog.logError("P_ServiceController", "stopDeviceServiceByType fail: service is not available");
        } else {
            res = stopDeviceServiceInner(service, requestType);
        }

        // A successful stop removes every user of the key, not only the caller.
        if (res == 0) {
            removeServiceUsing(service, requestType, true);
            removeRunningService(service, requestType);
            // May disconnect the device's channels when this was a business id 4 service and
            // nothing else runs on the device.
            removeBusinessService(service, businessId);

            updateServiceStatus(service, 1);
        }

        ServiceNotifier.getInstance().reportServiceControlResult(service, 1, res);
        return res;
    }

    /**
     * Adds the caller's package:pid to the key's user list; a process already listed is not added
     * twice.
     */
    private void addServiceUsing(ServiceInfo service, int requestType) {
        DmsdpLog.logDebug("P_ServiceController", "putServiceUsingMap");
        synchronized (lock) {
            String usingKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;
            String currentAppName = getCurrentAppName();
            DmsdpLog.logDebug("P_ServiceController", "putServiceUsingMap currentAppName:" + currentAppName);

            // getOrDefault returns the stored list itself, so the add changes it in place; the put
            // matters only when a new list was created.
            ArrayList<String> appNames = serviceUsingMap.getOrDefault(usingKey, new ArrayList<>());
            if (appNames.contains(currentAppName)) {
                DmsdpLog.logWarning("P_ServiceController", "putServiceUsingMap this app in waiting list");
                return;
            }

            appNames.add(currentAppName);

            DmsdpLog.logDebug("P_ServiceController",
                    "putServiceUsingMap:" + service.toString() + " appName:" + appNames.toString());
            serviceUsingMap.put(usingKey, appNames);
        }
    }

    /**
     * If all is true, remove all applications
     */
    private void removeServiceUsing(ServiceInfo service, int requestType, boolean all) {
        DmsdpLog.logDebug("P_ServiceController", "removeServiceUsingMap");
        synchronized (lock) {
            String usingKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;

            if (all) {
                DmsdpLog.logDebug("P_ServiceController", "removeServiceUsingMap: all");
                serviceUsingMap.remove(usingKey);
            } else {
                String currentAppName = getCurrentAppName();
                DmsdpLog.logDebug("P_ServiceController", "removeServiceUsingMap currentAppName:" + currentAppName);

                ArrayList<String> appNames = serviceUsingMap.getOrDefault(usingKey, new ArrayList<>());
                appNames.remove(currentAppName);

                DmsdpLog.logDebug("P_ServiceController",
                        "removeServiceUsingMap:" + service.toString() + " appName:" + appNames.toString());

                // An emptied list removes the key, so later lookups see no entry instead of an
                // empty list.
                if (appNames.isEmpty()) {
                    serviceUsingMap.remove(usingKey);
                } else {
                    serviceUsingMap.put(usingKey, appNames);
                }
            }
        }
    }

    /**
     * True unless the key has no users or its only user is the calling process.
     */
    private boolean isOtherAppUsing(ServiceInfo service, int requestType) {
        DmsdpLog.logDebug("P_ServiceController", "isOtherAppUsing");
        synchronized (lock) {
            String usingKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;
            ArrayList<String> appNames = serviceUsingMap.getOrDefault(usingKey, new ArrayList<>());
            String currentAppName = getCurrentAppName();

            if (appNames.isEmpty()) {
                return false;
            }
            if (appNames.size() == 1 && appNames.contains(currentAppName)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns true if the calling application is using the service
     */
    public final boolean isCurrentAppUsing(ServiceInfo service, int requestType) {
        String appName = DmsdpUtils.getCallingAppName();
        int callingPid = Binder.getCallingPid();

        return isAppUsing(service, appName, callingPid, requestType);
    }

    /**
     * Returns true if the given process uses the service, otherwise false
     */
    public final boolean isAppUsing(ServiceInfo service, String appName, int pid, int requestType) {
        DmsdpLog.logDebug("P_ServiceController", "isThisAppUsing");
        synchronized (lock) {
            String currentAppName = buildAppName(appName, pid);
            String usingKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;
            ArrayList<String> appNames = serviceUsingMap.getOrDefault(usingKey, new ArrayList<>());
            return appNames.contains(currentAppName);
        }
    }

    /**
     * True when any recorded user's package passes LocalPermission.checkWhiteList, unless the
     * caller is itself recorded and whitelisted.
     */
    private boolean isHuaweiAppUsing(ServiceInfo service, int requestType) {
        DmsdpLog.logDebug("P_ServiceController", "isHuaweiAppUsing");

        synchronized (lock) {
            String usingKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;
            ArrayList<String> appNames = serviceUsingMap.getOrDefault(usingKey, new ArrayList<>());
            // The bare calling package, without the pid suffix, is what the whitelist is checked
            // against.
            String lastAppName = DmsdpUtils.getCallingAppName();
            String currentAppName = getCurrentAppName();
            if (appNames.isEmpty()) {
                return false;
            }
            // A recorded, whitelisted caller gets false at once, so other whitelisted users in the
            // list are not considered.
            if (appNames.contains(currentAppName)) {
                if (LocalPermission.checkWhiteList(lastAppName)) {
                    return false;
                }
            }

            // Each entry has its ":pid" suffix stripped before the whitelist check, and the first
            // match returns true.
            for (String name : appNames) {
                if (!TextUtils.isEmpty(name)) {
                    // example appName:"com.hms.dmsdpdemo:101062" is split by ":" to get "com.hms.dmsdpdemo"
                    name = name.split(":")[0];
                }
                if (LocalPermission.checkWhiteList(name)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Updates the service object held by ProfileManager under deviceId#serviceId rather than the
     * one passed in; a service missing from the profile is left alone.
     */
    private static void updateServiceStatus(ServiceInfo service, int event) {
        DmsdpLog.logDebug("P_ServiceController", "updateServiceStatus status:" + event);
        String preLoadKey = service.deviceId + "#" + service.serviceId;
        ServiceInfo preLoadService = ProfileManager.getInstance().getServices().get(preLoadKey);
        if (preLoadService != null) {
            preLoadService.putProperty(1002, event);
        }
    }

    /**
     * Whether the device of the service is known
     */
    public static boolean hasDevice(ServiceInfo service) {
        return ProfileManager.getInstance().devices.containsKey(service.deviceId);
    }

    /**
     * Stricter than hasDevice: both the device and its deviceId#serviceId entry must be in the
     * profile.
     */
    private static boolean isServiceAvailable(ServiceInfo service) {
        String deviceId = service.deviceId;
        String serviceKey = service.deviceId + "#" + service.serviceId;
        return (ProfileManager.getInstance().devices.containsKey(deviceId)
                && ProfileManager.getInstance().getServices().containsKey(serviceKey));
    }

    /**
     * Called when no capability exists and by StartCallback; the request type must match the one
     * used when the mark was set.
     */
    public final void removeStartingService(ServiceInfo service, int requestType) {
        synchronized (lock) {
            String serviceKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;
            startingServices.remove(serviceKey);
        }
    }

    /**
     * Set before each capability stop so concurrent start and stop requests for the key are
     * rejected until StopCallback runs.
     */
    private void addChangingService(ServiceInfo service, int requestType) {
        synchronized (lock) {
            String serviceKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;
            changingServices.put(serviceKey, service);
        }
    }

    public final void removeChangingService(ServiceInfo service, int requestType) {
        synchronized (lock) {
            String serviceKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;
            changingServices.remove(serviceKey);
        }
    }

    /**
     * A key counts as changing while it is either starting or stopping.
     */
    private boolean isServiceChanging(ServiceInfo service, int requestType) {
        synchronized (lock) {
            String serviceKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;
            return startingServices.containsKey(serviceKey) || changingServices.containsKey(serviceKey);
        }
    }

    /**
     * Ends every other running service of the same type as the given one, using request type 0 for
     * the given key.
     */
    public final void stopOtherAudioServices(ServiceInfo service) {
        DmsdpLog.logInfo("P_ServiceController", "stopOtherAudioService");
        List<ServiceInfo> audioServices = new ArrayList<ServiceInfo>();
        String serviceKey = service.deviceId + "#" + service.serviceId
                + "#" + 0;
        // Matches are collected first and acted on afterwards, so the scan never runs while
        // finishStopService removes entries.
        runningServices.forEach((otherServiceKey, otherService) -> {
            if (!serviceKey.equals(otherServiceKey) && service.serviceType == otherService.serviceType) {
                audioServices.add(otherService);
            }
        });

        // No capability stop is called here: each service is reported as status 205 and then has
        // its records cleared with request type 0.
        audioServices.forEach(audioService -> stopAudioService(0, audioService));
    }

    private void stopAudioService(int requestType, ServiceInfo audioService) {
        DmsdpLog.logInfo("P_ServiceController", "stopOtherAudioService audioService:" + audioService.toString());
        // Status 205 sets property 1002 to 1 on the service and tells the receivers that it
        // stopped.
        notifyServiceStatus(audioService, 205);

        finishStopService(audioService, requestType);
    }

    /**
     * Stops every running service of the device: the other services first, then the audio ones.
     */
    public final void stopServicesOfDevice(InnerDMSDPDevice device) {
        stopAllServices(device, false);
        stopAllServices(device, true);
    }

    /**
     * Stops this device's running services, either only the audio types or only the others;
     * returns -1 for a null device or when any stop fails, else 0.
     */
    public final int stopAllServices(InnerDMSDPDevice device, boolean isAudio) {
        if (device == null) {
            DmsdpLog.logError("P_ServiceController", "device is null stopAllService fail.");
            return -1;
        }

        DmsdpLog.logInfo("P_ServiceController", "stopAllService for device: " + device.toString()
                + " stop audio: " + isAudio);
        int res = 0;
        for (Map.Entry<String, ServiceInfo> runningServiceEntry : runningServices.entrySet()) {
            ServiceInfo runningService = runningServiceEntry.getValue();
            // Service types 2, 4, 256 and 512 are the audio ones here.
            boolean audioServiceCheck = (runningService.serviceType == 2)
                    || (runningService.serviceType == 4)
                    || (runningService.serviceType == 256)
                    || (runningService.serviceType == 512);
            if (isAudio && (!audioServiceCheck)) {
                continue;
            }
            if ((!isAudio) && audioServiceCheck) {
                continue;
            }
            if (!runningService.deviceId.equals(device.deviceId)) {
                DmsdpLog.logDebug("P_ServiceController", "service not need stop: " + runningService.toString());
                continue;
            }

            // The request type comes from the running key, because the stored ServiceInfo does not
            // carry it.
            int requestType = parseServiceType(runningServiceEntry.getKey());
            int tmpRes = stopDeviceServiceInner(runningService, requestType);
            // The records below are cleared even when the stop failed, so a failed service leaves
            // the running map anyway.
            if (tmpRes == -1) {
                DmsdpLog.logWarning("P_ServiceController", "stop service fail." + runningService.toString());
                res = -1;
            }
            removeServiceUsing(runningService, requestType, true);
            removeRunningService(runningService, requestType);
            removeBusinessService(runningService, device.businessId);

            updateServiceStatus(runningService, 1);
            // Each service gets its own report carrying that service's stop result.
            ServiceNotifier.getInstance().reportServiceControlResult(runningService, 1, tmpRes);
        }
        DmsdpLog.logDebug("P_ServiceController", "stopAllService finish");

        return res;
    }

    /**
     * Stops every running entry whose device id and service id match, whatever its request type,
     * matching case-insensitively.
     */
    public final int stopSingleService(ServiceInfo service) {
        DmsdpLog.logInfo("P_ServiceController", "stopSingleService");
        if (service == null) {
            DmsdpLog.logError("P_ServiceController", "stopSingleService: service is null, can not stop service");
            return -1;
        }

        int res = 0;
        for (Map.Entry<String, ServiceInfo> runningServiceEntry : runningServices.entrySet()) {
            int requestType = 0;

            // Running keys have the form deviceId#serviceId#requestType, so the second part is the
            // service id.
            String[] runningProperty = runningServiceEntry.getKey().split("#");
            if (runningProperty[0] == null || runningProperty[1] == null || runningProperty[2] == null) {
                DmsdpLog.logError("P_ServiceController", "stopSingleService: service key invalid");
                continue;
            }
            String deviceId = runningProperty[0];
            String serviceType = runningProperty[1];
            // A request type that cannot be parsed stays 0, and the stop goes ahead with it.
            try {
                requestType = Integer.parseInt(runningProperty[2]);
            } catch (NumberFormatException exception) {
                DmsdpLog.logError("P_ServiceController", "stopSingleService: service key invalid");
            }
            if (!service.deviceId.equalsIgnoreCase(deviceId)) {
                continue;
            }
            // Whether the service id is the same as the requested one
            if (!service.serviceId.equalsIgnoreCase(serviceType)) {
                continue;
            }

            // A failed stop skips finishStopService, so that entry's usage and running records
            // stay in place.
            int tmpRes = stopDeviceServiceInner(service, requestType);
            if (tmpRes == -1) {
                DmsdpLog.logWarning("P_ServiceController", "stop service fail." + service.toString());
                res = -1;
                continue;
            }
            finishStopService(service, requestType);
        }
        // One report covers the whole call and carries -1 if any stop failed.
        ServiceNotifier.getInstance().reportServiceControlResult(service, 1, res);
        return res;
    }

    /**
     * Clears all users, the running entry, the video-call record and the profile status for the
     * key; the video-call record is kept when the device is no longer in the profile.
     */
    private void finishStopService(ServiceInfo service, int requestType) {
        removeServiceUsing(service, requestType, true);
        removeRunningService(service, requestType);
        InnerDMSDPDevice device = ProfileManager.getInstance().devices.get(service.deviceId);
        if (device != null) {
            removeBusinessService(service, device.businessId);
        }

        updateServiceStatus(service, 1);
    }

    /**
     * Same as stopSingleService but limited to the one running entry whose request type also
     * matches.
     */
    private int stopServiceWithProperties(ServiceInfo service, int requestType) {
        DmsdpLog.logInfo("P_ServiceController", "stopServiceWithProperties");
        if (service == null) {
            DmsdpLog.logDebug("P_ServiceController", "stopServiceWithProperties: service is null, can not stop service");
            return -1;
        }

        int res = 0;
        for (Map.Entry<String, ServiceInfo> runningServiceEntry : runningServices.entrySet()) {
            int tmpRequestType = 0;

            String[] runningProperty = runningServiceEntry.getKey().split("#");
            if (runningProperty[0] == null || runningProperty[1] == null || runningProperty[2] == null) {
                DmsdpLog.logError("P_ServiceController", "stopServiceWithProperties: service key invalid");
                continue;
            }
            String deviceId = runningProperty[0];
            String serviceType = runningProperty[1];
            try {
                tmpRequestType = Integer.parseInt(runningProperty[2]);
            } catch (NumberFormatException exception) {
                DmsdpLog.logError("P_ServiceController", "stopServiceWithProperties: service key invalid");
            }
            if (!service.deviceId.equalsIgnoreCase(deviceId)) {
                continue;
            }
            // Whether the service id is the same as the requested one
            if (!service.serviceId.equalsIgnoreCase(serviceType)) {
                continue;
            }
            // A request type that failed to parse reads as 0 here, so it only matches a request
            // for type 0.
            if (tmpRequestType != requestType) {
                continue;
            }

            int tmpRes = stopDeviceServiceInner(service, requestType);
            if (tmpRes == -1) {
                DmsdpLog.logWarning("P_ServiceController",
                        "stopServiceWithProperties: stop service fail." + service.toString());
                res = -1;
                continue;
            }

            finishStopService(service, requestType);
        }

        ServiceNotifier.getInstance().reportServiceControlResult(service, 1, res);
        return res;
    }

    /**
     * Stops the running services occupied by the given application process
     */
    public final void stopOccupiedServices(String appName, int callingPid) {
        DmsdpLog.logInfo("P_ServiceController", "stopOccupiedService.");
        String kpAppName = buildAppName(appName, callingPid);

        // Keys are gathered first and stopped afterwards, because stopping removes entries from
        // the maps being scanned.
        ConcurrentHashMap<String, ServiceInfo> needStopServices = new ConcurrentHashMap<>(1);

        for (Map.Entry<String, ArrayList<String>> serviceUsingEntry : serviceUsingMap.entrySet()) {
            ArrayList<String> dmsdpAppNames = serviceUsingEntry.getValue();
            // Find the app/PID that occupied the service
            if (dmsdpAppNames == null || !dmsdpAppNames.contains(kpAppName)) {
                continue;
            } else {
                String usingKey = serviceUsingEntry.getKey();
                String[] properties = usingKey.split("#");
                if (properties[0] == null || properties[1] == null || properties[2] == null) {
                    DmsdpLog.logWarning("P_ServiceController", "stopOccupiedService: service key invalid");
                    continue;
                }
                for (Map.Entry<String, ServiceInfo> runningServiceEntry : runningServices.entrySet()) {
                    String runningKey = runningServiceEntry.getKey();
                    ServiceInfo runningService = runningServiceEntry.getValue();
                    // The using key and the running key are compared case-insensitively, so they
                    // match even when they differ in letter case.
                    if (usingKey.equalsIgnoreCase(runningKey)) {
                        needStopServices.put(runningKey, runningService);
                    }
                }
            }
        }

        DmsdpLog.logInfo("P_ServiceController",
                "stopOccupiedService needStopServices size :" + needStopServices.size());

        for (Map.Entry<String, ServiceInfo> needStopServiceEntry : needStopServices.entrySet()) {
            String needStopServiceKey = needStopServiceEntry.getKey();
            ServiceInfo needStopService = needStopServiceEntry.getValue();

            int requestType = parseServiceType(needStopServiceKey);
            // stopServiceWithProperties ends the service for all of its users, not only for this
            // process.
            stopServiceWithProperties(needStopService, requestType);
        }
    }

    /**
     * Stops the services used only by the given application process and removes it from shared ones
     */
    public final void stopServicesByAppName(String appName, int pid) {
        DmsdpLog.logInfo("P_ServiceController", "stopDeviceServiceByAppName.");
        ConcurrentHashMap<String, ServiceInfo> needStopServices = new ConcurrentHashMap<>(1);
        ConcurrentHashMap<String, ServiceInfo> needRemoveServices = new ConcurrentHashMap<>(1);

        String currentAppName = buildAppName(appName, pid);
        for (Map.Entry<String, ArrayList<String>> serviceUsingEntry : serviceUsingMap.entrySet()) {
            ArrayList<String> dmsdpAppNames = serviceUsingEntry.getValue();
            // Find the app/PID that occupied the service
            if (dmsdpAppNames == null || !dmsdpAppNames.contains(currentAppName)) {
                continue;
            } else {
                String usingKey = serviceUsingEntry.getKey();
                String[] usingProperty = usingKey.split("#");
                // Only keys with exactly three "#" parts are used.
                if (usingProperty == null || usingProperty.length != 3) {
                    DmsdpLog.logError("P_ServiceController",
                            "stopDeviceServiceByAppName key is null, or key length is wrong");
                    continue;
                }

                if (usingProperty[0] == null || usingProperty[1] == null || usingProperty[2] == null) {
                    DmsdpLog.logWarning("P_ServiceController", "stopDeviceServiceByAppName: service key invalid");
                    continue;
                }
                for (Map.Entry<String, ServiceInfo> runningServiceEntry : runningServices.entrySet()) {
                    String runningKey = runningServiceEntry.getKey();
                    ServiceInfo runningService = runningServiceEntry.getValue();

                    if (usingKey.equalsIgnoreCase(runningKey)) {
                        // Example: users ["a:1","b:2"] with "a:1" exiting only drop "a:1"; users
                        // ["a:1"] alone lead to a full stop.
                        if (dmsdpAppNames.size() > 1) {
                            needRemoveServices.put(runningKey, runningService);
                        } else {
                            needStopServices.put(runningKey, runningService);
                        }
                    }
                }
            }
        }
        DmsdpLog.logInfo("P_ServiceController",
                "stopDeviceServiceByAppName needStopServices size :" + needStopServices.size());
        DmsdpLog.logInfo("P_ServiceController",
                "stopDeviceServiceByAppName needRemoveServices size :" + needRemoveServices.size());

        // Both maps are acted on only after the scan, so nothing is removed while the scan runs.
        removeServicesByAppName(needStopServices, needRemoveServices, currentAppName);
    }

    /**
     * Drops the app key of the given app and user from every service's user list
     */
    public final void removeAppRecord(String appName, int userId) {
        // The user id takes the pid's place in the key, so only records whose suffix equals this
        // number are removed; emptied lists stay in the map.
        String appKey = buildAppName(appName, userId);
        synchronized (lock) {
            for (ArrayList<String> appNames : serviceUsingMap.values()) {
                if (appNames != null) {
                    appNames.remove(appKey);
                }
            }
        }
    }

    /**
     * Removes the devices that still have running services from the list
     */
    public final ArrayList<String> removeRunningDevices(ArrayList<String> connectedDeviceIdList) {
        // Traverse the runningServices list to obtain the ID of the running service.
        for (ServiceInfo runningService : runningServices.values()) {
            String deviceIdRunning = runningService.deviceId;
            if (!connectedDeviceIdList.contains(deviceIdRunning)) {
                continue;
            }
            // ArrayList.remove(Object) drops one occurrence per running service, the first match.
            connectedDeviceIdList.remove(deviceIdRunning);
        }

        return connectedDeviceIdList;
    }

    /**
     * Services in the first map are fully stopped for all users; services in the second only lose
     * currentAppName from their user lists.
     */
    public final void removeServicesByAppName(ConcurrentHashMap<String, ServiceInfo> needStopServices,
                                              ConcurrentHashMap<String, ServiceInfo> needRemoveServices, String currentAppName) {
        for (Map.Entry<String, ServiceInfo> needStopServiceEntry : needStopServices.entrySet()) {
            String needStopServiceKey = needStopServiceEntry.getKey();
            ServiceInfo needStopService = needStopServiceEntry.getValue();

            // The request type is read from the map key, which is the running key gathered by the
            // caller.
            int requestType = parseServiceType(needStopServiceKey);
            stopServiceWithProperties(needStopService, requestType);
        }

        for (Map.Entry<String, ServiceInfo> needRemoveServiceEntry : needRemoveServices.entrySet()) {
            String needRemoveServiceKey = needRemoveServiceEntry.getKey();
            ServiceInfo needRemoveService = needRemoveServiceEntry.getValue();

            int requestType = parseServiceType(needRemoveServiceKey);
            DmsdpLog.logDebug("P_ServiceController", "removeServiceUsingMapByAppName");
            synchronized (lock) {
                String usingKey = needRemoveService.deviceId + "#"
                        + needRemoveService.serviceId + "#" + requestType;
                DmsdpLog.logDebug("P_ServiceController",
                        "removeServiceUsingMapByAppName currentAppName:" + currentAppName);

                // Same removal as removeServiceUsing with all false, but for a given app key
                // instead of the Binder caller.
                ArrayList<String> appNames = serviceUsingMap.getOrDefault(usingKey, new ArrayList<>());
                appNames.remove(currentAppName);

                DmsdpLog.logDebug("P_ServiceController", "removeServiceUsingMapByAppName:" + needRemoveService
                        .toString() + " appName:" + appNames.toString());

                if (appNames.isEmpty()) {
                    serviceUsingMap.remove(usingKey);
                } else {
                    serviceUsingMap.put(usingKey, appNames);
                }
            }
        }
    }

    /**
     * Returns -1 for a null service or when there is no capability, otherwise the capability's
     * stop result; the business id passed to the capability is 0.
     */
    private int stopDeviceServiceInner(ServiceInfo service, int requestType) {
        int res = -1;
        if (service == null) {
            DmsdpLog.logError("P_ServiceController",
                    "stopDeviceServiceInner: inner service is null, can not stop service");
            return res;
        }
        addChangingService(service, requestType);

        DmsdpLog.logInfo("P_ServiceController",
                "stopDeviceServiceInner getServiceType is:" + service.serviceType);
        DeviceCapability deviceCapability = CapabilityFactory.getCapability(service.serviceType);
        if (deviceCapability != null) {
            res = deviceCapability.stop(service, requestType, 0,
                    new StopCallback(service, requestType));
        } else {
            // Without a capability no StopCallback will run, so the changing mark is cleared here
            // to avoid blocking the key.
            removeChangingService(service, requestType);
        }
        return res;
    }

    /**
     * Writes 2 for status 204, 1 for 205 and 3 for anything else into property 1002 of the passed
     * service, then tells the receivers of the device's business id; an unknown device gets
     * neither.
     */
    public static void notifyServiceStatus(ServiceInfo service, int serviceStatus) {
        InnerDMSDPDevice device = ProfileManager.getInstance().devices.get(service.deviceId);
        if (device == null) {
            DmsdpLog.logError("P_ServiceController", "can not find device,check fail!");
            return;
        }
        if (serviceStatus == 204) {
            service.putProperty(1002, 2);
        } else if (serviceStatus == 205) {
            service.putProperty(1002, 1);
        } else {
            service.putProperty(1002, 3);
        }

        // Status 206 also raises a service error report with the device's type and logs through
        // Plog.
        if (serviceStatus == 206) {
            HieventServiceError.reportError(device.businessId, device.deviceType, service.serviceType,
                    Integer.MAX_VALUE, Integer.MAX_VALUE, 4);
            Plog.debug(10020, "connection error for stop jlog");
        }

        ReceiverManager.getInstance().dispatchDeviceServiceChange(device.businessId, service, serviceStatus);
    }

    /**
     * Returns one device id per using key that lists this process, so an app using two services on
     * "d1" gets ["d1","d1"].
     */
    public final ArrayList<String> getConnectedDevicesByAppName(String appName, int pid) {
        ArrayList<String> connectedDevices = new ArrayList<>();
        String currentAppName = buildAppName(appName, pid);
        for (Map.Entry<String, ArrayList<String>> serviceUsingEntry : serviceUsingMap.entrySet()) {
            ArrayList<String> dmsdpAppNames = serviceUsingEntry.getValue();
            // Find the app/PID that occupied the service
            if (dmsdpAppNames == null || !dmsdpAppNames.contains(currentAppName)) {
                continue;
            } else {
                String usingKey = serviceUsingEntry.getKey();
                String[] runningProperties = usingKey.split("#");
                if (runningProperties == null || runningProperties.length != 3) {
                    DmsdpLog.logError("P_ServiceController",
                            "getConnectedDeviceByAppName key is null, or key length is wrong");
                    continue;
                }
                if (runningProperties[0] == null || runningProperties[1] == null || runningProperties[2] == null) {
                    DmsdpLog.logError("P_ServiceController", "getConnectedDeviceByAppName key is invalid");
                    continue;
                }
                connectedDevices.add(runningProperties[0]);
            }
        }
        return connectedDevices;
    }

    /**
     * Uses the same key format as the put in startService, so the request type must match.
     */
    private void removeRunningService(ServiceInfo service, int requestType) {
        DmsdpLog.logDebug("P_ServiceController", "removeRunningService");
        synchronized (lock) {
            String runningKey = service.deviceId + "#" + service.serviceId
                    + "#" + requestType;
            runningServices.remove(runningKey);
        }
    }

    public final boolean hasRunningServices() {
        return !runningServices.isEmpty();
    }

    /**
     * Only business id 4 is handled; when no running key for the device remains, every channel of
     * the device is disconnected.
     */
    private void removeBusinessService(ServiceInfo service, int businessId) {
        DmsdpLog.logDebug("P_ServiceController", "removeBusinessService");
        synchronized (lock) {
            if (4 != businessId) {
                return;
            }
            String videoCallServiceKey = service.deviceId + "#" + service.serviceId;
            DmsdpLog.logDebug("P_ServiceController", "remove videocall service: " + service.toString());
            videoCallServices.remove(videoCallServiceKey);

            for (Map.Entry<String, ServiceInfo> runningServiceEntry : runningServices.entrySet()) {
                // Any running key whose device id is this device id keeps the device connected.
                String carryDeviceId = runningServiceEntry.getKey();
                // Matching on the id plus "#" keeps device "d1" from matching a key such as
                // "d10#s1#0".
                if (carryDeviceId.startsWith(service.deviceId + "#")) {
                    DmsdpLog.logDebug("P_ServiceController", "other service alive");
                    return;
                }
            }

            InnerDMSDPDevice device = DeviceManager.getInstance().connectedDevices.get(service.deviceId);
            ConcurrentHashMap<InnerDMSDPDevice, List<Channel>> deviceChannelList =
                    ChannelManagerProxy.getInstance().getChannelMap();
            if (device == null || deviceChannelList == null) {
                DmsdpLog.logError("P_ServiceController", "device or deviceChannelList is null");
                return;
            }

            // Property 1035 equal to Integer 2 keeps the channels open even when no service
            // remains.
            Object castTypeObj = device.getProperty(1035);
            DmsdpLog.logInfo("P_ServiceController", "castType = " + castTypeObj);
            if ((castTypeObj instanceof Integer)
                    && ((int) castTypeObj == 2)) {
                DmsdpLog.logInfo("P_ServiceController", "Currently, the convergent scenario is used");
                return;
            }

            List<Channel> channelList = deviceChannelList.get(device);
            if (channelList == null) {
                DmsdpLog.logError("P_ServiceController", "deviceChannelList doesn't contain device");
                return;
            }

            // The loop runs over a copy, so changes disconnectDevice makes to the channel list
            // cannot disturb it.
            CopyOnWriteArrayList<Channel> copySet = new CopyOnWriteArrayList<>(channelList);
            for (Channel channel : copySet) {
                DmsdpLog.logInfo("P_ServiceController", "disconnect device when no alive service exist. device:"
                        + device.toString());
                ChannelManagerProxy.getInstance().disconnectDevice(channel.getType(), device);
            }
        }
    }

    /**
     * Despite its name, returns the request type, the third "#" part of the key: "d1#s1#3" gives
     * 3, and a part that cannot be parsed gives 0.
     */
    private static int parseServiceType(String preLoadServiceKey) {
        String[] properties = preLoadServiceKey.split("#");
        int requestType = 0;
        if (properties[2] != null) {
            try {
                requestType = Integer.parseInt(properties[2]);
            } catch (NumberFormatException exception) {
                DmsdpLog.logError("P_ServiceController", "Properties is invalid");
            }
        }
        return requestType;
    }

    /**
     * Drops every running entry whose device part matches case-insensitively; the other maps are
     * not touched here.
     */
    public final void removeDevice(InnerDMSDPDevice connectedDevice) {
        // The key set view of a ConcurrentHashMap allows removal from the map while it is being
        // iterated.
        for (String runningKey : ((AbstractMap<String, ServiceInfo>) runningServices).keySet()) {
            String[] properties = runningKey.split("#");
            if (properties[0] == null) {
                continue;
            }
            if (!connectedDevice.deviceId.equalsIgnoreCase(properties[0])) {
                continue;
            }
            runningServices.remove(runningKey);
        }
    }

    /**
     * Combines the calling package with Binder.getCallingPid, so the result depends on which
     * binder call the thread is serving.
     */
    public static String getCurrentAppName() {
        String callingAppName = DmsdpUtils.getCallingAppName();
        // calling pid
        int callingPid = Binder.getCallingPid();
        return buildAppName(callingAppName, callingPid);
    }

    /**
     * Example: "pkg" and 1234 give "pkg:1234", the form isHuaweiAppUsing splits on ":".
     */
    public static String buildAppName(String appName, int pid) {
        return appName + ":" + pid;
    }

    /**
     * Service types 2048, 4096 and 8192 may be shared: a start while another app uses them returns
     * 0, and a stop only removes the caller while others remain.
     */
    private static boolean isSpecialServiceType(ServiceInfo service) {
        return service.serviceType == 2048 || service.serviceType == 4096
                || service.serviceType == 8192;
    }

    /**
     * Callback for starting a service
     */
    final class StartCallback implements CapabilityCallback {
        /**
         * The service and request type of the start request whose starting mark this callback
         * clears.
         */
        private final ServiceInfo service;

        private final int requestType;

        public StartCallback(ServiceInfo service, int requestType) {
            this.service = service;
            this.requestType = requestType;
        }

        /**
         * Clears the starting mark and, except for type 2097152, reports status 204, which sets
         * property 1002 to 2.
         */
        @Override
        public final void onReady() {
            int type;
            DmsdpLog.logInfo("P_ServiceController",
                    "startDeviceServiceByType success, serviceid:" + CommonUtil.maskSensitive(service.serviceId));
            // Service type 1 clears the key with the callback's request type; every other type
            // clears the key built with request type 0.
            if (service.serviceType != 1) {
                ServiceController.this.removeStartingService(service, 0);
            } else {
                ServiceController.this.removeStartingService(service, requestType);
            }

            type = 204;
            if (service.serviceType != 2097152) {
                ServiceController.notifyServiceStatus(service, type);
            }
        }

        /**
         * Clears the starting mark, then sends status 206, which also raises an error report,
         * followed by status 227.
         */
        @Override
        public final void onFailure() {
            int type;
            DmsdpLog.logInfo("P_ServiceController",
                    "startDeviceServiceByType fail, serviceid:" + CommonUtil.maskSensitive(service.serviceId));
            if (service.serviceType != 1) {
                ServiceController.this.removeStartingService(service, 0);
            } else {
                ServiceController.this.removeStartingService(service, requestType);
            }

            type = 206;
            ServiceController.notifyServiceStatus(service, type);

            ServiceController.notifyServiceStatus(service, 227);
        }
    }

    /**
     * Callback for stopping a service
     */
    final class StopCallback implements CapabilityCallback {
        /**
         * The service and request type of the stop request whose changing mark this callback
         * clears.
         */
        private final ServiceInfo service;

        private final int requestType;

        public StopCallback(ServiceInfo service, int requestType) {
            this.service = service;
            this.requestType = requestType;
        }

        /**
         * Clears the changing mark, using the same request-type rule as StartCallback, and reports
         * status 205, which sets property 1002 to 1.
         */
        @Override
        public final void onReady() {
            int type;
            DmsdpLog.logInfo("P_ServiceController",
                    "stopDeviceServiceByType success, serviceid:" + CommonUtil.maskSensitive(service.serviceId));

            if (service.serviceType != 1) {
                ServiceController.this.removeChangingService(service, 0);
            } else {
                ServiceController.this.removeChangingService(service, requestType);
            }

            type = 205;
            ServiceController.notifyServiceStatus(service, type);
        }

        /**
         * Clears the changing mark, then sends status 206 with its error report, followed by
         * status 226.
         */
        @Override
        public final void onFailure() {
            int type;
            DmsdpLog.logInfo("P_ServiceController",
                    "stopDeviceServiceByType fail, serviceid:" + CommonUtil.maskSensitive(service.serviceId));
            if (service.serviceType != 1) {
                ServiceController.this.removeChangingService(service, 0);
            } else {
                ServiceController.this.removeChangingService(service, requestType);
            }

            type = 206;
            ServiceController.notifyServiceStatus(service, type);
            ServiceController.notifyServiceStatus(service, 226);
        }
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM runs that
     * initialisation once, so a single controller is created.
     */
    public static final class InstanceHolder {
        private static final ServiceController INSTANCE = new ServiceController();

        public static ServiceController getInstance() {
            return INSTANCE;
        }
    }
}
