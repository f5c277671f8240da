/*
 * Builds the description of the local device and the list of services it offers, and publishes
 * both to the ProfileManager singleton. The constructor probes hardware once through
 * collectDeviceInfo. collectServiceInfo rebuilds the service list from a bit mask of flags.
 * setDeviceInfo fills in the identity and properties supplied by the caller, copies them onto the
 * services already collected, applies audio capabilities and initialises the camera layer.
 * updateServiceInfo later adds or replaces single services and forwards status changes to
 * DeviceManager2. The services list and the mic and speaker profiles are shared between these
 * paths, so the order of calls decides what each service carries.
 */
package com.huawei.dmsdpdevice.control;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.json.core.JsonObject;
import com.json.core.JsonUtil;
import com.huawei.common.audio.AudioProfile;
import com.huawei.common.audio.Profiles;
import com.huawei.common.audio.VolumeProfile;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.executor.TaskExecutor;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.audio.dao.AudioDeviceCapability;
import com.huawei.dmsdpdevice.audio.manage.AudioUtil;
import com.huawei.dmsdpdevice.audio.manage.AudioVolumeManagerAgent;
import com.huawei.dmsdpdevice.audio.manage.DVAudioRecord;
import com.huawei.dmsdpdevice.audio.manage.VirtualAudioProxy;
import com.huawei.dmsdpdevice.audio.manage.audioplayer.AudioPlayerManager;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.display.DisplayCapability;
import com.huawei.dmsdpdevice.display.DisplayManager;
import com.huawei.dmsdpdevice.remote.RemoteCtrlManager;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;
import com.huawei.dmsdpsdk.devicevirtualization.AudioCapabilities;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single instance reached through Holder.getInstance(). Services collected before setDeviceInfo is
 * called carry whatever id and name localDevice had at that moment; setDeviceInfo later overwrites
 * them on every listed service.
 */
public final class LocalInfoCollector
{
    private static final String TAG = "LocalInfoCollector";

    /**
     * Replaced with a fresh object on each collectDeviceInfo call, so properties merged in by
     * setLocalDeviceInfo are lost if collectDeviceInfo runs again afterwards.
     */
    public InnerDMSDPDevice localDevice;

    /**
     * Assigned only by setDeviceInfo, and only when the incoming DeviceInfo has a non-empty
     * session key map; otherwise it keeps its previous value or null.
     */
    public InnerDMSDPDevice remoteDevice;

    /**
     * Copy-on-write, so loops here that iterate while setCapabilities or updateServiceList write
     * to the list work on a snapshot and never throw ConcurrentModificationException.
     */
    private List<ServiceInfo> services = new CopyOnWriteArrayList();

    /**
     * Stays null until setCapabilities parses a mic capability string; collectAudioService
     * attaches it to services only when it is non-null.
     */
    private AudioProfile micProfile = null;

    /**
     * Stays null until setCapabilities parses a speaker capability string; collectAudioService
     * falls back to an empty AudioProfile while it is null.
     */
    private AudioProfile speakerProfile = null;

    private LocalInfoCollector()
    {
        DmsdpLog.logDebug("LocalInfoCollector", "LocalInfoCollector: init");
        // Running the probe here guarantees localDevice is non-null before any other method
        // dereferences it.
        collectDeviceInfo();
    }

    public void collectDeviceInfo()
    {
        DmsdpLog.logInfo("LocalInfoCollector", "collectDeviceInfo");
        // Starts with an empty id and type 0; the real id arrives later through setDeviceInfo.
        String uid = "";
        this.localDevice = new InnerDMSDPDevice(uid, 0);
        // Multi-screen mode forces type 4, but setLocalDeviceInfo replaces it with any non-zero
        // type the caller supplies.
        if (UtilAgent.isMultiScreenEnabled()) {
            this.localDevice.deviceType = 4;
        }
        // In multi-screen or privacy mode the camera probe is skipped and key 5001 is left unset
        // rather than set to false.
        if ((!UtilAgent.isMultiScreenEnabled()) && (!UtilAgent.isPrivacyModeEnabled())) {
            boolean isSupportCamera = CameraHandler.hasCamera();
            this.localDevice.putProperty(5001, Boolean.valueOf(isSupportCamera));
        }
        // Privacy mode skips the screen and audio probes entirely, so keys 5002, 5003 and 5004 are
        // absent in that mode.
        if (!UtilAgent.isPrivacyModeEnabled())
        {
            this.localDevice.putProperty(5004, Boolean.valueOf(isScreenAvailable()));

            // Obtains the VirtualAudioProxy singleton on a TaskExecutor thread instead of the
            // calling thread; the returned instance is discarded.
            TaskExecutor.execute(new Runnable()
            {
                public void run()
                {
                    VirtualAudioProxy.getInstance();
                }
            });
            DmsdpLog.logDebug("LocalInfoCollector","collectDeviceInfo init mic and speaker.");
            this.localDevice.putProperty(5002, Boolean.valueOf(AudioUtil.hasMic()));
            this.localDevice.putProperty(5003, Boolean.valueOf(AudioUtil.hasSpeaker()));
            DmsdpLog.logDebug("LocalInfoCollector","collectDeviceInfo init mic and speaker end.");
        }
        // These keys are set to false in every mode, after the conditional probes above.
        this.localDevice.putProperty(5014, Boolean.valueOf(false));

        this.localDevice.putProperty(5011, Boolean.valueOf(false));
        this.localDevice.putProperty(5012, Boolean.valueOf(false));
        this.localDevice.putProperty(5013, Boolean.valueOf(false));
        this.localDevice.putProperty(5015, Boolean.valueOf(false));
    }

