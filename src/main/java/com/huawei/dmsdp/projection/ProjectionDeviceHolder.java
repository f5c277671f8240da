package com.huawei.dmsdp.projection;

import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.common.domain.DeviceExtra;

/**
 * Wraps a ProjectionDevice so it can be passed wherever a DeviceExtra is expected.
 */
public final class ProjectionDeviceHolder extends DeviceExtra {
    public ProjectionDevice device;

    /**
     * Create a holder for ProjectionDevice.
     * @param device device
     */
    public ProjectionDeviceHolder(ProjectionDevice device) {
        this.device = device;
    }
}
