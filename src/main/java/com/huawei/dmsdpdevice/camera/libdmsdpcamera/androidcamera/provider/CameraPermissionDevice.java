/*
 * Holds one row of the permission table: a device's id and name, its camera and microphone status
 * codes and the time of last use. Fields are boxed, so an unset value stays null, which the DAO
 * writes as SQL NULL.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider;

public class CameraPermissionDevice {

    private String deviceId;

    private String deviceName;

    /**
     * queryCamByStatusOpened counts rows whose stored value is 1.
     */
    private Integer cameraStatus;

    private Integer micStatus;

    private Long lastUseTime;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Integer getCameraStatus() {
        return cameraStatus;
    }

    public void setCameraStatus(Integer cameraStatus) {
        this.cameraStatus = cameraStatus;
    }

    public Integer getMicStatus() {
        return micStatus;
    }

    public void setMicStatus(Integer micStatus) {
        this.micStatus = micStatus;
    }

    public Long getLastUseTime() {
        return lastUseTime;
    }

    public void setLastUseTime(Long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    @Override
    public String toString() {
        // Leaves out deviceId and lastUseTime, so logging a device does not print its id.
        return "CameraPermissionDevice" + "{" +
            ", deviceName='" + deviceName + '\'' +
            ", cameraStatus=" + cameraStatus +
            ", micStatus=" + micStatus +
            '}';
    }
}
