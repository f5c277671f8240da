/*
 * Keeps the body's kit_version_table object as it is for callers to read; it stays null when the
 * body or the key is missing.
 */
package com.huawei.hmskit.kit.api;

import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class KitGetVersionTableResponse extends KitResponse {
    public JSONObject versionTable;

    @Override
    public final void parseResponse(final JSONObject jsonObject) {
        try {
            JSONObject jsonHeader;
            if (jsonObject.has("body") &&
                    jsonObject.get("body") instanceof JSONObject) {
                jsonHeader = (JSONObject) jsonObject.get("body");
                if (jsonHeader.has("kit_version_table")) {
                    // getJSONObject throws when the value is not an object; the catch logs it and
                    // versionTable stays null.
                    versionTable = jsonHeader.getJSONObject("kit_version_table");
                }
            }
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("KitGetVersionTableResponse", "parse Json Exception");
        }
    }
}
