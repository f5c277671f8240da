package com.huawei.kitframework.kitmanager.config;

/**
 * 支撑类的配置类.
 *
 *
 */
public abstract class KitConfig {
    /**
     * debug开关.
     */
    public static final Boolean debugEnabled = true;
}
