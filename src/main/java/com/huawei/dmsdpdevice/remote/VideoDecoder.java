/*
 * Decodes HEVC frames that arrive as JSON text with Base64 data, and hands raw YUV420 semi-planar
 * frames to a listener. startDecode submits a CodecStarter to TaskExecutor, which creates and
 * configures the MediaCodec and then starts an input thread and an output thread. setVideoData
 * parses packets into inputQueue, the input thread feeds them to the codec, and the output thread
 * strips stride padding before calling the listener. The lock object serializes start and stop.
 * The running flag ends the worker loops and tells stopDecode whether a started codec exists.
 */
package com.huawei.dmsdpdevice.remote;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.huawei.common.domain.DataPacket;
import com.huawei.common.domain.VideoData;
import com.huawei.common.exception.CommonRuntimeException;
import com.huawei.common.executor.TaskExecutor;
import com.huawei.common.util.DmsdpLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;

public class VideoDecoder {
    static final String LOG_TAG = "VideoDecoder";

    /**
     * Guards codec creation, start and teardown, and the codecRunnable identity check in
     * CodecStarter.
     */
    final Object lock = new Object();
    /**
     * Set true only after the codec has started; stopDecode only cancels a pending start while it
     * is false.
     */
    volatile boolean running = false;
    MediaCodec codec = null;
    DecodeInputThread inputThread = null;
    DecodeOutputThread outputThread = null;
    /**
     * Holds parsed packets between setVideoData and the input thread; past 10000 entries, offer
     * fails and the packet is dropped with a log.
     */
    ArrayBlockingQueue<DataPacket> inputQueue = new ArrayBlockingQueue<DataPacket>(10000);
    /**
     * Called on the output thread for each decoded frame, so it must be set before frames are
     * decoded.
     */
    DecodedDataListener listener;
    /**
     * Identifies the current start request; CodecStarter proceeds only if this field still points
     * to it.
     */
    CodecStarter codecRunnable = null;
    Handler handler = null;
    /**
     * Byte length of one unpadded output frame, width * height * 3 / 2, set by CodecStarter before
     * the worker threads start.
     */
    private int frameSize = 0;

    /**
     * Returns at once; the codec is created later on a TaskExecutor thread, so running stays false
     * until then.
     */
    final void startDecode() {
        DmsdpLog.logInfo(LOG_TAG, "startDecode start");
        synchronized (this.lock) {
            this.codecRunnable = new CodecStarter();
            TaskExecutor.setThreadFactory(new ThreadFactoryBuilder().setNameFormat("VideoDecodeThread").build());
            TaskExecutor.execute(this.codecRunnable);
            DmsdpLog.logInfo(LOG_TAG, "startDecode end");
        }
    }

    /**
     * If the codec never started, clearing codecRunnable is enough, because a pending CodecStarter
     * then sees a mismatch and returns. Otherwise running is cleared so the worker loops stop,
     * both threads are interrupted, and the codec is stopped and released. An
     * IllegalStateException is logged and teardown continues.
     */
    final void stopDecode() {
        DmsdpLog.logInfo(LOG_TAG, "stopDecode start");
        synchronized (this.lock) {
            if (!running) {
                DmsdpLog.logError(LOG_TAG, "stopDecode return because mIsRunning is false");
                codecRunnable = null;
                return;
            }
            DmsdpLog.logInfo(LOG_TAG, "stopDecode come in");
            running = false;
            // Interrupt both workers so a blocked take() wakes
            if (inputThread != null) {
                inputThread.interrupt();
                inputThread = null;
            }
            if (outputThread != null) {
                outputThread.interrupt();
                outputThread = null;
            }
            if (codecRunnable != null) {
                if (handler != null) {
                    handler.removeCallbacks(codecRunnable);
                }
                try {
                    if (codec != null) {
                        codec.stop();
                        codec.release();
                    }
                    codec = null;
                } catch (IllegalStateException e) {
                    DmsdpLog.logError(LOG_TAG, "stopDecode but stop mMediaCodecDecoder occur exception");
                } finally {
                    DmsdpLog.logError(LOG_TAG, "stop mMediaCodecDecoder finally");
                }
                codecRunnable = null;
                handler = null;
            }
            // Packets still queued are discarded.
            inputQueue.clear();
            DmsdpLog.logInfo(LOG_TAG, "stopDecode end");
        }
    }