    /**
     * Returns true whenever the resources yield a DisplayMetrics object; the width, height and
     * density values themselves are not examined.
     */
    private static boolean isScreenAvailable()
    {
        DisplayMetrics dm = UtilAgent.getContext().getResources().getDisplayMetrics();
        return dm != null;
    }

    /**
     * Converts an SDK audio profile into the internal Profiles form. Format 3 becomes 2 and every
     * other format becomes 1; channel 12 is kept and every other channel becomes 16. For example,
     * (48000, format 3, channel 4) yields (48000, 2, 16). The sample rate is copied unchanged.
     */
    private static Profiles toProfiles(com.huawei.dmsdpsdk.devicevirtualization.AudioProfile audioProfile)
    {

        int format;
        if (audioProfile.getFormat() == 3) {
            format = 2;
        } else {
            format = 1;
        }
        int channel;
        if (audioProfile.getChannel() == 12) {
            channel = 12;
        } else {
            channel = 16;
        }
        Profiles profiles = new Profiles();

        profiles.setSampleRate(audioProfile.getSampleRate());
        profiles.setFormat(format);
        profiles.setChannel(channel);

        return profiles;
    }

    /**
     * A null map or a missing key gives false. Only the exact lowercase string "true" counts, so
     * "TRUE" also gives false.
     */
    private static boolean isAAudioEnabled(Map<String, String> extendInfo) {
        if (extendInfo == null) {
            return false;
        }
        String aAudio =  extendInfo.get("AAudio");
        if (null !=  aAudio && "true".equals( aAudio)) {
            DmsdpLog.logDebug(TAG, "AAudio is true.");
            return true;
        }
        return false;
    }

