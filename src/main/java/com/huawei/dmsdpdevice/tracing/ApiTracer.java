/*
 * Forwards API begin and end events to HieventWrapper only when level is 4, and drops calls at
 * every other level.
 */
package com.huawei.dmsdpdevice.tracing;

import com.huawei.common.util.dfx.HieventWrapper;

public final class ApiTracer {
    public static void beginApi(int level, int apiId, String logInfo) {
        if (level != 4) {
            return;
        }

        HieventWrapper.beginApi(apiId, "", "", logInfo);
    }

    public static void endApi(int level, int apiId, int errCode) {
        if (level != 4) {
            return;
        }

        HieventWrapper.endApi(apiId, errCode);
    }
}
