// Stand-in for the cast app SDK's ICastEventListener: the player client's listener, a cast event
// listener that also hears mirror and display updates.
package com.huawei.android.airsharing.api;

public interface ICastEventListener extends CastEventListener {
    void onMirrorUpdate(int eventId, String projectionDeviceId, String windowName, int status, boolean extendDisplayUsed);

    void onDisplayUpdate(int eventId, String projectionDeviceId, String windowName, int status);
}
