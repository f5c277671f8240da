package com.huawei.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * device information.
 *
 */
public class ProjectionDevice implements Parcelable {
    private static final String TAG = "ProjectionDevice";

    /**
     * device name.
     */
    private String deviceName;

    /**
     * transfer mode, eg 0 for socket, 1 for softbus.
     */
    public int transferMode = TRANSFER_MODE_SOCKET;

    /**
     * TRANSFER MODE SOCKET.
     */
    public static final int TRANSFER_MODE_SOCKET = 0;

    /**
     * TRANSFER MODE SOFTBUS.
     */
    public static final int TRANSFER_MODE_SOFTBUS = 1;

    /**
     * DEVICE TYPE HISIGHTS.
     */
    public static final int DEVICE_TYPE_HISIGHTS = 4;

    /**
     * DEVICE TYPE HICARRIER.
     */
    public static final int  DEVICE_TYPE_HICARRIER = 5;

    /**
     * CONNECT TYPE RANDOM.
     */
    public static final int CONNECT_TYPE_RANDOM = 0;

    /**
     * CONNECT TYPE HICHAIN.
     */
    public static final int CONNECT_TYPE_HICHAIN = 1;

    /**
     * peer type of the hisight devive softbus is not high priority.
     */
    public static final int PEER_TYPE_NORMAL_SOFTBUS = 0;

    /**
     * device address.
     */
    String deviceAddress;

    /*
     * subtype of device.
     */
    public int subType;

    /*
     * peer type.
     */
    int peerType = PEER_TYPE_NORMAL_SOFTBUS;

    /**
     * device id.
     */
    public String deviceId;

    /**
    * flags of device.
    */
    int flags;

    /**
     * device type.
     */
    private int deviceType;

    /**
     * connect type:
     * 0 Normal
     * 1 HiChain.
     */
    private int connectType;

    /**
     * local ip address.
     */
    private String hostIp = null;

    /**
     * remote ip address.
     */
    private String peerIp = null;

    /**
     * socket server port.
     */
    private int socketPort = -1;

    /**
     * SoftBus token.
     */
    private byte[] token;

    /**
     * SoftBus port.
     */
    private int softbusPort = -1;

    /**
     * device constructor method.
     *
     * @param name device name.
     * @param address device network address.
     * @param type device type.
     * @param subdevtype device sub type.
     * @param connectType connect type.
     */
    public ProjectionDevice(String name, String address, int type, int subdevtype, int connectType) {
        deviceName = name;
        deviceAddress = address;
        deviceType = type;
        subType = subdevtype;
        // HICHAIN is kept only for DEVICE_TYPE_HISIGHTS or DEVICE_TYPE_HICARRIER; any other
        // combination falls back to CONNECT_TYPE_RANDOM.
        if (connectType != CONNECT_TYPE_HICHAIN || (type != DEVICE_TYPE_HISIGHTS && type != DEVICE_TYPE_HICARRIER)) {
            this.connectType = CONNECT_TYPE_RANDOM;
        } else {
            this.connectType = connectType;
        }
    }

    /**
     * device constructor method.
     *
     * @param name device name.
     * @param address device network address.
     * @param type device type.
     */
    public ProjectionDevice(String name, String address, int type) {
        this(name, address, type, 0, CONNECT_TYPE_RANDOM);
    }

    private static boolean isValidIpv4(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        String ipv4RegExp = "^" +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
                "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)" +
                "$";
        Pattern pattern = Pattern.compile(ipv4RegExp);
        Matcher m = pattern.matcher(address);
        // With the ^ and $ anchors, find() only succeeds when the whole string matches.
        return m.find();
    }

    /**
     * set local ip address.
     *
     * @param ip the local ip address.
     * @return true - input valid ip address, false - input invalid ip address.
     */
    public final boolean setHostIp(String ip) {
        // An invalid address leaves the previous value, null by default, in place.
        if (isValidIpv4(ip)) {
            hostIp = ip;
            return true;
        }
        return false;
    }

    /**
     * set remote ip address.
     *
     * @param ip the remote ip address.
     * @return true - valid input ip address, false - invalid input ip address.
     */
    public final boolean setPeerIp(String ip) {
        if (isValidIpv4(ip)) {
            peerIp = ip;
            return true;
        }
        return false;
    }

