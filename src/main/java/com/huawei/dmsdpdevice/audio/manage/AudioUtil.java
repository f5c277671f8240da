/*
 * Answers whether the device can capture and play audio, using the application context from
 * UtilAgent. A microphone counts as present when the system declares the microphone feature or,
 * failing that, when a matching input or USB audio device is found. A speaker is always reported
 * as present.
 */
package com.huawei.dmsdpdevice.audio.manage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;

import java.util.Map;

public final class AudioUtil {
    private static final String LOG_TAG = "AGENT_AudioUtil";

    private AudioUtil() {
    }

    /**
     * On API 23 and above, the AudioManager input devices are scanned for a built-in mic. Below
     * that, the USB host feature must be present and the attached USB devices are checked instead.
     * A missing service or a null device array yields false.
     */
    private static boolean hasAudioMicDevice() {
        Context context = UtilAgent.getContext();
        Object audioManager = context.getSystemService(Context.AUDIO_SERVICE);
        if (!(audioManager instanceof AudioManager)) {
            return false;
        }
        AudioManager mAudioManager = (AudioManager) audioManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] mAudioDeviceInfoArr = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            if (mAudioDeviceInfoArr == null) {
                return false;
            }
            for (AudioDeviceInfo deviceInfo : mAudioDeviceInfoArr) {
                // Only the built-in mic counts here; other input types do not end the scan with
                // true.
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    return true;
                }
            }
        } else {
            if (!UtilAgent.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                return false;
            }
            Object usbManager = context.getSystemService(Context.USB_SERVICE);
            // A missing or unexpected USB service is treated as no device rather than causing an
            // exception.
            UsbManager manager = usbManager instanceof UsbManager ? (UsbManager) usbManager : null;
            if (manager == null) {
                DmsdpLog.logError(LOG_TAG, "usb service is null");
                return false;
            }
            // Any attached device whose device class or interface class equals USB_CLASS_AUDIO
            // counts as a microphone.
            for (Map.Entry<String, UsbDevice> deviceEntry : manager.getDeviceList().entrySet()) {
                UsbDevice usbDevice = deviceEntry.getValue();
                if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_AUDIO) {
                    return true;
                }
                for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                    if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasMic() {
        Context context = UtilAgent.getContext();
        if (context == null) {
            DmsdpLog.logError(LOG_TAG, "context is null");
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            DmsdpLog.logError(LOG_TAG, "pm is null");
            return false;
        }
        // Because of short-circuiting, the device scan runs only when the microphone feature is
        // not declared, and only after the null checks above have passed.
        if (pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) || hasAudioMicDevice()) {
            return true;
        }
        return false;
    }

    public static boolean hasSpeaker() {
        // Unconditional: no hardware is queried.
        return true;
    }
}
