/*
 * Mutable holder for the remote camera's facing, the remote device's rotation and the remote
 * camera's location, passed to strategy methods such as computeDegree.
 */
package com.huawei.dmsdp.camera.util;

import com.huawei.common.role.DeviceRole;
import com.huawei.dmsdpdevice.camera.Degree;
import com.huawei.dmsdpsdk.camera.CameraLocation;

/**
 * 远程设备状态：远程相机朝向、远程设备角度与远程相机位置
 */
public class RemoteDeviceState {
    private DeviceRole remoteCamFacing = DeviceRole.FREE;

    private Degree remoteDevDegree = Degree.DEGREE_0;

    private CameraLocation remoteCamLoc = CameraLocation.BACK;

    /**
     * Leaves the defaults FREE, DEGREE_0 and BACK in place. The full constructor and the setters
     * store whatever they are given, including null, with no synchronization.
     */
    public RemoteDeviceState() {
    }

    public RemoteDeviceState(DeviceRole remoteCamFacing, Degree remoteDevDegree, CameraLocation remoteCamLoc) {
        this.remoteCamFacing = remoteCamFacing;
        this.remoteDevDegree = remoteDevDegree;
        this.remoteCamLoc = remoteCamLoc;
    }

    public DeviceRole getRemoteCamFacing() {
        return remoteCamFacing;
    }

    public void setRemoteCamFacing(DeviceRole remoteCamFacing) {
        this.remoteCamFacing = remoteCamFacing;
    }

    public Degree getRemoteDevDegree() {
        return remoteDevDegree;
    }

    public void setRemoteDevDegree(Degree remoteDevDegree) {
        this.remoteDevDegree = remoteDevDegree;
    }

    public CameraLocation getRemoteCamLoc() {
        return remoteCamLoc;
    }

    public void setRemoteCamLoc(CameraLocation remoteCamLoc) {
        this.remoteCamLoc = remoteCamLoc;
    }
}
