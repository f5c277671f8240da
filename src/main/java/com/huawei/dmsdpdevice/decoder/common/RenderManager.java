/*
 * Owns the single static video decoder, feeds queued video packets into it, and reports playback
 * status changes onward. openVideoDecorder creates the decoder, initVideoDecoder starts it on a
 * Surface, writeVideoBuffer queues packets, and closeVideoDecorder stops its threads and codec and
 * drops the reference. Steps send a numeric status through notifyHdmiStatus. AvSyncManager calls
 * clearAvBuffer to drop an audio or video backlog. The interrupt and resume pair mutes or restores
 * the AudioFocusUtils track and reports only when its flag changes.
 */
package com.huawei.dmsdpdevice.decoder.common;

import android.view.Surface;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.decoder.audio.AudioDecorder;
import com.huawei.dmsdpdevice.decoder.audio.AudioFocusUtils;
import com.huawei.dmsdpdevice.decoder.video.HdmiVideoDecoder;

import java.util.List;

public class RenderManager {
    private static final String TAG = "RenderManager";
    private static volatile RenderManager renderManager;
    /**
     * Static and shared by every caller. writeVideoBuffer, closeVideoDecorder and clearAvBuffer
     * copy it to a local first, so a concurrent close that sets it to null does not swap the
     * object mid-call.
     */
    private static volatile HdmiVideoDecoder sPlayer;

    /**
     * Edge flag for the interrupt and resume pair: only a change of state sends a status, and
     * repeated calls in the same direction only log.
     */
    private boolean isInterruptPlay = false;

    static {
        DmsdpLog.logInfo(TAG, "begin load dmsdphdmisdk so");
        // Runs during class initialization, so the native library is loaded before getInstance can
        // return, and a load failure is thrown from the first use of the class.
        System.loadLibrary("dmsdphdmisdk");
    }

    /**
     * getInstance
     *
     * @return RenderManager
     */
    public static synchronized RenderManager getInstance() {
        DmsdpLog.logInfo(TAG, "enter get render manager instance");
        if (null == renderManager) {
            DmsdpLog.logInfo(TAG, "begin construct render manager instance");
            renderManager = new RenderManager();
        }
        return renderManager;
    }

    /**
     * openVideoDecorder
     *
     * @param commonMediaFormat commonMediaFormat
     */
    public void openVideoDecorder(CommonMediaFormat commonMediaFormat) {
        if (commonMediaFormat == null) {
            DmsdpLog.logError(TAG, "commonMediaFormat to decode video is null");
            return;
        }
        // A decoder still open is closed first, so its threads and codec are stopped before the
        // reference is replaced.
        if (sPlayer != null) {
            closeVideoDecorder();
        }
        DmsdpLog.logInfo(TAG, "create decorder player");
        // closeVideoDecorder leaves the reference null, so a new decoder is normally built here.
        // Its status is sent before initVideoDecoder starts decoding.
        if (null == sPlayer) {
            sPlayer = new HdmiVideoDecoder(commonMediaFormat);
            DmsdpLog.logInfo(TAG, "create decorder finish");
        }
        notifyHdmiStatus(204);
    }

    /**
     * initVideoDecoder
     *
     * @param surface surface
     * @return int
     */
    public int initVideoDecoder(Surface surface) {
        if (sPlayer == null) {
            DmsdpLog.logError(TAG, "splayer instance is null ");
            return -1;
        }
        HwLog.i("VideoHdmiDecoder", "initial video decorder begin");
        // Gives -1 when openVideoDecorder has not created a decoder, otherwise whatever
        // startDecoder reports.
        int result = sPlayer.startDecoder(surface);
        DmsdpLog.logInfo(TAG, "splayer init mediacodec result = " + result);
        return result;
    }

    /**
     * writeVideoBuffer
     *
     * @param pesFramePacket pesFramePacket
     */
    public void writeVideoBuffer(final PesFramePacket pesFramePacket) {
        if (pesFramePacket == null) {
            DmsdpLog.logInfo(TAG, "pesFramePacket is null");
            return;
        }
        DmsdpLog.logDebug(TAG,
                "setVideoData put data length = " + pesFramePacket.getPayloads().length + " timeUs = "
                        + pesFramePacket.getTimestamp());
        if (sPlayer != null) {
            HdmiVideoDecoder player = sPlayer;
            // offer does not block. A full queue drops this packet and calls
            // notifyInterruptPlayback, which mutes and reports once until a resume.
            if (!player.packetQueue.offer(pesFramePacket)) {
                HwLog.e("VideoHdmiDecoder", "setVideoData mEncodeOutput is full");
                getInstance().notifyInterruptPlayback();
            }
            HwLog.d("VideoHdmiDecoder", "mEncodeOutput size = " + player.packetQueue.size());
        } else {
            DmsdpLog.logInfo(TAG, "sPlayer is null");
        }
    }

