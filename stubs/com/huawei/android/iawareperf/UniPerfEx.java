// Stand-in for the vendor framework's com.huawei.android.iawareperf.UniPerfEx (the performance
// boost service); no boost is applied here, a requested event goes to the log.
package com.huawei.android.iawareperf;

import android.util.Log;

import java.util.Arrays;

public class UniPerfEx {
    private static final UniPerfEx INSTANCE = new UniPerfEx();

    public static UniPerfEx getInstance() {
        return INSTANCE;
    }

    public int uniPerfEvent(int eventId, String extra, int[] params) {
        Log.i("UniPerf", "event " + eventId + " " + extra + " " + Arrays.toString(params));
        return 0;
    }
}
