// Stand-in for the system device manager SDK (com.huawei.hwdevicemanager), not available here.
package com.huawei.hwdevicemanager;

public interface IInitCallback {
    void onInitDone(int status);

    void onException(int exceptionCode);
}
