package com.huawei.dmsdp.util.security.hms;

/**
 * One caller's registration with the service: its package, app id, the version or class it
 * announced and the name of the service it uses. Reported by ServiceNotifier.
 */
public final class ServiceRegistration {
    public String packageName;
    public String appId;
    public String version;
    public String serviceName;

    public ServiceRegistration(String packageName, String appId, String version, String serviceName) {
        this.packageName = packageName;
        this.appId = appId;
        this.version = version;
        this.serviceName = serviceName;
    }
}
