package com.huawei.dmsdpdevice.exception;

/**
 * Device session exception
 */
public final class DeviceSessionException extends Exception {
    /**
     * DeviceSessionException
     *
     * @param message message
     */
    public DeviceSessionException(String message) {
        // The message is passed unchanged to Exception and is returned by getMessage().
        super(message);
    }
}
