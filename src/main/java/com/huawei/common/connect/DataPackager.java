/*
 * Serializes device and service records into UTF-8 JSON byte arrays with fastjson, the format
 * MessageParser reads back. WriteMapNullValue keeps keys whose values are null, so the receiver
 * still sees each key, and WriteNonStringKeyAsString writes non-string map keys as strings,
 * matching MessageParser's Integer.parseInt on property and status keys. Both methods are static
 * synchronized, so only one packing call runs at a time.
 */
package com.huawei.common.connect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;

import java.nio.charset.Charset;

public final class DataPackager {
    public static synchronized byte[] packageDeviceData(InnerDMSDPDevice innerDMSDPDevice) {
        DmsdpLog.logDebug("PackageTool", "packageDeviceData");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceId", innerDMSDPDevice.deviceId);
        jsonObject.put("deviceName", innerDMSDPDevice.deviceName);
        jsonObject.put("deviceType", Integer.valueOf(innerDMSDPDevice.deviceType));
        jsonObject.put("bluetoothMac", innerDMSDPDevice.bluetoothMac);
        jsonObject.put("btName", innerDMSDPDevice.btName);
        jsonObject.put("localIp", innerDMSDPDevice.localIp);
        jsonObject.put("remoteIp", innerDMSDPDevice.remoteIp);
        // The priority field travels under the key port, and MessageParser reads port back into
        // priority, so both sides must change together.
        jsonObject.put("port", Integer.valueOf(innerDMSDPDevice.priority));
        jsonObject.put("businessId", Integer.valueOf(innerDMSDPDevice.businessId));
        // Properties go out as a nested object; their integer keys become strings through
        // WriteNonStringKeyAsString.
        jsonObject.put("properties", innerDMSDPDevice.properties);
        return JSON.toJSONString(jsonObject, SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.WriteMapNullValue).getBytes(Charset.forName("UTF-8"));
    }

    public static synchronized byte[] packageServiceData(ServiceInfo serviceInfo) {
        DmsdpLog.logDebug("PackageTool", "packageServiceData");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceId", serviceInfo.deviceId);
        jsonObject.put("deviceName", serviceInfo.deviceName);
        jsonObject.put("serviceType", Integer.valueOf(serviceInfo.serviceType));
        jsonObject.put("serviceId", serviceInfo.serviceId);
        jsonObject.put("properties", serviceInfo.properties);
        // Status is serialized as a nested object, which MessageParser filters entry by entry when
        // reading it.
        jsonObject.put("status", serviceInfo.status);
        return JSON.toJSONString(jsonObject, SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.WriteMapNullValue).getBytes(Charset.forName("UTF-8"));
    }
}
