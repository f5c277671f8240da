/*
 * Tracks one remote device for watch-driven camera control. startRemoteCtrl records the device and
 * binds the watch service, sendImageUris sends images as type 35 messages, and
 * VideoDataSenderThread drains the shared queue as type 34 messages. stopRemoteCtrl, which any
 * type 36 message also triggers, clears both sender flags, interrupts the sender and empties the
 * queue. Every send targets mDeviceId, so that field must be set first.
 */
package com.huawei.dmsdp.camera2;

import com.alibaba.fastjson.JSON;
import com.huawei.common.channel.DataListener;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.VideoData;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 手表遥控相机的远程端管理：记录远程设备，向其发送图片(类型35)与编码视频(类型34)，
 * 遥控会话关闭(类型36)时停止
 */
public class RemoteCtrlManager {
    private static final String TAG = "PROXY_RemoteCtrlManager";

    private static final int DATA_TYPE_VIDEO = 34;

    private static final int DATA_TYPE_FILE = 35;

    private static final int DATA_TYPE_CAMERA_PAUSE = 36;

    private static final int VIDEO_QUEUE_SIZE = 100;

    private static final long POLL_TIMEOUT_MS = 100L;

    private static volatile RemoteCtrlManager sInstance;

    /**
     * 接收相机事件、图片与视频的远程设备
     */
    public volatile InnerDMSDPDevice mDeviceId;

    /**
     * A value of -1 means no preview size was requested; VideoEncoder then falls back to 640x480.
     */
    public volatile int mRequestPreviewWidth = -1;

    public volatile int mRequestPreviewHeight = -1;

    public volatile boolean mIsSenderRunning = false;

    /**
     * While this is false, the sender still takes frames off the queue but drops them instead of
     * sending them.
     */
    public volatile boolean mIsVideoStarted = false;

    public final BlockingQueue<VideoData> mVideoDataQueue = new LinkedBlockingQueue<>(VIDEO_QUEUE_SIZE);

    public volatile VideoDataSenderThread mVideoDataSenderThread;

    private RemoteCtrlManager() {
        // Any type 36 message stops remote control, whatever its device or payload.
        ChannelManagerProxy.getInstance().setDataListener(DATA_TYPE_CAMERA_PAUSE, new DataListener() {
            @Override
            public void onDataReceived(InnerDMSDPDevice device, byte[] data) {
                DmsdpLog.logInfo(TAG, "remote control session closed");
                stopRemoteCtrl();
            }
        });
    }

    /**
     * 获取单例
     *
     * @return RemoteCtrlManager
     */
    public static RemoteCtrlManager getInstance() {
        // Double-checked locking. Because sInstance is volatile, threads that skip the lock still
        // see a fully constructed object with its listener registered.
        if (sInstance == null) {
            synchronized (RemoteCtrlManager.class) {
                if (sInstance == null) {
                    sInstance = new RemoteCtrlManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 开始遥控：记录远程设备并连接手表相机服务
     *
     * @param device 远程设备
     * @return 0 成功，-1 失败
     */
    public int startRemoteCtrl(InnerDMSDPDevice device) {
        if (device == null) {
            DmsdpLog.logError(TAG, "startRemoteCtrl but device is null");
            return -1;
        }
        mDeviceId = device;
        // The id and name are copied into HwCameraAppManager before binding, so the bind sees this
        // device; the bind result is returned unchanged.
        HwCameraAppManager.getInstance().deviceId = device.deviceId;
        HwCameraAppManager.getInstance().deviceName = device.deviceName;
        return HwCameraAppManager.getInstance().bindWatchConnectedService();
    }

    /**
     * 停止遥控：停止手表相机与视频发送
     */
    public void stopRemoteCtrl() {
        DmsdpLog.logInfo(TAG, "stopRemoteCtrl");
        HwCameraAppManager.getInstance().stopHwCamera();
        // The flags and the thread reference change together under the VideoDataSenderThread.class
        // lock. The interrupt wakes a sender that is waiting in poll, so it returns at once.
        synchronized (VideoDataSenderThread.class) {
            mIsSenderRunning = false;
            mIsVideoStarted = false;
            if (mVideoDataSenderThread != null) {
                mVideoDataSenderThread.interrupt();
                mVideoDataSenderThread = null;
            }
        }
        // The queue is emptied after the sender is told to stop, so leftover frames are discarded
        // and never sent later.
        mVideoDataQueue.clear();
    }

    /**
     * 读出每张图片并发给远程设备
     *
     * @param uris 图片uri
     */
    public void sendImageUris(String[] uris) {
        // Each valid uri is sent as its own message. Empty entries and unreadable images are
        // skipped, so one bad uri does not stop the rest.
        for (String uri : uris) {
            if (uri == null || uri.isEmpty()) {
                continue;
            }
            byte[] image = ImageUtil.readImageFile(DmsdpUtils.getContext(), uri, 0);
            if (image == null || image.length == 0) {
                DmsdpLog.logError(TAG, "sendImageUris but image is empty");
                continue;
            }
            ChannelManagerProxy.getInstance().sendData(mDeviceId, DATA_TYPE_FILE, image);
        }
    }

    /**
     * 依次把编码后的视频帧(JSON)发给远程设备
     */
    public final class VideoDataSenderThread extends Thread {
        public VideoDataSenderThread() {
            super("VideoDataSenderThread");
        }

        @Override
        public void run() {
            while (mIsSenderRunning) {
                VideoData videoData;
                try {
                    // The 100 ms timed poll lets the loop recheck mIsSenderRunning while the queue
                    // is empty; an interruption ends the thread.
                    videoData = mVideoDataQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (videoData == null || !mIsVideoStarted) {
                    continue;
                }
                // Each frame is serialized to JSON with fastjson and sent as UTF-8 bytes.
                byte[] data = JSON.toJSONString(videoData).getBytes(StandardCharsets.UTF_8);
                ChannelManagerProxy.getInstance().sendData(mDeviceId, DATA_TYPE_VIDEO, data);
            }
        }
    }
}
