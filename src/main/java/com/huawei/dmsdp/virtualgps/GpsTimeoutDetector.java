/*
 * Background thread that fails a pending virtual GPS open after about three one-second sleeps,
 * unless another thread calls requestStop first.
 */
package com.huawei.dmsdp.virtualgps;

import com.huawei.common.util.DmsdpLog;

public final class GpsTimeoutDetector extends Thread {
    GpsSessionListener callback;
    /**
     * Volatile, so a requestStop from another thread is seen by the loop.
     */
    private volatile boolean stopFlag = false;

    GpsTimeoutDetector(String name) {
        super(name);
    }

    @Override
    public void run() {
        int time = 0;

        // Reports a failure after three seconds unless stopped before.
        while (!stopFlag) {
            int count = time;
            ++count;
            time = count;
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                DmsdpLog.logError("StartGpsTimeoutDetection", "StartGpsTimeoutDetection thread interrupt exception: " + e);
            }

            if (count >= 3) {
                DmsdpLog.logError("StartGpsTimeoutDetection", "start virtual gps timeout, mCallback: " + (callback != null));
                // The flag is checked again after sleeping. A stop at 2.5 s lets the third sleep
                // end with count 3, yet no failure is sent.
                if (callback != null && !stopFlag) {
                    callback.onFailure();
                }
                break;
            }
        }

    }

    public void requestStop() {
        DmsdpLog.logInfo("StartGpsTimeoutDetection", "setStopFlag isStopFlag: true");
        stopFlag = true;
    }
}
