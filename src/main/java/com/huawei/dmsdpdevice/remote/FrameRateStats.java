/*
 * Holds a timestamp deque, a default frame rate of 20 and a loss threshold of 0.5.
 */
package com.huawei.dmsdpdevice.remote;

import java.util.ArrayDeque;

public final class FrameRateStats {

    private ArrayDeque<Long> timestamps = new ArrayDeque<Long>();
    private float frameRate = 20.0f;
    private float lossThreshold = 0.5f;

}
