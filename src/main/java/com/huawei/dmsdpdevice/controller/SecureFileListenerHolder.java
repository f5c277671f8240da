/*
 * Process-wide slot for one secure-file listener. The field is volatile, so a listener set on one
 * thread is seen by readers on another, and each assignment replaces the one before.
 */
package com.huawei.dmsdpdevice.controller;

import com.huawei.dmsdpsdk.ISecureFileListener;

/**
 * Holds the one secure-file listener set through setSecureFileListener.
 */
public final class SecureFileListenerHolder {
    private static final SecureFileListenerHolder INSTANCE = new SecureFileListenerHolder();

    public volatile ISecureFileListener listener;

    private SecureFileListenerHolder() {
    }

    public static SecureFileListenerHolder getInstance() {
        return INSTANCE;
    }
}
