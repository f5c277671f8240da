/*
 * Maps a capability type code to the singleton proxy that starts and stops that capability, and
 * returns null for codes it does not know. Every case value is a single bit, and several codes
 * share one proxy, so callers pass one bit at a time.
 */
package com.huawei.dmsdp.capability;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.audio.AudioServiceProxy;
import com.huawei.dmsdp.audio.IntercomAudioProxy;
import com.huawei.dmsdp.camera.DVCameraProxy;
import com.huawei.dmsdp.camera2.RemoteCtrlProxy;
import com.huawei.dmsdp.display.DisplayProxy;
import com.huawei.dmsdp.hdmi.HdmiProxy;
import com.huawei.dmsdp.hiwear.HiwearProxy;
import com.huawei.dmsdp.modem.DVModemProxy;
import com.huawei.dmsdp.virtualgps.VirtualGpsProxy;

/**代理工厂
 */
public final class CapabilityFactory {
    /**
     * 根据type获取代理
     *
     * @param type 能力类型
     * @return 代理
     */
    public static DeviceCapability  getCapability(int type) {
        DeviceCapability proxy;
        // Example: 2 and 4 both give the audio service proxy, while a combined value such as 6
        // matches no case and yields null.
        switch (type) {
            //根据type，返回Proxy
            case 1:
                proxy = DVCameraProxy.getInstance();
                break;
            case 2:
                proxy = AudioServiceProxy.getInstance();
                break;
            case 4:
                proxy = AudioServiceProxy.getInstance();
                break;
            case 8:
                proxy = DisplayProxy.getInstance();
                break;
            case 16:
                proxy = VirtualGpsProxy.getInstance();
                break;
            // Three modem codes fall through to one proxy, and the HDMI pair below does the same.
            case 256:
            case 512:
            case 2097152:
                proxy = DVModemProxy.getInstance();
                break;
            case 2048:
                proxy = HiwearProxy.getInstance();
                break;
            case 4096:
                proxy = HiwearProxy.getInstance();
                break;
            case 8192:
                proxy = HiwearProxy.getInstance();
                break;
            case 32768:
                proxy = RemoteCtrlProxy.getInstance();
                break;
            case 131072:
            case 262144:
                proxy = HdmiProxy.getInstance();
                break;
            case 524288:
                proxy = IntercomAudioProxy.getInstance();
                break;
            case 1048576:
                proxy = IntercomAudioProxy.getInstance();
                break;
            default:
                proxy = null;
                break;
        }

        // Null is logged but still returned, so callers check it before calling start or stop.
        if (proxy == null) {
            DmsdpLog.logError("DVCapabilityFactory", "get proxy is null");
        }
        return proxy;
    }
}
