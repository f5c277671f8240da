/*
 * Turns the body's permission_list, sent as bracketed comma-separated text, into a list of
 * strings, and also reads app_Uid; missing fields leave an empty list and 0.
 */
package com.huawei.hmskit.kit.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class KitGetPermissionListResponse extends KitResponse {
    public List<String> permissionList = new ArrayList<>();
    public int appUid;

    @Override
    public final void parseResponse(final JSONObject jsonObject) {
        // Starts empty so the length check below skips parsing when the key is absent or reading
        // fails.
        String responseStr = "";
        try {
            JSONObject jsonHeader;
            if (jsonObject.has("body") &&
                    jsonObject.get("body") instanceof JSONObject) {
                jsonHeader = (JSONObject) jsonObject.get("body");
                if (jsonHeader.has("permission_list")) {
                    responseStr = jsonHeader.getString("permission_list");
                }
                if (jsonHeader.has("app_Uid")) {
                    appUid = jsonHeader.getInt("app_Uid");
                }
            }
        } catch (JSONException exceptionTrace) {
            LogUtil.logWarn("KitGetPermissionListResponse", "parse Json Exception");
        }
        // Example: "[a, b]" loses its brackets to become "a, b", loses its spaces to become "a,b"
        // and splits into [a, b]; "[]" has length 2, so the list stays empty.
        if (responseStr.length() > 2) {
            String listStr = responseStr.substring(1, responseStr.length() - 1);
            listStr = listStr.replace(" ", "");
            String[] permissions = listStr.split(",");
            // Arrays.asList gives a fixed-size list, so adding to or removing from permissionList
            // afterwards throws.
            permissionList = Arrays.asList(permissions);
            LogUtil.logDebug("KitGetPermissionListResponse", permissionList.toString());
        }
    }
}
