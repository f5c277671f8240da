// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
// Keeps groups (id, name, type) and their members in memory; group operations finish at once
// and are reported to the callback.
package com.huawei.security.deviceauth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HwDeviceGroupManager {
    private static final String GROUP_ID = "groupId";

    private static final String GROUP_NAME = "groupName";

    private static final String ADD_ID = "addId";

    private static HwDeviceGroupManager instance;

    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

    private final Map<String, String> groupNames = new ConcurrentHashMap<>();

    private final Map<String, Integer> groupTypes = new ConcurrentHashMap<>();

    private HichainGroupCallback callback;

    public interface HichainGroupCallback {
        void onFinish(long requestId, GroupOperation operationCode, String resultInfo);

        void onError(long requestId, GroupOperation operationCode, int errorCode, String errorReturn);

        String onRequest(long requestId, GroupOperation operationCode, String requestParams);
    }

    private HwDeviceGroupManager() {
    }

    public static synchronized HwDeviceGroupManager getInstance(Context context, String appId,
        HichainGroupCallback callback) {
        if (instance == null) {
            instance = new HwDeviceGroupManager();
        }
        instance.callback = callback;
        return instance;
    }

    public int createGroup(String appId, String groupName, int groupType, String groupInfo) {
        String groupId = UUID.randomUUID().toString();
        groups.put(groupId, ConcurrentHashMap.newKeySet());
        groupNames.put(groupId, groupName);
        groupTypes.put(groupId, groupType);
        if (callback != null) {
            callback.onFinish(0, GroupOperation.CREATE, describe(groupId));
        }
        return 0;
    }

    public int addMemberToGroup(String appId, long requestId, String addParams, String connectParams,
        int groupType) {
        try {
            JSONObject params = new JSONObject(addParams);
            Set<String> members = groups.get(params.optString(GROUP_ID));
            if (members == null) {
                if (callback != null) {
                    callback.onError(requestId, GroupOperation.INVITE, -1, "no such group");
                }
                return -1;
            }
            members.add(params.optString(ADD_ID));
        } catch (JSONException e) {
            return -1;
        }
        if (callback != null) {
            callback.onFinish(requestId, GroupOperation.INVITE, addParams);
        }
        return 0;
    }

    public List<String> listJoinedGroups(int groupType) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : groupTypes.entrySet()) {
            if (entry.getValue() == groupType) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public boolean isDeviceInGroup(String groupId, String deviceId) {
        Set<String> members = groups.get(groupId);
        return members != null && members.contains(deviceId);
    }

    public int deleteMemberFromGroup(String appId, long requestId, String deleteParams, String extra) {
        for (Set<String> members : groups.values()) {
            members.removeIf(deleteParams::contains);
        }
        if (callback != null) {
            callback.onFinish(requestId, GroupOperation.DELETE, deleteParams);
        }
        return 0;
    }

    /**
     * Infos ({"groupId", "groupName"} JSON) of the groups whose name the query asks for.
     */
    public List<String> getGroupInfo(String queryParams) {
        List<String> result = new ArrayList<>();
        String name;
        try {
            name = new JSONObject(queryParams).optString(GROUP_NAME);
        } catch (JSONException e) {
            return result;
        }
        for (Map.Entry<String, String> entry : groupNames.entrySet()) {
            if (entry.getValue().equals(name)) {
                result.add(describe(entry.getKey()));
            }
        }
        return result;
    }

    private String describe(String groupId) {
        JSONObject info = new JSONObject();
        try {
            info.put(GROUP_ID, groupId);
            info.put(GROUP_NAME, groupNames.get(groupId));
        } catch (JSONException e) {
            return "{}";
        }
        return info.toString();
    }
}
