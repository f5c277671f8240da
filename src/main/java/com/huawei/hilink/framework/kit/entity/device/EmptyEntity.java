package com.huawei.hilink.framework.kit.entity.device;

/**
 * 空实体类
 */
public class EmptyEntity {
}
