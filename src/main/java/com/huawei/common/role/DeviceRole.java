/*
 * Maps device roles to integer codes.
 */
package com.huawei.common.role;

/**
 * Device Role
 * 
 */
public enum DeviceRole {
    FREE(-1),
    BACKEND(0),
    FRONT(1),
    VIRTUAL(2);
    
    public int value;

    private DeviceRole(int value) {
        this.value = value;
    }
    
    /**
     * Searches every role in turn; an unknown code such as 5 returns null, so callers must check.
     */
    public static DeviceRole fromValue(int value) {
        for(DeviceRole role : DeviceRole.values()) {
            if (role.value == value) {
                return role;
            }
        }
        return null;
    }
}
