/*
 * Converts devices from nearby discovery, projection discovery and the SDK into InnerDMSDPDevice
 * objects, and builds NearbyDevice objects back from them. For nearby devices the id is a digest
 * that DmsdpUtils.sha256OfHex computes from a MAC, and the original summary is stored in
 * DeviceIdConverter under that id so toNearbyDevice can send the summary again for devices of type
 * 5 with property 1013 set to 1. Devices with business id 9 also get flag properties parsed from
 * the bytes of a nickname that starts with "$$". convertDmsdpDevice attaches the projection,
 * nearby and voicebox records that DeviceManager holds under the same id.
 */
package com.huawei.dmsdp.util;

import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.projection.ProjectionDeviceHolder;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.nearbysdk.NearbyConfig;
import com.huawei.nearbysdk.NearbyDevice;

import java.io.UnsupportedEncodingException;

/**
 * Conversion Functions between InnerDMSDPDevice and Others Implement.
 *
 */
public final class NearbyDeviceConverter extends DeviceConverter {
    private static final String TAG = "ConverterProxy";

    /**
     * Converts a NearbyDevice into an inner device, deriving the deviceId from its MAC when one is available.
     *
     * @param nearbyDevice NearbyDevice
     * @return InnerDMSDPDevice
     */
    public static InnerDMSDPDevice convertNearbyDevice(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null) {
            return null;
        }
        int deviceType = nearbyDevice.getDeviceType();

        // The summary is the starting device id; it stays the id when no MAC is found or the
        // digest returns null.
        InnerDMSDPDevice device = new InnerDMSDPDevice(nearbyDevice.getSummary(), deviceType);
        // MAC source order is BLE MAC, then Bluetooth MAC, then a MAC derived from the summary;
        // each later source is tried only when the earlier one is null or empty.
        String mac = nearbyDevice.getBleMac();
        if (mac == null || mac.isEmpty()) {
            mac = nearbyDevice.getBluetoothMac();
        }

        if (mac == null || mac.isEmpty()) {
            mac = stripCameraMeta(nearbyDevice.getSummary());
            DmsdpLog.logInfo(TAG, "mac from summary:" + DmsdpUtils.maskSensitive(mac));
        }

