// Stand-in for the cast app SDK's ThermalWarningEvent: a thermal warning; field a is its scene.
package com.huawei.android.airsharing.api;

import android.os.Parcel;

public class ThermalWarningEvent extends Event {
    public int a;

    public ThermalWarningEvent(int eventId, int scene) {
        super(eventId);
        this.a = scene;
    }

    @Override
    int kind() {
        return 1;
    }

    @Override
    void writeExtra(Parcel out) {
        out.writeInt(a);
    }
}
