// Stand-in for the car GPS SDK's data callback (com.huawei.gpssdk), whose jar is loaded at run time.
package com.huawei.gpssdk;

public interface GpsDataCallBack {
    void onReceiveCarGpsLocation(String location);

    void onReceiveCarDrivingStatus(String drivingStatus);

    void onReceiveCarSensor(String sensor);
}
