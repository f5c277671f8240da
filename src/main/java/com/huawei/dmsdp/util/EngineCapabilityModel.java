package com.huawei.dmsdp.util;

import java.util.List;

/**
 * One engine capability (for example camera or audio) with its sub-capabilities, serialized to
 * JSON by getEngineCapability through its getters.
 */
public class EngineCapabilityModel {
    private String capability;

    private List<String> subCapability;

    public String getCapability() {
        return capability;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public List<String> getSubCapability() {
        return subCapability;
    }

    public void setSubCapability(List<String> subCapability) {
        this.subCapability = subCapability;
    }
}
