/*
 * Holds session keys in memory, keyed by the pair of peer device id and business id, behind a
 * singleton created on first use. Saves, lookups and deletes all run under one static lock and do
 * a linear search of an insertion-ordered list capped at 32 entries. When a new pair arrives at
 * the cap, the oldest entry is evicted. Deleting or clearing zeroes the key bytes before dropping
 * the entry. The class also supplies the static byte helpers AesCtrCipher uses to make its IV and
 * prepend it to the ciphertext.
 */
package com.huawei.common.crypto;

import com.huawei.common.util.DmsdpLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SessionKeyStore {
    private static final String TAG = "AesUtils";
    /**
     * Cap on stored pairs; only saving a new pair while the list is already this size triggers
     * eviction.
     */
    private static final int SESSIONKEY_LISTSIZE_MAX = 32;
    /**
     * Static, but the store is a singleton, so it guards the one list; findSessionKey does no
     * locking and relies on its callers holding this.
     */
    private static final Object LOCK = new Object();
    private List<SessionKeyEntry> sessionKeyList;
    private SessionKeyStore() {
        sessionKeyList = new ArrayList<>();
    }
    public static SessionKeyStore getInstance() {
        return SingletonHolder.instance;
    }
    public boolean saveSessionKey(String peerDeviceId, int businessId, byte[] sessionKey) {
        DmsdpLog.logDebug(TAG, "saveSessionKey businessId=" + businessId + " mDeviceSessionKeyList size="
                + sessionKeyList.size());
        if (peerDeviceId == null) {
            DmsdpLog.logError(TAG, "saveSessionKey peerDeviceId is null");
            return false;
        }
        if (sessionKey == null) {
            DmsdpLog.logError(TAG, "saveSessionKey sessionKey is null");
            return false;
        }
        // Keys shorter than 16 bytes are refused, and longer ones are stored whole.
        if (sessionKey.length < 16) {
            DmsdpLog.logDebug(TAG, "saveSessionKey sessionKey length is not enough.");
            return false;
        }
        synchronized (LOCK) {
            // Saving an existing pair removes the old entry and re-adds it at the tail, so a
            // refreshed key becomes the newest and the last to be evicted. Only a new pair at 32
            // entries evicts index 0, the oldest insertion, which keeps the size at most 32.
            SessionKeyEntry exEntry = findSessionKey(peerDeviceId, businessId);
            if (exEntry != null) {
                sessionKeyList.remove(exEntry);
            } else if (sessionKeyList.size() >= SESSIONKEY_LISTSIZE_MAX) {
                sessionKeyList.remove(0);
            }
            // The caller's array is stored as given, so later writes to it by the caller change
            // the stored key.
            sessionKeyList.add(new SessionKeyEntry(peerDeviceId, businessId, sessionKey));
        }
        DmsdpLog.logDebug(TAG, "saveSessionKey finish mDeviceSessionKeyList size=" + sessionKeyList.size());
        return true;
    }

    /**
     * Matches both fields in one scan. At most one entry per pair can exist, because
     * saveSessionKey removes any match before adding.
     */
    private SessionKeyEntry findSessionKey(String peerDeviceId, int businessId) {
        for (SessionKeyEntry entry : sessionKeyList) {
            if (entry.deviceId.equals(peerDeviceId) && entry.businessId == businessId) {
                return entry;
            }
        }
        return null;
    }
    public void deleteSessionKey(String peerDeviceId, int businessId) {
        DmsdpLog.logInfo(TAG, "deleteSessionKey businessId=" + businessId + " mDeviceSessionKeyList size="
                + sessionKeyList.size());
        if (peerDeviceId == null) {
            DmsdpLog.logError(TAG, "deleteSessionKey peerDeviceId is null");
            return;
        }
        synchronized (LOCK) {
            SessionKeyEntry exEntry = findSessionKey(peerDeviceId, businessId);
            if (exEntry != null) {
                // Zeroed before removal; getSessionKey hands out this same array, so callers still
                // holding it will see zeros.
                exEntry.wipeKey();
                sessionKeyList.remove(exEntry);
            }
        }
        DmsdpLog.logInfo(TAG, "deleteSessionKey finish mDeviceSessionKeyList size=" + sessionKeyList.size());
    }
    public void clearSessionKeys() {
        if (sessionKeyList == null) {
            DmsdpLog.logDebug(TAG, "clearSessionKey mDeviceSessionKeyList is null");
            return;
        }

        DmsdpLog.logDebug(TAG, "clearSessionKey mDeviceSessionKeyList size=" + sessionKeyList.size());
        synchronized (LOCK) {
            if (!sessionKeyList.isEmpty()) {
                // Each key is zeroed before the list is emptied, with the same effect on arrays
                // already returned by getSessionKey.
                for (SessionKeyEntry entry : sessionKeyList) {
                    entry.wipeKey();
                }
                sessionKeyList.clear();
            }
        }
    }
    public byte[] getSessionKey(String peerDeviceId, int businessId) {
        DmsdpLog.logDebug(TAG, "getSessionKey businessId=" + businessId);
        if (peerDeviceId == null) {
            DmsdpLog.logError(TAG, "getSessionKey deviceId is null");
            return null;
        }
        synchronized (LOCK) {
            SessionKeyEntry exEntry = findSessionKey(peerDeviceId, businessId);
            if (exEntry == null) {
                DmsdpLog.logError(TAG, "getSessionKey is null");
                return null;
            }
            // Returns the stored array itself, so it is zeroed in place if the pair is later
            // deleted or cleared.
            return exEntry.sessionKey;
        }
    }

    /**
     * Joins arrays in order: copyOf keeps first and pads it to the total length, then each rest
     * array is written at the running offset. For example, 16 and 5 bytes give a 21-byte result. A
     * null first yields an empty array.
     */
    public static byte[] concat2(byte[] first, byte[]... rest) {
        if (first == null) {
            DmsdpLog.logError(TAG, "first or rest is null");
            return new byte[0];
        }
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Returns 16 bytes from a new SecureRandom on each call, matching the AES block size that
     * AesCtrCipher uses as its IV.
     */
    public static byte[] generateRandomBytes() {
        byte[] result = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(result);
        return result;
    }

    /**
     * One stored key with its lookup pair; findSessionKey reads the package-visible fields
     * directly.
     */
    static final class SessionKeyEntry {
        String deviceId;
        int businessId;
        byte[] sessionKey;

        SessionKeyEntry(String peerdeviceId, int businessId, byte[] sessionKey) {
            this.deviceId = peerdeviceId;
            this.businessId = businessId;
            this.sessionKey = sessionKey;
        }

        public void wipeKey() {
            if (sessionKey != null) {
                Arrays.fill(sessionKey, (byte) 0);
            }
        }
    }
    /**
     * The holder class delays creating the instance until the first getInstance call, and class
     * initialization ensures only one instance exists across threads.
     */
    static final class SingletonHolder {
        private static final SessionKeyStore instance = new SessionKeyStore();
    }
}
