// Stand-in for the cast app SDK's ConnectionStatusEvent: a change of the cast connection; field a
// is its reason code.
package com.huawei.android.airsharing.api;

import android.os.Parcel;

public class ConnectionStatusEvent extends Event {
    public int a;

    public ConnectionStatusEvent(int eventId, int reason) {
        super(eventId);
        this.a = reason;
    }

    @Override
    int kind() {
        return 2;
    }

    @Override
    void writeExtra(Parcel out) {
        out.writeInt(a);
    }
}
