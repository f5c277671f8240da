/*
 * Decodes the UTF-8 JSON produced by DataPackager back into InnerDMSDPDevice and ServiceInfo
 * objects. Each public parse method logs and returns null for an empty array, unparsable text, a
 * null parse result or missing required keys, then hands the object to a private builder that
 * fills whichever optional fields are present. Malformed optional fields are logged and skipped,
 * so a partial object is still returned. In properties and status, entries whose keys are not
 * decimal integers are dropped one at a time without affecting the rest.
 */
package com.huawei.common.connect;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

import java.nio.charset.Charset;
import java.util.Map;

public final class MessageParser {
    public static InnerDMSDPDevice parseDeviceInfo(byte[] data) {
        DmsdpLog.logDebug("MessageTools", "unpackageDeviceData");
        // data.length is read directly, so data must not be null; an empty array yields null.
        if (data.length == 0) {
            DmsdpLog.logError("MessageTools", "message is empty");
            return null;
        }
        JSONObject jsonObject;
        try {
            jsonObject = JSONObject.parseObject(new String(data, Charset.forName("UTF-8")));
        } catch (JSONException e) {
            DmsdpLog.logError("MessageTools", "parse JSON object error");
            return null;
        }
        // A null parse result is handled apart from a parse exception, but both end in null.
        if (jsonObject == null) {
            DmsdpLog.logError("MessageTools", "JSON object is null");
            return null;
        } else if (jsonObject.containsKey("deviceId") && jsonObject.containsKey("deviceType")) {
            return buildDeviceInfo(jsonObject);
        } else {
            DmsdpLog.logError("MessageTools", "device id or device type not found");
            return null;
        }
    }

    private static InnerDMSDPDevice buildDeviceInfo(JSONObject jsonObject) {
        Integer deviceType;
        try {
            // A deviceType that cannot be read as an integer rejects the whole device, unlike the
            // optional fields below, which only log.
            deviceType = jsonObject.getInteger("deviceType");
        } catch (JSONException | NumberFormatException e) {
            DmsdpLog.logError("MessageTools", "Parse device type error.");
            return null;
        }
        // containsKey passes for a key whose value is null, so null deviceId or deviceType values
        // are rejected here.
        if (jsonObject.getString("deviceId") == null || deviceType == null) {
            return null;
        }
        InnerDMSDPDevice innerDMSDPDevice = new InnerDMSDPDevice(jsonObject.getString("deviceId"), deviceType);
        if (jsonObject.containsKey("localIp")) {
            innerDMSDPDevice.localIp = jsonObject.getString("localIp");
        }
        if (jsonObject.containsKey("businessId")) {
            try {
                innerDMSDPDevice.businessId = jsonObject.getInteger("businessId");
            } catch (JSONException | NumberFormatException e) {
                DmsdpLog.logWarning("MessageTools", "Parse business id error.");
            }
        }
        if (jsonObject.containsKey("port")) {
            try {
                // getIntValue gives 0 for a null value; the port key is stored into priority,
                // mirroring DataPackager.
                innerDMSDPDevice.priority = jsonObject.getIntValue("port");
            } catch (JSONException e) {
                DmsdpLog.logWarning("MessageTools", "Can't deserialize data.");
            } catch (NumberFormatException e) {
                DmsdpLog.logWarning("MessageTools", "Error parsing data.");
            }
        }
        if (jsonObject.containsKey("btName")) {
            innerDMSDPDevice.btName = jsonObject.getString("btName");
        }
        if (jsonObject.containsKey("deviceName")) {
            innerDMSDPDevice.deviceName = jsonObject.getString("deviceName");
        }
        if (jsonObject.containsKey("bluetoothMac")) {
            innerDMSDPDevice.bluetoothMac = jsonObject.getString("bluetoothMac");
        }
        if (jsonObject.containsKey("remoteIp")) {
            innerDMSDPDevice.remoteIp = jsonObject.getString("remoteIp");
        }
        if (jsonObject.containsKey("properties")) {
            JSONObject propertiesObject = jsonObject.getJSONObject("properties");
            if (propertiesObject != null) {
                // Keys arrive as strings: "12" becomes property 12, while a key such as "abc" is
                // logged and skipped.
                for (Map.Entry<String, Object> entry : propertiesObject.entrySet()) {
                    try {
                        innerDMSDPDevice.putProperty(Integer.parseInt(entry.getKey()), entry.getValue());
                    } catch (NumberFormatException e) {
                        DmsdpLog.logError("MessageTools", "key is invalid");
                    }
                }
            }
        }
        return innerDMSDPDevice;
    }

