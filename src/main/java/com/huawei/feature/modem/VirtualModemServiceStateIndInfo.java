/*
 * Holds one service-state report built by reconvertServiceStateInd, with remote id, modemIdSet,
 * state and type, and passes it to the state handler of the agent or proxy side.
 */
package com.huawei.feature.modem;

public class VirtualModemServiceStateIndInfo {
    private int mModemIdSet;

    private String mRemoteDeviceId;

    private int mState;

    private int mType;

    /**
     * Set to 0 by the four-argument constructor and changed only through setRsv.
     */
    private int mRsv;

    public VirtualModemServiceStateIndInfo() {
    }

    public VirtualModemServiceStateIndInfo(String remoteDeviceId, int modemIdSet, int status, int type) {
        mRemoteDeviceId = remoteDeviceId;
        mModemIdSet = modemIdSet;
        mState = status;
        mType = type;
        mRsv = 0;
    }

    public void setRemoteDeviceId(String id) {
        mRemoteDeviceId = id;
    }

    public String getRemoteDeviceId() {
        return mRemoteDeviceId;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    public int getModemIdSet() {
        return mModemIdSet;
    }

    public void setModemIdSet(int modemIdSet) {
        mModemIdSet = modemIdSet;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setRsv(int rsv) {
        mRsv = rsv;
    }

    public int getRsv() {
        return mRsv;
    }
}
