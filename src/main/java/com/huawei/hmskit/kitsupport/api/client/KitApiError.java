package com.huawei.hmskit.kitsupport.api.client;

/**
 * Specifies Core Service errors
 */
public final class KitApiError {
    /**
     * Specifies Core Service errors
     */
    public final int errorCode;

    /**
     * KitApiError
     * @param errCode the error code
     */
    public KitApiError(int errCode) {
        // The code is stored as given; no range is checked.
        errorCode = errCode;
    }
}
