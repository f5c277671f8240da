/*
 * Carries one device's fields, bound by fastjson to keys such as devId and devName, and defines
 * identity and order for it. equals and compareTo both key on deviceId and devName: equality needs
 * both to match, while ordering sorts by name first and falls back to the ID. toString masks the
 * device and gateway IDs through MaskUtils before printing.
 */
package com.huawei.hilink.framework.kit.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.utils.MaskUtils;
import com.huawei.hilink.framework.kit.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class HiLinkDeviceEntity implements Serializable, Comparable {
    @JSONField(name = "devId")
    public String deviceId;

    @JSONField(name = "devName")
    public String devName;

    @JSONField(name = "gatewayId")
    public String gatewayId;

    @JSONField(name = "homeType")
    public String homeType;

    @JSONField(name = "nodeType")
    public String nodeType;

    @JSONField(name = "operations")
    public List<String> operations;

    @JSONField(name = "registryTime")
    public String registryTime;

    @JSONField(name = "roomName")
    public String roomName;

    @JSONField(name = "role")
    public String role;

    @JSONField(name = "status")
    public String status;

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        boolean isParamNull = (obj == null);
        if (!isParamNull) {
            Class<?> objClass = obj.getClass();
            // The exact-class check means a subclass instance never equals a HiLinkDeviceEntity,
            // even with the same fields; TextUtils.equals counts two nulls as equal, so two
            // entities with null ID and null name match.
            if (HiLinkDeviceEntity.class == objClass) {
                if (obj instanceof HiLinkDeviceEntity) {
                    HiLinkDeviceEntity deviceObj = (HiLinkDeviceEntity) obj;
                    boolean sameId = TextUtils.equals(deviceId, deviceObj.deviceId);
                    boolean sameName = TextUtils.equals(devName, deviceObj.devName);
                    isEqual = (sameId && sameName);
                }
            }
        }
        return isEqual;
    }

    @Override
    public int compareTo(Object object) {
        final int equalValue = 0;
        // The cast throws ClassCastException for a non-null argument of another type; a null
        // argument reaches the -1 below, so this entity sorts before null.
        HiLinkDeviceEntity otherEntity = (HiLinkDeviceEntity) object;
        if (otherEntity == null) {
            return -1;
        }
        // 其他设备名称为空：当前设备名称不为空时排在前面，否则直接比较设备ID
        if (TextUtils.isEmpty(otherEntity.devName)) {
            if (!TextUtils.isEmpty(devName)) {
                return -1;
            }
        } else {
            // 获取设备名称的比较结果，如果二者相同则继续比较下一个字段
            int comResult = StringUtils.compare(devName, otherEntity.devName);
            if (comResult != equalValue) {
                return comResult;
            }
        }
        // Reached when both names are empty, or when the other has a name and StringUtils.compare
        // ranks the two names 0.
        return StringUtils.compare(deviceId, otherEntity.deviceId);
    }

    @Override
    public int hashCode() {
        // Every instance returns 42, so any two entities that equals matches share a hash code;
        // hashed collections put all entities in one bucket and separate them with equals.
        return 42;
    }

    /**
     * Returns a string representation of the object. In general, the {@code toString} method
     * returns a string that "textually represents" this object. The result should be a concise but
     * informative representation that is easy for a person to read. It is recommended that all
     * subclasses override this method.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        // Initial capacity is 1024 chars; devName, roomName and status print as given, and only
        // deviceId and gatewayId pass through maskSensitive.
        StringBuffer buf = new StringBuffer(1024);
        buf.append("HiLinkDeviceEntity{");
        buf.append("deviceId='").append(MaskUtils.maskSensitive(deviceId)).append('\'');
        buf.append("devName='").append(devName).append('\'');
        buf.append("roomName='").append(roomName).append('\'');
        buf.append("status='").append(status).append('\'');
        buf.append(", gatewayId='").append(MaskUtils.maskSensitive(gatewayId)).append('\'');
        buf.append(", nodeType='").append(nodeType).append('\'');
        buf.append(", role=").append(role);
        buf.append(", operations=").append(operations);
        buf.append(", homeType=").append(homeType);
        buf.append(", registerTime=").append(registryTime);
        buf.append('}');
        return buf.toString();
    }
}
