/*
 * Plain mutable holder for a virtual modem communication response: a device id, a modem id set, a
 * result code and two reserved integers, exposed through getters and setters.
 */
package com.huawei.feature.modem;

public class VirtualModemCommRspInfo {
    private String mRemoteDeviceId;
    private int mModemIdSet;
    private int mResult;
    private int mRsv1;
    private int mRsv2;

    /**
     * The id passed as localDeviceId is stored as the remote device id, and both reserved fields
     * start at 0.
     */
    public VirtualModemCommRspInfo(String localDeviceId, int moduleIdSet, int result) {
        this.mRemoteDeviceId = localDeviceId;
        this.mModemIdSet = moduleIdSet;
        this.mResult = result;
        this.mRsv1 = 0;
        this.mRsv2 = 0;
    }

    /**
     * Private, so outside code must supply an id, modem id set and result.
     */
    private VirtualModemCommRspInfo() {
    }

    public void setRemoteDeviceId(String remoteDeviceId) {
        this.mRemoteDeviceId = remoteDeviceId;
    }

    public String getRemoteDeviceId() {
        return this.mRemoteDeviceId;
    }

    public void setModemIdSet(int modemIdSet) {
        this.mModemIdSet = modemIdSet;
    }

    public int getModemIdSet() {
        return this.mModemIdSet;
    }

    public void setResult(int result) {
        this.mResult = result;
    }

    public int getResult() {
        return this.mResult;
    }

    public void setRsv1(int rsv1) {
        this.mRsv1 = rsv1;
    }

    public int getRsv1() {
        return this.mRsv1;
    }

    public void setRsv2(int rsv2) {
        this.mRsv2 = rsv2;
    }

    public int getRsv2() {
        return this.mRsv2;
    }
}
