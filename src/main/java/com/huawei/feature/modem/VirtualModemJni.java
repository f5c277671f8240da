/*
 * Bridges Java and a native virtual-modem library: it loads the library once, exposes native calls
 * that take fixed-layout byte arrays, and receives responses from native through public Java
 * methods that parse those arrays. Outgoing requests are built by the static convert and create
 * helpers, which pack one-byte header fields followed by zero-padded UTF-8 name and id slots.
 * Apart from one reserved value, incoming responses are range-checked on modemIdSet, parsed into
 * info objects and matched against that argument. They are then forwarded to VirtualModemFullAgent
 * or VirtualModemFull, depending on the isDevice flag set by init, and one instance is shared
 * through getInstance.
 */
package com.huawei.feature.modem;

import android.text.TextUtils;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class VirtualModemJni {
    /**
     * Reserved modemIdSet value that nativeGetVirModemServiceStateRsp handles before any range
     * check, since 34 lies outside the 0..17 range isModemIdSetInvalid accepts.
     */
    private static final int RIL_DEAD_MODEM_ID_SET = 34;

    private static final String TAG = "VirtualModemJni";

    private static final int VIRTUAL_AUDIO_MODE_MASK = 0x2;

    private static final int VIRTUAL_AUDIO_FLAG_MASK = 0x3;

    private static final int VIRTUAL_AUDIO_FLAG = 0x1;

    /**
     * These two values are the only modes createAudioSwitchByteArray accepts.
     */
    private static final int VIRTUAL_AUDIO_POLICY_MODE_REMOTE = 0;

    private static final int VIRTUAL_AUDIO_POLICY_MODE_LOCAL = 1;

    /**
     * Written only inside the synchronized getInstance; volatile makes the published reference
     * visible to other threads.
     */
    private static volatile VirtualModemJni mVirtualModemJni = null;

    /**
     * Chooses the receiver of parsed responses: true routes to VirtualModemFullAgent, and false,
     * the default until init runs, routes to VirtualModemFull.
     */
    private boolean isDevice = false;

    static {
        // Load failures are only logged, so the class still initializes, but any native method
        // called later then throws UnsatisfiedLinkError; nativeVirModemClassInit is itself native
        // and so must follow loadLibrary.
        try {
            DmsdpLog.logError(TAG, "load libvirtualmodem so");
            System.loadLibrary("virmodem");
            nativeVirModemClassInit();
        } catch (SecurityException e) {
            DmsdpLog.logError(TAG, "load libvirtualmodem so exception");
        } catch (UnsatisfiedLinkError e) {
            DmsdpLog.logError(TAG, "load libvirtualmodem so UnsatisfiedLinkError e=" + e);
        }
    }

    public native void nativeVirModemObjectInit();

    /**
     * Private so instances come only from getInstance; native per-object setup runs once, when the
     * singleton is first created.
     */
    private VirtualModemJni() {
        nativeVirModemObjectInit();
    }

    public static final synchronized VirtualModemJni getInstance() {
        if (null == mVirtualModemJni) {
            DmsdpLog.logError(TAG, "new VirtualModemJni");
            mVirtualModemJni = new VirtualModemJni();
        }
        return mVirtualModemJni;
    }

    /**
     * Should run before native responses arrive, because every response handler reads isDevice to
     * pick the agent or proxy side.
     */
    public void init(boolean useDevice) {
        isDevice = useDevice;
        if (isDevice) {
            DmsdpLog.logError(TAG, "VirtualModemJni called by Agent");
        } else {
            DmsdpLog.logError(TAG, "VirtualModemJni called by Proxy");
        }
    }

    public static native int nativeInitVirModemManager();

    public static native void nativeVirModemClassInit();

    /**
     * Packs a 196-byte request: byte 0 is deviceType, byte 1 is businessId, bytes 2-3 are zero,
     * bytes 4-67 form a 64-byte name slot and bytes 68-195 a 128-byte id slot. Each int is cast to
     * a byte, so only its low 8 bits survive (300 becomes 44). Null input or an oversized string
     * gives an empty array, while a null name or id leaves its slot all zero.
     */
    public static byte[] convertLocalDeviceInfoToByteArray(InnerDMSDPDevice info) {
        if (info == null) {
            return new byte[0];
        }
        ByteBuffer buffer = ByteBuffer.allocate(196);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) info.deviceType);
        buffer.put((byte) info.businessId);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        // One 192-byte area holds both slots, with the name at offset 0 and the id at offset 64;
        // for example, name "abc" fills bytes 0-2 and leaves 3-63 zero.
        final byte[] modemName = new byte[192];

        // 设备名
        if (info.deviceName != null) {
            byte[] modemNameBytes = info.deviceName.getBytes(StandardCharsets.UTF_8);
            // The limit counts UTF-8 bytes, not characters: 22 three-byte characters make 66 bytes
            // and reject the whole request.
            if (modemNameBytes.length > 64) {
                return new byte[0];
            }
            CommonUtil.safeArrayCopy(modemNameBytes, 0, modemName, 0,
                    modemNameBytes.length);
        }
        // 设备Id
        if (info.deviceId != null) {
            byte[] modemNameBytes = info.deviceId.getBytes(StandardCharsets.UTF_8);
            if (modemNameBytes.length > 128) {
                return new byte[0];
            }
            CommonUtil.safeArrayCopy(modemNameBytes, 0, modemName, 64,
                    modemNameBytes.length);
        }
        buffer.put(modemName);
        return buffer.array();
    }

    /**
     * Uses the same 196-byte layout and the same empty-array results as
     * convertLocalDeviceInfoToByteArray, with the four header bytes taken from modemIdSet, cfgKey,
     * linkState and remoteDeviceType in that order.
     */
    public static byte[] convertServiceStartReqInfoToByteArray(VirtualModemStartServiceReqInfo info) {
        if (info == null) {
            return new byte[0];
        }
        ByteBuffer buffer = ByteBuffer.allocate(196);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) info.getModemIdSet());
        buffer.put((byte) info.getCfgKey());
        buffer.put((byte) info.getLinkState());
        buffer.put((byte) info.getRemoteDeviceType());

        final byte[] modemName = new byte[192];
        //设备名
        if (info.getRemoteDeviceName() != null) {
            byte[] modemNameBytes = info.getRemoteDeviceName().getBytes(StandardCharsets.UTF_8);
            if (modemNameBytes.length > 64) {
                return new byte[0];
            }
            CommonUtil.safeArrayCopy(modemNameBytes, 0, modemName, 0,
                    modemNameBytes.length);
        }
        //设备Id
        if (info.getRemoteDeviceId() != null) {
            byte[] modemNameBytes = info.getRemoteDeviceId().getBytes(StandardCharsets.UTF_8);
            if (modemNameBytes.length > 128) {
                return new byte[0];
            }
            CommonUtil.safeArrayCopy(modemNameBytes, 0, modemName, 64,
                    modemNameBytes.length);
        }
        buffer.put(modemName);
        return buffer.array();
    }

    /**
     * Packs a 132-byte request: a 128-byte zero-padded id slot, then the low byte of type and
     * three zero bytes. Only a null id gives an empty array.
     */
    public static byte[] convertCommReqInfoToByteArray(String remoteDeviceId, int type) {
        if (remoteDeviceId == null) {
            return new byte[0];
        }
        ByteBuffer buffer = ByteBuffer.allocate(132);
        byte[] idByteArray = new byte[128];
        byte[] idBytes = remoteDeviceId.getBytes(StandardCharsets.UTF_8);
        CommonUtil.safeArrayCopy(idBytes, 0, idByteArray, 0, idBytes.length);
        buffer.put(idByteArray);
        buffer.put((byte) type);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        return buffer.array();
    }

    /**
     * Reads a 128-byte id, then a modemIdSet byte and a result byte; the bytes are signed, so 0xFF
     * yields -1. String.trim strips characters up to U+0020, NUL included, so the zero padding is
     * removed and an all-zero id slot gives an empty Optional.
     */
    private Optional<VirtualModemCommRspInfo> reconvertCommRspInfo(byte[] data) {
        if (data == null || data.length < 132) {
            DmsdpLog.logError(TAG, "reconvertCommRspInfo fail");
            return Optional.empty();
        }
        DmsdpLog.logInfo(TAG, "reconvertCommRspInfo begin");
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] modemNameBytes = new byte[128];
        buffer.get(modemNameBytes);
        byte modemId = buffer.get();
        byte result = buffer.get();
        String remoteDeviceId = new String(modemNameBytes, StandardCharsets.UTF_8).trim();
        if (remoteDeviceId == null || remoteDeviceId.isEmpty()) {
            return Optional.empty();
        }
        DmsdpLog.logInfo(TAG, "reconvertCommRspInfo modemIdSet = " + modemId + " result = " + result);
        return Optional.ofNullable(new VirtualModemCommRspInfo(remoteDeviceId, modemId, result));
    }

    /**
     * Reads the same 128-byte id prefix as reconvertCommRspInfo, then three bytes as modemIdSet,
     * state and type; a buffer under 132 bytes or an id that trims to empty gives an empty
     * Optional.
     */
    private Optional<VirtualModemServiceStateIndInfo> reconvertServiceStateInd(byte[] data) {
        if (data == null || data.length < 132) {
            DmsdpLog.logError(TAG, "reconvertServiceStateInd fail !");
            return Optional.empty();
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] modemNameBytes = new byte[128];
        buffer.get(modemNameBytes);
        byte modemIdSet = buffer.get();
        byte virtueState = buffer.get();
        byte virtueType = buffer.get();
        String modemName = new String(modemNameBytes, StandardCharsets.UTF_8).trim();
        if (modemName == null || modemName.isEmpty()) {
            return Optional.empty();
        }
        DmsdpLog.logInfo(TAG, "reconvertServiceStateInd modmeIdSet " + modemIdSet + " State " + virtueState + " Type "
                + virtueType);
        return Optional.ofNullable(new VirtualModemServiceStateIndInfo(modemName, modemIdSet, virtueState, virtueType));
    }

    /**
     * After a null check and the range check, this shares the parse-and-dispatch path in
     * notifyVirtualModemState with nativeGetVirModemServiceStateRsp.
     */
    public void nativeNotifyDVModemServiceState(byte[] data, int modemIdSet) {
        if (data == null) {
            DmsdpLog.logError(TAG, "nativeNotifyDVModemServiceState input error");
            return;
        }
        if (isModemIdSetInvalid(modemIdSet)) {
            DmsdpLog.logError(TAG, "nativeNotifyDVModemServiceState!");
            return;
        }
        DmsdpLog.logError(TAG, "nativeNotifyDVModemServiceState!");
        notifyVirtualModemState(data, modemIdSet);
    }

    public native void nativeStartVirModemService(byte[] data, int modemIdSet);

    public native void nativeNotifyLocalDeviceInfo(byte[] data, int modemIdSet);

    public native void nativeStopVirModemService(byte[] data, int modemIdSet);



    public native void nativeGetVirModemService(byte[] data, int modemIdSet);

    /**
     * Drops the reply unless the modemIdSet byte inside the data equals the argument; for example,
     * argument 3 with data byte 5 is logged and ignored.
     */
    public void nativeStartVirModemServiceRsp(byte[] data, int modemIdSet) {
        DmsdpLog.logError(TAG, "nativeStartVirModemServiceRsp begin");
        if (data == null) {
            DmsdpLog.logError(TAG, "nativeStartVirModemServiceRsp input error");
            return;
        }
        if (isModemIdSetInvalid(modemIdSet)) {
            DmsdpLog.logError(TAG, "nativeStartVirModemServiceRsp!");
            return;
        }
        Optional<VirtualModemCommRspInfo> commRspInfoOptional = reconvertCommRspInfo(data);
        if (!commRspInfoOptional.isPresent()) {
            DmsdpLog.logError(TAG, "VirtualModemCommRspInfo is null");
            return;
        }
        VirtualModemCommRspInfo commRspInfo = commRspInfoOptional.get();
        if (modemIdSet != commRspInfo.getModemIdSet()) {
            DmsdpLog.logError(TAG, "nativeStartVirModemServiceRsp convert info error!");
            return;
        }
        if (isDevice) {
            VirtualModemFullAgent.getInstance().startVirtualModemServiceRsp(commRspInfo);
        } else {
            VirtualModemFull.getInstance().startVirtualModemServiceRsp(commRspInfo);
        }
    }

    /**
     * The reserved value 34 must be tested first, because isModemIdSetInvalid would reject it and
     * it needs no data, so a null buffer is accepted here. It calls reInitNativeState on the
     * current side instead of delivering a state update.
     */
    public void nativeGetVirModemServiceStateRsp(byte[] data, int modemIdSet) {
        DmsdpLog.logError(TAG, "nativeGetVirModemServiceStateRsp begin");
        if (modemIdSet == RIL_DEAD_MODEM_ID_SET) {
            DmsdpLog.logError(TAG, "ril dead, need updateLocalDeviceInfo!");
            if (isDevice) {
                VirtualModemFullAgent.getInstance().reInitNativeState();
            } else {
                VirtualModemFull.getInstance().reInitNativeState();
            }
            return;
        }
        if (data == null) {
            DmsdpLog.logError(TAG, "nativeGetVirModemServiceStateRsp input error");
            return;
        }
        if (isModemIdSetInvalid(modemIdSet)) {
            DmsdpLog.logError(TAG, "nativeGetVirModemServiceStateRsp!");
            return;
        }
        DmsdpLog.logError(TAG, "nativeGetVirModemServiceStateRsp!");
        notifyVirtualModemState(data, modemIdSet);
    }

    /**
     * Dispatch needs both a parsable buffer and a modemIdSet byte equal to the argument; if either
     * is missing, the report is only logged.
     */
    private void notifyVirtualModemState(byte[] data, int modemIdSet) {
        Optional<VirtualModemServiceStateIndInfo> stateIndInfoOptional = reconvertServiceStateInd(data);
        if (!stateIndInfoOptional.isPresent()) {
            DmsdpLog.logError(TAG, "VirtualModemServiceStateIndInfo is null");
            return;
        }
        VirtualModemServiceStateIndInfo stateIndInfo = stateIndInfoOptional.get();
        if (modemIdSet != stateIndInfo.getModemIdSet()) {
            DmsdpLog.logError(TAG, "modemIdSet is not match it's in data!");
            return;
        }
        if (isDevice) {
            VirtualModemFullAgent.getInstance().notifyVirtualModemServiceState(stateIndInfo);
        } else {
            VirtualModemFull.getInstance().notifyVirtualModemServiceState(stateIndInfo);
        }
    }

    /**
     * Mirrors nativeStartVirModemServiceRsp, forwarding the matched reply to the stop handler of
     * the side chosen by isDevice.
     */
    public void nativeStopVirModemServiceRsp(byte[] data, int modemIdSet) {
        if (data == null) {
            DmsdpLog.logError(TAG, "nativeStopVirModemServiceRsp input error");
            return;
        }
        if (isModemIdSetInvalid(modemIdSet)) {
            DmsdpLog.logError(TAG, "nativeStopVirModemServiceRsp!");
            return;
        }
        Optional<VirtualModemCommRspInfo> commRspInfoOptional = reconvertCommRspInfo(data);
        if (!commRspInfoOptional.isPresent()) {
            DmsdpLog.logError(TAG, "VirtualModemCommRspInfo is null");
            return;
        }
        VirtualModemCommRspInfo commRspInfo = commRspInfoOptional.get();
        if (modemIdSet != commRspInfo.getModemIdSet()) {
            DmsdpLog.logError(TAG, "nativeStopVirModemServiceRsp convert info error!");
            return;
        }
        if (isDevice) {
            VirtualModemFullAgent.getInstance().stopVirtualModemServiceRsp(commRspInfo);
        } else {
            VirtualModemFull.getInstance().stopVirtualModemServiceRsp(commRspInfo);
        }
    }

    /**
     * True means invalid, for null or empty ids, and each such call logs an error.
     */
    public static boolean isDeviceIdInvalid(String deviceId) {
        if (deviceId == null || TextUtils.isEmpty(deviceId)) {
            DmsdpLog.logError(TAG, "deviceId is Invalid!");
            return true;
        }
        return false;
    }

    /**
     * Packs a 196-byte audio switch request: byte 1 holds the switch byte, bytes 0, 2 and 3 are
     * zero, the name slot in bytes 4-67 stays zero, and the id starts at byte 68.
     */
    public static byte[] createAudioSwitchByteArray(String deviceId, int mode) {
        if (deviceId == null || deviceId.isEmpty()) {
            DmsdpLog.logError(TAG, "createAudioSwitchByteArray, deviceId is invalid");
            return new byte[0];
        }
        if (mode != VIRTUAL_AUDIO_POLICY_MODE_REMOTE && mode != VIRTUAL_AUDIO_POLICY_MODE_LOCAL) {
            DmsdpLog.logError(TAG, "createAudioSwitchByteArray, invalid mode=" + mode);
            return new byte[0];
        }
        // mode goes to bit 2, bit 3 is always set
        byte switchMode = (byte) ((byte) (mode << 2) | 8);
        DmsdpLog.logInfo(TAG, "createAudioSwitchByteArray, switchMode=" + switchMode);
        byte[] deviceIdByteArray = deviceId.getBytes(StandardCharsets.UTF_8);
        // Unlike the other builders, this one rejects an id of 128 bytes, so an id may take at
        // most 127 bytes.
        if (deviceIdByteArray.length >= 128) {
            return new byte[0];
        }
        // device id is placed after the 64-byte name slot
        byte[] idByteArray = new byte[192];
        CommonUtil.safeArrayCopy(deviceIdByteArray, 0, idByteArray, 64,
                deviceIdByteArray.length);
        ByteBuffer buffer = ByteBuffer.allocate(196);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0);
        buffer.put(switchMode);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put(idByteArray);
        return buffer.array();
    }

    /**
     * Valid values run from 0 through 17 inclusive; true means out of range.
     */
    public static boolean isModemIdSetInvalid(int modemIdSet) {
        return (modemIdSet > 17 || modemIdSet < 0);
    }
}