    /**
     * Reads up to four optional properties from deviceInfo: mic capabilities as JSON under 2022,
     * speaker capabilities as JSON under 2023, an Integer delay under 1046 and a Boolean under
     * 5044. Each is applied only when it is present with the expected type. A JSON string that
     * fails to parse is logged and leaves the earlier profile in place.
     */
    private void setCapabilities(DeviceInfo deviceInfo)
    {

        Object audioCapString = deviceInfo.getProperties().get(Integer.valueOf(2022));
        AudioCapabilities audioCapabilities;
        if ((audioCapString != null) && ((audioCapString instanceof String)))
        {
            DmsdpLog.logDebug("LocalInfoCollector","Set mic capabilities:" + (String)audioCapString);
            audioCapabilities = JsonUtil.fromJson((String)audioCapString, AudioCapabilities.class);
            if (audioCapabilities == null)
            {
                DmsdpLog.logError("LocalInfoCollector","Parse mic capability fail");
            }else{
                // A new profile is built on each call, so a successful parse replaces the previous
                // mic profile completely instead of adding to it.
                AudioProfile audioProfile = new AudioProfile();
                Iterator it = audioCapabilities.getProfiles().iterator();
                while (it.hasNext()) {
                    com.huawei.dmsdpsdk.devicevirtualization.AudioProfile profile = (com.huawei.dmsdpsdk.devicevirtualization.AudioProfile)it.next();

                    audioProfile.getProfiles().add(toProfiles(profile));
                }
                this.micProfile = audioProfile;
                // Types 2 and 256 are the mic types that collectAudioService assigns, so services
                // already in the list pick up the new profile under key 2102 without being
                // collected again.
                for (ServiceInfo serviceInfo : this.services) {
                    if ((serviceInfo.serviceType == 2) || (serviceInfo.serviceType == 256)) {
                        serviceInfo.putProperty(2102, JsonUtil.toJson(audioProfile));
                    }
                }
                boolean isAAudio = isAAudioEnabled(audioCapabilities.getExtendInfo());
                // The whole extend-info map goes to DVAudioRecord whether or not AAudio is
                // enabled.
                DVAudioRecord.setAudioSourceConfig(audioCapabilities.getExtendInfo());
                VirtualAudioProxy.getInstance().setMicAAudio(isAAudio);
            }
        }
        audioCapString = deviceInfo.getProperties().get(Integer.valueOf(2023));
        if ((audioCapString != null) && ((audioCapString instanceof String))) {
            DmsdpLog.logDebug("LocalInfoCollector","Set speaker capabilities:" +  (String)audioCapString);
            audioCapabilities = JsonUtil.fromJson((String)audioCapString, AudioCapabilities.class);
            if (audioCapabilities == null) {
                DmsdpLog.logError("LocalInfoCollector","Parse speaker capability fail");
            }else{
            AudioProfile audioProfile = new AudioProfile();
            Iterator it = audioCapabilities.getProfiles().iterator();
            while (it.hasNext()) {
                com.huawei.dmsdpsdk.devicevirtualization.AudioProfile profile = (com.huawei.dmsdpsdk.devicevirtualization.AudioProfile)it.next();

                audioProfile.getProfiles().add(toProfiles(profile));
            }
            // Only four extend-info keys are used. default_audio_format is parsed as an integer
            // codec, so a non-numeric value throws NumberFormatException out of this method. The
            // three MultiAudioBus keys are copied into the profile's own extend info.
            for (Map.Entry<String, String> entry :  audioCapabilities.getExtendInfo().entrySet()) {
                if (entry.getKey().equals("default_audio_format")) {
                    audioProfile.getCodecs().add(Integer.valueOf(Integer.valueOf(entry.getValue()).intValue()));
                }
                    if (entry.getKey().equals("MultiAudioBusCap") ) {
                    audioProfile.getExtendInfo().put(entry.getKey(), entry.getValue());
                }
                if (entry.getKey().equals("MultiAudioBusVersion")) {
                    audioProfile.getExtendInfo().put(entry.getKey(), entry.getValue());
                }
                if (entry.getKey().equals("MultiAudioBusPolicy")) {
                    audioProfile.getExtendInfo().put(entry.getKey(), entry.getValue());
                    // The value is placed between quotes in a one-field JSON object; for example,
                    // a policy value of A produces {"multiPolicy":"A"}.
                    String multiPolicy = "{\"multiPolicy\":\"" + entry.getValue() + "\"}";
                    VirtualAudioProxy.getInstance().setMultiPolicy(multiPolicy);
                }
            }
            DmsdpLog.logDebug("LocalInfoCollector","setSpeakerCapabilities audioProfile"+audioProfile.toString());
            // Stored only after the extend info has been merged, so later readers see the codecs
            // and bus settings.
            this.speakerProfile = audioProfile;
            for (ServiceInfo serviceInfo : this.services) {
                // Types 4 and 512 are the speaker types assigned by collectAudioService; they
                // receive the speaker profile under key 2102.
                if ((serviceInfo.serviceType == 4) || (serviceInfo.serviceType == 512)) {
                    serviceInfo.putProperty(2102, JsonUtil.toJson(audioProfile));
                }
            }
            boolean isAAudio = isAAudioEnabled(audioCapabilities.getExtendInfo());
            VirtualAudioProxy.getInstance().setSpeakerAAudio(isAAudio);
        }
    }
        // Applied only when the value is an Integer; any other type is ignored silently.
        Object audioDelay = deviceInfo.getProperties().get(Integer.valueOf(1046));
        if ((audioDelay != null) && ((audioDelay instanceof Integer)))
        {
            AudioPlayerManager.getInstance().setAudioDelayBuffer(((Integer)audioDelay).intValue());
        }
        // Applied only when the value is a Boolean, so a missing key leaves the proxy's current
        // focus setting unchanged.
        Object abandonAudioFocusObject = deviceInfo.getProperties().get(Integer.valueOf(5044));
        if ((abandonAudioFocusObject != null) && ((abandonAudioFocusObject instanceof Boolean)))
        {
            boolean isAbandon = ((Boolean)abandonAudioFocusObject).booleanValue();

            VirtualAudioProxy.getInstance().setIsAbandonAudioFocus(isAbandon);
        }
    }

