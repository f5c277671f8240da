/*
 * Maps a reply's header.api_name to a new, unfilled KitResponse subclass that KitAidlCallback then
 * fills. getRespEntity parses the JSON and pulls out the name. createRespEntityByKitName turns the
 * name into a case number, then the number into an instance. Each call returns a new object, and
 * an unknown name, an empty name or bad JSON yields null.
 */
package com.huawei.hmskit.kit.message;

import android.text.TextUtils;

import com.huawei.hmskit.kit.api.KitCheckAuthSignatureResponse;
import com.huawei.hmskit.kit.api.KitConnectResponse;
import com.huawei.hmskit.kit.api.KitEmptyResponse;
import com.huawei.hmskit.kit.api.KitGetPermissionListResponse;
import com.huawei.hmskit.kit.api.KitGetVersionTableResponse;
import com.huawei.hmskit.kit.api.KitResponse;
import com.huawei.hmskit.kitsupport.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息映射中心
 *
 */
public final class MessageCenter {
    /**
     * Created eagerly; it holds no state, and both lookup methods are static.
     */
    private static MessageCenter instance = new MessageCenter();

    private MessageCenter() {

    }

    /**
     * 获取消息中心
     *
     * @return 返回消息中心
     */
    public static MessageCenter getInstance() {
        return instance;
    }

    /**
     * 根据Json中的api_name创建对应的响应实例
     * @param requestJson Json字符串
     * @return 返回响应，无法识别时返回null
     */
    public static KitResponse getRespEntity(final String requestJson) {
        KitResponse resp = null;
        try {
            // A malformed string, or a header that is not an object, throws JSONException; the
            // catch logs it and null is returned.
            JSONObject jsonObject = new JSONObject(requestJson);
            if (jsonObject.has("header")) {
                JSONObject headObject = jsonObject.getJSONObject("header");
                if (headObject.has("api_name")) {
                    String api = headObject.getString("api_name");
                    // An empty api_name is treated the same as a missing one.
                    if (!TextUtils.isEmpty(api)) {
                        resp = createRespEntityByKitName(api);
                    }
                }
            }
        } catch (JSONException exp) {
            LogUtil.logWarn("MessageCenter", "getRespEntity error. " + exp.getMessage());
        }
        return resp;
    }

    private static KitResponse createRespEntityByKitName(String kitNaming) {
        // Stays -1 for names not listed, which reach the default branch that logs and returns
        // null.
        int caseNum = -1;
        try {
            // The numbers only link the two switches and are never sent anywhere; for example,
            // "kit_disconnect" sets 2, which creates a KitEmptyResponse.
            switch (kitNaming) {
                case "kit_connect":
                    caseNum = 0;
                    break;
                case "kit_disconnect":
                    caseNum = 2;
                    break;
                case "kit_query_permission_list":
                    caseNum = 1;
                    break;
                case "kit_query_version_table":
                    caseNum = 4;
                    break;
                case "kit_check_authorized_signature":
                    caseNum = 3;
                    break;
                default:
                    break;
            }
            // newInstance needs an accessible no-argument constructor; each class listed here has
            // only the implicit public one.
            switch (caseNum) {
                case 0:
                    return KitConnectResponse.class.newInstance();
                case 1:
                    return KitGetPermissionListResponse.class.newInstance();
                case 2:
                    return KitEmptyResponse.class.newInstance();
                case 4:
                    return KitGetVersionTableResponse.class.newInstance();
                case 3:
                    return KitCheckAuthSignatureResponse.class.newInstance();
                default:
                    LogUtil.logWarn("MessageCenter", "other message" + kitNaming);
                    break;
            }
        } catch (InstantiationException | IllegalAccessException exp) {
            LogUtil.logWarn("MessageCenter", "getRespEntityByKitNaming Exception");
        }
        return null;
    }
}
