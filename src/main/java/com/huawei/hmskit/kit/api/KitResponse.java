package com.huawei.hmskit.kit.api;

import org.json.JSONObject;

/**
 * 响应抽象类
 *
 */
public abstract class KitResponse {
    /**
     * 参数解析
     *
     * @param jsonObject 参数
     */
    public abstract void parseResponse(final JSONObject jsonObject);
}
