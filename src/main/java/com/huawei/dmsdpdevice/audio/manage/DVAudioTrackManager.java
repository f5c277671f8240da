/*
 * Keeps a per-session cache of DVAudioTrack objects and returns a usable track for each playback
 * request. A cached track is reused while it is still active. createAudioTrack picks its path from
 * AudioFocusManager's business id. For id 1, it first tries a customized track resolved through
 * VirtualAudioProxy, cached by AudioAttributes or by stream type, and falls back to a stream-type
 * track. For any other id, it goes straight to the stream-type track and pre-heats it. The
 * per-session profiles from writeProfileData and the default tracks from createDefaultTracks are
 * passed into every track creation. The two close methods stop and release tracks and drop their
 * cache entries.
 */
package com.huawei.dmsdpdevice.audio.manage;

import android.media.AudioAttributes;
import android.media.AudioTrack;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * DVAudioTrackManager is a class that manage all DVAudioTracks.
 *
 *  public interface for get DefaultAudioTracks and CustomizedTracks.
 */
public class DVAudioTrackManager {
    private static final String LOG_TAG = "DVAudioTrackManager";
    private static final int DEFAULT_FOCUSGAIN = 0;
    /**
     * Compared with the "serviceType" entry in preHeatingAudioTracks: 3 maps to stream type 3, and
     * 10 maps to stream type 0.
     */
    private static final int NATIVE_SERVICETYPE_SPEAKER = 3;
    private static final int NATIVE_SERVICETYPE_MODEMSPEAKER = 10;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile DVAudioTrackManager instance;
    /**
     * Lock shared with VirtualAudioProxy; preHeatingAudioTracks holds its read side while it looks
     * up or creates a speaker track.
     */
    private static ReentrantReadWriteLock speakerLock = VirtualAudioProxy.getSpeakerLock();
    /**
     * Keyed by stream type 2 to 5 and filled by createDefaultTracks; this map is passed to
     * DVAudioTrack.createAudioTrack whenever a stream-type track is built.
     */
    private Map<Integer, DVAudioTrack> defaultTracks;
    /**
     * Outer key is the session id. The inner key is either an Integer stream type or an
     * AudioAttributes object, hence Object. Default and customized stream-type tracks with the
     * same number share one slot.
     */
    private Map<Integer, Map<Object, DVAudioTrack>> session2Track;
    /**
     * Profile per session, possibly absent; each track factory gets
     * session2Profile.get(sessionId), so it may receive null.
     */
    private Map<Integer, Map<String, Integer>> session2Profile;

    private DVAudioTrackManager() {
        defaultTracks = new ConcurrentHashMap<>(3);
        session2Track = new ConcurrentHashMap<>(3);
        session2Profile = new ConcurrentHashMap<>(3);
    }

    /**
     * Singleton.
     *
     * @return 返回 DVAudioTrackManager.
     */
    public static DVAudioTrackManager getInstance() {
        if (instance == null) {
            synchronized (DVAudioTrackManager.class) {
                if (instance == null) {
                    instance = new DVAudioTrackManager();
                }
            }
        }
        return instance;
    }

    /**
     * getAudioTracks:get session2Track
     *
     * @return return the Object of Map<Integer, Map<Object, DVAudioTrack>>
     */
    public Map<Integer, Map<Object, DVAudioTrack>> getAudioTracks() {
        // Returns the live cache map itself, so changes made through it change the manager's
        // state.
        return session2Track;
    }

    /**
     * getAudioTrackBySessionId:get the DVAudioTracks of a session
     *
     * @param sessionId : sessionId
     * @return the DVAudioTracks of the session
     */
    public Map<Object, DVAudioTrack> getAudioTrackBySessionId(int sessionId) {
        // Null when the session has had no track requested or has been closed.
        return session2Track.get(sessionId);
    }

    /**
     * writeProfileData:write profile Data to cache.
     *
     * @param sessionId   : sessionId
     * @param profileDate : profileDate
     */
    public void writeProfileData(int sessionId, Map<String, Integer> profileDate) {
        // Replaces any earlier profile for the session; it is read only when a new track is
        // created, so tracks already cached are not rebuilt.
        session2Profile.put(sessionId, profileDate);
    }

