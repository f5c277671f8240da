/*
 * Timer task that sends a type-4 "hello" heartbeat, framed by HiwearChannel.buildPacket, to each
 * device in the channel's keepAliveCounts that is still connected, counting down its remaining
 * heartbeats. Finished entries are removed after the scan, and the channel's timer is cancelled
 * and cleared once none remain.
 */
package com.huawei.dmsdp.channel;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 *  向已连接的华为手表设备发送KeepAlive心跳。
 */
public final class KeepAliveTask extends TimerTask {
    private static final String TAG = "HiwearChannel";

    final HiwearChannel channel;

    /**
     * 设置属性
     *
     * @param channel HiwearChannel.
     */
    public KeepAliveTask(HiwearChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        List<String> deleteList = new ArrayList<>(0);
        // Entries to drop are collected first and removed after the loop; devices no longer
        // connected are dropped without a heartbeat.
        for (Map.Entry<String, Integer> deviceEntry : channel.keepAliveCounts.entrySet()) {
            String deviceMac = deviceEntry.getKey();
            if (!channel.connectedDevices.containsKey(deviceMac)) {
                // 设备已经断连
                deleteList.add(deviceMac);
                DmsdpLog.logDebug(TAG, "keep channel active, device disconnected: " + DmsdpUtils.maskSensitive(deviceMac));
                continue;
            } else {
                // 设备还在连接，向其发送keepAlive
                byte[] data2Send = HiwearChannel.buildPacket(4, "hello".getBytes(StandardCharsets.UTF_8));
                this.channel.hiwearKit.sendData(deviceMac, data2Send);
                // 剩余次数-1
                int remainCnt = deviceEntry.getValue() - 1;
                if (remainCnt <= 0) {
                    deleteList.add(deviceMac);
                } else {
                    channel.keepAliveCounts.put(deviceMac, remainCnt);
                }
            }
        }
        for (String deviceMac : deleteList) {
            DmsdpLog.logDebug(TAG, "keep channel active, stop one device " + DmsdpUtils.maskSensitive(deviceMac));
            channel.keepAliveCounts.remove(deviceMac);
            // Timer.cancel called from inside run lets this run finish but schedules no further
            // runs.
            if (channel.keepAliveCounts.isEmpty() && channel.keepAliveTimer != null) {
                // 若所有设备都不再发送心跳，取消Timer
                DmsdpLog.logDebug(TAG, "keep channel active, stop task");
                channel.keepAliveTimer.cancel();
                channel.keepAliveTimer = null;
            }
        }
    }

}
