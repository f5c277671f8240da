// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
// Keeps groups and their members in memory.
package com.huawei.security.deviceauth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HwDeviceGroupManager {
    private static HwDeviceGroupManager instance;

    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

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

    public List<String> getGroupInfo(String queryParams) {
        List<String> result = new ArrayList<>();
        for (String groupId : groups.keySet()) {
            if (queryParams.contains(groupId)) {
                result.add(groupId);
            }
        }
        return result;
    }
}