    /**
     * Takes UTF-8 text carrying a timestamp and Base64 frame data. The timestamp later becomes the
     * codec presentation time. A JSONException is logged and the packet is dropped.
     */
    final void setVideoData(byte[] data) {
        try {
            DmsdpLog.logDebug(LOG_TAG, "setVideoData put data length=" + data.length);
            VideoData videoData = JSON.parseObject(new String(data, StandardCharsets.UTF_8), VideoData.class);
            DmsdpLog.logDebug(LOG_TAG, "setVideoData parse object, timestamps:" + videoData.getTs());
            // Base64.decode throws IllegalArgumentException on malformed input, and that exception
            // reaches the caller because only JSONException is caught here.
            byte[] frame = Base64.decode(videoData.getData(), Base64.DEFAULT);
            DataPacket packet = new DataPacket();
            packet.timestamp = videoData.getTs();
            packet.setBuffer(frame);
            if (!inputQueue.offer(packet)) {
                DmsdpLog.logError(LOG_TAG, "setVideoData but mInputQueue is full");
            }
        } catch (JSONException e) {
            DmsdpLog.logError(LOG_TAG, "parse object exception");
        }
    }

    /**
     * Runs on a TaskExecutor thread while holding lock, so stopDecode waits until configuration
     * and the thread starts are done.
     */
    final class CodecStarter implements Runnable {
        @Override
        public final void run() {
            DmsdpLog.logInfo(LOG_TAG, "CodecRunnable run start");
            synchronized (lock) {
                DmsdpLog.logInfo(LOG_TAG, "CodecRunnable come in");
                // A stop or a newer start replaced codecRunnable before this ran, so this request
                // is abandoned.
                if (codecRunnable != this) {
                    return;
                }
                try {
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                } catch (IOException e) {
                    DmsdpLog.logError(LOG_TAG, "createDecoderByType failed:" + e.getLocalizedMessage());
                }
                if (codec == null) {
                    DmsdpLog.logError(LOG_TAG, "createDecoderByType return null and return");
                    return;
                }
                // For 1280x720, max input is 1280*720*5 = 4,608,000 bytes and frameSize is
                // 1280*720*3/2 = 1,382,400. If either dimension is -1, the 640x480 defaults give
                // 1,536,000 and 460,800.
                int videoWidth = RemoteCtrlManager.getInstance().frameWidth;
                int videoHeight = RemoteCtrlManager.getInstance().frameHeight;
                MediaFormat format;
                if (videoWidth != -1 && videoHeight != -1) {
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, videoWidth, videoHeight);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, videoWidth * videoHeight * 5);
                    frameSize = videoWidth * videoHeight * 3 / 2;
                    DmsdpLog.logDebug(LOG_TAG, "mediacodec width:" + videoWidth + " height:" + videoHeight + " length:" + frameSize);
                } else {
                    DmsdpLog.logDebug(LOG_TAG, "mediacodec use default width and height");
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 640, 480);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640 * 480 * 5);
                    frameSize = 640 * 480 * 3 / 2;
                }
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
                format.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
                format.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
                codec.configure(format, null, null, 0);
                codec.start();
                DmsdpLog.logInfo(LOG_TAG, "CodecRunnable call startDecodeProcess");
                // The thread already holds lock, so entering it again does not block. running is
                // set before the threads start so their loops do not exit at once.
                synchronized (lock) {
                    running = true;
                    if (inputThread == null) {
                        inputThread = new DecodeInputThread();
                        inputThread.start();

                        DmsdpLog.logInfo(LOG_TAG, "startDecodeProcess start InputThread end");
                    }
                    if (outputThread == null) {
                        outputThread = new DecodeOutputThread();
                        outputThread.start();
                        DmsdpLog.logInfo(LOG_TAG, "startDecodeProcess start OutputThread end");
                    }
                }
            }
        }
    }

    /**
     * Moves packets from inputQueue into codec input buffers, using each packet's timestamp as the
     * presentation time.
     */
    final class DecodeInputThread extends Thread {
        private DataPacket currentFrame = null;

        DecodeInputThread() {
            super.setName("InputThread");
        }

        @Override
        public final void run() {
            super.setName("VideoInputThread");
            while (running) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    currentFrame = inputQueue.take();
                } catch (InterruptedException e) {
                    DmsdpLog.logError(LOG_TAG, "decode but take InterruptedException");
                    return;
                }
                DmsdpLog.logDebug(LOG_TAG, "inputQueue.size:" + inputQueue.size() + ", data.length:" + currentFrame.buffer.array().length + ", data.timestamps:" + currentFrame.timestamp);
                byte[] bytes = currentFrame.buffer.array();
                try {
                    MediaCodec codec = VideoDecoder.this.codec;
                    if (null != codec) {
                        ByteBuffer[] inputBuffers = codec.getInputBuffers();
                        // A timeout of -1 blocks until a buffer is free, so INFO_TRY_AGAIN_LATER
                        // is not expected here.
                        int index = codec.dequeueInputBuffer(-1);
                        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            DmsdpLog.logDebug(LOG_TAG, "decode dequeueInputBuffer return MediaCodec.INFO_TRY_AGAIN_LATER");
                        } else if (index >= 0) {
                            ByteBuffer inputBuffer = inputBuffers[index];
                            ((Buffer) inputBuffer).clear();
                            inputBuffer.put(bytes, 0, bytes.length);
                            codec.queueInputBuffer(index, 0, bytes.length, currentFrame.timestamp, 0);
                            DmsdpLog.logDebug(LOG_TAG, "queueInputBuffer data.timestamps:" + currentFrame.timestamp);
                        } else {
                            DmsdpLog.logDebug(LOG_TAG, "decode dequeueInputBuffer return else");
                        }
                    }
                } catch (BufferOverflowException | ReadOnlyBufferException | IllegalArgumentException | IllegalStateException e) {
                    DmsdpLog.logErrorWithException(LOG_TAG, "decode InputThread Exception:", e);
                }
                currentFrame = null;
            }
        }
    }

    /**
     * Polls the codec with a timeout of 0, so the loop keeps cycling while running. It exits when
     * running clears, when the thread is interrupted, or when the codec is null.
     */
    final class DecodeOutputThread extends Thread {
        public DecodeOutputThread() {
            super.setName("OutputThread");
        }

        @Override
        public final void run() {
            super.setName("VideoOutputThread");
            while (running) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    MediaCodec codec = VideoDecoder.this.codec;
                    if (codec == null) {
                        break;
                    }
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                    MediaFormat format = codec.getOutputFormat();
                    // Until the output format reports a stride, the row layout is unknown, so any
                    // returned buffer is released without being delivered.
                    if (!format.getKeys().contains("stride")) {
                        if (outputBufferIndex >= 0) {
                            codec.releaseOutputBuffer(outputBufferIndex, false);
                        }
                        continue;
                    }
                    int decodeWidth = format.getInteger("stride");
                    int decodeLength = bufferInfo.size;
                    // Padded row count worked out from the buffer size: for example, stride 1344
                    // and size 1344*736*3/2 = 1,483,776 give 1,483,776*2/3/1344 = 736 rows.
                    int decodeHeight = decodeLength * 2 / 3 / decodeWidth;
                    int width = RemoteCtrlManager.getInstance().frameWidth;
                    int height = RemoteCtrlManager.getInstance().frameHeight;
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        DmsdpLog.logDebug(LOG_TAG, "decoder output format changed: " + codec.getOutputFormat());
                    } else if (outputBufferIndex >= 0) {
                        ByteBuffer byteOutBuffer = codec.getOutputBuffer(outputBufferIndex);
                        DmsdpLog.logDebug(LOG_TAG, "capacity:" + byteOutBuffer.capacity() + " limit:" + byteOutBuffer.limit() + " timestamps:"
                                + bufferInfo.presentationTimeUs + " buffer width:" + decodeWidth + " buffer height:" + decodeHeight);
                        byte[] outData = new byte[frameSize];
                        // A buffer already frameSize bytes long is copied whole; otherwise rows
                        // are repacked from stride to width.
                        if (decodeLength == frameSize) {
                            byteOutBuffer.get(outData, 0, decodeLength);
                        } else {
                            byte[] temp = new byte[decodeLength];
                            byteOutBuffer.get(temp, 0, decodeLength);
                            // drop the stride padding: copy the Y rows, then the interleaved UV rows
                            for (int i = 0; i < height; i++) {
                                System.arraycopy(temp, i * decodeWidth, outData, i * width, width);
                            }
                            int endIndex = decodeHeight + height / 2;
                            for (int uvRow = decodeHeight; uvRow < endIndex; uvRow++) {
                                System.arraycopy(temp, uvRow * decodeWidth, outData, (uvRow - decodeHeight + height) * width, width);
                            }
                        }
                        DataPacket packet = new DataPacket();
                        packet.setBuffer(outData);
                        packet.timestamp = bufferInfo.presentationTimeUs;
                        // The packet owns a copied array, so it stays valid after the output
                        // buffer is released on the next line.
                        listener.onFrameDecoded(packet);
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    } else {
                        DmsdpLog.logDebug(LOG_TAG, "outputBufferIndex is others:" + outputBufferIndex);
                    }
                } catch (CommonRuntimeException | IllegalStateException e) {
                    DmsdpLog.logError(LOG_TAG, "OutputThread Exception:" + e);
                }
            }
        }
    }

    /**
     * Receives each decoded, unpadded frame with its presentation time in microseconds, on the
     * output thread.
     */
    public interface DecodedDataListener {
        void onFrameDecoded(DataPacket packet);
    }
}
