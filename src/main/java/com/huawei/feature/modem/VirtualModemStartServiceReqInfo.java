/*
 * Collects the fields of a start-service request, built from a ServiceInfo by
 * createStartFullServiceReq and then packed by convertServiceStartReqInfoToByteArray, which writes
 * the four ints as single bytes ahead of the name and id.
 */
package com.huawei.feature.modem;

import com.huawei.common.domain.ServiceInfo;

public class VirtualModemStartServiceReqInfo {
    private int mCfgKey;

    private int mModemIdSet;

    private int mLinkState;

    private int mRemoteDeviceType;

    private String mRemoteDeviceId;

    private String mRemoteDeviceName;

    public VirtualModemStartServiceReqInfo() {
    }

    public void setModemIdSet(int state) {
        mModemIdSet = state;
    }

    public int getModemIdSet() {
        return mModemIdSet;
    }

    public void setCfgKey(int key) {
        mCfgKey = key;
    }

    public int getCfgKey() {
        return mCfgKey;
    }

    public void setLinkState(int linkState) {
        mLinkState = linkState;
    }

    public int getLinkState() {
        return mLinkState;
    }

    public void setRemoteDeviceType(int type) {
        mRemoteDeviceType = type;
    }

    public int getRemoteDeviceType() {
        return mRemoteDeviceType;
    }

    public void setRemoteDeviceId(String remoteDeviceId) {
        mRemoteDeviceId = remoteDeviceId;
    }

    public String getRemoteDeviceId() {
        return mRemoteDeviceId;
    }

    public void setRemoteDeviceName(String remoteDeviceName) {
        mRemoteDeviceName = remoteDeviceName;
    }

    public String getRemoteDeviceName() {
        return mRemoteDeviceName;
    }

    /**
     * Reads property keys 1040 to 1043 into remoteDeviceType, modemIdSet, cfgKey and linkState. A
     * property that is absent or not an Integer leaves its field 0, so a value stored as a Long is
     * ignored. Id and name are copied unchanged and may be null, which the byte packer turns into
     * zero-filled slots, and a null info throws NullPointerException.
     */
    public static VirtualModemStartServiceReqInfo createStartFullServiceReq(ServiceInfo info) {
        int remoteDeviceType = 0;
        Object modemDeviceType = info.getProperty(1040);
        if (modemDeviceType != null && modemDeviceType instanceof Integer) {
            remoteDeviceType = (int) modemDeviceType;
        }
        int modemIdSet = 0;
        Object modemIdSetObject = info.getProperty(1041);
        if (modemIdSetObject != null && modemIdSetObject instanceof Integer) {
            modemIdSet = (int) modemIdSetObject;
        }
        int cfgKey = 0;
        Object cfgKeyObject = info.getProperty(1042);
        if (cfgKeyObject != null && cfgKeyObject instanceof Integer) {
            cfgKey = (int) cfgKeyObject;
        }
        int linkState = 0;
        Object linkStateObject = info.getProperty(1043);
        if (linkStateObject != null && linkStateObject instanceof Integer) {
            linkState = (int) linkStateObject;
        }
        VirtualModemStartServiceReqInfo serviceReqInfo = new VirtualModemStartServiceReqInfo();
        serviceReqInfo.setModemIdSet(modemIdSet);
        serviceReqInfo.setCfgKey(cfgKey);
        serviceReqInfo.setLinkState(linkState);
        // Only the low byte of each int reaches native when the request is packed, so, for
        // example, modemIdSet 257 is sent as 1.
        serviceReqInfo.setRemoteDeviceId(info.deviceId);
        serviceReqInfo.setRemoteDeviceName(info.deviceName);
        serviceReqInfo.setRemoteDeviceType(remoteDeviceType);
        return serviceReqInfo;
    }
}
