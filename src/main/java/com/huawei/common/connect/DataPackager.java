package com.huawei.common.connect;

import com.alibaba.fastjson.JSON;
import com.a.a.e_2;
import com.alibaba.fastjson.serializer.SerializerFeature;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;

import java.nio.charset.Charset;

/**
 * Produces UTF-8 JSON bytes that MessageParser reads back, so the key names here must match the
 * ones it checks.
 */
public final class DataPackager {
    /**
     * Both methods are static synchronized, so packing takes the DataPackager class lock and runs
     * one call at a time.
     */
    public static synchronized byte[] packageDeviceData(InnerDMSDPDevice innerDMSDPDevice) {
        DmsdpLog.logDebug("PackageTool", "packageDeviceData");
        e_2 jsonObject = new e_2();
        jsonObject.a("deviceId", innerDMSDPDevice.deviceId);
        jsonObject.a("deviceName", innerDMSDPDevice.deviceName);
        jsonObject.a("deviceType", Integer.valueOf(innerDMSDPDevice.deviceType));
        jsonObject.a("bluetoothMac", innerDMSDPDevice.bluetoothMac);
        jsonObject.a("btName", innerDMSDPDevice.btName);
        jsonObject.a("localIp", innerDMSDPDevice.localIp);
        jsonObject.a("remoteIp", innerDMSDPDevice.remoteIp);
        // priority goes out under "port", which matches MessageParser.buildDeviceInfo.
        jsonObject.a("port", Integer.valueOf(innerDMSDPDevice.priority));
        jsonObject.a("businessId", Integer.valueOf(innerDMSDPDevice.businessId));
        jsonObject.a("properties", innerDMSDPDevice.properties);
        // WriteMapNullValue keeps null fields as explicit keys, so MessageParser's containsKey
        // checks pass and its null checks decide. WriteNonStringKeyAsString turns integer property
        // keys into strings, so 5 becomes "5", which the parser turns back with Integer.parseInt.
        return JSON.toJSONString(jsonObject, SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.WriteMapNullValue).getBytes(Charset.forName("UTF-8"));
    }

    public static synchronized byte[] packageServiceData(ServiceInfo serviceInfo) {
        DmsdpLog.logDebug("PackageTool", "packageServiceData");
        e_2 jsonObject = new e_2();
        jsonObject.a("deviceId", serviceInfo.deviceId);
        jsonObject.a("deviceName", serviceInfo.deviceName);
        jsonObject.a("serviceType", Integer.valueOf(serviceInfo.serviceType));
        jsonObject.a("serviceId", serviceInfo.serviceId);
        jsonObject.a("properties", serviceInfo.properties);
        jsonObject.a("status", serviceInfo.status);
        // Status keys are written as strings too, and the parser filters them through
        // CommonUtil.isValidParam.
        return JSON.toJSONString(jsonObject, SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.WriteMapNullValue).getBytes(Charset.forName("UTF-8"));
    }
}
