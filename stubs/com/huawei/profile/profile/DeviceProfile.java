// Stand-in for the DeviceProfile SDK (com.huawei.profile, obfuscated names), not available here.
// One device's profile: id, type code, domain and fields.
package com.huawei.profile.profile;

import java.util.HashMap;
import java.util.Map;

public class DeviceProfile {
    private String id;
    private String type;
    private String domain;
    private Map<String, Object> fields = new HashMap<>();

    // device id
    public void a(String id) {
        this.id = id;
    }

    public String d() {
        return id;
    }

    // type code
    public void b(String type) {
        this.type = type;
    }

    public String a() {
        return type;
    }

    // domain
    public void c(String domain) {
        this.domain = domain;
    }

    public String b() {
        return domain;
    }

    // fields
    public void b(Map<String, Object> fields) {
        this.fields = new HashMap<>(fields);
    }

    public Map<String, Object> c() {
        return fields;
    }

    // one field
    public void a(String key, Object value) {
        fields.put(key, value);
    }
}