    /**
     * createAudioTrack: Get DVAudioTrack by sessionId and streamType
     *
     * @param vspServiceType : vspserviceType
     * @param sessionId : sessionId
     * @param streamType : streamType
     * @param vspUsage : usageType
     * @return DVAudioTrack.
     */
    public DVAudioTrack createAudioTrack(
            String vspServiceType, int sessionId, int streamType, int vspUsage) {
        DVAudioTrack audioTrack = null;
        // Creates the session's inner map on first use so both creation paths below can cache into
        // it.
        Map<Object, DVAudioTrack> track = session2Track.get(sessionId);
        if (track == null) {
            track = new HashMap<>(3);
            session2Track.put(sessionId, track);
        }
        // Business id 1 takes the customized path, which uses vspUsage. Every other id ignores
        // vspUsage, and only that path pre-heats the returned track.
        if (AudioFocusManager.getInstance().getBusinessId() == 1) {
            audioTrack = createAudiotrackForCar(vspServiceType, streamType, vspUsage, sessionId, track);
        } else {
            audioTrack = createDefaultAudioTrack(vspServiceType, sessionId, streamType, track);
            if (audioTrack != null) {
                audioTrack.preHeating();
            }
        }
        return audioTrack;
    }

    /**
     * preHeatingAudioTracks:create and preHeating AudioTracks of different streamtype
     *
     * @param vspServiceType : vspserviceType
     * @param sessionId      : sessionId
     * @param parmMap        : parameter
     */
    public void preHeatingAudioTracks(String vspServiceType,
                                      int sessionId,
                                      Map<String, Integer> parmMap) {
        Integer serviceType = parmMap.get("serviceType");
        if (serviceType == null) {
            // A missing serviceType becomes -1, which matches neither speaker type, so the method
            // only logs.
            serviceType = -1;
        }
        DmsdpLog.logInfo(LOG_TAG, "preHeatingAudioTracks serviceType=" + serviceType);
        // Unboxes serviceType for the comparison; only 3 or 10 enter the locked section.
        if (serviceType == NATIVE_SERVICETYPE_SPEAKER
                || serviceType == NATIVE_SERVICETYPE_MODEMSPEAKER) {
            // read lock for create or use audiotrack
            speakerLock.readLock().lock();
            Map<Object, DVAudioTrack> audioTrack = session2Track.get(sessionId);
            if (audioTrack == null) {
                audioTrack = new HashMap<>(3);
                session2Track.put(sessionId, audioTrack);
            }
            int streamType = 3;
            if (serviceType == NATIVE_SERVICETYPE_MODEMSPEAKER) {
                streamType = 0;
            }
            // With business id 1, this method only ensures the session map exists and creates no
            // track.
            if (AudioFocusManager.getInstance().getBusinessId() != 1) {
                DVAudioTrack curAudioTrack = audioTrack.get(streamType);
                if (curAudioTrack == null) {
                    curAudioTrack = DVAudioTrack
                            .createAudioTrack(vspServiceType, streamType, parmMap, defaultTracks);
                    if (curAudioTrack == null) {
                        // The lock is not held in try/finally, so this early return must release
                        // the read lock itself.
                        speakerLock.readLock().unlock();
                        return;
                    }
                    audioTrack.put(streamType, curAudioTrack);
                }
                curAudioTrack.preHeating();
            }
            speakerLock.readLock().unlock();
        }
    }

