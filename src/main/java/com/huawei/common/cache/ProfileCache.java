/*
 * One shared instance, built when SingletonHolder is first touched; the public concurrent map
 * allows access from many threads but rejects null keys or values.
 */
package com.huawei.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profiles cached per device id.
 */
public final class ProfileCache {
    /**
     * Keyed by deviceId.
     */
    public final Map<String, Object> cachedProfiles = new ConcurrentHashMap<>(1);

    private ProfileCache() {
    }

    public static final class SingletonHolder {
        private static final ProfileCache INSTANCE = new ProfileCache();

        public static ProfileCache getInstance() {
            return INSTANCE;
        }
    }
}