    /**
     * set port for socket or softbus.
     *
     * @param socketPort The port for socket or softbus.
     * @return true - valid input port number, false- invalid input port number.
     */
    public final boolean setSocketPort(int socketPort) {
        Log.i(TAG, "setSocketPort method, mTransferMode " + transferMode);
        // In softbus mode the value goes to softbusPort with no range check; socket mode only
        // accepts 0 to 65535.
        if (transferMode == TRANSFER_MODE_SOFTBUS) {
            this.softbusPort = socketPort;
        } else {
            if (socketPort < 0 || socketPort > 65535) {
                Log.e(TAG, "not support softbus, and port is illegal " + socketPort);
                return false;
            }
            this.socketPort = socketPort;
        }
        return true;
    }

    /**
     * Set SoftBus Token.
     * @param token SoftBus Token.
     * @return true - valid input Token, false - invalid input Token.
     */
    public final boolean setToken(byte[] token) {
        // Tokens shorter than 16 bytes are refused and leave the current token unchanged.
        if (token == null || token.length < 16) {
            return false;
        }
        // The token is stored as a private copy, so later changes to the caller's array do not
        // reach it.
        this.token = new byte[token.length];
        System.arraycopy(token, 0, this.token, 0, this.token.length);
        return true;
    }

    @Override
    public boolean equals(Object k) {
        // Devices are equal when the other device has a non-null name and address that equal this
        // one's.
        if (k instanceof ProjectionDevice) {
            ProjectionDevice device = (ProjectionDevice) k;
            return (device.deviceName != null &&  device.deviceName.equals(this.deviceName)) &&
                    (device.deviceAddress != null && device.deviceAddress.equals(this.deviceAddress));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the address, which stays consistent with equals because equal devices share
        // it.
        return this.deviceAddress.hashCode();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Creator for ProjectionDevice.
     */
    public static final Parcelable.Creator<ProjectionDevice> CREATOR =
            new Parcelable.Creator<ProjectionDevice>() {
                public ProjectionDevice createFromParcel(Parcel in) {
                    // Fields are read in writeToParcel's order; both methods must change together.
                    String deviceName = in.readString();
                    String deviceAddr = in.readString();
                    int type = in.readInt();
                    int subType = in.readInt();
                    int connectType = in.readInt();
                    ProjectionDevice projectionDevice =
                            new ProjectionDevice(deviceName, deviceAddr, type, subType, connectType);
                    // Invalid addresses in the parcel are dropped and stay null.
                    projectionDevice.setHostIp(in.readString());
                    projectionDevice.setPeerIp(in.readString());
                    // The port is read here and stored directly in socketPort, as writeToParcel
                    // wrote it.
                    int socketPort = in.readInt();
                    projectionDevice.setToken(in.createByteArray());
                    projectionDevice.peerType = in.readInt();
                    projectionDevice.deviceId = in.readString();
                    projectionDevice.transferMode = in.readInt();
                    projectionDevice.socketPort = socketPort;
                    projectionDevice.softbusPort = in.readInt();
                    projectionDevice.flags = in.readInt();
                    return projectionDevice;
                }

                public ProjectionDevice[] newArray(int size) {
                    // A negative size yields an empty array instead of an exception.
                    return new ProjectionDevice[Math.max(size, 0)];
                }
            };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the wire format expected by CREATOR.createFromParcel.
        out.writeString(deviceName);
        out.writeString(deviceAddress);
        out.writeInt(deviceType);
        out.writeInt(subType);
        out.writeInt(connectType);
        out.writeString(hostIp);
        out.writeString(peerIp);
        out.writeInt(socketPort);
        out.writeByteArray(token);
        out.writeInt(peerType);
        out.writeString(deviceId);
        out.writeInt(transferMode);
        out.writeInt(softbusPort);
        out.writeInt(this.flags);
    }

    @Override
    public String toString() {
        return "ProjectionDevice[ "
                + "name: " + deviceName
                + ", transferMode: " + transferMode
                + ", deviceType: " + deviceType
                + ", connectType: " + connectType
                + ", subType: " + subType
                + ", peerType: " + peerType
                + "]";
    }
}
