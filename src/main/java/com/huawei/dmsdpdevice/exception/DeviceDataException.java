package com.huawei.dmsdpdevice.exception;

/**
 * Device data exception
 */
public final class DeviceDataException extends Exception {
    /**
     * DeviceDataException
     *
     * @param message message
     */
    public DeviceDataException(String message) {
        // The message is passed unchanged to Exception and is returned by getMessage().
        super(message);
    }
}
