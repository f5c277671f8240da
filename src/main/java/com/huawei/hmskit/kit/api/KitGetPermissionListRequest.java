/*
 * Serializes a permission-list query: a header with api name kit_query_permission_list and the
 * session id, and a body with kit category, app uid and sub app id.
 */
package com.huawei.hmskit.kit.api;

import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class KitGetPermissionListRequest extends KitBaseRequest {
    private String category;
    private int appUid;
    private String subAppId;
    private String sessionId;
    private String appId;
    private String packageName;

    /**
     * 功能描述:KitGetPermissionListRequest构造函数
     *
     * @param category   类别
     * @param appUid     包uid
     * @param subAppId   子appid
     * @param sessionId  会话id
     * @param appId      app id
     * @param packageName 包名
     */
   public KitGetPermissionListRequest(String category, int appUid, String subAppId, String sessionId, String appId, String packageName) {
        this.category = category;
        this.appUid = appUid;
        this.subAppId = subAppId;
        this.sessionId = sessionId;
        this.appId = appId;
        this.packageName = packageName;
    }


    public final String toJsonString() {
        // The sdk version is passed as a literal here, the same value the other requests keep in a
        // field.
        JSONObject headerObject = buildHeader("kit_query_permission_list", appId,packageName, 10101000,sessionId);
        JSONObject jsonRoot = new JSONObject();
        JSONObject bodyJson = new JSONObject();
        try {
            // A null category or subAppId leaves that key out of the body, because org.json drops
            // null values.
            bodyJson.put("kit_category", category);
            // app_Uid is also the key KitGetPermissionListResponse reads back.
            bodyJson.put("app_Uid", appUid);
            bodyJson.put("sub_app_id", subAppId);

            jsonRoot.put("header", headerObject);
            jsonRoot.put("body", bodyJson);
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("KitGetPermissionListRequest", "buildJson Exception");
        }
        return jsonRoot.toString();
    }
}