        if (mac != null && !mac.isEmpty()) {
            DmsdpLog.logInfo(TAG, "mac:" + DmsdpUtils.maskSensitive(mac));
            // Colons are removed before hashing, so "AA:BB:CC:DD:EE:FF" is hashed as
            // "AABBCCDDEEFF" and the same MAC gives the same id with or without separators.
            String newDeviceId = DmsdpUtils.sha256OfHex(mac.replaceAll(":", ""));
            if (newDeviceId != null) {
                DmsdpLog.logDebug(TAG, "newDeviceId:" + DmsdpUtils.maskSensitive(newDeviceId));
                device.deviceId = newDeviceId;
                // Recording the summary under the new id is what lets toNearbyDevice recover it
                // later.
                DeviceIdConverter.InstanceHolder.getInstance().putNearbySummary(newDeviceId, nearbyDevice.getSummary());
            } else {
                DmsdpLog.logError(TAG, "getDigestString return null");
            }
        } else {
            DmsdpLog.logError(TAG, "mac in NearbyDevice is null or empty");
        }
        // These fields are filled even when no id was derived; deviceName and btName both take the
        // Bluetooth name.
        device.bluetoothMac = nearbyDevice.getBluetoothMac();
        device.deviceName = nearbyDevice.getBtName();
        device.btName = nearbyDevice.getBtName();
        device.localIp = nearbyDevice.getLocalIp();
        device.businessId = nearbyDevice.getBusinessId();
        DmsdpLog.logInfo(TAG, "device:" + device.toString());
        // Only business id 9 carries the nickname payload; other devices are returned with just
        // the base fields.
        if (device.businessId == 9) {
            // The nickname of a BLE-discovered device carries its encoded device info.
            String nickName = nearbyDevice.getHuaweiIdName();

            if (nickName == null
                    || nickName.length() == 0
                    || !nickName.startsWith("$$")) {
                DmsdpLog.logError(TAG, "invalid mNickName");
            } else {
                // This can overwrite deviceType from byte 8, so the 51 to 5 remap below applies to
                // the parsed type.
                applyDeviceInfoFromNickname(device, nickName);

                if (device.deviceType == 51) {
                    device.deviceType = 5;
                }
                // Property 1013 = 1 is what isProtocolOneDevice checks, so these devices, once of
                // type 5, make toNearbyDevice send the stored summary.
                device.putProperty(1013, 1);
                DmsdpLog.logInfo(TAG, "ble discovered device:" + device.toString());
            }
        }
        return device;
    }

    private static void applyDeviceInfoFromNickname(InnerDMSDPDevice device, String nickName) {
        try {
            // The offsets below index UTF-8 bytes, not characters: bytes 0 and 1 are the "$$"
            // prefix, and a non-ASCII character earlier in the string would shift the later
            // offsets.
            byte[] deviceInfoData = nickName.getBytes("UTF-8");
            DmsdpLog.logDebug(TAG, "deviceInfoData:" + DmsdpUtils.bytesToHex(deviceInfoData));

            applyProtocolFlags(device, deviceInfoData);
            applyExtendedFlags(device, deviceInfoData);

            // Payloads shorter than 9 bytes leave deviceType unchanged.
            if (deviceInfoData.length >= 9) {
                device.deviceType = deviceInfoData[8];
            }
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError(TAG, "convertNearbyDevice getBytes error:" + e.getLocalizedMessage());
        }
    }

    private static void applyProtocolFlags(InnerDMSDPDevice device, byte[] deviceInfoData) {
        // At least 5 bytes are needed because byte 4 is read; bits 0 to 6 of byte 4 set keys
        // 5001-5004 and 5021-5023, and bit 0 of byte 3 sets 5024. For byte 4 = 0x05, keys 5001 and
        // 5003 are true and the other five byte-4 keys are false.
        if (deviceInfoData.length >= 5) {
            setFlagBit(device, 5001, deviceInfoData[4], 0);
            setFlagBit(device, 5002, deviceInfoData[4], 1);
            setFlagBit(device, 5003, deviceInfoData[4], 2);
            setFlagBit(device, 5004, deviceInfoData[4], 3);
            setFlagBit(device, 5021, deviceInfoData[4], 4);
            setFlagBit(device, 5022, deviceInfoData[4], 5);
            setFlagBit(device, 5023, deviceInfoData[4], 6);
            setFlagBit(device, 5024, deviceInfoData[3], 0);
        }
    }

    private static void applyExtendedFlags(InnerDMSDPDevice device, byte[] deviceInfoData) {
        // Same layout three bytes later: bits 0 to 6 of byte 7 set 5101-5104 and 5121-5123, bit 0
        // of byte 6 sets 5124; payloads under 8 bytes set none of these, and bit 7 of each byte is
        // not read.
        if (deviceInfoData.length >= 8) {
            setFlagBit(device, 5101, deviceInfoData[7], 0);
            setFlagBit(device, 5102, deviceInfoData[7], 1);
            setFlagBit(device, 5103, deviceInfoData[7], 2);
            setFlagBit(device, 5104, deviceInfoData[7], 3);
            setFlagBit(device, 5121, deviceInfoData[7], 4);
            setFlagBit(device, 5122, deviceInfoData[7], 5);
            setFlagBit(device, 5123, deviceInfoData[7], 6);
            setFlagBit(device, 5124, deviceInfoData[6], 0);
        }
    }

    private static void setFlagBit(InnerDMSDPDevice device, int key, byte data, int bitIndex) {
        // Shifts the wanted bit down to position 0 and masks it; for data 0x05 and bitIndex 2,
        // 0x05 >> 2 is 1, so TRUE is stored. Every call stores a Boolean, so a cleared bit becomes
        // FALSE instead of being left absent.
        device.putProperty(key, Boolean.valueOf(((data >> bitIndex) & 0x1) == 1));
    }

    /** Derives a MAC from a hex summary of six bytes by inverting each byte. */
    private static String stripCameraMeta(String summary) {
        if (summary == null) {
            return null;
        }
        byte[] summaryBytes;
        try {
            summaryBytes = DmsdpUtils.hexToBytes(summary);
        } catch (IllegalArgumentException e) {
            DmsdpLog.logErrorWithException(TAG, "error in summaryToMac:", e);
            return null;
        }
        // Any summary that does not decode to exactly six bytes yields null, and
        // convertNearbyDevice then logs that no MAC was found.
        if (summaryBytes == null || summaryBytes.length != 6) {
            return null;
        }
        for (int i = 0; i < summaryBytes.length; ++i) {
            // XOR with all ones flips every bit of the byte: 0x0F becomes 0xF0 and 0xA5 becomes
            // 0x5A.
            summaryBytes[i] ^= 0xFFFFFFFF;
        }
        return DmsdpUtils.bytesToHex(summaryBytes);
    }

    /**
     * Translate AirSharing device to certain DMSDP device.
     *
     * @param device ProjectionDevice
     * @return InnerDMSDPDevice
     */
    public static InnerDMSDPDevice convertProjectionDevice(ProjectionDevice device) {
        if (device == null) {
            return null;
        }
        // Field c is passed as the device id and field a as the name; type 3 and business id 4 are
        // fixed for every projection device.
        String realDeviceId = device.c;
        InnerDMSDPDevice innerDevice = new InnerDMSDPDevice(realDeviceId, 3);
        innerDevice.businessId = 4;
        innerDevice.deviceExtra = new ProjectionDeviceHolder(device);
        innerDevice.deviceName = device.a;
        return innerDevice;
    }

    /**
     * Builds a NearbyDevice from an inner device, or returns null for null input.
     */
    public static NearbyDevice toNearbyDevice(InnerDMSDPDevice device) {
        if (device == null) {
            return null;
        }
        String deviceId = device.deviceId;
        // For protocol-one devices the summary stored by convertNearbyDevice replaces the hashed
        // id; if none was stored, the hashed id is sent.
        if (isProtocolOneDevice(device)) {
            String inputSummary =
                    DeviceIdConverter.InstanceHolder.getInstance().getNearbySummary(device.deviceId);
            if (inputSummary != null) {
                deviceId = inputSummary;
            }
        }

        // Every built device gets business id 20 and the Data business type, whatever the inner
        // device's businessId is.
        final int nearbyBusinessId = 20;

        return new NearbyDevice.Builder()
                .withSummary(deviceId)
                .withBrMac(device.bluetoothMac)
                .withBtName(device.btName)
                .withBusinessId(nearbyBusinessId)
                .withBusinessType(NearbyConfig.BusinessTypeEnum.Data)
                .build();
    }

    /**
     * True only for deviceType 5 whose property 1013, read as an Integer, equals 1, the value
     * convertNearbyDevice stores.
     */
    private static boolean isProtocolOneDevice(InnerDMSDPDevice device) {
        if (device.deviceType != 5) {
            return false;
        }
        Object protocol = device.getProperty(1013);
        if (protocol != null) {
            DmsdpLog.logError(
                    TAG, "device protocol is:" + protocol);
            return ((Integer) protocol) == 1;
        }
        return false;
    }

    /**
     * Construct a inner device base info.
     *
     * @param device DMSDPDevice
     * @param needChangeToRealDeviceId boolean
     * @return InnerDMSDPDevice
     */
    public static InnerDMSDPDevice convertDmsdpDevice(DMSDPDevice device,
            boolean needChangeToRealDeviceId) {
        if (device == null) {
            return null;
        }

        String deviceId = device.getDeviceId();
        if (needChangeToRealDeviceId) {
            // With the flag set, DeviceIdConverter maps the SDK device to its real id, and every
            // DeviceManager lookup below uses that id.
            deviceId = DeviceIdConverter.InstanceHolder.getInstance().getRealDeviceId(device);
        }
        InnerDMSDPDevice innerDevice = new InnerDMSDPDevice(deviceId, device.getDeviceType());
        innerDevice.deviceName = device.getDeviceName();
        innerDevice.bluetoothMac = device.getBluetoothMac();
        innerDevice.btName = device.getBtName();
        innerDevice.localIp = device.getLocalIp();
        innerDevice.remoteIp = device.getRemoteIp();
        innerDevice.priority = device.getPort();
        innerDevice.putProperties(device.getProperties());
        // When the id was changed, the SDK's own id is kept in extraName.
        if (!deviceId.equals(device.getDeviceId())) {
            innerDevice.extraName = device.getDeviceId();
        }
        ProjectionDevice projectionDevice =
                DeviceManager.getInstance().getProjectionDevice(deviceId);
        if (projectionDevice != null) {
            innerDevice.deviceExtra = new ProjectionDeviceHolder(projectionDevice);
        }
        NearbyDevice nearbyDevice = DeviceManager.getInstance().getNearbyDevice(deviceId);
        if (nearbyDevice != null) {
            innerDevice.nearbyDevice = nearbyDevice;
        }
        // If DeviceManager holds a voicebox device for this id, that object is returned instead of
        // the one built here, and the built one only feeds copyProtocolState.
        InnerDMSDPDevice voiceboxDevice = DeviceManager.getInstance().getVoiceboxDevice(deviceId);
        if (voiceboxDevice != null) {
            copyProtocolState(innerDevice, voiceboxDevice);
            return voiceboxDevice;
        }

        return innerDevice;
    }

    /** Copies the device type and property 2018 from a type 10 source device to the target device. */
    private static void copyProtocolState(InnerDMSDPDevice source, InnerDMSDPDevice target) {
        if (source.deviceType == 10) {
            target.deviceType = source.deviceType;
            // Only a non-null property 2018 is copied, so an existing 2018 on the target stays
            // when the source has none.
            Object protocol = source.getProperty(2018);
            if (protocol != null) {
                target.putProperty(2018, protocol);
            }
        }
    }
}
