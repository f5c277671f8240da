/*
 * Listener with a start and a stop notification, neither taking arguments.
 */
package com.huawei.lbs;

public interface LbsCallback {

    void onStart();

    void onStop();
}