    /**
     * closeAudioTrack: close DVAudioTrack
     *
     * @param sessionId : sessionId
     */
    public void closeAudioTrack(int sessionId) {
        Map<Object, DVAudioTrack> audioTracks = session2Track.get(sessionId);
        if (audioTracks != null) {
            for (DVAudioTrack audioTrack : audioTracks.values()) {
                if (audioTrack != null) {
                    // Only initialized tracks are stopped and released. The session entry and its
                    // profile are removed whether or not any tracks existed.
                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        audioTrack.stop();
                        audioTrack.release();
                    }
                }
            }
        }
        session2Track.remove(sessionId);
        session2Profile.remove(sessionId);
    }

    /**
     * createDefaultTracks: create all default AudioTracks
     */
    public void createDefaultTracks() {
        DmsdpLog.logInfo(LOG_TAG, "createDefaultTracks start");
        // 48 kHz, stereo output, 16-bit PCM
        int bufferSize = AudioTrack.getMinBufferSize(48000, 12, 2);
        // All four default stream types share the same minimum buffer size. A failed creation is
        // skipped, so the map may hold fewer than four tracks.
        DVAudioTrack mAudioTrack = DVAudioTrack.createDefaultAudioTrack(2, bufferSize);
        if (mAudioTrack != null) {
            defaultTracks.put(2, mAudioTrack);
        }
        mAudioTrack = DVAudioTrack.createDefaultAudioTrack(3, bufferSize);
        if (mAudioTrack != null) {
            defaultTracks.put(3, mAudioTrack);
        }
        mAudioTrack = DVAudioTrack.createDefaultAudioTrack(4, bufferSize);
        if (mAudioTrack != null) {
            defaultTracks.put(4, mAudioTrack);
        }
        mAudioTrack = DVAudioTrack.createDefaultAudioTrack(5, bufferSize);
        if (mAudioTrack != null) {
            defaultTracks.put(5, mAudioTrack);
        }
        DmsdpLog.logInfo(LOG_TAG, "createDefaultTracks end");
    }

    /**
     * closeDefaultTracks: close all default AudioTracks
     */
    public void closeDefaultTracks() {
        DmsdpLog.logInfo(LOG_TAG, "closeDefaultTracks start");
        Collection<DVAudioTrack> audioTracks = defaultTracks.values();
        DmsdpLog.logInfo(LOG_TAG, "closeDefaultTracks size" + audioTracks.size());
        for (DVAudioTrack audioTrack : audioTracks) {
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.stop();
                    audioTrack.release();
                }
            }
        }
        // Cleared after release so later creations are not handed released tracks.
        defaultTracks.clear();
        DmsdpLog.logInfo(LOG_TAG, "closeDefaultTracks end");
    }

    private DVAudioTrack createDefaultAudioTrack(
            String vspServiceType, int sessionId, int streamType, Map<Object, DVAudioTrack> track) {
        // A cached track is reused, but if it turns out inactive it is evicted and null is
        // returned instead of being rebuilt. The next call then creates a fresh one.
        DVAudioTrack audioTrack = track.get(streamType);
        if (audioTrack == null) {
            audioTrack = DVAudioTrack.createAudioTrack(
                    vspServiceType, streamType, session2Profile.get(sessionId), defaultTracks);
            if (audioTrack == null) {
                return audioTrack;
            }
            track.put(streamType, audioTrack);
        }
        // Also applies to a track just created above, so a new inactive track is dropped from the
        // cache at once.
        if (isAudioTrackInactive(audioTrack)) {
            DmsdpLog.logError(LOG_TAG, "mAudioTrack has stopped");
            track.remove(streamType);
            audioTrack = null;
        }
        return audioTrack;
    }

    private DVAudioTrack createAudiotrackForCar(String vspServiceType,
                                                int streamType,
                                                int vspUsage,
                                                int sessionId,
                                                Map<Object, DVAudioTrack> track) {
        DVAudioTrack audioTrack = null;
        int curVspUsage = vspUsage;
        // "modemSpeaker" forces usage mask 2, and stream type 12 then overrides any value with
        // mask 2048. For example, modemSpeaker with stream type 12 yields 2048.
        if (vspServiceType.equals("modemSpeaker")) {
            curVspUsage = 2;
        }
        if (streamType == 12) {
            curVspUsage = 2048;
        }
        // A null customized result falls back to the stream-type track, which is not pre-heated on
        // this path.
        audioTrack = getCustomizedAudioTrack(curVspUsage, sessionId, track);
        if (audioTrack == null) {
            audioTrack = createDefaultAudioTrack(vspServiceType, sessionId, streamType, track);
        }
        return audioTrack;
    }

    private DVAudioTrack getCustomizedAudioTrack(
            int vspUsages, int sessionId, Map<Object, DVAudioTrack> track) {
        // Expands the bit mask into 1-based bit positions; see getMixedUsages.
        int[] usages = getMixedUsages(vspUsages);
        DVAudioTrack audioTrack = null;
        CustomizedAudioAttributes customizedAudioAttributes = VirtualAudioProxy.getInstance()
                .getCustomizedAudioAttributes(usages, null, 0, null);
        if (customizedAudioAttributes != null) {
            DmsdpLog.logDebug(LOG_TAG, "CustomizedAudioAttributes:"
                    + customizedAudioAttributes.toString());
            AudioAttributes attributes = customizedAudioAttributes.getAudioAttributes();
            // Attributes, when present, take precedence; otherwise the stream type reported by the
            // customized attributes becomes the cache key.
            if (attributes != null) {
                audioTrack = getAudioTrackByAttributes(attributes, sessionId, track);
            } else {
                audioTrack = getAudioTrackByStreamType(
                        customizedAudioAttributes.getStreamType(), sessionId, track);
            }
        }
        return audioTrack;
    }

    /**
     * Cached by the AudioAttributes object; a cached track that has become inactive is replaced by
     * a new one, and an inactive new one is not cached.
     */
    private DVAudioTrack getAudioTrackByAttributes(
            AudioAttributes attributes, int sessionId, Map<Object, DVAudioTrack> track) {
        DVAudioTrack audioTrack = track.get(attributes);
        if (audioTrack == null || isAudioTrackInactive(audioTrack)) {
            audioTrack = DVAudioTrack.createCustomizedAudiotrackForAudioAttributes(
                    attributes, session2Profile.get(sessionId));
            // When the factory returns null, a stale inactive entry under this key is left in the
            // map.
            if (audioTrack == null) {
                return audioTrack;
            }
            if (isAudioTrackInactive(audioTrack)) {
                DmsdpLog.logError(LOG_TAG, "mAudioTrack has stopped");
                track.remove(attributes);
                return null;
            }
            track.put(attributes, audioTrack);
        }
        return audioTrack;
    }

    /**
     * Same replace-if-inactive caching as getAudioTrackByAttributes, but keyed by the Integer
     * stream type, so the slot is shared with tracks from createDefaultAudioTrack.
     */
    private DVAudioTrack getAudioTrackByStreamType(
            int streamType, int sessionId, Map<Object, DVAudioTrack> track) {
        DVAudioTrack audioTrack = track.get(streamType);
        if (audioTrack == null || isAudioTrackInactive(audioTrack)) {
            audioTrack = DVAudioTrack.createCustomizedAudioTrackForStreamType(
                    streamType, session2Profile.get(sessionId));
            if (audioTrack == null) {
                return audioTrack;
            }
            if (isAudioTrackInactive(audioTrack)) {
                DmsdpLog.logError(LOG_TAG, "mAudioTrack has stopped");
                track.remove(streamType);
                return null;
            }
            track.put(streamType, audioTrack);
        }
        return audioTrack;
    }

    /**
     * Inactive means not initialized or play state stopped; a paused track still counts as active
     * and is reused.
     */
    private boolean isAudioTrackInactive(DVAudioTrack audioTrack) {
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED
                || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            return true;
        }
        return false;
    }

    /**
     * A zero mask yields {0}. Otherwise each set bit becomes its 1-based position and each clear
     * bit becomes 0, ordered from high to low. For example, 6 is "110", giving {3, 2, 0}, and 2048
     * gives 12 followed by eleven zeros.
     */
    private int[] getMixedUsages(int usageMasks) {
        if (usageMasks == 0) {
            return new int[1];
        }
        String binaryString = Integer.toBinaryString(usageMasks);
        int length = binaryString.length();
        int[] value = new int[length];
        for (int i = 0; i < length; i++) {
            try {
                if (Integer.parseInt(String.valueOf(binaryString.charAt(i))) == 1) {
                    value[i] = length - i;
                }
            } catch (NumberFormatException e) {
                DmsdpLog.logError(LOG_TAG, "get mixed usages, usageMasks is not integer.");
            }
        }
        return value;
    }
}
