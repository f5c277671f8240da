/*
 * Singleton that creates audio players, keeps the delay-buffered ones per channel name and sends
 * A/V sync timestamps to PlayerClient. getSuitableAudioPlayer picks the channel, "navigation" for
 * stream type 12 in multi-stream mode and "common" otherwise. On first use of a channel it creates
 * a HiCarAudioPlayer with delay buffering and starts a WriteAudioBufferThread loop for it on
 * bufferThreadPool. Direct writes report through onAvSync, which queues avSync on threadPool;
 * buffered writes call avSync on their own loop thread. avSync may hold audio back after a gap by
 * sleeping toward the video timing read from PlayerClient, then records the audio timestamps.
 */
package com.huawei.dmsdpdevice.audio.manage.audioplayer;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.json.core.JsonObject;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;
import com.huawei.hisightsdk.PlayerClient;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioPlayerManager {
    private static final String LOG_TAG = "AudioPlayerManager";

    private static AudioPlayerManager instance;

    private static final Object GET_AUDIO_PLAYER = new Object();

    /**
     * Milliseconds: exclusive upper bound for an A/V sync sleep, and the threshold for logging a
     * slow writeAvSyncData.
     */
    private static final int DELAY_MAX = 150;

    /**
     * Milliseconds; a jump in audio timestamps larger than this, once multiplied by 1000 into
     * microseconds, counts as a pause.
     */
    private static final long AUDIO_STOP_LIMIT = 500L;

    private static final int INDEX_ACTS = 0;

    private static final int INDEX_APTS = 1;

    private static final int INDEX_CTS = 2;

    private static final int INDEX_SDP = 3;

    private static final int INDEX_SDPAVG = 4;

    private static final int INDEX_VCTS = 0;

    private static final int INDEX_VPTS = 1;

    private static final long DELAY_MIN = 0L;

    private static final int MILLI2MICRO = 1000;

    private static final int INVALID_VALUE = -1;

    /**
     * The array from readAvSyncData needs more entries than this, since index 4 is read.
     */
    private static final int TIMESTAMP_LENGTH = 4;

    /**
     * Static and keyed by channel name; holds only players whose buffer loop was started, and
     * releaseDelayAudioPlayers empties it.
     */
    private static ConcurrentHashMap<String, AudioPlayer> audioPlayerContainer = new ConcurrentHashMap<>();

    /**
     * Audio timestamp in microseconds from the last sync write; 0 means none yet, which makes
     * isAudioPaused return false. Volatile because sync pool threads and buffer loop threads both
     * write it.
     */
    private volatile long lastActs = 0L;

    /**
     * -1 means not set. This value and mMaxDelayBuffer are applied only to HiCar players created
     * later; players that already exist keep their values.
     */
    private int mDelayBuffer = INVALID_VALUE;

    private int mMaxDelayBuffer = INVALID_VALUE;

    /**
     * Buffer loops run on bufferThreadPool instead, where each keeps a thread until its player
     * stops. When the 5-slot queue of this pool is full, the oldest waiting task is dropped.
     */
    private final ThreadPoolExecutor threadPool =
            new ThreadPoolExecutor(2, 3, 1,
                    TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5),
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Unbounded cached pool, so each started buffer loop gets its own thread for as long as it
     * runs.
     */
    private final ExecutorService bufferThreadPool = Executors.newCachedThreadPool();

    private AudioPlayerManager() {

    }

    public static synchronized AudioPlayerManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayerManager();
        }
        return instance;
    }

    /**
     * createAudioPlayer
     *
     * @param type type
     * @return AudioPlayer
     */
    public AudioPlayer createAudioPlayer(int type, AudioPlayerConfig config) {
        // Type 1 gives a HiCarAudioPlayer; any other value gives a DefaultAudioPlayer.
        switch (type) {
            case 1:
                return createHiCarAudioPlayer(config);
            default:
                return createDefaultAudioPlayer(config);
        }
    }

    /**
     * createAudioPlayer
     *
     * @param type type
     * @return AudioPlayer
     */

    public AudioPlayer createAudioPlayer(int type) {
        return createAudioPlayer(type, null);
    }

    /**
     * With a null config, init is skipped, so the player has no delay buffer and the stored buffer
     * sizes below have nothing to apply to.
     */
    private HiCarAudioPlayer createHiCarAudioPlayer(AudioPlayerConfig config) {
        HiCarAudioPlayer hiCarAudioPlayer = new HiCarAudioPlayer();
        if (config != null) {
            hiCarAudioPlayer.init(config);
        }
        if (mMaxDelayBuffer != INVALID_VALUE) {
            hiCarAudioPlayer.setMaxDelayBuffer(mMaxDelayBuffer);
        }
        if (mDelayBuffer != INVALID_VALUE) {
            hiCarAudioPlayer.setAudioDelayBuffer(mDelayBuffer);
        }
        return hiCarAudioPlayer;
    }

    private DefaultAudioPlayer createDefaultAudioPlayer(AudioPlayerConfig config) {
        DefaultAudioPlayer audioPlayer = new DefaultAudioPlayer();
        if (config != null) {
            audioPlayer.init(config);
        }
        return audioPlayer;
    }

    /**
     * onAvSync
     *
     * @param currentTime    currentTime
     * @param playTimeStamp  playTimeStamp
     */
    public void onAvSync(final int streamType, final long currentTime, final long playTimeStamp) {
        // Negative timestamps are dropped here. The sync runs on threadPool, so a sleep of up to
        // 149 ms does not hold up the writing thread.
        if (currentTime < 0) {
            return;
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                avSync(streamType, currentTime, playTimeStamp);
            }
        });
    }

    /**
     * avSync
     *
     * @param currentTime    currentTime
     * @param playTimeStamp  playTimeStamp
     */
    public void avSync(int streamType, long currentTime, long playTimeStamp) {
        // Sleeps only after a pause of more than 500 ms in audio timestamps, and only for stream
        // types 0 and 3.
        if (isAudioPaused(currentTime) && isNeedSyncAudioType(streamType)) {
            long sleepTime = getAudioDelay(currentTime);
            try {
                if (sleepTime > DELAY_MIN) {
                    Thread.sleep(sleepTime);
                }
                DmsdpLog.logDebug(LOG_TAG, "avSync delay:" + sleepTime + " now:" + SystemClock.uptimeMillis());
            } catch (InterruptedException e) {
                DmsdpLog.logError(LOG_TAG, "catch InterruptedException");
            }
        }

        // A play timestamp of -1 is dropped in legacy mode before lastActs changes. Otherwise the
        // current uptime in microseconds replaces it; an uptime of 12,345 ms gives 12,345,000.
        if (playTimeStamp == -1) {
            if (UtilAgent.isLegacyModeEnabled()) {
                return;
            }
            playTimeStamp = SystemClock.uptimeMillis() * MILLI2MICRO;
        }

        lastActs = currentTime;
        // set av sync data
        long[] audioStamps = {currentTime, playTimeStamp, playTimeStamp};
        long startTime = SystemClock.uptimeMillis();
        PlayerClient.SingletonHolder.getInstance().writeAvSyncData(audioStamps);
        long timeCost;
        timeCost = SystemClock.uptimeMillis() - startTime;
        if (timeCost > DELAY_MAX) {
            DmsdpLog.logDebug(LOG_TAG, "writeAvSyncData cost:" + timeCost + ",Acts is:"
                    + currentTime + ",Apts is:" + playTimeStamp);
        }
    }

    /**
     * Both values are microseconds. With lastActs 1,000,000 and currentActs 1,600,000 the gap is
     * 600,000, which is above 500,000, so this counts as a pause.
     */
    private boolean isAudioPaused(long currentActs) {
        if (lastActs == 0) {
            return false;
        }
        return currentActs - lastActs > AUDIO_STOP_LIMIT * MILLI2MICRO;
    }

    private long getAudioDelay(long currentActs) {
        long startTime = SystemClock.uptimeMillis();
        // Runs only on a paused sync; a null result or one with fewer than five entries gives no
        // delay.
        long[] videoStamps = PlayerClient.SingletonHolder.getInstance().readAvSyncData();
        if (videoStamps == null || videoStamps.length <= TIMESTAMP_LENGTH) {
            DmsdpLog.logError(LOG_TAG, "videoStamps is null");
            return DELAY_MIN;
        }
        long readTime = SystemClock.uptimeMillis();
        long timeCost;
        timeCost = readTime - startTime;
        // The last video frame system time minus the current audio frame system time.
        long theDiff = (videoStamps[INDEX_APTS] - videoStamps[INDEX_VCTS]
                + currentActs - videoStamps[INDEX_SDP] + videoStamps[INDEX_SDPAVG])
                / MILLI2MICRO - readTime;
        DmsdpLog.logDebug(LOG_TAG, " readAvSyncData cost:" + timeCost + ",Vcts is:" + videoStamps[INDEX_VCTS]
                + ",Vpts is:" + videoStamps[INDEX_VPTS] + ",currentTime is:" + videoStamps[INDEX_CTS]
                + ",Vsdp is:" + videoStamps[INDEX_SDP] + ",SdpAvg is:"
                + videoStamps[INDEX_SDPAVG] + ",delay is:" + theDiff + " lastActs:" + lastActs);
        // theDiff adds microsecond values, divides by 1000 and subtracts readTime. A sum of
        // 5,080,000 gives 5,080, and with readTime 5,000 that leaves 80, which is returned. A
        // result of 0 or less, or 150 or more, gives no delay.
        if (theDiff > DELAY_MIN && theDiff < DELAY_MAX) {
            return theDiff;
        }
        return DELAY_MIN;
    }

    private boolean isNeedSyncAudioType(int streamType) {
        if (streamType == 0
                || streamType == 3) {
            return true;
        }
        return false;
    }

    /**
     * Resets the pause baseline, so the next avSync does not sleep.
     */
    public void refreshLastActs() {
        lastActs = 0L;
    }

    /**
     * Maps a multi-stream audio policy bitmask onto a single stream type.
     */
    public void multiAudioPolicyStreamTransfer(VirtualStreamData virtualStreamData, JsonObject remoteMsg) {
        // Multi-stream mode means head data type 1. The head type is then read as a bitmask and
        // replaced by a single stream type.
        if (isMultiStream(virtualStreamData, remoteMsg)) {
            int type = virtualStreamData.getHead().getType();
            Set<Integer> typeSet = valueFromAudioPolicy(type);
            // With one bit set, the type becomes that bit's index; type 4 (binary 100) becomes 2.
            if (typeSet.size() == 1) {
                virtualStreamData.getHead().setType(typeSet.iterator().next());
            } else {
                DmsdpLog.logDebug(LOG_TAG, " for mix audio streamType");
                int tempStreamType;
                // With several bits or none, bit 0 wins, then bit 3, bit 2 and bit 4, else 3. Type
                // 9 (binary 1001) gives {0, 3} and becomes 0; type 0 gives an empty set and
                // becomes 3.
                if ((type & 1) != 0) {
                    tempStreamType = 0;
                } else if ((type & 8) != 0) {
                    tempStreamType = 3;
                } else if ((type & 4) != 0) {
                    tempStreamType = 2;
                } else if ((type & 0x10) != 0) {
                    tempStreamType = 4;
                } else {
                    tempStreamType = 3;
                }
                virtualStreamData.getHead().setType(tempStreamType);
            }
            DmsdpLog.logDebug(LOG_TAG, "multiAudioPolicyStreamTransfer " + type + "--->"
                    + virtualStreamData.getHead().getType());
        }
    }

    private boolean isMultiStream(VirtualStreamData virtualStreamData, JsonObject remoteMsg) {
        // The multiPolicy field is only logged; the decision rests on the stream data head alone.
        if (remoteMsg != null && !TextUtils.isEmpty(remoteMsg.getString("multiPolicy"))) {
            DmsdpLog.logDebug(LOG_TAG, "receive remoteMsg multiStreamPolicy but do nothing now");
        }
        if (virtualStreamData == null || virtualStreamData.getHead() == null) {
            DmsdpLog.logError(LOG_TAG, "virtualStreamData is abnormal");
            return false;
        }
        if (virtualStreamData.getHead().getDataType() == 1) {
            DmsdpLog.logDebug(LOG_TAG, "current is in multi stream mode.");
            return true;
        } else {
            DmsdpLog.logDebug(LOG_TAG, "current is not in multi stream mode.");
            return false;
        }
    }

    /**
     * Returns the indices of the set bits, counted from the least significant bit by reversing
     * each position in the binary string. A negative value has 32 digits, so bit 31 is included.
     */
    private Set<Integer> valueFromAudioPolicy(Integer audioPolicy) {
        Set<Integer> set = new HashSet<Integer>();
        if (audioPolicy == null) {
            return set;
        }
        String policyStr = Integer.toBinaryString(audioPolicy.intValue());
        int count = policyStr.length();
        for (int j = 0; j < policyStr.length(); j++) {
            if (policyStr.charAt(j) == '1') {
                set.add(count - j - 1);
            }
        }
        return set;
    }

    /**
     * Returns the audio player for the delay channel of the stream, creating it if needed.
     *
     * @param streamType streamType
     * @param remoteMsg remoteMsg
     * @param virtualStreamData virtualStreamData
     * @return AudioPlayer
     */
    public AudioPlayer getSuitableAudioPlayer(int streamType, JsonObject remoteMsg, VirtualStreamData virtualStreamData) {
        // Outside multi-stream mode, every stream shares the "common" player.
        String delayChannelType = "common";
        AudioPlayer audioPlayer = null;
        if (isMultiStream(virtualStreamData, remoteMsg)) {
            delayChannelType = getDelayChannelByStreamType(streamType);
            DmsdpLog.logDebug(LOG_TAG, "current audioPlayerContainer size:" + audioPlayerContainer.size()
                    + ",delayChannelType:" + delayChannelType);
        }
        // Double-checked: the lookup without the lock serves existing players, and the second
        // check under GET_AUDIO_PLAYER keeps two threads from creating and starting two players
        // for one channel.
        if (audioPlayerContainer.containsKey(delayChannelType)) {
            audioPlayer = audioPlayerContainer.get(delayChannelType);
        } else {
            synchronized (GET_AUDIO_PLAYER) {
                if (audioPlayerContainer.containsKey(delayChannelType)) {
                    audioPlayer = audioPlayerContainer.get(delayChannelType);
                } else {
                    DmsdpLog.logInfo(LOG_TAG, "new audioPlayer created:" + delayChannelType);
                    AudioPlayerConfig config = new AudioPlayerConfig();
                    config.setNeedDelay(true);
                    config.setBufferManagerName(delayChannelType);
                    // Players created here always buffer with delay, so their play() drains the
                    // delay buffer on the loop started next.
                    audioPlayer = createAudioPlayer(1, config);
                    createAudioBufferThread(delayChannelType, audioPlayer);
                }
            }
        }
        return audioPlayer;
    }

    /**
     * Does the same as the creation branch of getSuitableAudioPlayer for "common", under the
     * same GET_AUDIO_PLAYER lock.
     */
    public void createDefaultAudioBufferThread() {
        // Uses the same lock as getSuitableAudioPlayer, so only one "common" player and loop are
        // created, whichever runs first.
        synchronized (GET_AUDIO_PLAYER) {
            if (!audioPlayerContainer.containsKey("common")) {
                AudioPlayerConfig config = new AudioPlayerConfig();
                config.setNeedDelay(true);
                config.setBufferManagerName("common");
                AudioPlayer audioPlayer = createAudioPlayer(1, config);
                createAudioBufferThread("common", audioPlayer);
            }
        }
    }

    public void createAudioBufferThread(String delayChannelType, AudioPlayer audioPlayer) {
        // With an empty name or a null player, nothing is registered or started.
        if (TextUtils.isEmpty(delayChannelType) || audioPlayer == null) {
            return;
        }
        try {
            // Registered before the loop starts; if execute throws IllegalThreadStateException,
            // the entry is removed again. An existing entry with the same name is replaced.
            audioPlayerContainer.put(delayChannelType, audioPlayer);
            bufferThreadPool.execute(new WriteAudioBufferThread(delayChannelType, audioPlayer));
        } catch (IllegalThreadStateException e) {
            audioPlayerContainer.remove(delayChannelType);
            DmsdpLog.logInfo(LOG_TAG, "audio buffer thread start exception");
        }
    }

    public void releaseDelayAudioPlayers() {
        DmsdpLog.logInfo(LOG_TAG, "releaseDelayAudioPlayers start");
        if (!audioPlayerContainer.isEmpty()) {
            for (Map.Entry<String, AudioPlayer> entry : audioPlayerContainer.entrySet()) {
                // stop on a HiCarAudioPlayer marks it unavailable, so its loop ends after the
                // current pass. Clearing the map makes the next lookup create a new player and
                // loop.
                entry.getValue().stop();
            }
            audioPlayerContainer.clear();
        }
        DmsdpLog.logInfo(LOG_TAG, "releaseDelayAudioPlayers end");
    }

    // clears buffered audio in every delay player
    public void resetDelayAudioPlayers() {
        DmsdpLog.logInfo(LOG_TAG, "resetDelayAudioPlayers start");
        // clean leaves isAvailable unchanged, so players stay registered and their loops keep
        // running.
        for (AudioPlayer audioPlayer : audioPlayerContainer.values()) {
            audioPlayer.clean();
        }
        DmsdpLog.logInfo(LOG_TAG, "resetDelayAudioPlayers start");
    }

    public void setAudioDelayBuffer(int delayBuffer) {
        DmsdpLog.logInfo(LOG_TAG, "set delay buffer:" + delayBuffer);
        mDelayBuffer = delayBuffer;
    }

    public void setMaxDelayBuffer(int maxDelayBuffer) {
        DmsdpLog.logInfo(LOG_TAG, "set maxDelayBuffer:" + maxDelayBuffer);
        mMaxDelayBuffer = maxDelayBuffer;
    }

    public String getDelayChannelByStreamType(int streamType) {
        switch (streamType) {
            case 12:
                return "navigation";
            default:
                return "common";
        }
    }

    /**
     * One loop per registered player, run on bufferThreadPool until the player reports it is
     * unavailable.
     */
    static class WriteAudioBufferThread implements Runnable {

        private static final int ONE_MS = 1;

        private volatile boolean isRunning = true;

        private String delayChannelType;

        private volatile AudioPlayer audioPlayer;

        WriteAudioBufferThread(String delayChannelType, AudioPlayer audioPlayer) {
            DmsdpLog.logInfo(LOG_TAG, "WriteAudioBufferThread create: " + delayChannelType);
            this.delayChannelType = delayChannelType;
            this.audioPlayer = audioPlayer;
        }

        @Override
        public void run() {
            DmsdpLog.logDebug(LOG_TAG, "audio buffer thread start running:" + delayChannelType);
            try {
                // If the priority cannot be raised, the error is logged and the loop still runs at
                // normal priority.
                Process
                        .setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (IllegalArgumentException | SecurityException e) {
                DmsdpLog.logError(LOG_TAG, "ERROR : setThreadPriority Exception : " + e);
            }
            if (audioPlayer == null) {
                DmsdpLog.logDebug(LOG_TAG, "audioPlayer is null.");
                return;
            }

            // play runs at least once before isAvailable is checked, and the 1 ms sleep puts a
            // pause between passes over an empty buffer. A player whose isAvailable stays true,
            // such as DefaultAudioPlayer, keeps the loop and its thread forever.
            while (isRunning) {
                audioPlayer.play();
                try {
                    TimeUnit.MILLISECONDS.sleep(ONE_MS);
                } catch (InterruptedException e) {
                    DmsdpLog.logError(LOG_TAG, "audio buffer thread sleep InterruptedException");
                }
                isRunning = audioPlayer.isAvailable();
            }
            DmsdpLog.logDebug(LOG_TAG, "audio buffer thread stop running : " + delayChannelType);
        }
    }
}
