/*
 * Reports whether connecting the location service succeeded or failed.
 */
package com.huawei.dmsdp.virtualgps;

public interface GpsCallback {
    void onSuccess();

    void onError();
}
