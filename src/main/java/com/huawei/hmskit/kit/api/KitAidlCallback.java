/*
 * Receives kit service replies over AIDL and turns each one into a single ResultCallback.onResult
 * call. It parses the buffer's JSON text and lets MessageCenter pick a KitResponse type from
 * header.api_name, then fills that response. The header's status_code, the header text and the
 * response are passed on together.
 */
package com.huawei.hmskit.kit.api;

import android.os.RemoteException;

import com.huawei.hms.kit.aidl.IKitAIDLCallback;
import com.huawei.hms.kit.aidl.KitDataBuffer;
import com.huawei.hmskit.kitsupport.api.client.ResultCallback;
import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class KitAidlCallback extends IKitAIDLCallback.Stub {
    private ResultCallback responder;

    /**
     * KitAIDL Callback
     *
     * @param client client
     */
    public KitAidlCallback(ResultCallback client) {
        this.responder = client;
    }

    @Override
    public void call(KitDataBuffer kitRoken) throws RemoteException {
        LogUtil.logDebug("KitAIDLCallback", "call KitAIDLCallback");
        // Stays 0 when the header or status_code is missing or parsing fails, so such replies
        // reach onResult with code 0.
        int iCode = 0;
        com.huawei.hmskit.kit.api.KitResponse response = null;
        // Empty default, so onResult receives "{}" when no header object was read.
        JSONObject jsonHeader = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject(kitRoken.json);
            // getRespEntity parses the string again on its own; an unknown or missing api_name
            // gives null, which is then passed on as the response.
            response = com.huawei.hmskit.kit.message.MessageCenter.getInstance()
                    .getRespEntity(kitRoken.json);
            if (response != null) {
                response.parseResponse(jsonObject);
            } else {
                LogUtil.logWarn("KitAIDLCallback",
                        "response json is invalid, don't have KitNaming. ");
            }
            if (jsonObject.has("header")) {
                jsonHeader = jsonObject.getJSONObject("header");
                if (jsonHeader.has("status_code")) {
                    iCode = jsonHeader.getInt("status_code");
                    // A nonzero status returns right after reporting, so each reply still produces
                    // exactly one onResult.
                    if (iCode != 0) {
                        responder.onResult(iCode, jsonHeader.toString(), response);
                        return;
                    }
                }
            } else {
                LogUtil.logWarn("KitAIDLCallback", "response json is invalid, don't have header. ");
            }
        } catch (JSONException JSONExp) {
            LogUtil.logWarn("KitAIDLCallback", "build json Object error.");
        }
        responder.onResult(iCode, jsonHeader.toString(), response);
    }
}
