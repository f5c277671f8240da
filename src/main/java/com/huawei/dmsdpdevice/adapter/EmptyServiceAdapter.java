/*
 * Implements the service adapter with empty lifecycle hooks, except killProcess, which ends the
 * current process.
 */
package com.huawei.dmsdpdevice.adapter;

import android.os.Process;

import com.huawei.common.util.DmsdpLog;

/**
 * class for empty service adapter
 */
public class EmptyServiceAdapter implements ServiceAdapterInterface {

    private static final String TAG = "EmptyServiceAdapter";

    @Override
    public void killProcess() {
        DmsdpLog.logDebug(TAG, "clean up resources successfully when dmsdp service destroy, kill process");
        // Kills the process by its own pid, so the caller shouldn't count on running anything
        // after this call.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onDMSDPServiceInit() {
    }

    @Override
    public void onDMSDPServiceCreate() {
    }

    @Override
    public void registerReceiverForDPMS() {
    }

    @Override
    public void onDMSDPServiceDestroy() {
    }
}
