/*
 * Turns JSON strings from the service into device entities. parseDevices decodes an array of
 * AddDeviceInfo and converts certain type/factory pairs to ExtendedDevice. If the first entry has
 * sourceType "ble_device", it parses the whole array again as BleDeviceInfo. dispatchCallback and
 * dispatchBleCallback choose a decoder by action name. Malformed input becomes null elements or an
 * empty list rather than an exception from these helpers, except where a conversion is not
 * wrapped.
 */
package com.huawei.hilink.framework.kit.inner;

import android.text.TextUtils;

import com.huawei.hilink.framework.kit.entity.device.AddDeviceInfo;
import com.huawei.hilink.framework.kit.entity.device.BleDeviceInfo;
import com.huawei.hilink.framework.kit.entity.device.EmptyEntity;
import com.huawei.hilink.framework.kit.entity.device.ExtendedDevice;
import com.huawei.hilink.framework.kit.entity.device.NetworkConfigResult;
import com.huawei.hilink.framework.kit.entity.device.VerifyCodeEntity;
import com.huawei.hilink.framework.kit.utils.JsonUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ResultParser {
    public static ResultParser instance = new ResultParser();

    /**
     * Decodes data as a VerifyCodeEntity, using a blank entity when fromJson returns null. If
     * devId is still empty, the raw data string is stored as devId, so a payload that does not
     * decode keeps its text there.
     */
    private static VerifyCodeEntity parseCommonInfo(String data) {
        VerifyCodeEntity entity = JsonUtils.fromJson(data, VerifyCodeEntity.class);
        if (entity == null) {
            entity = new VerifyCodeEntity();
        }

        if (TextUtils.isEmpty(entity.devId)) {
            entity.devId = data;
        }
        return entity;
    }

    /**
     * A conversion failure becomes null, so the caller skips that element instead of losing the
     * whole list.
     */
    private static BleDeviceInfo parseResult(JSONObject deviceInfoObject) {
        BleDeviceInfo bleDeviceInfo = null;
        try {
            bleDeviceInfo = deviceInfoObject.toJavaObject(BleDeviceInfo.class);
        } catch (JSONException e) {
            bleDeviceInfo = null;
        }
        return bleDeviceInfo;
    }

    private static List<AddDeviceInfo> parseBleDevices(String data) {
        JSONArray array = JsonUtils.parseArray(data);
        List<AddDeviceInfo> deviceList = new ArrayList<>();
        // An unparsable or empty array yields an empty mutable list, never null.
        if ((array == null) || (array.size() == 0)) {
            return deviceList;
        }
        BleDeviceInfo bleDeviceInfo;
        for (int i = 0; i < array.size(); i++) {
            JSONObject deviceInfoObject = array.getJSONObject(i);
            // Null elements and elements that fail to convert are left out, so the result can be
            // shorter than the input array.
            bleDeviceInfo = deviceInfoObject == null ? null : parseResult(deviceInfoObject);
            if (bleDeviceInfo != null) {
                deviceList.add(bleDeviceInfo);
            }
        }
        return deviceList;
    }

    /**
     * The result is a raw List that may hold AddDeviceInfo, ExtendedDevice or BleDeviceInfo
     * entries, depending on the content. Null or empty data gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List parseDevices(String data) {
        List<AddDeviceInfo> devList = new ArrayList<>();
        if (!TextUtils.isEmpty(data)) {
            AddDeviceInfo addDeviceInfo;
            JSONArray array = JsonUtils.parseArray(data);
            if (array == null) {
                return devList;
            }
            int size = array.size();
            for (int i = 0; i < size; i++) {
                JSONObject deviceInfoObject = array.getJSONObject(i);
                if (deviceInfoObject == null) {
                    continue;
                }
                addDeviceInfo = deviceInfoObject.toJavaObject(AddDeviceInfo.class);
                if (addDeviceInfo != null) {
                    String deviceTypeId = addDeviceInfo.deviceTypeId;
                    String factoryId = addDeviceInfo.factoryId;
                    // Types "001" and "061" always take the extended form, and type "002" does too
                    // when the factory is "001" or "002". For example, type "002" with factory
                    // "003" stays a plain AddDeviceInfo.
                    boolean needExtend = "001".equals(deviceTypeId) || "061".equals(deviceTypeId);
                    if (!needExtend) {
                        final String zigbeeType = "002";
                        final String bc95Factory = "001";
                        final String fobFactory = "002";
                        if (deviceTypeId != null && factoryId != null && TextUtils.equals(deviceTypeId, zigbeeType) &&
                            (TextUtils.equals(factoryId, bc95Factory) || TextUtils.equals(factoryId, fobFactory))) {
                            needExtend = true;
                        }
                    }
                    if (needExtend) {
                        // The same JSON object is converted a second time, so any fields that only
                        // ExtendedDevice declares are kept, and the new object replaces the first
                        // one.
                        addDeviceInfo = deviceInfoObject.toJavaObject(ExtendedDevice.class);
                    }
                }
                if (addDeviceInfo != null) {
                    devList.add(addDeviceInfo);
                }
            }
        }
        if (devList.isEmpty()) {
            return devList;
        }

        // ble设备按蓝牙设备列表重新解析
        AddDeviceInfo info = devList.get(0);
        // Only the first entry's sourceType is checked. When it is "ble_device", the original
        // string is parsed again as BleDeviceInfo and the list built above is discarded, so the
        // first item decides how the whole array is treated.
        if (info != null && TextUtils.equals(info.sourceType, "ble_device")) {
            return parseBleDevices(data);
        }
        return devList;
    }

    public static void dispatchCallback(String action, String data) {
        // action must not be null, because switching on a null String throws NullPointerException.
        switch (action) {
            case "onFailure":
                // onFailure and onStatus carry a bare integer, and a value that does not decode
                // ends the method early.
                Integer msgObj = JsonUtils.fromJson(data, Integer.class);
                if (msgObj == null) {
                    return;
                }
                msgObj.intValue();
                break;
            case "onSuccess":
                JsonUtils.fromJson(data, EmptyEntity.class);
                break;
            case "onStatus":
                Integer status = JsonUtils.fromJson(data, Integer.class);
                if (status == null) {
                    return;
                }
                status.intValue();
                break;
            // Verify-code payloads go through the fallback that stores raw text as devId.
            case "onGetVerifyCodeSuccess":
                parseCommonInfo(data);
                break;
            // Unknown actions are ignored.
            default:
                break;
        }
    }

    /**
     * Handles the same actions as dispatchCallback plus onNetworkConfigSuccess, which decodes a
     * NetworkConfigResult.
     */
    public static void dispatchBleCallback(String action, String data) {
        switch (action) {
            case "onSuccess":
                JsonUtils.fromJson(data, EmptyEntity.class);
                break;
            case "onFailure":
                Integer msgObj = JsonUtils.fromJson(data, Integer.class);
                if (msgObj == null) {
                    return;
                }
                msgObj.intValue();
                break;
            case "onGetVerifyCodeSuccess":
                parseCommonInfo(data);
                break;
            case "onStatus":
                Integer status = JsonUtils.fromJson(data, Integer.class);
                if (status == null) {
                    return;
                }
                status.intValue();
                break;
            // This action exists only on the BLE path.
            case "onNetworkConfigSuccess":
                JsonUtils.fromJson(data, NetworkConfigResult.class);
                break;
            default:
                break;
        }
    }
}
