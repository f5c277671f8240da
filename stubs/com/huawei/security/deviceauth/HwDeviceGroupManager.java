// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
// Keeps groups (id, name, type) and their members in memory for the whole process, and one
// manager per caller's callback (the source and the sink share the process). Adding a member with
// a PIN asks the peer that is pairing (the other caller whose app answers the request with its
// PIN) and compares; a match joins the member and finishes both sides, a mismatch fails both.
// Other group operations finish at once and are reported to the caller's callback.
package com.huawei.security.deviceauth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HwDeviceGroupManager {
    private static final String GROUP_ID = "groupId";

    private static final String GROUP_NAME = "groupName";

    private static final String GROUP_TYPE = "groupType";

    private static final String ADD_ID = "addId";

    private static final String PIN_CODE = "pinCode";

    // a result the callers take for a wrong PIN
    private static final int PIN_MISMATCH = -268435443;

    private static final Map<HichainGroupCallback, HwDeviceGroupManager> CALLERS = new LinkedHashMap<>();

    private static final Map<String, Set<String>> GROUPS = new ConcurrentHashMap<>();

    private static final Map<String, String> GROUP_NAMES = new ConcurrentHashMap<>();

    private static final Map<String, Integer> GROUP_TYPES = new ConcurrentHashMap<>();

    private final HichainGroupCallback callback;

    public interface HichainGroupCallback {
        void onFinish(long requestId, GroupOperation operationCode, String resultInfo);

        void onError(long requestId, GroupOperation operationCode, int errorCode, String errorReturn);

        String onRequest(long requestId, GroupOperation operationCode, String requestParams);
    }

    private HwDeviceGroupManager(HichainGroupCallback callback) {
        this.callback = callback;
    }

    public static synchronized HwDeviceGroupManager getInstance(Context context, String appId,
        HichainGroupCallback callback) {
        return CALLERS.computeIfAbsent(callback, HwDeviceGroupManager::new);
    }

    public int createGroup(String appId, String groupName, int groupType, String groupInfo) {
        String groupId = UUID.randomUUID().toString();
        GROUPS.put(groupId, ConcurrentHashMap.newKeySet());
        GROUP_NAMES.put(groupId, groupName);
        GROUP_TYPES.put(groupId, groupType);
        if (callback != null) {
            callback.onFinish(0, GroupOperation.CREATE, describe(groupId));
        }
        return 0;
    }

    public int addMemberToGroup(String appId, long requestId, String addParams, String connectParams,
        int groupType) {
        JSONObject params;
        try {
            params = new JSONObject(addParams);
        } catch (JSONException e) {
            return -1;
        }
        Set<String> members = GROUPS.get(params.optString(GROUP_ID));
        if (members == null) {
            report(callback, requestId, -1, "no such group");
            return -1;
        }
        HichainGroupCallback peer = null;
        String peerPin = null;
        for (HichainGroupCallback other : otherCallers()) {
            peerPin = pinOf(other.onRequest(requestId, GroupOperation.INVITE, addParams));
            if (peerPin != null) {
                peer = other;
                break;
            }
        }
        if (peer == null) {
            report(callback, requestId, -1, "no peer is pairing");
            return -1;
        }
        if (!peerPin.equals(params.optString(PIN_CODE))) {
            report(callback, requestId, PIN_MISMATCH, "pin mismatch");
            report(peer, requestId, PIN_MISMATCH, "pin mismatch");
            return 0;
        }
        members.add(params.optString(ADD_ID));
        report(callback, requestId, 0, addParams);
        report(peer, requestId, 0, addParams);
        return 0;
    }

    private List<HichainGroupCallback> otherCallers() {
        synchronized (HwDeviceGroupManager.class) {
            List<HichainGroupCallback> others = new ArrayList<>(CALLERS.keySet());
            others.remove(callback);
            return others;
        }
    }

    // the PIN in a peer's answer to the invite, or null when it shows none
    private static String pinOf(String answer) {
        try {
            return answer == null ? null : new JSONObject(answer).optString(PIN_CODE, null);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void report(HichainGroupCallback to, long requestId, int result, String info) {
        if (to == null) {
            return;
        }
        if (result == 0) {
            to.onFinish(requestId, GroupOperation.INVITE, info);
        } else {
            to.onError(requestId, GroupOperation.INVITE, result, info);
        }
    }

    public List<String> listJoinedGroups(int groupType) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : GROUP_TYPES.entrySet()) {
            if (entry.getValue() == groupType) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public boolean isDeviceInGroup(String groupId, String deviceId) {
        Set<String> members = GROUPS.get(groupId);
        return members != null && members.contains(deviceId);
    }

    public int deleteMemberFromGroup(String appId, long requestId, String deleteParams, String extra) {
        for (Set<String> members : GROUPS.values()) {
            members.removeIf(deleteParams::contains);
        }
        if (callback != null) {
            callback.onFinish(requestId, GroupOperation.DELETE, deleteParams);
        }
        return 0;
    }

    /**
     * Infos ({"groupId", "groupName", "groupType"} JSON) of the groups whose name the query asks for.
     */
    public List<String> getGroupInfo(String queryParams) {
        List<String> result = new ArrayList<>();
        String name;
        try {
            name = new JSONObject(queryParams).optString(GROUP_NAME);
        } catch (JSONException e) {
            return result;
        }
        for (Map.Entry<String, String> entry : GROUP_NAMES.entrySet()) {
            if (entry.getValue().equals(name)) {
                result.add(describe(entry.getKey()));
            }
        }
        return result;
    }

    /**
     * Infos of the groups that are the given id or hold it as a member.
     */
    static List<String> relatedGroups(String id) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : GROUPS.entrySet()) {
            if (entry.getKey().equals(id) || entry.getValue().contains(id)) {
                result.add(describe(entry.getKey()));
            }
        }
        return result;
    }

    private static String describe(String groupId) {
        JSONObject info = new JSONObject();
        try {
            info.put(GROUP_ID, groupId);
            info.put(GROUP_NAME, GROUP_NAMES.get(groupId));
            info.put(GROUP_TYPE, GROUP_TYPES.get(groupId));
        } catch (JSONException e) {
            return "{}";
        }
        return info.toString();
    }
}
