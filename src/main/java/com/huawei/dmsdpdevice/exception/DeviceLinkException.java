package com.huawei.dmsdpdevice.exception;

/**
 * Device link exception
 */
public final class DeviceLinkException extends Exception {
    /**
     * DeviceLinkException
     *
     * @param message message
     */
    public DeviceLinkException(String message) {
        // The message is passed unchanged to Exception and is returned by getMessage().
        super(message);
    }
}
