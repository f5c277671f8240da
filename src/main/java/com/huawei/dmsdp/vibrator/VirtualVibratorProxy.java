/*
 * Lets an app list and drive vibrators on a remote device. Each public call turns the caller's
 * device id into the inner device and collects that device's enabled vibrator services from the
 * profile manager. It then keeps the services the current app is using whose JSON description
 * parses. vibrateRepeat and vibrateCancel send a text SET_PARAMETER message over the channel
 * manager to the first service whose vibrator id matches. One static lock serialises all calls and
 * also guards the sequence counter. Results are 0 on success, -2 for bad arguments, -1 for a
 * missing device or service, and -4 when vibrateRepeat finds no matching vibrator.
 */
package com.huawei.dmsdp.vibrator;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.vibrate.VirtualVibrator;
import com.json.core.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * VirtualVibratorProxy
 *
 */
public final class VirtualVibratorProxy {
    private static final String TAG = "VirtualVibratorProxy";

    /**
     * Static, so the static getVibrateList and the instance methods on the singleton all exclude
     * one another.
     */
    private static final Object LOCK = new Object();

    /**
     * Sequence number written into each message's CSeq header; it is only read and advanced from
     * inside LOCK blocks, cycling through 10000 to 19999.
     */
    private int cSeq = 10000;

    private VirtualVibratorProxy() {
    }

    /**
     * get vibrate list
     *
     * @param deviceId deviceId
     * @param vibrateList vibrateList
     * @return result code
     */
    public static int getVibrateList(String deviceId, List<VirtualVibrator> vibrateList) {
        synchronized (LOCK) {
            DmsdpLog.logDebug(TAG, "getVibrateList: ");
            if (deviceId == null || vibrateList == null) {
                DmsdpLog.logError(TAG, "getVibrateList deviceId or vibrateList is null");
                return -2;
            }
            // Maps the id the app knows to the inner device, whose id is what
            // getServicesByDeviceId compares against each service's deviceId.
            DMSDPDevice dmsdpDevice = DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(
                new DMSDPDevice(deviceId, 0));
            if (dmsdpDevice == null) {
                DmsdpLog.logError(TAG, "getVibrateList: no such device");
                return -1;
            }

            ArrayList<ServiceInfo> innerServiceInfos = getServicesByDeviceId(dmsdpDevice.getDeviceId());
            // Having no enabled vibrator service on the device is a failure, whereas services that
            // the app is not using still lead to a return of 0.
            if (innerServiceInfos.isEmpty()) {
                DmsdpLog.logError(TAG, "getVibrateList: services is empty");
                return -1;
            }

            for (ServiceInfo serviceInfo : innerServiceInfos) {
                // property 2017 holds the vibrator description as JSON
                Object object = serviceInfo.getProperty(2017);
                if (object instanceof String
                    && ServiceController.InstanceHolder.getInstance().isCurrentAppUsing(serviceInfo, 0)) {
                    VirtualVibrator virtualVibrator = JsonUtil.fromJson((String) object, VirtualVibrator.class);
                    if (virtualVibrator != null) {
                        // Stamped with the caller's device id, not the inner id, which matches the
                        // id that vibrateRepeat and vibrateCancel take and convert again.
                        virtualVibrator.setDeviceId(deviceId);
                        vibrateList.add(virtualVibrator);
                    }
                }
            }
            // Returns 0 even when nothing was added, for example when every description fails to
            // parse; matches are appended to whatever the list already held.
            return 0;
        }
    }

