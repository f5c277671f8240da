package com.huawei.dmsdpdevice.exception;

/**
 * Device state exception
 */
public final class DeviceStateException extends Exception {
    /**
     * DeviceStateException
     *
     * @param message message
     */
    public DeviceStateException(String message) {
        // The message is passed unchanged to Exception and is returned by getMessage().
        super(message);
    }
}
