/*
 * Serializes a check-authorized-signature request: the common header with api name
 * kit_check_authorized_signature, plus a body carrying the app uid under app_Uid.
 */
package com.huawei.hmskit.kit.api;

import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are fixed at construction; each toJsonString call still yields a new transaction_id.
 */
public final class KitCheckAuthSignatureRequest extends KitBaseRequest {
    private String appId;
    private String sessionId;
    private String packageName;
    private int appUid;
    private int sdkVersion;

    /**
     * 功能描述: KitCheckAuthSignatureRequest构造函数
     *
     * @param appUid appUid
     * @param appId appId
     * @param sessionId sessionId
     * @param packageName packageName
     */
    public KitCheckAuthSignatureRequest(int appUid, String appId, String sessionId, String packageName) {
        this.appUid = appUid;
        this.appId = appId;
        this.sessionId = sessionId;
        this.packageName = packageName;
        // Constant sent as sdk_version in the header.
        this.sdkVersion = 10101000;
    }

    public final String toJsonString() {
        JSONObject headerObject = buildHeader("kit_check_authorized_signature",
                appId, packageName, sdkVersion, sessionId);
        JSONObject jsonRoot = new JSONObject();
        JSONObject bodyJson = new JSONObject();

        try {
            // The key is spelled app_Uid, the same key KitCheckAuthSignatureResponse reads back.
            bodyJson.put("app_Uid", appUid);
            jsonRoot.put("header", headerObject);
            jsonRoot.put("body", bodyJson);
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("KitCheckAuthSignatureRequest",
                    "buildEntity exception, " + exceptionTrace.getMessage());
        }
        return jsonRoot.toString();
    }
}