    /**
     * Scans every service known to the profile manager and keeps those that are enabled, belong to
     * the given inner device id and have the vibrator service type; an empty list means none
     * qualified.
     */
    private static ArrayList<ServiceInfo> getServicesByDeviceId(String deviceId) {
        ArrayList<ServiceInfo> services = new ArrayList<>(0);
        for (ServiceInfo serviceInfo : ProfileManager.getInstance().getServiceList()) {
            DmsdpLog.logInfo(TAG, "getInnerServiceByOuterDeviceId: " + serviceInfo.serviceType);
            // property 1002 holds the enable status, 2 means enabled
            Object enableStatusObj = serviceInfo.getProperty(1002);
            // A missing or non-Integer status counts as not enabled.
            if (!(enableStatusObj instanceof Integer)) {
                continue;
            }
            int enableStatus = (int) enableStatusObj;
            if (enableStatus != 2) {
                DmsdpLog.logInfo(TAG, "getInnerServiceByInnerDeviceId: service not enable");
                continue;
            }
            // 4096 is the vibrator service type
            if (Objects.equals(serviceInfo.deviceId, deviceId)
                && serviceInfo.serviceType == 4096) {
                services.add(serviceInfo);
            }
        }
        return services;
    }

    /**
     * vibrate repeat
     *
     * @param deviceId deviceId
     * @param vibrateId vibrateId
     * @param pattern pattern
     * @param repeat repeat
     * @return result code
     */
    public final int vibrateRepeat(String deviceId, int vibrateId, long[] pattern, int repeat) {
        synchronized (LOCK) {
            DmsdpLog.logDebug(TAG, "vibrateRepeat: ");
            // Example: pattern {100, 200} with repeat 0 passes; an empty pattern, a negative
            // repeat or any entry of 0 or below returns -2 before any device lookup.
            if (deviceId == null || pattern == null || pattern.length == 0 || repeat < 0) {
                return -2;
            }
            for (long time : pattern) {
                if (time <= 0) {
                    DmsdpLog.logError(TAG, "pattern params error");
                    return -2;
                }
            }
            DMSDPDevice dmsdpDevice = DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(
                new DMSDPDevice(deviceId, 0));
            if (dmsdpDevice == null) {
                DmsdpLog.logError(TAG, "vibrateRepeat: no such device");
                return -1;
            }

            ArrayList<ServiceInfo> innerServiceInfos = getServicesByDeviceId(dmsdpDevice.getDeviceId());
            if (innerServiceInfos.isEmpty()) {
                DmsdpLog.logError(TAG, "vibrateRepeat: service is empty");
                return -1;
            }

            for (ServiceInfo serviceInfo : innerServiceInfos) {
                Object object = serviceInfo.getProperty(2017);
                if (!(object instanceof String)
                    || !ServiceController.InstanceHolder.getInstance().isCurrentAppUsing(serviceInfo, 0)) {
                    continue;
                }
                VirtualVibrator virtualVibrator = JsonUtil.fromJson((String) object, VirtualVibrator.class);
                // Services whose vibrator id differs are skipped, so only the first matching
                // service receives the command.
                if (virtualVibrator == null || virtualVibrator.getVibrateId() != vibrateId) {
                    continue;
                }
                // A service whose device is not in the profile manager's device map ends the call
                // with -1 instead of trying later services.
                InnerDMSDPDevice innerDMSDPDevice = ProfileManager.getInstance().devices.get(serviceInfo.deviceId);
                if (innerDMSDPDevice == null) {
                    DmsdpLog.logError(TAG, "vibrateRepeat: device is null");
                    return -1;
                }
                byte[] sData = buildSetParameterMessage(true, vibrateId, pattern, repeat);
                // Sent on channel type 2; a return of 0 means the message was handed to the
                // channel manager.
                ChannelManagerProxy.getInstance().sendData(innerDMSDPDevice, 2, sData);
                return 0;
            }
            // Reached when services exist but none that the app uses describes a vibrator with
            // this id.
            return -4;
        }
    }

