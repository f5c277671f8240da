package com.huawei.dmsdpdevice.exception;

/**
 * Device config exception
 */
public final class DeviceConfigException extends Exception {
    /**
     * DeviceConfigException
     *
     * @param message message
     */
    public DeviceConfigException(String message) {
        // The message is passed unchanged to Exception and is returned by getMessage().
        super(message);
    }
}
