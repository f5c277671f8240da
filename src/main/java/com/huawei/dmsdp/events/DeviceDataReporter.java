/*
 * Registers a listener for session data type 8 that decodes each payload as UTF-8, parses it as a
 * JSON object and passes it to ServiceNotifier.reportResult for asynchronous reporting. Payloads
 * that are not a valid JSON object are logged and dropped. Registration happens once, when the
 * holder class is loaded by the first DeviceDataReporterHolder.getInstance call.
 */
package com.huawei.dmsdp.events;

import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * report Device Data
 */
public final class DeviceDataReporter {
    private DeviceDataReporter(){
        SessionManagerProxy.getInstance().registerDeviceDataListener(8, (IntDeviceDataListener) (String deviceId, int dataType, byte[] data) -> {
            ServiceNotifier notifier = ServiceNotifier.getInstance();
            String content = new String(data, StandardCharsets.UTF_8);
            try {
                JSONObject json = new JSONObject(content);
                DmsdpUtils.getContext();
                notifier.reportResult(json);
            } catch (JSONException e) {
                DmsdpLog.logError("DataReporter", "reportDeviceData JSONException, message=" + e.getMessage());
            }
        });
    }

    public static final class DeviceDataReporterHolder {

        private static final DeviceDataReporter INSTANCE = new DeviceDataReporter();

        public static DeviceDataReporter getInstance() {
            return INSTANCE;
        }
    }
}
