/*
 * Thin wrapper over the platform HiEventEx event: a constructor creates the event, the put methods
 * add fields, and report hands the event to HiViewEx. Each put replaces the held event with the
 * object the call returns. Every instance method does nothing while the held event is null, so a
 * null event turns all later puts and the report into no-ops.
 */
package com.huawei.common.util.dfx;

import android.content.Context;

import com.huawei.android.app.HiEventEx;
import com.huawei.android.app.HiViewEx;

public class HieventWrapper extends HieventWrapperBase {
    private HiEventEx mEvent;

    public HieventWrapper(int eventId, String eventJson) {
        mEvent = HiViewEx.byJson(eventId, eventJson);
    }

    public HieventWrapper(int eventId) {
        mEvent = new HiEventEx(eventId);
    }

    /**
     * Builds the event from JSON and sends it at once, for callers that already hold the whole
     * payload as JSON.
     */
    public static void report(int eventId, String eventJson) {
        HiViewEx.report(HiViewEx.byJson(eventId, eventJson));
    }

    public void putString(String key, String value) {
        if (mEvent != null) {
            // The returned event is kept rather than the old reference, so chained builders that
            // return a new object still end up in the report.
            mEvent = mEvent.putString(key, value);
        }
    }

    public void putErrorcode(int errorCode) {
        if (mEvent != null) {
            mEvent = mEvent.putInt("errorcode", errorCode);
        }
    }

    public void putInt(String key, int value) {
        if (mEvent != null) {
            mEvent = mEvent.putInt(key, value);
        }
    }

    public void report() {
        if (mEvent != null) {
            HiViewEx.report(mEvent);
        }
    }

    public static void onCreate(Context context) {

    }

    public static void onDestroy() {

    }

    public static int getId() {
        return 0;
    }

    public static void beginApi(int dmsdpvalue, String apiName, String targetDevice, String targetPkgname) {

    }

    public static void endApi(int dmsdpvalue, int ifSuccess) {

    }
}
