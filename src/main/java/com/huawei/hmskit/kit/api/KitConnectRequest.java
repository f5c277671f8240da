/*
 * Serializes the connect request: a header only, with api name kit_connect and no body.
 */
package com.huawei.hmskit.kit.api;

import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class KitConnectRequest extends KitBaseRequest {

    private String appId;
    private String packageName;
    private int sdkVersion;

    /**
     * 构造KitConnectRequest
     * @param appId app id
     * @param packageName package
     */
    public KitConnectRequest(String appId, String packageName) {
        this.appId = appId;
        this.packageName = packageName;
        this.sdkVersion = 10101000;
    }

    public final String toJsonString() {
        // org.json drops a key whose value is null, so the connect header carries no session_id.
        final String sessionId = null;
        JSONObject headerObject = buildHeader("kit_connect", appId, packageName, sdkVersion, sessionId);
        JSONObject jsonRoot = new JSONObject();
        try {
            jsonRoot.put("header", headerObject);
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("KitConnectRequest", "buildEntity exception, " + exceptionTrace.getMessage());
        }
        return jsonRoot.toString();
    }

}
