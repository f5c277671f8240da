// Stand-in for the vendor security framework's com.huawei.security.dpermission
// DistributedPermissionManager (accounting of a permission used on behalf of a remote app), which
// the camera library reaches by reflection. Keeps, per permission and calling app, how many uses
// are running.
package com.huawei.security.dpermission;

import java.util.HashMap;
import java.util.Map;

public class DistributedPermissionManager {
    private static final DistributedPermissionManager INSTANCE = new DistributedPermissionManager();

    private final Map<String, Integer> usesInProgress = new HashMap<>();

    public static DistributedPermissionManager getDefault() {
        return INSTANCE;
    }

    public synchronized int startUsingPermission(String permName, String appIdInfo) {
        usesInProgress.merge(permName + "|" + appIdInfo, 1, Integer::sum);
        return 0;
    }

    public synchronized int stopUsingPermission(String permName, String appIdInfo) {
        String key = permName + "|" + appIdInfo;
        Integer uses = usesInProgress.get(key);
        if (uses == null) {
            return -1;
        }
        if (uses > 1) {
            usesInProgress.put(key, uses - 1);
        } else {
            usesInProgress.remove(key);
        }
        return 0;
    }
}
