/*
 * Decodes an H.264 (AVC) stream onto a Surface with MediaCodec and paces display against
 * AvSyncManager. An input thread takes packets from the public packetQueue and feeds them into the
 * codec. A separate output thread takes decoded buffers, asks AvSyncManager how long to wait, and
 * then drops each buffer, renders it at once, or sleeps and renders it. Both threads share the
 * mediaCodec field and run while decoding is true. The first rendered frame triggers a delayed
 * status report, and StopDecodeThread stops and releases the codec.
 */
package com.huawei.dmsdpdevice.decoder.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.AndroidRuntimeException;
import android.view.Surface;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.huawei.common.executor.TaskExecutor;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.decoder.common.AvSyncManager;
import com.huawei.dmsdpdevice.decoder.common.CommonMediaFormat;
import com.huawei.dmsdpdevice.decoder.common.PesFramePacket;
import com.huawei.dmsdpdevice.decoder.common.RenderManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public final class HdmiVideoDecoder {
    /**
     * Fixed at construction and reused for the codec format on every startDecoder call.
     */
    private int videoHeight;
    private int videoWidth;

    /**
     * Both worker loops run only while this is true; startDecoder sets it, and the threads read it
     * without taking stateLock.
     */
    public boolean decoding = false;
    /**
     * Limits the playing-status report to one per decoder, sent on the first rendered frame.
     */
    public boolean playingNotified = false;
    MediaCodec mediaCodec = null; // 硬件编解码器
    public DecodeInputThread inputThread = null; // 解码线程
    public DecodeOutputThread outputThread = null; // 解码线程
    /**
     * The input thread blocks on take while this queue is empty.
     */
    public ArrayBlockingQueue<PesFramePacket> packetQueue = new ArrayBlockingQueue<PesFramePacket>(65); // 帧队列
    /**
     * Guards the start sequence in startDecoder; the decode loops themselves do not take this
     * lock.
     */
    public final Object stateLock = new Object();

    public HdmiVideoDecoder(CommonMediaFormat jniFormat) {
        videoHeight = jniFormat.getVideoHeight();
        videoWidth = jniFormat.getVideoWidth();
    }

    /**
     * Returns 0 once the codec is configured and started and the threads exist. Returns -1 when
     * the codec cannot be created, when the surface is missing or invalid, or when configure or
     * start throws. Every -1 path after creation releases the codec and clears the field first.
     */
    public int startDecoder(Surface surface) {
        HwLog.e("VideoHdmiDecoder", "CodecRunnable come in");
        Surface videoSurface = surface;
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        // The Surface color format is used because decoded frames go straight to the given Surface
        // rather than into readable buffers; 33 is only a frame-rate hint in the format.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 33);
        HwLog.i("VideoHdmiDecoder",
            "hdmi video decoder frameRate = 33");
        // A codec left from an earlier start is released before it is replaced.
        if (this.mediaCodec != null) {
            this.mediaCodec.release();
            this.mediaCodec = null;
        }
        // Init mediacodec
        try {
            // On IOException the field stays null, and the next check turns that into -1.
            this.mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            HwLog.e("VideoHdmiDecoder", "initial mMediaCodecDecoder createDecoderByType FAILED");
        }
        if (this.mediaCodec == null) {
            HwLog.e("VideoHdmiDecoder", "initial mMediaCodecDecoder is null and return");
            return -1;
        }
        if (videoSurface == null || videoSurface.isValid() == false) {
            HwLog.e("VideoHdmiDecoder", "videoSurface is null");
            this.mediaCodec.release();
            this.mediaCodec = null;
            return -1;
        }
        try {
            this.mediaCodec.configure(videoFormat, videoSurface, null, 0);
            this.mediaCodec.start();
        } catch (IllegalArgumentException e) {
            HwLog.e("VideoHdmiDecoder", "splayer init mediacodec failed, catch"
                    + " IllegalArgumentException");
            this.mediaCodec.release();
            this.mediaCodec = null;
            return -1;
        } catch (IllegalStateException e) {
            HwLog.e("VideoHdmiDecoder", "splayer init mediacodec failed, catch"
                    + " IllegalStateException");
            this.mediaCodec.release();
            this.mediaCodec = null;
            return -1;
        }
        HwLog.i("VideoHdmiDecoder", "CodecRunnable call startDecoderProc");
        // decoding must be true before the threads start, or their loops would end at once. The
        // null checks keep one input and one output thread per decoder, so after a second
        // successful start those threads read the new codec.
        synchronized (stateLock) {
            decoding = true;
            if (inputThread == null) {
                inputThread = new DecodeInputThread("DecodeInputThread");
                inputThread.start();
                HwLog.i("VideoHdmiDecoder", "startDecoderProc DecodeInputThread end");
            }
            if (outputThread == null) {
                outputThread = new DecodeOutputThread("DecodeOutputThread");
                outputThread.start();
                HwLog.i("VideoHdmiDecoder", "startDecoderProc DecodeOutputThread end");
            }
        }
        return 0;
    }

    // 解码线程
    public final class DecodeInputThread extends Thread {
        public DecodeInputThread(String name) { // 构造方法
            super(name);
        }

        private long queuedTimeUs = 0;
        private long timestampUs = 0;
        private byte[] payloads = null;

        @Override
        public final void run() {
            // take blocks until a packet arrives. An interrupt during the wait ends the thread at
            // once, while a false decoding flag is only noticed after the next packet.
            while (decoding && !Thread.currentThread().isInterrupted()) {
                try {
                    HwLog.i("VideoHdmiDecoder", "decodeInputs in DecodeInputThread size="
                            + packetQueue.size());
                    PesFramePacket packet = packetQueue.take();
                    payloads = packet.getPayloads();
                    timestampUs = packet.getTimestamp();
                } catch (InterruptedException e) {
                    HwLog.i("VideoHdmiDecoder", "DecodeInputThread,take InterruptedException");
                    return;
                }
                // Empty payloads are logged and skipped without touching the codec.
                if (payloads.length > 0) {
                    try {
                        if (mediaCodec != null) {
                            // The input buffer array is fetched on each pass and indexed by the
                            // dequeued index; dequeueInputBuffer with -1 waits until a buffer
                            // frees up.
                            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                            // 获取输入数据的队列索引，这里设置的是阻塞模式
                            int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
                            HwLog.d("VideoHdmiDecoder", "decodeInputs in DecodeInputThread"
                                    + " inputBufferIndex= " + inputBufferIndex +
                                    ", time=" + timestampUs);
                            if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                // 由于之前一直在阻塞等待，不会执行到这段逻辑
                                HwLog.d("VideoHdmiDecoder", "DecodeInputThread"
                                        + " MediaCodec.INFO_TRY_AGAIN_LATER");
                            } else if (inputBufferIndex >= 0) {
                                // 根据返回的index拿到可以用的buffer
                                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                                // 清空buffer
                                inputBuffer.clear();
                                // 填充需要解码的数据
                                inputBuffer.put(payloads);
                                queuedTimeUs = timestampUs;
                                // 提交给解码器解码
                                mediaCodec.queueInputBuffer(
                                        inputBufferIndex, 0, payloads.length, queuedTimeUs, 0);
                                HwLog.d("VideoHdmiDecoder", "out input decode buffer, time = "
                                        + timestampUs);
                            } else {
                                // 应该不会来这里
                                HwLog.d("VideoHdmiDecoder", "DecodeInputThread "
                                        + "mDecoderInputFrameCnt else");
                            }
                        }
                    } catch (AndroidRuntimeException | IllegalStateException | NullPointerException e) {
                        HwLog.e("VideoHdmiDecoder", "DecodeInputThread Exception");
                    }
                    // Cleared so the packet's bytes are not held while the thread waits for the
                    // next take.
                    payloads = null;
                } else {
                    HwLog.e("VideoHdmiDecoder", "decodeInputs in DecodeInputThread is null");
                }
            }
        }
    }

    /**
     * Pulls decoded buffers and lets AvSyncManager decide each one's fate: -1 drops the buffer, 0
     * renders it now, and any other value is a wait before rendering.
     */
    public final class DecodeOutputThread extends Thread {
        public DecodeOutputThread(String name) { // 构造方法
            super(name);
        }

        @Override
        public final void run() {
            while (decoding && !Thread.currentThread().isInterrupted()) {
                try {
                    if (mediaCodec != null) {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        // 获取解码后的输出数据的队列索引，这里设置的是阻塞模式
                        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, -1);
                        HwLog.e("VideoHdmiDecoder", "DecodeOutputThread outputBufferIndex="
                                + outputBufferIndex);
                        if (outputBufferIndex >= 0) {
                            // 有了index就可以直接将其传入surface去渲染。但是渲染前要控制好解码帧率，
                            // 不能抢跑。
                            // If a non-negative timestamp had been specified in the queueInputBuffer
                            // call for this buffer, it will be emitted along with it.
                            HwLog.d("VideoHdmiDecoder", "enter releaseOutputBuffer, "
                                    + "outputBufferIndex = "
                                    + outputBufferIndex
                                    + ", presentationTimeUs = "
                                    + info.presentationTimeUs);
                            long presentationTimeUs = info.presentationTimeUs;
                            long sleepTime = AvSyncManager.getInstance()
                                    .getVpts(presentationTimeUs);
                            if (sleepTime == -1L) {
                                // Releasing with render set to false returns the buffer to the
                                // codec without showing it.
                                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                                HwLog.d("VideoHdmiDecoder",
                                        "drop this video frame , index : " + outputBufferIndex
                                                + ", timeStamp : " + info.presentationTimeUs);
                                continue;
                            }
                            if (sleepTime == 0L) {
                                mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                                if (!playingNotified) {
                                    playingNotified = true;
                                    HwLog.i("VideoHdmiDecoder", "begin notify hdmi playing state");
                                    notifyPlayingState();
                                }
                                HwLog.d("VideoHdmiDecoder",
                                        "releaseOutputBuffer no delay, index : " + outputBufferIndex
                                                + ", timeStamp : " + info.presentationTimeUs);
                                continue;
                            } else {
                                try {
                                    // The value is divided by 1000 to get milliseconds. For
                                    // example, 40,000 sleeps 40 ms, and values from 1 to 999 sleep
                                    // 0 ms. A negative value other than -1, such as -5,000, makes
                                    // sleep throw IllegalArgumentException; that is caught, so the
                                    // frame renders at once.
                                    sleep(sleepTime / 1000);
                                } catch (InterruptedException | IllegalArgumentException e) {
                                    HwLog.e("VideoHdmiDecoder",
                                            "ERROR : startRenderVideoFrame sleep Exception : "
                                                    + e.toString());
                                }
                                mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                                if (!playingNotified) {
                                    playingNotified = true;
                                    HwLog.i("VideoHdmiDecoder", "begin notify hdmi playing state");
                                    notifyPlayingState();
                                }
                                HwLog.d("VideoHdmiDecoder", "releaseOutputBuffer, after sleep "
                                        + (sleepTime / 1000)
                                        + " ms, index : " + outputBufferIndex +
                                        ", timeStamp : " + info.presentationTimeUs);
                                continue;
                            }
                        } else {
                            HwLog.d("VideoHdmiDecoder", "DecodeOutputThread index is error"
                                    + ", index = "
                                    +
                                    outputBufferIndex);
                        }
                    }
                } catch (IllegalStateException | NullPointerException e) {
                    HwLog.e("VideoHdmiDecoder", "DecodeOutputThread Exception" + e.toString());
                }
            }
        }
    }

    // 停止解码线程
    public final class StopDecodeThread extends Thread {
        public StopDecodeThread(String name) { // 构造方法
            super(name);
        }

        @Override
        public final void run() {
            try {
                if (mediaCodec != null) {
                    // If surface was set in the configure method,
                    // the unreleased rendered buffers are discarded here
                    // and will not be displayedon the surface.
                    mediaCodec.stop();
                    mediaCodec.release();
                }
                // Set to null even when no codec existed. If stop or release throws, the catch
                // skips this line and the field keeps the codec.
                mediaCodec = null;
            } catch (IllegalStateException e) {
                HwLog.e("VideoHdmiDecoder", "stopDecodeRunning mMediaCodecDecoder exception");
            } finally {
                HwLog.e("VideoHdmiDecoder", "stopDecodeRunning finally");
            }
        }
    }

    /**
     * Only logs a fixed message; the thread and the exception are not recorded.
     */
    private static void onUncaughtException(Thread t, Throwable e) {
        HwLog.e("VideoHdmiDecoder", "Thread catch uncaughtException");
    }

    /**
     * Waits 100 ms before reporting status 213; an interrupt cuts the wait short, but the report
     * is still sent.
     */
    private static void notifyHdmiPlaying() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            HwLog.e("VideoHdmiDecoder", "Thread sleep catch InterruptedException");
        }
        HwLog.i("VideoHdmiDecoder", "begin notify hdmi playing state.");
        RenderManager.getInstance().notifyHdmiStatus(213);
    }

    // 在独立线程中延时通知HDMI播放状态
    static void notifyPlayingState() {
        ThreadFactoryBuilder threadFactoryBuilder =
                new ThreadFactoryBuilder().setNameFormat("notifyPlayingStatus");
        threadFactoryBuilder.setUncaughtExceptionHandler((t, e) -> onUncaughtException(t, e));
        TaskExecutor.setThreadFactory(threadFactoryBuilder.build());
        TaskExecutor.execute(() -> notifyHdmiPlaying());
    }
}
