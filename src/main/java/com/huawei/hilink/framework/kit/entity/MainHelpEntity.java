/*
 * Holds one device's descriptive record: names, type, manufacturer, icons, status values and a
 * nested BtDevInfo, for fastjson binding and Java serialization. Fields without @JSONField bind
 * under their own names. Three fields carry explicit keys, and two of them (homeCenter,
 * WifiBgnSwitch) differ from the field name. Three fields start with initializers that remain when
 * the JSON omits them.
 */
package com.huawei.hilink.framework.kit.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.JSON;
import com.huawei.hilink.framework.kit.utils.MaskUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainHelpEntity implements Serializable {

    public String category;

    public String deviceIcon;

    public String deviceIcon1;

    public String deviceId;

    public String deviceModel;

    public String deviceName;

    public String deviceNameEn;

    public String accessMode;

    /**
     * The nested type implements Serializable too, which Java serialization of this class needs
     * whenever btDevInfo is non-null.
     */
    public BtDevInfo btDevInfo;

    public String deviceNameSpreading;

    public String deviceNameSpreadingEn;

    public String desc;

    public String deviceTypeId;

    public String deviceTypeName;

    public String deviceTypeNameEn;

    public String helpDesc;

    public String icon;

    public String iconNew;

    public String deviceVersionCode;

    public String knowledgeId;

    public String manualLanguage;

    public String manufacturerId;

    public String manufacturerName;

    public String manufacturerFullName;

    public String manufacturerFullNameEn;

    public String manufacturerNameEn;

    public String masterDevice;

    public String deviceSsid;

    public int devicePin;

    public String language;

    public String slaveDevice;

    /**
     * The int fields without an initializer, such as status and rssi, stay 0 when the JSON omits
     * them, so a sent 0 cannot be told apart from a missing value.
     */
    public int status;

    public int rssi;

    public int discMultiDevice;

    public int horizontal;

    /**
     * Held as an int rather than a boolean despite the is prefix; it stays 0 when absent from the
     * JSON.
     */
    public int isSupportSoftAP;

    public String profile;

    /**
     * toString prints this list as JSON text via JSON.toJSONString, unlike subProdIds, which
     * prints through the list's own toString.
     */
    public List<String> prodIdList;

    public String onlineIcon;

    public String offlineIcon;

    public String onlineOffIcon;

    public String wifiCapacity;

    /**
     * Bound to the JSON key homeCenter; this is the only field that toString leaves out.
     */
    @JSONField(name = "homeCenter")
    public int homeCenterValue = 0;

    public List<String> subProdIds;

    @JSONField(name = "supportGroup")
    public String supportGroup;

    public int e2eCtrl;

    /**
     * Keeps the string disable when the JSON has no darkMode key.
     */
    public String darkMode = "disable";

    /**
     * The JSON key starts with a capital W, unlike the field; -1 stays when the key is absent,
     * which sets a missing value apart from a sent 0.
     */
    @JSONField(name = "WifiBgnSwitch")
    public int wifiBgnSwitchValue = -1;

    @Override
    public String toString() {
        // Values print in a fixed order that does not follow the field declarations; deviceId and
        // deviceSsid pass through MaskUtils.maskSensitive, the rest print raw, and null fields
        // show as null.
        final StringBuilder buf = new StringBuilder("MainHelpEntity{");
        buf.append("deviceId='").append(MaskUtils.maskSensitive(deviceId)).append('\'');
        buf.append(", deviceModel='").append(deviceModel).append('\'');
        buf.append(", deviceName='").append(deviceName).append('\'');
        buf.append(", deviceNameEn='").append(deviceNameEn).append('\'');
        buf.append(", deviceNameSpreading='").append(deviceNameSpreading).append('\'');
        buf.append(", deviceNameSpreadingEn='").append(deviceNameSpreadingEn).append('\'');
        buf.append(", deviceTypeId='").append(deviceTypeId).append('\'');
        buf.append(", deviceTypeName='").append(deviceTypeName).append('\'');
        buf.append(", deviceTypeNameEN='").append(deviceTypeNameEn).append('\'');
        buf.append(", manufacturerId='").append(manufacturerId).append('\'');
        buf.append(", manufacturerName='").append(manufacturerName).append('\'');
        buf.append(", manufacturerNameEn='").append(manufacturerNameEn).append('\'');
        buf.append(", manufacturerFullName='").append(manufacturerFullName).append('\'');
        buf.append(", manufacturerFullNameEn='").append(manufacturerFullNameEn).append('\'');
        buf.append(", desc='").append(desc).append('\'');
        buf.append(", deviceIcon='").append(deviceIcon).append('\'');
        buf.append(", deviceIcon1='").append(deviceIcon1).append('\'');
        buf.append(", helpDesc='").append(helpDesc).append('\'');
        buf.append(", icon='").append(icon).append('\'');
        buf.append(", iconNew='").append(iconNew).append('\'');
        buf.append(", deviceVersionCode='").append(deviceVersionCode).append('\'');
        buf.append(", status=").append(status).append(", rssi=").append(rssi);
        buf.append(", profile=").append(profile);
        buf.append(", onlineIcon=").append(onlineIcon);
        buf.append(", offlineIcon=").append(offlineIcon);
        buf.append(", onlineOffIcon=").append(onlineOffIcon);
        buf.append(", category=").append(category);
        // Printed through BtDevInfo.toString, or as null when unset.
        buf.append(", btDevInfo=").append(btDevInfo);
        buf.append(", prodIdList=").append(JSON.toJSONString(prodIdList));
        buf.append(", masterDevice=").append(masterDevice);
        buf.append(", slaveDevice=").append(slaveDevice);
        buf.append(", isSupportSoftAP=").append(isSupportSoftAP);
        buf.append(", deviceSsid=").append(MaskUtils.maskSensitive(deviceSsid));
        buf.append(", devicePin=").append(devicePin);
        buf.append(", language=").append(language);
        buf.append(", knowledgeId=").append(knowledgeId);
        buf.append(", manualLanguage=").append(manualLanguage);
        buf.append(", discMultiDevice=").append(discMultiDevice);
        buf.append(", horizontal=").append(horizontal);
        buf.append(", accessMode=").append(accessMode);
        buf.append(", WifiBgnSwitch=").append(wifiBgnSwitchValue);
        buf.append(", e2eCtrl=").append(e2eCtrl);
        buf.append(", darkMode=").append(darkMode);
        buf.append(", wifiCapacity=").append(wifiCapacity);
        buf.append(", subProdIds=").append(subProdIds);
        buf.append(", supportGroup=").append(supportGroup);
        buf.append('}');
        return buf.toString();
    }

    public static final class BtDevInfo implements Serializable {
        public String btDevNameReg;

        public String btManufacturerDataReg;

        /**
         * Declared as ArrayList rather than List, so toString prints it in ArrayList's bracketed
         * element form.
         */
        public ArrayList<String> btServiceUuidRegs;

        @Override
        public final String toString() {
            final StringBuilder buf = new StringBuilder("BtDevInfo{");
            buf.append("btDevNameReg=").append(btDevNameReg).append('\'');
            buf.append(", btManufacturerDataReg=").append(btManufacturerDataReg).append('\'');
            buf.append(", btServiceUUIDRegs=").append(btServiceUuidRegs).append('}');
            return buf.toString();
        }
    }
}