    /**
     * Returns -2 when the device id is null, empty or longer than 128 characters, and 0 otherwise.
     * A non-empty session key map marks the info as describing the remote peer. In that case only
     * remoteDevice is rebuilt and the method returns before any local property, capability or
     * camera setup is applied.
     */
    public int setDeviceInfo(DeviceInfo deviceInfo, int businessId)
    {
        DmsdpLog.logInfo("LocalInfoCollector","start setDeviceInfo");
        String deviceId = deviceInfo.getDeviceId();
        if ((TextUtils.isEmpty(deviceId)) || (deviceId.length() > 128))
        {
            return -2;
        }
        String deviceName = deviceInfo.getDeviceName();
        int deviceType = deviceInfo.getDeviceType();
        Map sessionKeyMap = deviceInfo.getSessionKeyMap();
        if ((sessionKeyMap != null) && (sessionKeyMap.size() > 0))
        {
            DmsdpLog.logDebug("LocalInfoCollector","set session key for remote device");
            this.remoteDevice = new InnerDMSDPDevice(deviceId, deviceType);
            this.remoteDevice.deviceName = deviceName;
            this.remoteDevice.businessId = businessId;
            return 0;
        }
        // The order matters. Local identity and properties are set first, then copied onto every
        // service, then capabilities are applied so the audio profiles reach those services, and
        // only then is the list published.
        setLocalDeviceInfo(deviceInfo, deviceId, deviceName, deviceType);

        for (ServiceInfo serviceInfo : this.services)
        {
            serviceInfo.deviceId = deviceId;
            serviceInfo.deviceName = deviceName;
        }

        setCapabilities(deviceInfo);

        ProfileManager.ProfileManagerHolder.getInstance().putDeviceServiceList(this.services);
        // Camera re-probing with the ignore option runs only when businessId is 1.
        if (businessId == 1) {
            collectCameraInfo(deviceInfo);
        }

        DmsdpLog.logDebug("LocalInfoCollector","Init Camera Jni Util");
        // When key 2019 is missing or not a String, the empty string is parsed instead. Any null
        // parse result falls back to a default CameraCustomDefine, so CameraHandler always
        // receives a non-null define.
        String cameraDefineStr = "";
        Object cameraDefine = deviceInfo.getProperties().get(Integer.valueOf(2019));
        if ((cameraDefine instanceof String)) {
            cameraDefineStr = (String)deviceInfo.getProperties().get(Integer.valueOf(2019));
        }
        CameraCustomDefine cameraCustomDefine = JsonObject.fromJson(cameraDefineStr, CameraCustomDefine.class);
        if (cameraCustomDefine == null)
        {
            DmsdpLog.logWarning("LocalInfoCollector","Parse custom camera define failed");
            cameraCustomDefine = new CameraCustomDefine();
        }
        // The same define object is passed first to init and then to updateCameraCustomInfo.
        CameraHandler.init(cameraCustomDefine);
        CameraHandler.updateCameraCustomInfo(cameraCustomDefine);
        return 0;
    }

    /**
     * When key 5025 holds Boolean true, the Android camera is excluded before hasCamera is asked
     * again. Key 5001 is then rewritten to match, including in modes where collectDeviceInfo left
     * it unset.
     */
    private void collectCameraInfo(DeviceInfo deviceInfo)
    {
        DmsdpLog.logDebug("LocalInfoCollector","collect camera info for hicar");
        Object ignoreAndCrCameraObject = deviceInfo.getProperty(5025);
        if (((ignoreAndCrCameraObject instanceof Boolean)) && (((Boolean)ignoreAndCrCameraObject).booleanValue()))
        {
            DmsdpLog.logDebug("LocalInfoCollector","ignore android camera");
            CameraHandler.setIgnoreAndroidCamera(true);
        }
        this.localDevice.putProperty(5001, Boolean.valueOf(CameraHandler.hasCamera()));
    }

    /**
     * The device id is always overwritten. A null name or a type of 0 keeps the existing value.
     * Every property from the caller is copied over any probed value under the same key; for
     * example, a caller-supplied 5001 replaces the camera probe result.
     */
    private void setLocalDeviceInfo(DeviceInfo deviceInfo, String deviceId, String deviceName, int deviceType)
    {
        DmsdpLog.logDebug("LocalInfoCollector","set device info for local device");
        this.localDevice.deviceId = deviceId;
        if (deviceName != null)
        {
            this.localDevice.deviceName = deviceName;
        }
        if (deviceType != 0)
        {
            this.localDevice.deviceType = deviceType;
        }
        for (Map.Entry<Integer, Object> entry : deviceInfo.getProperties().entrySet())
        {
            DmsdpLog.logDebug("LocalInfoCollector","set deviceInfo properties with key:" + entry.getKey() + " value:" + entry.getValue());
            if ((entry.getKey() instanceof Integer)) {
                this.localDevice.putProperty(entry.getKey().intValue(), entry.getValue());
            }
        }
        // Publishes the updated device to ProfileManager after all fields and properties have been
        // merged.
        ProfileManager.ProfileManagerHolder.getInstance().putDevice(this.localDevice);
        DmsdpLog.logDebug("LocalInfoCollector","local device:" + this.localDevice.toString());
    }

