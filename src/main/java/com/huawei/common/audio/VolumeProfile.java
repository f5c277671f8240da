package com.huawei.common.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * absoluteVolume and volumeTypeValues are public and written directly. volumeTypeValues maps
 * stream type to volume and, being a ConcurrentHashMap, rejects null keys and values.
 */
public final class VolumeProfile {
    /**
     * used to distinguish absolute volume.<br/>
     * true => absoluteVolume,false=>relatively volume
     */
    public boolean absoluteVolume;

    /**
     * minimum of volume
     */
    private int minVolume;

    /**
     * max of volume
     */
    private int maxVolume;

    /**
     * stores the streamtype and volume for streamtype.
     */
    public Map<Integer, Integer> volumeTypeValues = new ConcurrentHashMap<Integer, Integer>();

    /**
     * to string in logcat
     *
     * @return description of the profile
     */
    @Override
    public final String toString() {
        // Example output:
        // "[VolumeProfile]:absoluteVolume=false,minVolume=0,maxVolume=0,volumeTypeValue={3=50}".
        StringBuffer strBuffer = new StringBuffer("[VolumeProfile]:");
        strBuffer.append("absoluteVolume=").append(absoluteVolume).append(",minVolume=")
                .append(minVolume).append(",maxVolume=").append(maxVolume).append(",volumeTypeValue=")
                .append(volumeTypeValues);
        return strBuffer.toString();
    }
}
