/*
 * Holds an input source code and a profile that maps string keys to integers. The constructor and
 * setProfile store the given map as is, null included, in place of the ConcurrentHashMap
 * initializer.
 */
package com.huawei.dmsdpdevice.audio.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RecordPara
 */
public class RecordPara {
    private int inputSource;

    private Map<String, Integer> profile = new ConcurrentHashMap<>(3);

    public RecordPara(int inputSource, Map<String, Integer> profile) {
        this.inputSource = inputSource;
        // The field holds the caller's map, so its type and thread safety come from the caller.
        this.profile = profile;
    }

    public int getInputSource() {
        return this.inputSource;
    }

    public void setInputSource(int inputSource) {
        this.inputSource = inputSource;
    }

    public Map<String, Integer> getProfile() {
        return this.profile;
    }

    public void setProfile(Map<String, Integer> profile) {
        this.profile = profile;
    }
}
