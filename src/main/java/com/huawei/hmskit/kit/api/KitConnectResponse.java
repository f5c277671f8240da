/*
 * Takes the session id the service assigns on connect, read from the reply header rather than the
 * body.
 */
package com.huawei.hmskit.kit.api;

import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class KitConnectResponse extends KitResponse {
    /**
     * Public, and null until parseResponse finds a session_id.
     */
    public String sessionId;

    @Override
    public final void parseResponse(final JSONObject jsonObject) {
        try {
            JSONObject jsonHeader;
            // session_id is read from the header object; sessionId stays null when it is missing.
            if (jsonObject.has("header") &&
                    jsonObject.get("header") instanceof JSONObject) {
                jsonHeader = (JSONObject) jsonObject.get("header");
                if (jsonHeader.has("session_id")) {
                    sessionId = jsonHeader.getString("session_id");
                }
            }
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("KitConnectResponse", "parseEntity exception, " + exceptionTrace.getMessage());
        }
    }
}