    /**
     * Clears both the local list and ProfileManager's deviceServices, then rebuilds the list from
     * the flag mask. Camera (1), audio (2, 4, 256, 512), display (8), GPS (16), mouse and keyboard
     * (16384), remote control (32768) and partial refresh (65536) are considered. Each candidate
     * whose serviceId is empty or longer than 64 characters is logged and dropped. The list order
     * follows the code order: camera, audio, display, then the rest.
     */
    public void collectServiceInfo(int serviceFlags)
    {
        DmsdpLog.logInfo("LocalInfoCollector","collectServiceInfo");
        this.services.clear();
        ProfileManager.ProfileManagerHolder.getInstance().deviceServices.clear();
        UtilAgent.isMultiScreenEnabled();
        String serviceId;
        if (hasServiceFlag(serviceFlags, 1))
        {
            DmsdpLog.logDebug("LocalInfoCollector","collectCameraService");
            List<CameraInfoItem> cameraInfos = CameraHandler.queryCameraAbility();
            UtilAgent.filterFrameResolutions(cameraInfos);
            // One service is created per camera reported by the ability query, each carrying its
            // camera description as JSON under key 2014.
            for (CameraInfoItem cameraInfoItem : cameraInfos)
            {
                ServiceInfo cameraService = new ServiceInfo(this.localDevice.deviceId, this.localDevice.deviceName, cameraInfoItem.getId(), 1);

                serviceId = cameraService.serviceId;
                if ((TextUtils.isEmpty(serviceId)) || (serviceId.length() > 64))
                {
                    DmsdpLog.logError("LocalInfoCollector","parse serviceId error");
                }
                else
                {
                    cameraService.putProperty(2014, JsonUtil.toJson(cameraInfoItem));

                    this.services.add(cameraService);
                    DmsdpLog.logInfo("LocalInfoCollector","camera service:" + cameraService.toString());
                }
            }
        }
        collectAudioService(serviceFlags);
        if (hasServiceFlag(serviceFlags, 8))
        {
            DmsdpLog.logDebug("LocalInfoCollector","collectDisplayService");
            DisplayManager.getInstance();
            DisplayCapability displayCapability = DisplayManager.getDisplayInfo();
            ServiceInfo serviceInfo = new ServiceInfo(this.localDevice.deviceId, this.localDevice.deviceName, displayCapability.name, 8);

            serviceId = serviceInfo.serviceId;
            if ((TextUtils.isEmpty(serviceId)) || (serviceId.length() > 64))
            {
                DmsdpLog.logError("LocalInfoCollector","parse serviceId error ");
            }
            else
            {
                // A type 3 device whose screen is off is marked with 5025 false; otherwise the
                // display service leaves 5025 unset.
                if ((this.localDevice.deviceType == 3) && (!UtilAgent.isDeviceScreenOn(CommonUtil.getContext())))
                {
                    DmsdpLog.logDebug("LocalInfoCollector","device is tv, but display screen is off");
                    serviceInfo.putProperty(5025, Boolean.valueOf(false));
                }
                // Density is stored as a Double and width and height as Integers, taken from
                // DisplayManager's display info.
                serviceInfo.putProperty(4001, Double.valueOf(displayCapability.density));
                serviceInfo.putProperty(1009, Integer.valueOf(displayCapability.width));
                serviceInfo.putProperty(1010, Integer.valueOf(displayCapability.height));
                this.services.add(serviceInfo);
                DmsdpLog.logDebug("LocalInfoCollector","display service:" + serviceInfo.toString());
            }
        }
        if (hasServiceFlag(serviceFlags, 16))
        {
            DmsdpLog.logDebug("LocalInfoCollector","collectGpsService start");
            // Key 5005 is never set by collectDeviceInfo, so GPS is offered only when a prior
            // setDeviceInfo supplied 5005 as Boolean true.
            Object gps = this.localDevice.getProperty(5005);
            if (((gps != null) && ((gps instanceof Boolean))) && (((Boolean)gps).booleanValue()))
            {
                ServiceInfo gpsService = new ServiceInfo(this.localDevice.deviceId, this.localDevice.deviceName, "gps1", 16);

                String gpsServiceId = gpsService.serviceId;
                if ((TextUtils.isEmpty(gpsServiceId)) || (gpsServiceId.length() > 64))
                {
                    DmsdpLog.logError("LocalInfoCollector","parse serviceId error");
                }
                else
                {
                    this.services.add(gpsService);
                    DmsdpLog.logDebug("LocalInfoCollector","GPS service:" + gpsService.toString());
                }
            }
            else
            {
                DmsdpLog.logError("LocalInfoCollector","collectGpsService device doesn't support GPS");
            }
        }
        if (hasServiceFlag(serviceFlags, 16384))
        {
            DmsdpLog.logDebug("LocalInfoCollector","collectMouseKerboardService");
            ServiceInfo mouseKerboardService = new ServiceInfo(this.localDevice.deviceId, this.localDevice.deviceName, "MouseKeyboard", 16384);

            String mouseKerboardServiceId = mouseKerboardService.serviceId;
            if ((TextUtils.isEmpty(mouseKerboardServiceId)) || (mouseKerboardServiceId.length() > 64))
            {
                DmsdpLog.logError("LocalInfoCollector","parse serviceId error");
            }
            else
            {
                this.services.add(mouseKerboardService);
                DmsdpLog.logDebug("LocalInfoCollector","mouseKerboardService service:" + mouseKerboardService.toString());
            }
        }
        if (hasServiceFlag(serviceFlags, 32768))
        {
            DmsdpLog.logDebug("LocalInfoCollector","collectRemoteCtrlService start");
            Object remoteCtrlSupport = this.localDevice.getProperty(5032);
            if ((remoteCtrlSupport == null) || (!(remoteCtrlSupport instanceof Boolean)) || 
                    (!((Boolean)remoteCtrlSupport).booleanValue())) {
                DmsdpLog.logError("LocalInfoCollector","collectRemoteCtrlService but device doesn't support RemoteCtrl");
            }
            ServiceInfo remoteCtrlService = new ServiceInfo(this.localDevice.deviceId, this.localDevice.deviceName, "remotectrl1", 32768);

            // The remote control manager's current state is stored as JSON under key 2025.
            remoteCtrlService.putProperty(2025, JsonUtil.toJson(RemoteCtrlManager.getInstance().state));

            String remoteCtrlServiceId = remoteCtrlService.serviceId;
            if ((TextUtils.isEmpty(remoteCtrlServiceId)) || (remoteCtrlServiceId.length() > 64))
            {
                DmsdpLog.logError("LocalInfoCollector","parse serviceId error");
            }
            else
            {
                this.services.add(remoteCtrlService);
                DmsdpLog.logDebug("LocalInfoCollector","remoteCtrlService:" + remoteCtrlService.toString());
            }
        }
        if (hasServiceFlag(serviceFlags, 65536))
        {
            DmsdpLog.logDebug("LocalInfoCollector","collectPartialRefreshService");
            ServiceInfo parialRefreshService = new ServiceInfo(this.localDevice.deviceId, this.localDevice.deviceName, "PartialRefresh", 65536);

            String parialRefreshServiceId = parialRefreshService.serviceId;
            if ((TextUtils.isEmpty(parialRefreshServiceId)) || (parialRefreshServiceId.length() > 64))
            {
                DmsdpLog.logError("LocalInfoCollector","parse serviceId error ");
            }
            else
            {
                this.services.add(parialRefreshService);
                DmsdpLog.logDebug("LocalInfoCollector","partialRefreshService service:" + parialRefreshService.toString());
            }
        }
        // The two HDMI services are considered only in legacy mode, and they are added without the
        // serviceId length check used for the other services.
        if (UtilAgent.isLegacyModeEnabled())
        {
            if (hasServiceFlag(serviceFlags, 131072))
            {
                ServiceInfo videoService = new ServiceInfo(this.localDevice.deviceId,
                        this.localDevice.deviceName, "video_hdmi", 131072);
                this.services.add(videoService);
                DmsdpLog.logDebug("LocalInfoCollector","Pure video service:" + videoService.toString());
            }
            if (hasServiceFlag(serviceFlags, 262144))
            {
                ServiceInfo audioService = new ServiceInfo(this.localDevice.deviceId,
                        this.localDevice.deviceName, "audio_hdmi", 262144);
                this.services.add(audioService);
                DmsdpLog.logDebug("LocalInfoCollector","Pure audio service:" + audioService.toString());
            }
        }
        // Every service collected in this pass gets key 1002 set to 1 before the list is
        // published.
        for (ServiceInfo serviceInfo : this.services) {
            serviceInfo.putProperty(1002, Integer.valueOf(1));
        }
        ProfileManager.ProfileManagerHolder.getInstance().putDeviceServiceList(this.services);
    }