    public static ServiceInfo parseServiceInfo(byte[] data) {
        DmsdpLog.logDebug("MessageTools", "unpackageSingleServiceData");
        if (data.length == 0) {
            DmsdpLog.logError("MessageTools", "message is empty");
            return null;
        }
        JSONObject jsonObject;
        try {
            jsonObject = JSONObject.parseObject(new String(data, Charset.forName("UTF-8")));
        } catch (JSONException e) {
            DmsdpLog.logError("MessageTools", "parse JSON object error");
            return null;
        }
        if (jsonObject == null) {
            DmsdpLog.logError("MessageTools", "JSON object is null");
            return null;
        } else if (!jsonObject.containsKey("deviceId") || !jsonObject.containsKey("deviceName")
                || !jsonObject.containsKey("serviceId") || !jsonObject.containsKey("serviceType")) {
            DmsdpLog.logError("MessageTools", "service info invalid");
            return null;
        } else {
            return buildServiceInfo(jsonObject);
        }
    }

    private static ServiceInfo buildServiceInfo(JSONObject jsonObject) {
        int serviceType;
        try {
            // Unlike buildDeviceInfo, an unreadable serviceType falls back to 0 instead of
            // rejecting the record, and a null value also gives 0.
            serviceType = jsonObject.getIntValue("serviceType");
        } catch (JSONException e) {
            DmsdpLog.logWarning("MessageTools", "Can't deserialize data.");
            serviceType = 0;
        } catch (NumberFormatException e) {
            DmsdpLog.logWarning("MessageTools", "Error parsing data.");
            serviceType = 0;
        }
        // deviceId, deviceName and serviceId can still be null here when their keys were present
        // with null values.
        ServiceInfo serviceInfo = new ServiceInfo(jsonObject.getString("deviceId"), jsonObject.getString("deviceName"), jsonObject.getString("serviceId"), serviceType);
        if (jsonObject.containsKey("properties")) {
            JSONObject propertiesObject = jsonObject.getJSONObject("properties");
            if (propertiesObject != null) {
                for (Map.Entry<String, Object> entry : propertiesObject.entrySet()) {
                    try {
                        // Property keys are parsed like the device ones: non-integer keys are
                        // logged and skipped.
                        serviceInfo.putProperty(Integer.parseInt(entry.getKey()), entry.getValue());
                    } catch (NumberFormatException e) {
                        DmsdpLog.logError("MessageTools", "key is invalid");
                    }
                }
            }
        }
        if (jsonObject.containsKey("status")) {
            JSONObject statusObject = jsonObject.getJSONObject("status");
            if (statusObject != null) {
                for (Map.Entry<String, Object> entry : statusObject.entrySet()) {
                    try {
                        int parseInt = Integer.parseInt(entry.getKey());
                        Object value = entry.getValue();
                        // Status entries also pass through CommonUtil.isValidParam, and entries it
                        // rejects are dropped without logging; properties get no such check.
                        if (CommonUtil.isValidParam(parseInt, value)) {
                            serviceInfo.status.put(parseInt, value);
                        }
                    } catch (NumberFormatException e) {
                        DmsdpLog.logError("MessageTools", "key is invalid");
                    }
                }
            }
        }
        // The result may hold only the required fields if properties and status were absent or all
        // their entries were dropped.
        return serviceInfo;
    }
}
