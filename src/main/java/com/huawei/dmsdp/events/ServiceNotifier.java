/*
 * Turns report events into messages for a ReportMsgHandler running on its own HandlerThread. The
 * handler passes each message's text to HiViewEx.report, with the event id carried in arg1. Every
 * sender uses message code 1. reportServiceControlResult and reportDeviceConnectResult build a
 * fixed-format text, while reportForData and reportResult send JSON text. Only reportResult checks
 * the enabled flag.
 */
package com.huawei.dmsdp.events;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.huawei.android.app.HiViewEx;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.security.hms.CallerInfo;
import com.huawei.dmsdp.util.security.hms.ServiceRegistration;
import com.huawei.dmsdpsdk.DMSDPDevice;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataReporter
 */
public final class ServiceNotifier {

    private static boolean enabled = true;

    private ReportMsgHandler msgHandler;

    private ServiceNotifier() {
        HandlerThread reportThread = new HandlerThread(ReportMsgHandler.class.getSimpleName());
        reportThread.start();
        msgHandler = new ReportMsgHandler(reportThread.getLooper());
    }

    static final class ServiceNotifierHolder {
        private static final ServiceNotifier INSTANCE = new ServiceNotifier();
    }

    public static ServiceNotifier getInstance() {
        return ServiceNotifierHolder.INSTANCE;
    }

    class ReportMsgHandler extends Handler {
        ReportMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo("DataReportMsgHandler", "handleMessage:" + msg.what);
            if (msg.obj == null) {
                DmsdpLog.logError("DataReportMsgHandler", "reportResult Failed: obj is null");
                return;
            }
            // Every sender stores a String in obj, so toString returns the text unchanged.
            String content = msg.obj.toString();
            switch (msg.what) {
                case 1:
                    HiViewEx.report(HiViewEx.byJson(msg.arg1, content));
                    break;
                default:
                    DmsdpLog.logError("DataReportMsgHandler", "reportResult Failed.");
            }
        }
    }

    public final void reportServiceControlResult(ServiceInfo service, int enableType, int enableResult) {
        DmsdpLog.logInfo("DataReporter", "reportServiceControlResult");
        if (service == null) {
            DmsdpLog.logError("DataReporter", "service is null");
            return;
        }
        // Built with String.format rather than a JSON library. serviceType 2, enableType 1 and
        // enableResult 0 give "{serviceType:2,enableType:1,enableResult:0;}".
        String reportText = String.format(Locale.ENGLISH,
                "{serviceType:%d,enableType:%d,enableResult:%d;}",
                service.serviceType, enableType, enableResult);
        Message msg = msgHandler.obtainMessage(1);
        msg.obj = reportText;
        msg.arg1 = 992570001;
        msgHandler.sendMessage(msg);
    }

    public final void reportDeviceConnectResult(DMSDPDevice device, int connectType, int channelType, int connectResult) {
        DmsdpLog.logInfo("DataReporter", "reportDeviceConnectResult");
        if (device == null) {
            DmsdpLog.logError("DataReporter", "device is null");
            return;
        }
        // The device is only null-checked. None of its fields go into the report.
        String reportText = String.format(Locale.ENGLISH,
                "{connectType:%d,channelType:%d,connectResult:%d;}",
                connectType, channelType, connectResult);
        Message msg = msgHandler.obtainMessage(1);
        msg.obj = reportText;
        msg.arg1 = 992570002;
        msgHandler.sendMessage(msg);
    }

    /**
     * report for data
     */
    public final void reportForData(CallerInfo caller, String apiName, long callTime, long startTime, int result) {
        if (caller == null) {
            return;
        }

        // startTime must come from SystemClock.elapsedRealtime, the same clock read here. A start
        // of 1000 read at 1250 gives a costTime of 250 ms.
        int costTime = (int) (SystemClock.elapsedRealtime() - startTime);
        JSONObject json = new JSONObject();

        try {
            ServiceRegistration pkgInfo = caller.packageInfo;
            // If any of the four package fields is missing, all four are omitted, but the call
            // fields are still reported.
            if (pkgInfo == null || pkgInfo.packageName == null || pkgInfo.appId == null
                    || pkgInfo.serviceName == null || pkgInfo.version == null) {
                // the caller is unrecognizable, no information
            } else {
                json.put("package", pkgInfo.packageName);
                json.put("appid", pkgInfo.appId);
                json.put("service", pkgInfo.serviceName);
                json.put("version", pkgInfo.version);
            }
            json.put("callTime", callTime);
            json.put("apiName", apiName);
            json.put("costTime", costTime);
            json.put("result", result);
        } catch (JSONException e) {
            DmsdpLog.logError("DataReporter", "reportForData JSONException, e = " + e.getMessage());
        }
        // A JSONException partway through still reports whatever fields were added before it.
        reportResult(json);
    }

    final void reportResult(JSONObject json) {
        if (!enabled) {
            return;
        }
        DmsdpLog.logInfo("DataReporter", "reportResult");
        final int reportMsg = 1;
        Message msg = msgHandler.obtainMessage(reportMsg);
        msg.arg1 = 992570000;
        msg.obj = json.toString();
        msgHandler.sendMessage(msg);
    }
}
