/*
 * Builds the common header that every request's toJsonString nests under "header": service name
 * "kit", the caller's api name and ids, and a fresh random transaction id on each call.
 */
package com.huawei.hmskit.kit.api;

import java.security.SecureRandom;

import com.huawei.hmskit.kitsupport.logging.LogUtil;
import com.huawei.hmskit.util.HexUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KitBaseRequest
 */
public abstract class KitBaseRequest {

    /**
     * Put failures are only logged, and the partly filled object is still returned, so callers
     * always get a non-null header.
     */
    public static JSONObject buildHeader(String naming, String appId,
                                            String packageName, int sdkVersion, String sessionId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("srv_name", "kit");
            jsonObject.put("api_name", naming);
            jsonObject.put("app_id", appId);
            jsonObject.put("pkg_name", packageName);
            jsonObject.put("sdk_version", sdkVersion);
            jsonObject.put("session_id", sessionId);
            // 随机生成事务ID
            byte[] transArray = new byte[24];
            // A new SecureRandom draw on each call, so two requests built from the same fields
            // still differ in transaction_id.
            new SecureRandom().nextBytes(transArray);
            String transactionId = HexUtil.byteArrayToHex(transArray, false);
            jsonObject.put("transaction_id", transactionId);
            jsonObject.put("inner_flag", false);
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("ResponseEntity", "buildJson Exception");
        }
        return jsonObject;
    }

}
