/*
 * Mutable per-remote-modem state record holding the remote id and name, modemIdSet, a state, a
 * service state and type, and a virtual audio state.
 */
package com.huawei.feature.modem;

public class VirtualModemStateInfo {
    private String mRemoteDeviceId;

    private String mRemoteDeviceName;

    private int mModemIdSet;

    private int mState;

    private int mServiceState;

    private int mServiceType;

    /**
     * Starts at 220 rather than 0 for every instance, whichever constructor builds it.
     */
    private int mVirtualAudioState = 220;

    public VirtualModemStateInfo() {
    }

    /**
     * Leaves the name null, the service state and type 0, and the audio state at 220.
     */
    public VirtualModemStateInfo(String remoteDeviceId, int modemIdSet, int state) {
        mModemIdSet = modemIdSet;
        mState = state;
        mRemoteDeviceId = remoteDeviceId;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getServiceState() {
        return mServiceState;
    }

    public void setServiceState(int serviceState) {
        mServiceState = serviceState;
    }

    public int getServiceType() {
        return mServiceType;
    }

    public void setServiceType(int type) {
        mServiceType = type;
    }

    public int getModemIdSet() {
        return mModemIdSet;
    }

    public void setModemIdSet(int modemIdSet) {
        mModemIdSet = modemIdSet;
    }

    public String getRemoteDeviceId() {
        return mRemoteDeviceId;
    }

    public void setRemoteDeviceId(String id) {
        mRemoteDeviceId = id;
    }

    public String getRemoteDeviceName() {
        return mRemoteDeviceName;
    }

    public void setRemoteDeviceName(String name) {
        mRemoteDeviceName = name;
    }

    public int getVirtualAudioState() {
        return mVirtualAudioState;
    }

    public void setVirtualAudioState(int virtualAudioState) {
        mVirtualAudioState = virtualAudioState;
    }
}
