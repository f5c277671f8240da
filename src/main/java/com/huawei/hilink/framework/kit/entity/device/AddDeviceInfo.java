/*
 * Holds the details of a newly added device as a fastjson-mapped, Serializable record. Each public
 * field carries the JSON key it is read from or written to. Several fields start with defaults
 * that stay in place when the JSON lacks the key: coapIp is empty, mpsSlave and setup are -1,
 * sourceType is "unknown" and reserved is 0. Identity rests on ten string fields, which equals
 * compares and hashCode hashes, so status, rssi, mac and the other fields never affect whether two
 * records are equal. toString builds a log line that sends the identifying fields through
 * MaskUtils.maskSensitive.
 */
package com.huawei.hilink.framework.kit.entity.device;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.utils.MaskUtils;

/**
 * 添加上来的设备信息返回
 */
public class AddDeviceInfo implements Serializable {
    /**
     * ssid
     */
    @JSONField(name = "ssid")
    public String ssid;
    /**
     * 设备版本号
     */
    @JSONField(name = "deviceVersionCode")
    public String deviceVersionCode;
    /**
     * 厂商ID
     */
    @JSONField(name = "factoryId")
    public String factoryId;
    /**
     * 设备类型ID
     */
    @JSONField(name = "deviceTypeId")
    public String deviceTypeId;
    /**
     * 设备SN
     */
    @JSONField(name = "deviceSn")
    public String deviceSn;
    /**
     * 设备ID
     */
    @JSONField(name = "deviceId")
    public String deviceId;
    /**
     * 设备类型
     */
    @JSONField(name = "deviceTypeCode")
    public String deviceTypeCode;
    /**
     * 厂商名称
     */
    @JSONField(name = "factoryName")
    public String factoryName;
    /**
     * 设备类型名称
     */
    @JSONField(name = "deviceTypeName")
    public String deviceTypeName;
    /**
     * 房间名
     */
    @JSONField(name = "deviceLocationName")
    public String deviceLocationName;
    /**
     * 设备Mac地址
     */
    @JSONField(name = "mac")
    public String mac;
    /**
     * 设备状态
     */
    @JSONField(name = "status")
    public int status;
    /**
     * 信号强度
     */
    @JSONField(name = "rssi")
    public int rssi;
    /**
     * 归属coap的IP
     */
    @JSONField(name = "coapIp")
    public String coapIp = "";
    /**
     * 是否为mps
     */
    @JSONField(name = "mpsSlave")
    public int mpsSlave = -1;

    /**
     * 特殊设备判断是否支持一键配网
     */
    @JSONField(name = "setup")
    public int setup = -1;

    /**
     * 设备通过哪种方式添加的
     */
    @JSONField(name = "sourceType")
    public String sourceType = "unknown";

    /**
     * 设备推荐名称
     */
    @JSONField(name = "deviceNameSpreading")
    public String deviceNameSpreading;

    /**
     * 设备product ID
     */
    @JSONField(name = "proId")
    public String proId;
    /**
     * encryptMode
     */
    @JSONField(name = "EncryptMode")
    public int encryptMode;

    /**
     * device identify
     */
    @JSONField(name = "identifier")
    public String identifier;

    /**
     * device pkgname
     */
    @JSONField(name = "pkgname")
    public String packageName;

    /**
     * 预留字段
     */
    public int reserved = 0;

