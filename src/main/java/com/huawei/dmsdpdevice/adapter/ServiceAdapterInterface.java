/*
 * Lifecycle, receiver registration and process-kill hooks that a service adapter implements.
 */
package com.huawei.dmsdpdevice.adapter;

public interface ServiceAdapterInterface {


    void onDMSDPServiceCreate();

    void onDMSDPServiceInit();

    void onDMSDPServiceDestroy();

    void registerReceiverForDPMS();

    void killProcess();
}
