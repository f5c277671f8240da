/*
 * Lets a discovery component report whether it is usable and release itself.
 */
package com.huawei.common.discover;

/**
 * Discover State Callback
 *
 */

public interface DiscoverStateCallback {
    boolean isAvailable();

    void release();
}
