/*
 * Holds a list of audio profiles and a string-to-string map of extra info, as a plain bean with
 * getters and setters.
 */
package com.huawei.dmsdpsdk.devicevirtualization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mic or speaker capabilities an app passes as JSON in device properties 2022 and 2023.
 */
public class AudioCapabilities {
    /**
     * Both fields start empty, so the getters return empty collections rather than null until a
     * setter replaces them.
     */
    private List<AudioProfile> profiles = new ArrayList<>();
    private Map<String, String> extendInfo = new HashMap<>();

    public List<AudioProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<AudioProfile> profiles) {
        this.profiles = profiles;
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(Map<String, String> extendInfo) {
        this.extendInfo = extendInfo;
    }
}
