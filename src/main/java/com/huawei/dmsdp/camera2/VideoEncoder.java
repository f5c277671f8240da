/*
 * Encodes NV21 preview frames to HEVC on two threads. encodeLoop takes raw frames from the input
 * queue, converts them to NV12 and feeds the codec. outputLoop drains encoded buffers, wraps each
 * in a VideoData holding its timestamp and Base64 text, and hands it to mDataReceiveListener.
 * startEncode must run first: it builds the codec and sets mIsRunning, which both loops check.
 */
package com.huawei.dmsdp.camera2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Base64;

import com.huawei.common.domain.VideoData;
import com.huawei.common.util.DmsdpLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 手表预览帧编码器：NV21帧编码为HEVC，编码后的帧以VideoData(时间戳 + Base64数据)回调
 */
public class VideoEncoder {
    private static final String TAG = "PROXY_VideoEncoder";

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_HEVC;

    private static final int DEFAULT_WIDTH = 640;

    private static final int DEFAULT_HEIGHT = 480;

    private static final int FRAME_RATE = 30;

    private static final int BIT_RATE = 1000000;

    private static final int QUEUE_SIZE = 10;

    /**
     * Serves as the 10 ms input-queue poll wait and as both codec dequeue timeouts, so each single
     * wait is bounded by 10 ms.
     */
    private static final long TIMEOUT_US = 10000L;

    final Object mLock = new Object();

    volatile boolean mIsRunning = false;

    MediaCodec mMediaCodecEncoder;

    MediaFormat mEncoderFormat;

    Thread mEncodeThread;

    Thread mOutputThread;

    final BlockingQueue<byte[]> mInputQueue = new ArrayBlockingQueue<>(QUEUE_SIZE);

    DataReceiveListener mDataReceiveListener;

    /**
     * 编码后数据回调
     */
    public interface DataReceiveListener {
        void onDataReceived(VideoData videoData);
    }

    /**
     * 按请求的预览尺寸(未请求时640x480)创建编码器并启动编码与输出线程
     */
    public void startEncode() {
        synchronized (mLock) {
            // A second call while the encoder is running is ignored, so the running codec and
            // threads are never replaced.
            if (mIsRunning) {
                DmsdpLog.logError(TAG, "startEncode return because isRunning is true");
                return;
            }
            RemoteCtrlManager remoteCtrlManager = RemoteCtrlManager.getInstance();
            // For example, a requested 1280x720 is used as is, while a width and height both still
            // at -1 give 640x480.
            int width = remoteCtrlManager.mRequestPreviewWidth != -1
                ? remoteCtrlManager.mRequestPreviewWidth : DEFAULT_WIDTH;
            int height = remoteCtrlManager.mRequestPreviewHeight != -1
                ? remoteCtrlManager.mRequestPreviewHeight : DEFAULT_HEIGHT;
            mEncoderFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            // Semi-planar YUV420 input matches the NV12 layout that toNv12 produces. An I-frame
            // interval of 1 requests a key frame about every second.
            mEncoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mEncoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            mEncoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            mEncoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            try {
                mMediaCodecEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
                mMediaCodecEncoder.configure(mEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mMediaCodecEncoder.start();
            } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                DmsdpLog.logError(TAG, "startEncode create encoder failed: " + e.getMessage());
                // On failure the codec is released and both fields are reset, and mIsRunning stays
                // false, so a later call can try again.
                if (mMediaCodecEncoder != null) {
                    mMediaCodecEncoder.release();
                }
                mMediaCodecEncoder = null;
                mEncoderFormat = null;
                return;
            }
            // mIsRunning is set before the threads start; otherwise both loops would exit on their
            // first check.
            mIsRunning = true;
            mEncodeThread = new Thread(this::encodeLoop, "VideoEncodeThread");
            mOutputThread = new Thread(this::outputLoop, "VideoOutputThread");
            mEncodeThread.start();
            mOutputThread.start();
            DmsdpLog.logInfo(TAG, "startEncode end, size:" + width + "x" + height);
        }
    }

    private void encodeLoop() {
        while (mIsRunning) {
            byte[] nv21;
            try {
                nv21 = mInputQueue.poll(TIMEOUT_US, TimeUnit.MICROSECONDS);
            } catch (InterruptedException e) {
                return;
            }
            MediaCodec codec = mMediaCodecEncoder;
            // Empty polls and empty frames are skipped, and a null codec drops the frame that was
            // already taken.
            if (nv21 == null || nv21.length == 0 || codec == null) {
                continue;
            }
            try {
                // If no input buffer frees up within 10 ms, the frame is dropped instead of
                // retried.
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    continue;
                }
                ByteBuffer input = codec.getInputBuffer(index);
                if (input == null) {
                    continue;
                }
                byte[] nv12 = toNv12(nv21);
                input.clear();
                // A frame larger than the buffer is cut to fit; for example, a 640x480 frame needs
                // 460800 bytes.
                int length = Math.min(input.remaining(), nv12.length);
                input.put(nv12, 0, length);
                // System.nanoTime divided by 1000 gives the presentation time in microseconds,
                // which outputLoop copies into VideoData.
                codec.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
            } catch (IllegalStateException e) {
                DmsdpLog.logError(TAG, "encode frame failed: " + e.getMessage());
            }
        }
    }

    private void outputLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (mIsRunning) {
            MediaCodec codec = mMediaCodecEncoder;
            if (codec == null) {
                return;
            }
            try {
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // Negative results, such as timeouts and format or buffer change notices, are
                // skipped and nothing is released.
                if (index < 0) {
                    continue;
                }
                ByteBuffer output = codec.getOutputBuffer(index);
                if (output != null && info.size > 0) {
                    byte[] frame = new byte[info.size];
                    // Reading starts at info.offset and copies info.size bytes, so only the valid
                    // encoded region is taken.
                    output.position(info.offset);
                    output.get(frame, 0, info.size);
                    VideoData videoData = new VideoData();
                    videoData.setTs(info.presentationTimeUs);
                    // NO_WRAP keeps the Base64 text on a single line with no embedded newlines.
                    videoData.setData(Base64.encodeToString(frame, Base64.NO_WRAP));
                    DataReceiveListener listener = mDataReceiveListener;
                    if (listener != null) {
                        listener.onDataReceived(videoData);
                    }
                }
                // The buffer is released even when it is empty or no listener is set, so the codec
                // can reuse it; false means nothing is rendered.
                codec.releaseOutputBuffer(index, false);
            } catch (IllegalStateException e) {
                DmsdpLog.logError(TAG, "output frame failed: " + e.getMessage());
            }
        }
    }

    /**
     * NV21的VU交错平面原地转为编码器使用的UV交错(NV12)；队列中的帧归编码器所有
     */
    private static byte[] toNv12(byte[] nv21) {
        // Assumes a 4:2:0 frame whose Y plane is two thirds of its length. For 640x480 the frame
        // is 460800 bytes, ySize is 307200, and every byte pair after that is swapped.
        int ySize = nv21.length * 2 / 3;
        for (int i = ySize; i + 1 < nv21.length; i += 2) {
            byte v = nv21[i];
            nv21[i] = nv21[i + 1];
            nv21[i + 1] = v;
        }
        return nv21;
    }
}
