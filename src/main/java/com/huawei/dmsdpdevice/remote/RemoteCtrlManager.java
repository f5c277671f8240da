/*
 * Receives four channel data types from remote devices and moves them onto one background handler
 * thread. Each listener set up in the constructor copies the payload and device id into a Message
 * for CommandDataHandler. That handler forwards camera events and files to ReceiverManager, feeds
 * video into a lazily created VideoDecoder, and tears video down on a pause message. Decoded
 * frames go from the decoder's listener into videoDataQueue, where VideoDataSenderThread takes
 * them and dispatches them as video data. pauseService clears the decoder and the sender, so the
 * next video message rebuilds both.
 */
package com.huawei.dmsdpdevice.remote;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.channel.DataListener;
import com.huawei.common.domain.DataPacket;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpsdk.DMSDPDevice;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;

public class RemoteCtrlManager {
    private static final String LOG_TAG = "AGENT_RemoteCtrlManager";
    private static final int DATA_TYPE_CAMERA_EVENT = 33;
    private static final int DATA_TYPE_VIDEO = 34;
    private static final int DATA_TYPE_FILE = 35;
    private static final int DATA_TYPE_CAMERA_PAUSE = 36;

    /**
     * Created on the first video message and cleared by pauseService, both under the VideoDecoder
     * class monitor.
     */
    volatile VideoDecoder videoDecoder = null;
    VideoDataSenderThread videoSenderThread = null;
    /**
     * Loop flag for the sender thread: set true before the thread starts and false before it is
     * interrupted.
     */
    boolean videoSending = false;
    /**
     * Bounded at 10000 decoded frames; once it is full, the decoder listener's offer returns false
     * and that frame is dropped.
     */
    ArrayBlockingQueue<DataPacket> videoDataQueue = new ArrayBlockingQueue<DataPacket>(10000);
    /**
     * -1 means unknown; CodecStarter then falls back to 640x480, and the decoder's output thread
     * reads these as the target row width and height.
     */
    int frameWidth = -1;
    int frameHeight = -1;
    private HandlerThread handlerThread;
    private Handler handler;
    private CommandDataHandler commandHandler;
    private static volatile RemoteCtrlManager instance = null;

    public RemoteCtrlStub state;

    /**
     * The handler thread is started before any listener is registered, so every message arriving
     * from the channel has a running looper to go to.
     */
    private RemoteCtrlManager() {
        DmsdpLog.logInfo(LOG_TAG, "Init RemoteCtrlManager");
        state = new RemoteCtrlStub();
        handlerThread = new HandlerThread("RemoteCommandListenerBackground");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // handler only supplies the looper, so all command messages are processed one after
        // another on the RemoteCommandListenerBackground thread.
        commandHandler = new CommandDataHandler(handler.getLooper());
        registerCommandListener(DATA_TYPE_CAMERA_EVENT);
        registerCommandListener(DATA_TYPE_VIDEO);
        registerCommandListener(DATA_TYPE_FILE);
        registerCommandListener(DATA_TYPE_CAMERA_PAUSE);
    }

    /**
     * Double-checked locking on a volatile field; only the first callers pay for the class lock.
     */
    public static RemoteCtrlManager getInstance() {
        if (instance == null) {
            synchronized (RemoteCtrlManager.class) {
                if (instance == null) {
                    instance = new RemoteCtrlManager();
                }
            }
        }
        return instance;
    }

    /**
     * The listener runs on the channel's thread and only repackages the data: the message's what
     * is the data type that handleMessage switches on, and data from a null device is dropped.
     */
    private void registerCommandListener(final int dataType) {
        ChannelManagerAgent.getInstance().setDataListener(dataType, new DataListener() {
            @Override
            public final void onDataReceived(InnerDMSDPDevice device, byte[] data) {
                DmsdpLog.logDebug(LOG_TAG, "sendMsg, data type:" + dataType);
                if (device == null) {
                    DmsdpLog.logDebug(LOG_TAG, "device is null");
                    return;
                }
                Message message = commandHandler.obtainMessage(dataType);
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", data);
                bundle.putString("deviceId", device.deviceId);
                message.setData(bundle);
                commandHandler.sendMessage(message);
            }
        });
    }

    /**
     * Runs on the handler thread when a pause message arrives. The decoder is stopped first so no
     * new frames are offered. Then the flag is cleared and the sender interrupted so a blocked
     * take() returns. Last, the queue is emptied so a later session starts without stale frames.
     */
    private void pauseService() {
        DmsdpLog.logDebug(LOG_TAG, "pauseService");
        if (videoDecoder != null) {
            synchronized (VideoDecoder.class) {
                if (videoDecoder != null) {
                    videoDecoder.stopDecode();
                    videoDecoder = null;
                }
            }
        }
        synchronized (VideoDataSenderThread.class) {
            if (videoSenderThread != null) {
                videoSending = false;
                videoSenderThread.interrupt();
                videoSenderThread = null;
                DmsdpLog.logInfo(LOG_TAG, "VideoDataSenderThread stop end");
            }
            videoDataQueue.clear();
        }
    }

    /**
     * Drains videoDataQueue and dispatches each decoded frame as type 34, attributed to the device
     * id given when the thread was created.
     */
    class VideoDataSenderThread extends Thread {
        private DataPacket currentFrame = null;
        private byte[] currentPayload = null;
        private FrameRateStats stats = new FrameRateStats();
        private DMSDPDevice device = null;
        private InnerDMSDPDevice deviceInfo = null;