    /**
     * closeVideoDecorder
     */
    public void closeVideoDecorder() {
        DmsdpLog.logInfo(TAG, "begin close video decoder");
        // Returns early when no decoder is open.
        HdmiVideoDecoder player = sPlayer;
        if (player == null) {
            DmsdpLog.logInfo(TAG, "sPlayer is null");
            return;
        }
        // Holding stateLock keeps this stop sequence from interleaving with clearAvBuffer's queue
        // clearing. If decoding is already false, the threads and codec are left alone and only
        // the later steps run.
        synchronized (player.stateLock) {
            if (!player.decoding) {
                HwLog.e("VideoHdmiDecoder", "stopDecodeRunning isRuning=" + player.decoding);
            } else {
                HwLog.e("VideoHdmiDecoder", "stopDecodeRunning mDecodeOutputThread stop come in");
                player.decoding = false;
                // Each worker thread is interrupted and its reference dropped.
                if (player.inputThread != null) {
                    player.inputThread.interrupt();
                    player.inputThread = null;
                }
                if (player.outputThread != null) {
                    player.outputThread.interrupt();
                    player.outputThread = null;
                }
                // the codec is stopped and released on its own thread
                player.new StopDecodeThread("MediaCodecStopThread").start();
                player.packetQueue.clear();
                player.playingNotified = false;
                HwLog.e("VideoHdmiDecoder", "mDecodeOutputThread stop end");
            }
        }
        // These run whether or not the decoder was decoding: sync is turned off, 205 is sent and
        // the reference is cleared, so openVideoDecorder can build a fresh decoder.
        AvSyncManager.getInstance().stopAvSync();
        notifyHdmiStatus(205);
        clearPlayerInstance();
    }

    /**
     * notifyHdmiStatus
     *
     * @param status status
     */
    public void notifyHdmiStatus(int status) {
        // Status 213 also restores the stored audio track to full volume before forwarding.
        if (status == 213) {
            DmsdpLog.logInfo(TAG, "begin play audio stream");
            AudioFocusUtils.getInstance().adjustVolume(AudioFocusUtils.GAIN_FOCUS_VOLUME);
        }

        List<ServiceInfo> serviceList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
        // Every status is sent with the current service list and the fixed values 4 and 131072.
        ReceiverManager.getInstance().
                notifyDeviceServiceChanges(
                        4,
                        serviceList,
                        131072,
                        status,
                        null);
    }

    /**
     * clearAvBuffer
     *
     * @param isClearAudio isClearAudio
     */
    public void clearAvBuffer(boolean isClearAudio) {
        DmsdpLog.logError(TAG, "Audio and video are very out of sync");
        // true clears only the audio decoder's buffer. false clears only the queued video packets,
        // and does nothing when no decoder exists.
        if (isClearAudio) {
            AudioDecorder.clearAudioBuffer();
            return;
        }
        if (sPlayer != null) {
            HdmiVideoDecoder player = sPlayer;
            synchronized (player.stateLock) {
                HwLog.e("VideoHdmiDecoder",
                        "begin clearVideoBuffer, mEncodeOutput size = " + player.packetQueue.size());
                player.packetQueue.clear();
            }
        }
    }

    private static void clearPlayerInstance() {
        sPlayer = null;
    }


    /**
     * notifyInterruptPlayback
     */
    public void notifyInterruptPlayback() {
        DmsdpLog.logError(TAG, "current time lost too much frames");
        if (!isInterruptPlay) {
            DmsdpLog.logError(TAG, "notify hdmi interrupt playback");
            AudioFocusUtils.getInstance().adjustVolume(AudioFocusUtils.MUTE_VOLUME);
            notifyHdmiStatus(216);
        }
        // Set after the check, so only the first call in a run mutes and sends 216.
        isInterruptPlay = true;
    }

    /**
     * notifyResumePlayback
     */
    public void notifyResumePlayback() {
        DmsdpLog.logInfo(TAG, "current time frame has enough rate");
        if (isInterruptPlay) {
            DmsdpLog.logError(TAG, "notify hdmi resume playback");
            AudioFocusUtils.getInstance().adjustVolume(AudioFocusUtils.GAIN_FOCUS_VOLUME);
            notifyHdmiStatus(217);
        }
        // Cleared after the check, so 217 is sent and the volume restored only after an interrupt
        // was reported.
        isInterruptPlay = false;
    }
}
