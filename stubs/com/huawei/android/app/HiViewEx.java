// Stand-in for the vendor framework's com.huawei.android.app.HiViewEx (the HiView DFX event
// service); here a reported event goes to the log.
package com.huawei.android.app;

import android.util.Log;

public class HiViewEx {
    public static HiEventEx byJson(int eventId, String json) {
        return new HiEventEx(eventId).putString("json", json);
    }

    public static void report(HiEventEx event) {
        Log.i("HiView", "event " + event.eventId + " " + event.params);
    }
}