        public VideoDataSenderThread(String deviceId) {
            super.setName("DMSDPVideoDataSenderThread");
            device = new DMSDPDevice(deviceId, 11);
            deviceInfo = DeviceConverter.toDomainDevice(device);
        }

        @Override
        public void run() {
            super.setName("VideoDataSenderThread");

            // The loop ends when videoSending turns false, when the thread is interrupted, or when
            // take() is interrupted; the flag alone cannot wake a blocked take().
            while(videoSending) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    currentFrame = videoDataQueue.take();
                    DmsdpLog.logDebug(LOG_TAG, "videoDataQueue.take,size:" + videoDataQueue.size());
                    DmsdpLog.logDebug(LOG_TAG, "send it, timestamp:" + currentFrame.timestamp + ", length:" + currentFrame.buffer.array().length);
                    ReceiverManager.getInstance().dispatchDataReceive(8, deviceInfo, DATA_TYPE_VIDEO, currentFrame.buffer.array());
                    currentPayload = null;
                    DmsdpLog.logDebug(LOG_TAG, "send success, timestamp:" + currentFrame.timestamp);
                } catch (InterruptedException e) {
                    DmsdpLog.logInfo(LOG_TAG, "InputThread but occur InterruptedException");
                    break;
                }
            }
        }
    }

    final class CommandDataHandler extends Handler {
        private CommandDataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            Bundle bundle = message.getData();
            if (bundle == null) {
                DmsdpLog.logError(LOG_TAG, "CameraDataReceiveHandler bundle is null");
                return;
            }
            String deviceId = bundle.getString("deviceId");
            if (deviceId == null || deviceId.isEmpty()) {
                DmsdpLog.logError(LOG_TAG, "deviceId is null");
                return;
            }
            byte[] data = bundle.getByteArray("data");
            if (data == null || data.length <= 0) {
                DmsdpLog.logError(LOG_TAG, "the data is null");
                return;
            }
            int type = message.what;
            DmsdpLog.logDebug(LOG_TAG, "handleMessage, dataType:" + type);
            switch (type) {
                case DATA_TYPE_CAMERA_EVENT:
                    DmsdpLog.logDebug(LOG_TAG, "onCameraEventReceived:" + UtilAgent.bytesToHex(data));
                    // The first four bytes form the event type and the rest is logged as UTF-8
                    // text; for example, a 10-byte payload gives a 4-byte type and a 6-byte value.
                    // The whole payload is forwarded, and one shorter than four bytes logs an
                    // error but is still dispatched.
                    byte[] bytes = new byte[4];
                    CommonUtil.safeArrayCopy(data, 0, bytes, 0, 4);
                    int cameraEventType = CommonUtil.bytesToInt(bytes);
                    if (data.length - 4 < 0) {
                        DmsdpLog.logError(LOG_TAG, "invalid array length");
                    } else {
                        byte[] valueData = new byte[data.length - 4];
                        CommonUtil.safeArrayCopy(data, 4, valueData, 0, data.length - 4);
                        DmsdpLog.logDebug(LOG_TAG, "onCameraEventReceived, type:" + cameraEventType + ", value:" + new String(valueData, StandardCharsets.UTF_8));
                    }

                    InnerDMSDPDevice device = new InnerDMSDPDevice(deviceId, 11);
                    ReceiverManager.getInstance().dispatchDataReceive(8, device, type, data);
                    return;
                case DATA_TYPE_VIDEO:
                    DmsdpLog.logDebug(LOG_TAG, "onVideoDataReceived, dataLength:" + data.length);
                    // The decoder is built and started at most once while the monitor is held, and
                    // its listener offers each decoded frame to videoDataQueue.
                    synchronized (VideoDecoder.class) {
                        if (videoDecoder == null) {
                            VideoDecoder tem = new VideoDecoder();
                            tem.listener = new VideoDecoder.DecodedDataListener() {
                                @Override
                                public final void onFrameDecoded(DataPacket packet) {
                                    boolean result = videoDataQueue.offer(packet);
                                    DmsdpLog.logDebug(LOG_TAG, "offer it, timestamp:" + packet.timestamp + ", result:" + result);
                                }
                            };
                            tem.startDecode();
                            videoDecoder = tem;
                        }
                    }
                    // The device id of the message that starts the sender stays fixed for the
                    // sender's lifetime.
                    synchronized (VideoDataSenderThread.class) {
                        if (videoSenderThread == null) {
                            videoSending = true;
                            videoSenderThread = new VideoDataSenderThread(deviceId);
                            videoSenderThread.start();
                            DmsdpLog.logInfo(LOG_TAG, "VideoDataSenderThread start end");
                        }
                    }
                    // startDecode only submits the codec setup, so this packet may wait in the
                    // decoder's input queue until the codec is running.
                    videoDecoder.setVideoData(data);
                    return;
                case DATA_TYPE_FILE:
                    if (data == null) {
                        DmsdpLog.logError(LOG_TAG, "onFileDataReceived, but data is null");
                        return;
                    }
                    DmsdpLog.logDebug(LOG_TAG, "onFileDataReceived, dataLength:" + data.length);
                    InnerDMSDPDevice device1 = new InnerDMSDPDevice(deviceId, 11);
                    ReceiverManager.getInstance().dispatchDataReceive(8, device1, DATA_TYPE_FILE, data);
                    return;
                case DATA_TYPE_CAMERA_PAUSE:
                    pauseService();
                    return;
                default:
                    DmsdpLog.logError(LOG_TAG, "CommandDataReceiveHandler invalid message, type: " + message.what);
                    return;
            }
        }
    }
}
