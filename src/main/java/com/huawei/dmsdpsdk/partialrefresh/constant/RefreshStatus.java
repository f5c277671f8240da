package com.huawei.dmsdpsdk.partialrefresh.constant;

/**
 * RefreshStatus.
 *
 */
public enum RefreshStatus {

    STATUS_START(0), STATUS_PAUSE(1), STATUS_STOP(2), STATUS_WAIT_BASE(3);

    int status;

    RefreshStatus(int status) {
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }

    /**
     * get status enum according to status value
     *
     * @param value status id
     * @return status
     */
    public static RefreshStatus getStatus(int value) {
        for (RefreshStatus refreshStatus : RefreshStatus.values()) {
            if (refreshStatus.status == value) {
                return refreshStatus;
            }
        }
        // Unknown values fall back to STATUS_STOP, so this never returns null.
        return STATUS_STOP;
    }
}
