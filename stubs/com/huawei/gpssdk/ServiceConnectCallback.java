// Stand-in for the car GPS SDK's connection callback (com.huawei.gpssdk), whose jar is loaded at run time.
package com.huawei.gpssdk;

public interface ServiceConnectCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
