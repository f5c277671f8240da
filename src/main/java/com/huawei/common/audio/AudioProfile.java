/*
 * Holds an audio capability description: integer codec identifiers, a list of Profiles entries, a
 * string-keyed map of extra settings, a sound-effect flag and the current VolumeProfile. Every
 * field starts as an empty container or default value rather than null. Setters store the passed
 * reference as-is, including null, and getters return the live list or map, so later changes by a
 * caller show up here.
 */
package com.huawei.common.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioProfile {
    //是否支持音效
    private static final int SUPPORT_SOUND_EFFECT = 1;

    /**
     * 0 marks no sound-effect support and 1 marks support; soundEffect starts at 0.
     */
    private static final int NOT_SUPPORT_SOUND_EFFECT = 0;

    private VolumeProfile currentVolume = new VolumeProfile();

    private List<Integer> codecs = new ArrayList<Integer>();

    private List<Profiles> profiles = new ArrayList<Profiles>();

    private Map<String, String> extendInfo = new HashMap<String, String>();

    private int soundEffect = NOT_SUPPORT_SOUND_EFFECT;

    /**
     * 获取codecs
     *
     * @return List
     */
    public List<Integer> getCodecs() {
        return codecs;
    }

    /**
     * 设置codecs
     *
     * @param codecs codecs
     */
    public void setCodecs(List<Integer> codecs) {
        this.codecs = codecs;
    }

    /**
     * 获取音频分层的详细信息
     *
     * @return List<Profiles>
     */
    public List<Profiles> getProfiles() {
        return profiles;
    }

    /**
     * 设置音频分层的详细信息
     *
     * @param profiles 音频profile
     */
    public void setProfiles(List<Profiles> profiles) {
        this.profiles = profiles;
    }

    public int getSoundEffect() {
        return soundEffect;
    }

    /**
     * No range check is made, so any int is stored, not only the two constants.
     */
    public void setSoundEffect(int soundEffect) {
        this.soundEffect = soundEffect;
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(Map<String, String> extendInfo) {
        this.extendInfo = extendInfo;
    }

    public VolumeProfile getCurrentVolume() {
        return currentVolume;
    }

    public void setCurrentVolume(VolumeProfile currentVolume) {
        this.currentVolume = currentVolume;
    }
}
