/*
 * Keeps a process-wide map from pid to ServiceRegistration and builds a CallerInfo on lookup.
 * Callers receive null for an unregistered pid. reportForData, for example, then returns without
 * reporting anything.
 */
package com.huawei.dmsdp.events;

import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.security.hms.CallerInfo;
import com.huawei.dmsdp.util.security.hms.ServiceRegistration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 利用并发安全的Map来存储service信息
 * 包含服务的包名、业务名称、业务ID和业务版本
 */
public final class ServiceRegistry {
    /**
     * A ConcurrentHashMap, so threads can read and write it without an outside lock. Null keys and
     * values are rejected.
     */
    public Map<Integer, ServiceRegistration> serviceRegistrations;

    private ServiceRegistry() {
        this.serviceRegistrations = new ConcurrentHashMap<>();
    }

    public final CallerInfo getCallerInfo(int pid) {
        ServiceRegistration packageInfo = serviceRegistrations.get(pid);
        if (packageInfo == null) {
            return null;
        }
        return new CallerInfo(packageInfo, DmsdpUtils.getContext());
    }

    /**
     * Singleton
     */
    public static final class ServiceRegistryHolder {
        private static final ServiceRegistry INSTANCE = new ServiceRegistry();

        public static ServiceRegistry getInstance() {
            return INSTANCE;
        }
    }
}
