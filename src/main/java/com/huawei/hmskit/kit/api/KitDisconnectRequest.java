/*
 * Serializes the disconnect request: a header only, with api name kit_disconnect and the session
 * id given at construction. MessageCenter maps its reply to KitEmptyResponse.
 */
package com.huawei.hmskit.kit.api;

import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class KitDisconnectRequest extends KitBaseRequest {

    private String appId;
    private String packageName;
    private int sdkVersion;
    private String sessionId;

    /**
     * KitDisconnectRequest
     * @param appId app id
     * @param packageName packagename
     * @param sessionId sessionid
     */
    public KitDisconnectRequest(String appId, String packageName, String sessionId) {
        this.appId = appId;
        this.packageName = packageName;
        this.sdkVersion = 10101000;
        // A null value here leaves session_id out of the header, since org.json drops null values.
        this.sessionId = sessionId;
    }

    public final String toJsonString() {
        JSONObject headerObject = buildHeader("kit_disconnect", appId, packageName, sdkVersion, sessionId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("header", headerObject);
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("KitDisconnectRequest", "buildEntity exception, " + exceptionTrace.getMessage());
        }
        return jsonObject.toString();
    }
}
