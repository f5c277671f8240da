/*
 * Serializes a version-table query: a header with api name kit_query_version_table and the session
 * id, and a body with the kit category under kit_category.
 */
package com.huawei.hmskit.kit.api;

import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class KitGetVersionTableRequest extends KitBaseRequest {
    private String appId;
    private String sessionId;
    private String packageName;
    private String kitCategory;
    private int sdkVersion;

    /**
     * 功能描述:KitGetVersionTableRequest构造函数
     *
     * @param appId       app id
     * @param sessionId   会话id
     * @param packageName 包名
     * @param category    类别
     */
   public KitGetVersionTableRequest(String appId, String sessionId, String packageName, String category) {
        this.appId = appId;
        this.sessionId = sessionId;
        this.packageName = packageName;
        // Constant sent as sdk_version, the same value the other requests use.
        sdkVersion = 10101000;
        kitCategory = category;
    }

    public final String toJsonString() {
        JSONObject headerObject = buildHeader("kit_query_version_table", appId, packageName, sdkVersion, sessionId);
        JSONObject bodyJson = new JSONObject();
        JSONObject jsonRoot = new JSONObject();
        try {
            // A null category leaves kit_category out of the body, since org.json drops null
            // values.
            bodyJson.put("kit_category", kitCategory);
            jsonRoot.put("header", headerObject);
            jsonRoot.put("body", bodyJson);
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("KitGetVersionTableRequest", "buildEntity exception, " + exceptionTrace.getMessage());
        }
        return jsonRoot.toString();
    }
}