    /**
     * vibrate cancel
     *
     * @param deviceId deviceId
     * @param vibrateId vibrateId
     * @return result code
     */
    public final int vibrateCancel(String deviceId, int vibrateId) {
        synchronized (LOCK) {
            DmsdpLog.logDebug(TAG, "vibrateCancel: ");
            if (deviceId == null) {
                return -2;
            }
            DMSDPDevice dmsdpDevice = DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(
                new DMSDPDevice(deviceId, 0));
            if (dmsdpDevice == null) {
                DmsdpLog.logError(TAG, "vibrateCancel: no such device");
                return -1;
            }

            ArrayList<ServiceInfo> innerServiceInfos = getServicesByDeviceId(dmsdpDevice.getDeviceId());
            if (innerServiceInfos.isEmpty()) {
                DmsdpLog.logError(TAG, "vibrateCancel: service is empty");
                return -1;
            }

            for (ServiceInfo serviceInfo : innerServiceInfos) {
                Object object = serviceInfo.getProperty(2017);
                if (!(object instanceof String)
                    || !ServiceController.InstanceHolder.getInstance().isCurrentAppUsing(serviceInfo, 0)) {
                    continue;
                }
                VirtualVibrator virtualVibrator = JsonUtil.fromJson((String) object, VirtualVibrator.class);
                if (virtualVibrator == null || virtualVibrator.getVibrateId() != vibrateId) {
                    continue;
                }
                InnerDMSDPDevice innerDMSDPDevice = ProfileManager.getInstance().devices.get(serviceInfo.deviceId);
                if (innerDMSDPDevice == null) {
                    DmsdpLog.logError(TAG, "vibrate: device is null");
                    return -1;
                }
                // A STOP message carries an empty pattern, written as [], and repeat 0.
                byte[] sData = buildSetParameterMessage(false, vibrateId, new long[0], 0);
                ChannelManagerProxy.getInstance().sendData(innerDMSDPDevice, 2, sData);
                return 0;
            }
            // No matching vibrator returns -1 here, where vibrateRepeat returns -4.
            return -1;
        }
    }

    /**
     * The holder class is initialised on the first call, which creates the single instance once.
     */
    public static VirtualVibratorProxy getInstance() {
        return VirtualVibratorProxy.InstanceHolder.INSTANCE;
    }

    static final class InstanceHolder {
        private static final VirtualVibratorProxy INSTANCE = new VirtualVibratorProxy();
    }

    /**
     * Builds a text message made of a header block of lines, a blank line, and a body whose only
     * line names the trigger method, followed by a NUL and encoded as UTF-8.
     */
    private byte[] buildSetParameterMessage(boolean isStart, int vibrateId, long[] pattern, int repeat) {
        StringBuilder parametersMessage = new StringBuilder("msdp_trigger_method: ");

        if (isStart) {
            parametersMessage.append("START");
        } else {
            parametersMessage.append("STOP");
        }
        parametersMessage.append(System.lineSeparator());

        StringBuilder headerMessageBuilder = new StringBuilder("SET_PARAMETER * DMSDP/1.0");
        headerMessageBuilder.append(System.lineSeparator());

        headerMessageBuilder.append("ServiceType: 4096").append(System.lineSeparator());

        String dataSessionId = String.valueOf(vibrateId);
        headerMessageBuilder.append("DataSessionID: ").append(dataSessionId).append(System.lineSeparator());

        headerMessageBuilder.append("CSeq: ").append(nextCSeq()).append(System.lineSeparator());

        // Arrays.toString writes the pattern as, for example, [100, 200].
        headerMessageBuilder.append("pattern: ").append(Arrays.toString(pattern)).append(System.lineSeparator());

        headerMessageBuilder.append("repeat: ").append(repeat).append(System.lineSeparator());

        headerMessageBuilder.append("Content-Type: text/parameters")
            .append(System.lineSeparator());

        // Counts the characters of the body, excluding the trailing NUL; with a one-character line
        // separator, START gives 27 and STOP gives 26, which equals the UTF-8 byte count because
        // the body is ASCII.
        headerMessageBuilder.append("Content-Length: ").append(parametersMessage.length())
            .append(System.lineSeparator());

        // The extra separator leaves an empty line between the headers and the body.
        String message = headerMessageBuilder.append(System.lineSeparator())
            .append(parametersMessage).append('\0').toString();
        return message.getBytes(StandardCharsets.UTF_8);
    }

    private int nextCSeq() {
        // After 19999 is handed out, cSeq becomes 20000, so the next call resets it to 10000;
        // returned values stay within 10000 to 19999.
        if (cSeq >= 20000) {
            cSeq = 10000;
        }
        return cSeq++;
    }
}
