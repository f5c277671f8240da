/*
 * Keeps the one OSD channel, which records a remote device's IP as its host address, sends a
 * channel-opened event and registers itself with the shared channel hub, and undoes all three on
 * disconnect. updateParams does a plain connect for priority-3 devices. With a parameter map it
 * also tunes the audio player buffers for priority 10 and replaces the local device id with the
 * udid. It then rewrites the "capabilityOSD" JSON array so that type-1 services carry the local
 * service properties, and stores the result in DeviceManager2.dataPrefix. Writes are not
 * supported.
 */
package com.huawei.dmsdpdevice.channel;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.manage.audioplayer.AudioPlayerManager;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OsdChannel implements Channel {

    /**
     * Lazily created singleton; every caller of getInstance shares this one object.
     */
    private static volatile OsdChannel instance;

    /**
     * Fixed by the first getInstance call; hub arguments passed to later calls are ignored.
     */
    private ChannelManagerAgent channelHub;

    /**
     * Remote IP of the last connected device, returned by getHostIp; null before any connect and
     * after disconnect.
     */
    private String deviceId;

    private OsdChannel(ChannelManagerAgent channelHub) {
        DmsdpLog.logInfo("EMUI_OSDChannel", "create OSDChannel");
        this.channelHub = channelHub;
    }

    /**
     * The whole method is synchronized, so at most one instance is ever built even under
     * concurrent first calls.
     */
    public static synchronized OsdChannel getInstance(ChannelManagerAgent channelHub) {
        if (instance == null) {
            instance = new OsdChannel(channelHub);
        }
        return instance;
    }

    @Override
    public int getType() {
        // Type code reported in every channel opened and closed event this class sends.
        return 18;

    }

    @Override
    public int connect(InnerDMSDPDevice device) {
        DmsdpLog.logInfo("EMUI_OSDChannel", "Connect OSD Device no map");
        // A null device is rejected with -1 before any state changes.
        if (device == null) {
            DmsdpLog.logError("EMUI_OSDChannel", "device is null.");
            return -1;
        }
        this.deviceId = device.remoteIp;
        ChannelManagerAgent.sendChannelOpenedEvent(device, getType(), 1);
        // Registers the singleton field, which is the same object as this because only one
        // instance exists.
        channelHub.registerChannel(device, instance);

        return 0;
    }

    @Override
    public int updateParams(InnerDMSDPDevice device, Map map) {
        if (device == null) {
            DmsdpLog.logError("EMUI_OSDChannel", "device is null.");
            return -1;
        }
        // Priority 3 goes straight to connect, so for such devices a null map is accepted.
        if (device.priority == 3) {
            return connect(device);
        }
        DmsdpLog.logInfo("EMUI_OSDChannel", "Connect OSD Device with map");
        if (map == null) {
            DmsdpLog.logError("EMUI_OSDChannel", "params is null.");
            return -1;
        }
        // Only priority-10 devices change the shared audio player buffers; they are set before the
        // channel is reported open.
        if (device.priority == 10) {
            AudioPlayerManager.getInstance().setMaxDelayBuffer(40);
            AudioPlayerManager.getInstance().setAudioDelayBuffer(5);
        }

        // The local device id is overwritten with the udid on every connect that comes with a map,
        // before the connection is reported.
        LocalInfoCollector.Holder.getInstance().localDevice.deviceId = UtilAgent.getDeviceId();
        DmsdpLog.logInfo("EMUI_OSDChannel",
                "override device id with udid, local device: " + LocalInfoCollector.Holder.getInstance().localDevice);
        this.deviceId = device.remoteIp;
        ChannelManagerAgent.sendChannelOpenedEvent(device, getType(), 1);
        channelHub.registerChannel(device, instance);
        // The capability is used only when it is a non-empty String; any other value leaves
        // dataPrefix as it was, and the call still returns 0 because the channel is already
        // registered.
        Object capabilityOSD = map.get("capabilityOSD");
        if (capabilityOSD instanceof String) {
            String capabilityOSDString = (String) capabilityOSD;
            if (!capabilityOSDString.isEmpty()) {
                // If the JSON cannot be parsed, the string is saved unchanged.
                capabilityOSDString = updateOsdCapability(capabilityOSDString);
                DmsdpLog.logDebug("EMUI_OSDChannel", "save osd capability, total length:" + capabilityOSDString.length());
                DeviceManager2.getInstance().dataPrefix = capabilityOSDString;
            }
        }
        return 0;

    }

    @Override
    public int disconnect(InnerDMSDPDevice device) {
        DmsdpLog.logInfo("EMUI_OSDChannel","disonnect OSD Device");
        // The device is not compared with the one that connected; any non-null device closes the
        // channel and clears the host address.
        if (device == null) {
            DmsdpLog.logError("EMUI_OSDChannel", "device is null.");
            return -1;
        }
        ChannelManagerAgent.sendChannelClosedEvent(device, getType(), 1);
        channelHub.unregisterChannel(device, instance);
        this.deviceId = null;
        return 0;
    }

    @Override
    public int write(InnerDMSDPDevice device, int module, byte[] data) {
        // This channel carries no data, so every write fails with -1.
        DmsdpLog.logError("EMUI_OSDChannel", "Not support");
        return -1;
    }

    @Override
    public String getHostIp() {
        return deviceId;
    }

    // Replaces the properties of every service with serviceType 1 by the local service's properties.
    private static String updateOsdCapability(String capabilityOSDString) {
        // Entries are edited in place and the array is serialized again; any JSONException (not an
        // array, missing or non-int serviceType, missing serviceId) returns the input untouched
        // and discards the partial edits.
        try {
            JSONArray capabilityOSDs = new JSONArray(capabilityOSDString);
            for (int i = 0; i < capabilityOSDs.length(); i++) {
                // Non-object elements are kept as they are in the output.
                if (!(capabilityOSDs.get(i) instanceof JSONObject)) {
                    continue;
                }
                JSONObject sAbilityOSD = (JSONObject) capabilityOSDs.get(i);
                if (sAbilityOSD.getInt("serviceType") == 1) {
                    String sid = sAbilityOSD.getString("serviceId");
                    // Local service info is collected again for each matching entry, before the
                    // profile lookup by serviceId.
                    LocalInfoCollector.Holder.getInstance().collectServiceInfo(1);
                    ServiceInfo mLocalServices = ProfileManager.ProfileManagerHolder.getInstance().getServiceById(sid);
                    if (mLocalServices == null) {
                        DmsdpLog.logError("EMUI_OSDChannel", "Get service fail");
                    } else {
                        JSONObject json = new JSONObject();
                        // Integer property keys become string keys, since JSON object keys are
                        // strings; for example local properties {1:"a"} give {"1":"a"}.
                        for (Map.Entry<Integer, Object> prop : mLocalServices.properties.entrySet()) {
                            json.put(prop.getKey().toString(), prop.getValue());
                        }
                        DmsdpLog.logInfo("EMUI_OSDChannel", "new cap json string:" + json);
                        // Replaces the entry's whole "properties" object. Nothing is merged in.
                        sAbilityOSD.put("properties", json);
                    }
                }

            }
            return capabilityOSDs.toString();
        } catch (JSONException e) {
            DmsdpLog.logError("EMUI_OSDChannel", "updateOSDCapability json exception");
        }
        return capabilityOSDString;
    }
}