    /**
     * The local list is updated first for every status, including REQUEST and ERROR. PLUGIN sends
     * 201, AVAILABLE sends 203, UNAVAILABLE sends 202, UNPLUG sends 208 and ERROR sends 210
     * through sendUpdateServiceInfo. AVAILABLE and UNAVAILABLE also set 5025 to true or false. An
     * AVAILABLE camera (type 1) additionally goes to the controller with 205. REQUEST only goes to
     * the controller with 204 and does not touch ProfileManager.
     */
    public void updateServiceInfo(ServiceInfo serviceInfo, DMSDPServiceStatus dmsdpServiceStatus)
    {
        DmsdpLog.logInfo("LocalInfoCollector","updateServiceInfo");
        updateServiceList(serviceInfo);
        switch (dmsdpServiceStatus)
        {
            case PLUGIN:
                DeviceManager2.getInstance().sendUpdateServiceInfo(serviceInfo, 201);

                ProfileManager.ProfileManagerHolder.getInstance().putDeviceService(serviceInfo);
                return;

            case AVAILABLE:
                serviceInfo.putProperty(5025, Boolean.valueOf(true));
                DeviceManager2.getInstance().sendUpdateServiceInfo(serviceInfo, 203);

                ProfileManager.ProfileManagerHolder.getInstance().putDeviceService(serviceInfo);
                if (serviceInfo.serviceType == 1)
                {
                    DeviceManager2.getInstance();
                    DeviceManager2.sendServiceToController(serviceInfo, 205);
                }
                return;

            case UNAVAILABLE:
                serviceInfo.putProperty(5025, Boolean.valueOf(false));
                DeviceManager2.getInstance().sendUpdateServiceInfo(serviceInfo, 202);
                ProfileManager.ProfileManagerHolder.getInstance().putDeviceService(serviceInfo);
                return;

            case REQUEST:
                DeviceManager2.getInstance();
                DeviceManager2.sendServiceToController(serviceInfo, 204);
                return;

            case UNPLUG:
                DeviceManager2.getInstance().sendUpdateServiceInfo(serviceInfo, 208);

                // The service is removed from ProfileManager but stays in the local services list
                // that updateServiceList just wrote.
                ProfileManager.ProfileManagerHolder.getInstance().deleteDeviceService(serviceInfo);
                return;

            case ERROR:
                DeviceManager2.getInstance().sendUpdateServiceInfo(serviceInfo, 210);
        }
    }

