/*
 * Fills the authorized-signature result from the reply's body object; the fields keep false and 0
 * when the body or a key is missing or malformed.
 */
package com.huawei.hmskit.kit.api;

import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class KitCheckAuthSignatureResponse extends KitResponse {
    public boolean authorizedSignature;
    public int appUid;

    @Override
    public final void parseResponse(final JSONObject jsonObject) {
        try {
            JSONObject jsonHeader;
            if (jsonObject.has("body") &&
                    jsonObject.get("body") instanceof JSONObject) {
                jsonHeader = (JSONObject) jsonObject.get("body");
                if (jsonHeader.has("is_authorized_signature")) {
                    // getString also accepts a JSON boolean as text, and parseBoolean gives true
                    // only for "true", ignoring case; any other text gives false.
                    authorizedSignature = Boolean.parseBoolean(jsonHeader.getString("is_authorized_signature"));
                }
                if (jsonHeader.has("app_Uid")) {
                    appUid = jsonHeader.getInt("app_Uid");
                }
            }
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("KitCheckAuthSignatureResponse", "parse Json Exception");
        }
    }
}
