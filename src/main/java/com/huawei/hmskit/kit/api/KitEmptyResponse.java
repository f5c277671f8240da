/*
 * Response type for replies with nothing to read, such as kit_disconnect.
 */
package com.huawei.hmskit.kit.api;

import org.json.JSONObject;

public class KitEmptyResponse extends KitResponse {
    @Override
    public final void parseResponse(final JSONObject jsonObject) {
    }
}