    /**
     * Finds the position of the service whose deviceId and serviceId match, ignoring case. If
     * nothing matches, the loop runs to the end and index equals size, so the service is appended.
     * For example, with three services and a match on the second, index is 1 and that slot is
     * replaced.
     */
    private void updateServiceList(ServiceInfo serviceInfo)
    {
        int index = 0;
        for (ServiceInfo service : this.services)
        {
            if ((service.deviceId.equalsIgnoreCase(serviceInfo.deviceId)) && (service.serviceId.equalsIgnoreCase(serviceInfo.serviceId))) {
                break;
            }
            index++;
        }
        if (index >= this.services.size()) {
            this.services.add(serviceInfo);
        } else {
            this.services.set(index, serviceInfo);
        }
    }

    /**
     * Returns at once unless at least one of flags 2, 4, 256 or 512 is set. Once any one of them
     * is set, every capability reported by VirtualAudioProxy becomes a service, whichever of those
     * flags is present.
     */
    private void collectAudioService(int serviceFlags)
    {
        if ((!hasServiceFlag(serviceFlags, 2)) && (!hasServiceFlag(serviceFlags, 4)) && 
                (!hasServiceFlag(serviceFlags, 256)) && (!hasServiceFlag(serviceFlags, 512)))
        {
            return;
        }
        DmsdpLog.logDebug("LocalInfoCollector","collectAudioService");
        List<AudioDeviceCapability> audioCapabilities = VirtualAudioProxy.getInstance().getAudioCapability();
        for (AudioDeviceCapability audioDeviceCapability : audioCapabilities)
        {
            int serviceType = 0;
            // Capability type 0 maps to 4, 1 to 2, 2 to 512 and 3 to 256. Any other type leaves
            // serviceType at 0, and the service is still created with that value.
            switch (audioDeviceCapability.getType())
            {
                case 0:
                    serviceType = 4;
                    break;
                case 1:
                    serviceType = 2;
                    break;
                case 2:
                    serviceType = 512;
                    break;
                case 3:
                    serviceType = 256;
            }
            DmsdpLog.logDebug("LocalInfoCollector","audio service serviceType = " + serviceType);
            ServiceInfo serviceInfo = new ServiceInfo(this.localDevice.deviceId, this.localDevice.deviceName, audioDeviceCapability.getServiceId(), serviceType);

            String serviceIdTmp = serviceInfo.serviceId;
            if ((TextUtils.isEmpty(serviceIdTmp)) || (serviceIdTmp.length() > 64))
            {
                DmsdpLog.logError("LocalInfoCollector","parse serviceId error");
            }
            else
            {
                // Channel masks, formats and sample rates are stored as semicolon-joined strings;
                // an empty or null list is stored as the empty string.
                serviceInfo.putProperty(2005, listToString(audioDeviceCapability.getChannelMask()));
                serviceInfo.putProperty(2004, listToString(audioDeviceCapability.getFormat()));
                serviceInfo.putProperty(2003, listToString(audioDeviceCapability.getSampleRates()));
                // Mic services get key 2102 only when setCapabilities has already parsed a mic
                // profile.
                if (((serviceType == 256) || (serviceType == 2)) && 
                        (this.micProfile != null)) {
                    serviceInfo.putProperty(2102, JsonUtil.toJson(this.micProfile));
                }
                if ((serviceType == 512) || (serviceType == 4))
                {
                    // When speakerProfile is set, the sound-effect and volume changes below modify
                    // that shared object itself, so they remain visible in later uses of
                    // speakerProfile.
                    AudioProfile audioProfile = this.speakerProfile;
                    if (this.speakerProfile == null) {
                        audioProfile = new AudioProfile();
                    }
                    if (serviceType == 4)
                    {
                        if (VirtualAudioProxy.getInstance().isSupportSoundEffect())
                        {
                            audioProfile.setSoundEffect(1);
                            DmsdpLog.logDebug("LocalInfoCollector"," device is to Support Sound Effect");
                        }
                        if (AudioVolumeManagerAgent.getInstance().isSupportAbsoluteVolume()) {
                            VolumeProfile volumeStr = AudioVolumeManagerAgent.getInstance().getCurrentVolumeProfile();
                            // The volume profile returned by the agent is marked absolute before
                            // it is attached, only on the path where absolute volume is reported
                            // as supported.
                            volumeStr.absoluteVolume = true;

                            audioProfile.setCurrentVolume(volumeStr);
                            DmsdpLog.logDebug("LocalInfoCollector"," device is to Support absolute volume volumeStr=" + volumeStr);
                        }
                    }
                    serviceInfo.putProperty(2102, JsonUtil.toJson(audioProfile));
                    DmsdpLog.logDebug("LocalInfoCollector","AUDIO_CAPACITIES_STRING " + JsonUtil.toJson(audioProfile));
                }
                this.services.add(serviceInfo);
                DmsdpLog.logDebug("LocalInfoCollector","audio service:" + serviceInfo.toString());
            }
        }
    }

    /**
     * Joins the values with semicolons and then removes the trailing one; for example, [44100,
     * 48000] becomes "44100;48000". A null or empty list returns the empty string.
     */
    private static String listToString(List<Integer> list)
    {
        if ((list == null) || (list.isEmpty())) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(0);
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Object value = it.next();
            stringBuilder.append(value.toString()).append(";");
        }
        String joined = stringBuilder.toString();
        if (!joined.isEmpty())
        {
            joined = joined.substring(0, joined.length() - 1);
        }
        return joined;
    }

    /**
     * Requires every bit of flag to be present. With flags 9 (1 | 8), flag 8 gives 9 & 8 = 8 and
     * is true, while flag 4 gives 0 and is false.
     */
    private static boolean hasServiceFlag(int serviceFlags, int flag)
    {
        return (serviceFlags & flag) == flag;
    }

    /**
     * The instance is created during class initialisation on the first getInstance call, which the
     * JVM performs only once. The hardware probe in the constructor therefore runs at that first
     * access.
     */
    public static final class Holder
    {
        private static final LocalInfoCollector instance = new LocalInfoCollector();

        public static LocalInfoCollector getInstance()
        {
            return Holder.instance;
        }
    }
}