    /**
     * Two records are equal only when they are the same runtime class and each of ssid,
     * deviceVersionCode, factoryId, deviceTypeId, deviceId, deviceSn, deviceTypeCode, factoryName,
     * sourceType and deviceTypeName matches. For example, two records that differ only in rssi or
     * mac are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // Exact class comparison means an AddDeviceInfo never equals a subclass instance such as
        // BleDeviceInfo, even with identical fields, which keeps equals symmetric across the
        // hierarchy.
        if (getClass() != object.getClass()) {
            return false;
        }
        if (object instanceof AddDeviceInfo) {
            AddDeviceInfo otherInfo = (AddDeviceInfo) object;
            // Each term is a null-safe comparison: two nulls match, but a null against a non-null
            // does not. A field added here must also be added to hashCode, or equal records could
            // hash differently.
            if (!((ssid != null
                    ? ssid.equals(otherInfo.ssid) : otherInfo.ssid == null)
                    && (deviceVersionCode != null
                    ? deviceVersionCode.equals(otherInfo.deviceVersionCode) : otherInfo.deviceVersionCode == null)
                    && (factoryId != null
                    ? factoryId.equals(otherInfo.factoryId) : otherInfo.factoryId == null)
                    && (deviceTypeId != null
                    ? deviceTypeId.equals(otherInfo.deviceTypeId) : otherInfo.deviceTypeId == null)
                    && (deviceId != null
                    ? deviceId.equals(otherInfo.deviceId) : otherInfo.deviceId == null)
                    && (deviceSn != null ? deviceSn.equals(otherInfo.deviceSn) : otherInfo.deviceSn == null)
                    && (deviceTypeCode != null
                    ? deviceTypeCode.equals(otherInfo.deviceTypeCode) : otherInfo.deviceTypeCode == null)
                    && (factoryName != null
                    ? factoryName.equals(otherInfo.factoryName) : otherInfo.factoryName == null)
                    && (sourceType != null
                    ? sourceType.equals(otherInfo.sourceType) : otherInfo.sourceType == null)
                    && (deviceTypeName != null
                    ? deviceTypeName.equals(otherInfo.deviceTypeName) : otherInfo.deviceTypeName == null))) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, counting a null as 0 and multiplying
        // the running value by 31 before each new field. The order differs from equals, but only
        // the set of fields has to match. Example: with only deviceTypeName set to "a" (hash 97)
        // and sourceType set to null, the value is 97 after deviceTypeName, then 31 * 97 + 0 =
        // 3007.
        int result = ssid != null ? ssid.hashCode() : 0;
        result = 31 * result + (deviceVersionCode != null ? deviceVersionCode.hashCode() : 0);
        result = 31 * result + (factoryId != null ? factoryId.hashCode() : 0);
        result = 31 * result + (deviceTypeId != null ? deviceTypeId.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (deviceSn != null ? deviceSn.hashCode() : 0);
        result = 31 * result + (deviceTypeCode != null ? deviceTypeCode.hashCode() : 0);
        result = 31 * result + (factoryName != null ? factoryName.hashCode() : 0);
        result = 31 * result + (deviceTypeName != null ? deviceTypeName.hashCode() : 0);
        result = 31 * result + (sourceType != null ? sourceType.hashCode() : 0);
        return result;
    }

    /**
     * Builds a single-line description. ssid, deviceSn, deviceId, mac, identifier and packageName
     * go through MaskUtils.maskSensitive, while the other fields are appended as stored, with ints
     * unquoted. coapIp and reserved are not printed.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("AddDeviceInfo{");
        sb.append("ssid='").append(MaskUtils.maskSensitive(ssid)).append('\'');
        sb.append(", deviceVersionCode='").append(deviceVersionCode).append('\'');
        sb.append(", factoryId='").append(factoryId).append('\'');
        sb.append(", deviceTypeId='").append(deviceTypeId).append('\'');
        sb.append(", deviceSn='").append(MaskUtils.maskSensitive(deviceSn)).append('\'');
        sb.append(", deviceId='").append(MaskUtils.maskSensitive(deviceId)).append('\'');
        sb.append(", deviceTypeCode='").append(deviceTypeCode).append('\'');
        sb.append(", factoryName='").append(factoryName).append('\'');
        sb.append(", deviceTypeName='").append(deviceTypeName).append('\'');
        sb.append(", deviceLocationName='").append(deviceLocationName).append('\'');
        sb.append(", mac='").append(MaskUtils.maskSensitive(mac)).append('\'');
        sb.append(", status=").append(status);
        sb.append(", rssi=").append(rssi);
        sb.append(", mpsSlave=").append(mpsSlave);
        sb.append(", setup=").append(setup);
        sb.append(", sourceType='").append(sourceType).append('\'');
        sb.append(", deviceNameSpreading='").append(deviceNameSpreading).append('\'');
        sb.append(", proId='").append(proId).append('\'');
        sb.append(", encryptMode=").append(encryptMode);
        sb.append(", identifier='").append(MaskUtils.maskSensitive(identifier)).append('\'');
        // The label is pkgname, matching the @JSONField name rather than the field name.
        sb.append(", pkgname='").append(MaskUtils.maskSensitive(packageName)).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
