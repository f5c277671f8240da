package com.huawei.dmsdpsdk;

/**
 * Tells an app that its adapter is ready, or that the service is gone (or could not be bound).
 */
public interface DMSDPAdapterCallback {
    void onAdapterGet(DMSDPAdapter adapter);

    void onBinderDied();
}
