/*
 * Tracks refused permission checks per calling binder uid and blocks a uid for one minute once it
 * has three refusals with no success in between. Callers first ask isCallerLocked, which reports
 * the lock and clears expired entries as it finds them, then report the outcome through
 * recordCallResult, which counts refusals, sets the lock and wipes the uid's record on a success.
 * The two maps are shared across binder threads; the refusal increment and the call counter are
 * guarded by one monitor, and every hundredth recorded result triggers a sweep that drops expired
 * locks.
 */
package com.huawei.dmsdp.util.security;

import android.os.Binder;
import android.os.SystemClock;

import com.huawei.common.util.DmsdpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RateLimiter
 */
public class CallRateLimiter {
    /**
     * TAG
     */
    private static final String TAG = "AntiViolenceCall";

    /**
     * failed calls before a caller is locked
     */
    private static final int DANGER_TIMES = 3;

    /**
     * lockTime：1min (60 * 1000ms)
     */
    private static final long LOCKED_TIME = 60 * 1000L;

    /**
     * violationCounts：failed call counts per uid, initial capacity 64
     */
    private ConcurrentHashMap<Integer, Integer> violationCounts = new ConcurrentHashMap<>(64);

    /**
     * lockExpiries：lock expiry times per uid, initial capacity 64
     */
    private ConcurrentHashMap<Integer, Long> lockExpiries = new ConcurrentHashMap<>(64);

    /**
     * callCount
     */
    private int callCount = 0;

    /**
     * callLock
     */
    private static final Object LOCK = new Object();

    /**
     * callCount_max
     */
    private static final int MAX_CALL_COUNT = 100;

    /**
     * instance
     */
    private static volatile CallRateLimiter instance;

    /**
     * Private so that getInstance is the only way to obtain the limiter; the per-uid maps live in
     * that one shared instance.
     */
    private CallRateLimiter() {
    }

    /**
     * getInstance
     *
     * @return CallRateLimiter
     */
    public static CallRateLimiter getInstance() {
        // Double-checked locking: the volatile field lets the unlocked fast path see a fully built
        // instance, and the second null check inside the class monitor stops two threads that both
        // saw null from each creating a limiter.
        if (instance == null) {
            synchronized (CallRateLimiter.class) {
                if (instance == null) {
                    instance = new CallRateLimiter();
                }
            }
        }
        return instance;
    }

    /**
     * isCallerLocked
     *
     * @return true if the calling uid is currently locked, otherwise false
     */
    public final boolean isCallerLocked() {
        // The uid comes from the current binder transaction, so this must run on the binder thread
        // handling the incoming call; outside a transaction Binder returns this process's own uid.
        int uid = Binder.getCallingUid();
        boolean isLocked = false;
        Long expiry = lockExpiries.get(uid);
        if (expiry != null) {
            // A lock set at time T holds while now <= T + 60000; e.g. locked at 10000 ms elapsed,
            // a check at 70000 ms is still refused and one at 70001 ms removes the entry and lets
            // the call through.
            if (expiry >= SystemClock.elapsedRealtime()) {
                DmsdpLog.logInfo(TAG, uid + " is locked");
                isLocked = true;
            } else {
                // Expired entries are removed here as well as in the periodic sweep, so a
                // returning uid is not blocked by a stale entry.
                lockExpiries.remove(uid);
                isLocked = false;
            }
        } else {
            isLocked = false;
        }
        if (isLocked) {
            // A locked caller is held for half a second before the refusal is returned, which
            // slows a client retrying in a tight loop; an interrupt only cuts the wait short and
            // is logged.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                DmsdpLog.logError(TAG, "InterruptedException," + e.getLocalizedMessage());
            }
        }
        return isLocked;
    }

    /**
     * recordCallResult
     *
     * @param isError true if the call was rejected, otherwise false
     */
    public final void recordCallResult(boolean isError) {
        // Must run on the same binder thread as the permission check it reports, because the uid
        // is read from the current transaction.
        int uid = Binder.getCallingUid();
        DmsdpLog.logDebug(TAG, uid + " recordCallResult is " + isError);
        if (isError) {
            DmsdpLog.logDebug(TAG, uid + " addTimes");
            boolean isOverLimit;
            // Read, increment and write happen under LOCK so two concurrent refusals from one uid
            // are not counted as one; a missing count starts at 1.
            synchronized (LOCK) {
                Integer count = violationCounts.get(uid);
                count = count == null ? 1 : count + 1;
                violationCounts.put(uid, count);
                isOverLimit = count >= DANGER_TIMES;
            }
            // E.g. three refusals give counts 1, 2, 3; at 3 the uid is locked until now + 60000 ms
            // and its count removed, so after the lock ends it takes three more refusals to be
            // locked again.
            if (isOverLimit) {
                long now = SystemClock.elapsedRealtime();
                lockExpiries.put(uid, now + LOCKED_TIME);
                violationCounts.remove(uid); // clear counts
                DmsdpLog.logInfo(TAG, "lock app " + uid);
            }
        } else {
            // A success forgives the uid entirely: its refusal count and any lock still in force
            // are both dropped.
            violationCounts.remove(uid);
            lockExpiries.remove(uid);
        }

        boolean isNeedAgeing = false;
        // callCount is shared across binder threads, hence the monitor. Purging runs once every
        // MAX_CALL_COUNT = 100 calls, outside the monitor.
        synchronized (LOCK) {
            // Successes and refusals both count toward the sweep; the counter returns to 0 on the
            // hundredth.
            callCount++;
            if (callCount >= MAX_CALL_COUNT) {
                isNeedAgeing = true;
                callCount = 0;
            }
        }
        if (isNeedAgeing) {
            purgeExpiredLocks();
        }
    }

    /**
     * purgeExpiredLocks
     */
    private void purgeExpiredLocks() {
        // Uids whose expiry is strictly before one snapshot of now are gathered first and removed
        // in a second pass; an entry expiring exactly at now stays, matching isCallerLocked, which
        // still treats it as locked.
        long now = SystemClock.elapsedRealtime();
        DmsdpLog.logDebug(TAG, "ageing start,size=" + lockExpiries.size());

        List<Integer> expiredUids = new ArrayList<>();
        for (Map.Entry<Integer, Long> entry : lockExpiries.entrySet()) {
            if (entry.getValue() < now) {
                expiredUids.add(entry.getKey());
            }
        }
        for (Integer key : expiredUids) {
            lockExpiries.remove(key);
        }
        DmsdpLog.logDebug(TAG, "ageing end,size=" + lockExpiries.size());
    }
}
