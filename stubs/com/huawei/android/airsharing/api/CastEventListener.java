// Stand-in for the cast app SDK's CastEventListener: what a cast session reports to its user.
package com.huawei.android.airsharing.api;

public interface CastEventListener {
    boolean onEvent(int eventId, String type);

    void onEventHandle(Event event);

    void onProjectionDeviceUpdate(int eventId, ProjectionDevice device);
}
