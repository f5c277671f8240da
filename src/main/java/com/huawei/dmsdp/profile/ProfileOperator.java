/*
 * Stores, refreshes, queries, ages out and deletes DMSDP device records in the device profile
 * service, and migrates older records into the "dmsdp" domain. Each public operation posts a
 * callback to ProfileHelper, which supplies a client and a connected flag, and each internal
 * callback first returns false when that flag is false. Writes, deletions, migration and the
 * 30-day sweep share the static LOCK. The singleton is built lazily on the first getInstance call,
 * which starts migration and, when the control center app is absent, a daily cleanup timer. In
 * that case putDevice also schedules a 30-record cap.
 */
package com.huawei.dmsdp.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.DMSDPProfileService;
import com.huawei.dmsdp.auth.NormalAuthManager2;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.security.hms.AppIdUtil;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.profile.a.b.a_2;
import com.huawei.profile.kv.d;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.profile.ServiceCharacteristicProfile;
import com.huawei.profile.subscription.deviceinfo.DeviceSubscribeInfo;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * profileOperator.
 */
public final class ProfileOperator {
    /**
     * Static because the static deleteDeviceInternal and migrateDevices synchronize on it
     * alongside the instance methods.
     */
    private static final Object LOCK = new Object();

    private boolean running = true;

    /**
     * All profile work in this class goes through this helper, which is created with the
     * application context when the singleton is built.
     */
    private ProfileHelper helper = new ProfileHelper(DmsdpUtils.getContext());

    /**
     * ProfileOperator constructor.
     */
    private ProfileOperator() {
        DmsdpLog.logInfo("ProfileOperator", "in ProfileOperator construct");
        DmsdpLog.logInfo("ProfileOperator", "in migrateDevicesData");
        // Migration is posted to the helper's worker, so the constructor returns before any
        // migrated record is written.
        this.helper.execute(this::migrateDevicesData);
        // Without the control center app, this class ages records itself: the timer first runs
        // ClearOldDeviceTask after 600000 ms (10 minutes) and then every 86400000 ms (24 hours).
        if (!AppIdUtil.isAppInstalledAndSigned("com.huawei.controlcenter")) {
            DmsdpLog.logInfo("ProfileOperator", "control center is not exist,start clear task.");
            Timer timer = new Timer();
            timer.schedule(new ClearOldDeviceTask(), 600000L, 86400000L);
        }
    }

    /**
     * get instance.
     *
     * @return ProfileOperator单例
     */
    public static ProfileOperator getInstance() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        /**
         * Holder idiom: INSTANCE, and with it migration and the timer, is created the first time
         * getInstance is called.
         */
        private static final ProfileOperator INSTANCE = new ProfileOperator();
    }

    /**
     * 查询属性.
     *
     * @param deviceId     设备ID
     * @param propertyName 属性名
     * @param updater      回调
     */
    public void getDevice(final String deviceId, final String propertyName, PropertyUpdater updater) {
        DmsdpLog.logInfo("ProfileOperator", "in getDevice");
        if (deviceId == null || deviceId.isEmpty() || propertyName.isEmpty()) {
            DmsdpLog.logError("ProfileOperator", "getDevice deviceId is null or empty");
        }
        // The lookup runs later on the helper's task, and results arrive through updater rather
        // than as a return value.
        this.helper.execute((a_2 profileClient, Boolean state) -> queryDeviceInternal(propertyName, deviceId, updater, profileClient, state));
    }

    /**
     * Reads the "dvDmsdpService" characteristics of deviceId from the default trust domain,
     * filtered to propertyName. updater is called only when a profile comes back, with the
     * matching value or null when no key matches. After a failed connection, an invalid data
     * source or a missing profile, updater is not called at all.
     */
    private static Boolean queryDeviceInternal(
            String propertyName, String deviceId, PropertyUpdater updater, a_2 profileClient, Boolean state) {
        if (!state.booleanValue()) {
            DmsdpLog.logError("ProfileOperator", "in putDevice,profile has not connect");
            return false;
        }
        List<String> domain = new ArrayList<>(1);
        domain.add("default_trust_domain");
        Bundle extra = new Bundle();
        ArrayList<String> characteristicIds = new ArrayList<>();
        characteristicIds.add(propertyName);
        // The filter limits the returned characteristic map to the requested property id.
        extra.putStringArrayList("filterCharacteristicIds", characteristicIds);
        com.huawei.profile.c.a_2.a("getServiceCharacteristics with extra info", profileClient.g);
        ServiceCharacteristicProfile characteristicProfile;
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty("dvDmsdpService")) {
            // -1 marks a domain list with no usable data source, and in that case the profile
            // stays null.
            int dataSource = a_2.a(domain);
            if (dataSource != -1) {
                com.huawei.profile.kv.c kvStore = profileClient.c.a(profileClient.i, profileClient.d, profileClient.b);
                a_2.a(kvStore);
                characteristicProfile = ((d) kvStore).a(profileClient.g, deviceId, "dvDmsdpService", dataSource, extra);
                Log.i("ProfileClient", "getServiceCharacteristics result is ".concat(String.valueOf(
                        characteristicProfile != null && characteristicProfile.c() != null
                                ? characteristicProfile.c().size() : 0)));
            } else {
                Log.e("ProfileClient", "getServiceCharacteristics: invalid dataSource");
                characteristicProfile = null;
            }
        } else {
            Log.e("ProfileClient", "getServiceCharacteristics: invalid parameter.");
            characteristicProfile = null;
        }
        Object value = null;
        if (characteristicProfile != null) {
            // An exact key comparison, so value stays null when the property is absent from the
            // returned map.
            for (Map.Entry<String, Object> entry : characteristicProfile.c().entrySet()) {
                if (entry.getKey().equals(propertyName)) {
                    value = entry.getValue();
                }
            }
            updater.setProperty(propertyName, value);
        }
        return true;
    }


    /**
     * 存储设备信息.
     *
     * @param device device
     */
    public void putDevice(InnerDMSDPDevice device) {
        DmsdpLog.logInfo("ProfileOperator", "in putDevice");
        // A null device is rejected before anything is posted.
        if (device == null) {
            DmsdpLog.logError("ProfileOperator", "putDevice device is null");
            return;
        }
        this.helper.execute((a_2 profileClient, Boolean state) -> putDeviceInternal(device, profileClient, state));
    }

    /**
     * Writes the device record under the "dmsdp" domain with lastUseTime set to now; both the
     * 30-record cap and the 30-day sweep compare that timestamp. The change subscription is made
     * whether or not the write succeeds. Returns true only when the write reports success.
     */
    private Boolean putDeviceInternal(InnerDMSDPDevice device, a_2 profileClient, Boolean state) {
        if (!state.booleanValue()) {
            DmsdpLog.logError("ProfileOperator", "in putDevice,profile has not connect");
            return false;
        }
        synchronized (LOCK) {
            if (!AppIdUtil.isAppInstalledAndSigned("com.huawei.controlcenter")) {
                DmsdpLog.logInfo("ProfileOperator", "control center is not exist,ageOldRecords");
                // The cap check is posted rather than run inline, so it runs on its own helper
                // task and connection, and its record count may or may not include the record
                // written below.
                this.helper.execute(this::ageOldRecords);
            }
            DeviceProfile currentProfile = new DeviceProfile();
            // The stored type code follows getDeviceTypeCode; for example, type 3 with property
            // 5019 set to Boolean true is stored as "09C".
            currentProfile.b(getDeviceTypeCode(device));
            currentProfile.a(device.deviceId);
            currentProfile.c("dmsdp");
            Map<String, Object> fields = new HashMap<>();
            fields.put("deviceName", device.deviceName);
            fields.put("udid", device.deviceId);
            fields.put("lastUseTime", System.currentTimeMillis());
            currentProfile.b(fields);
            boolean result = profileClient.a(currentProfile);
            subscribeDeviceChanges(profileClient, device);
            if (result) {
                DmsdpLog.logDebug("ProfileOperator",
                        "putDevice success.device id:" + DmsdpUtils.maskSensitive(currentProfile.d()));
                return true;
            }
        }
        DmsdpLog.logError("ProfileOperator", "putDevice failed");
        return false;
    }

    /**
     * Subscribes a new DMSDPProfileService to profile changes keyed by this device's id. The
     * result is only logged, so it does not affect what putDevice returns.
     */
    private static void subscribeDeviceChanges(a_2 profileClient, InnerDMSDPDevice device) {
        DmsdpLog.logInfo("ProfileOperator", "subscribe device profile changes start");
        SubscribeInfo.a_2 subscribeBuilder = SubscribeInfo.b();

        DeviceSubscribeInfo deviceSubscribeInfo = new DeviceSubscribeInfo(subscribeBuilder);

        subscribeBuilder.a.add(deviceSubscribeInfo);

        DmsdpLog.logInfo("ProfileOperator", "subscribe device profile changes result = "
                + profileClient.a(deviceSubscribeInfo.a(device.deviceId).b(),
                        new DMSDPProfileService(), new Bundle()).toString());
    }

    /**
     * 刷新设备信息.
     *
     * @param device     device
     * @param properties 设备属性
     */
    public void refreshDevice(InnerDMSDPDevice device, Map<String, Object> properties) {
        DmsdpLog.logInfo("ProfileOperator", "in refreshDevice");
        if (device == null) {
            DmsdpLog.logError("ProfileOperator", "refreshDevice device is null");
            return;
        }
        // properties is captured as passed and changed later on the helper's task.
        this.helper.execute((a_2 profileClient, Boolean state) -> refreshDeviceInternal(device, properties, profileClient, state));
    }

    /**
     * Rewrites the record with the caller's map as its fields. deviceName is put into that same
     * map object, so the caller sees the added entry. lastUseTime is written only if the caller
     * included it.
     */
    private Boolean refreshDeviceInternal(InnerDMSDPDevice device, Map properties, a_2 profileClient, Boolean state) {
        if (!state.booleanValue()) {
            DmsdpLog.logError("ProfileOperator", "in refreshDevice,profile has not connect");
            return false;
        }
        synchronized (LOCK) {
            DeviceProfile currentProfile = new DeviceProfile();
            currentProfile.b(getDeviceTypeCode(device));
            currentProfile.a(device.deviceId);
            currentProfile.c("dmsdp");
            properties.put("deviceName", device.deviceName);
            currentProfile.b(properties);
            boolean result = profileClient.a(currentProfile);
            if (result) {
                DmsdpLog.logDebug("ProfileOperator",
                        "refreshDevice success.device id:" + DmsdpUtils.maskSensitive(currentProfile.d()));
                return true;
            }
        }
        DmsdpLog.logError("ProfileOperator", "refreshDevice failed");
        return false;
    }

    /**
     * 删除设备
     *
     * @param deviceId 设备ID
     * @param domain   所属域
     */
    public void deleteDevice(final String deviceId, final String domain) {
        DmsdpLog.logInfo("ProfileOperator", "in deleteDevice");
        this.helper.execute(
                (a_2 profileClient, Boolean state) -> deleteDeviceInternal(deviceId, domain, profileClient, state));
    }

    /**
     * Deletes the record for deviceId in the given domain through the client's key-value store,
     * holding LOCK. Returns false for a failed connection, a null or empty id, or a delete that
     * reports failure.
     */
    private static Boolean deleteDeviceInternal(
            String deviceId, String domain, a_2 profileClient, Boolean state) {
        if (!state.booleanValue()) {
            DmsdpLog.logError("ProfileOperator", "in deleteDevice,profile has not connect");
            return false;
        }
        if (deviceId == null || deviceId.isEmpty()) {
            DmsdpLog.logError("ProfileOperator", "in deleteDevice,device id is null");
            return false;
        }
        synchronized (LOCK) {
            com.huawei.profile.c.a_2.a("deleteDeviceLocal", profileClient.g);
            boolean result;
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceId)) {
                com.huawei.profile.kv.c kvStore = profileClient.c.a(profileClient.i, profileClient.d, profileClient.b);
                a_2.a(kvStore);
                result = ((d) kvStore).a(profileClient.g, deviceId, domain);
                Log.i("ProfileClient", "deleteDeviceLocal: result is ".concat(String.valueOf(result)));
            } else {
                Log.e("ProfileClient", "deleteDeviceLocal: empty devId and devId");
                result = false;
            }
            if (result) {
                DmsdpLog.logDebug("ProfileOperator", "delete device success");
                return true;
            }
        }
        DmsdpLog.logDebug("ProfileOperator", "delete device failed");
        return false;
    }

    /**
     * 迁移历史存量数据
     */
    private Boolean migrateDevicesData(a_2 profileClient, Boolean state) {
        DmsdpLog.logInfo("ProfileOperator", "in migrateDeviceData,start to execute");
        if (!state.booleanValue()) {
            DmsdpLog.logError("ProfileOperator", "in migrateDevicesData,profile has not connect");
            return false;
        }
        // Reads every device in "cloud_local_domain". An invalid data source or an empty result
        // ends migration with false, and nothing is written.
        List<String> newKitDomain = new ArrayList<>();
        newKitDomain.add("cloud_local_domain");
        com.huawei.profile.c.a_2.a("getDevices", profileClient.g);
        int dataSource = a_2.a(newKitDomain);
        List deviceVector;
        if (dataSource == -1) {
            Log.e("ProfileClient", "getDevices: data source is invalid.");
            deviceVector = null;
        } else {
            deviceVector = profileClient.c.a(profileClient.i, profileClient.d, profileClient.b)
                    .a(profileClient.g, dataSource);
            Log.i("ProfileClient", "getDevices result is " + a_2.a((Collection) deviceVector));
        }
        if (deviceVector == null || deviceVector.size() == 0) {
            DmsdpLog.logError("ProfileOperator", "in migrateDevicesData,get no deviceProfiles");
            return false;
        }
        migrateDevices(profileClient, deviceVector);
        return true;
    }

    /**
     * Copies each old record that still carries a usable protocolType into the "dmsdp" domain. On
     * success it stamps the old record with the marker "INVALID_FOR_MIGRATED_VEDANTA" and writes
     * it back, so the next construction skips it. A record whose copy fails keeps its protocolType
     * and is tried again at the next construction.
     */
    private static void migrateDevices(a_2 profileClient, List<DeviceProfile> deviceVector) {
        synchronized (LOCK) {
            for (DeviceProfile device : deviceVector) {
                // Skipped when protocolType is absent, null, or already the marker.
                if (!device.c().containsKey("protocolType") || device.c().get("protocolType") == null
                        || String.valueOf(device.c().get("protocolType")).equals("INVALID_FOR_MIGRATED_VEDANTA")) {
                    DmsdpLog.logDebug("ProfileOperator", "no device need migrate");
                    continue;
                }
                if (migrateDevice(device, profileClient)) {
                    DmsdpLog.logDebug("ProfileOperator", "migrate device success");
                    device.c().put("protocolType", "INVALID_FOR_MIGRATED_VEDANTA");
                    device.a();
                    device.b();
                    com.huawei.profile.c.a_2.a("putDevice", profileClient.g);
                    if (device == null) {
                        Log.e("ProfileClient", "putDevice: empty deviceProfile");
                        continue;
                    }
                    com.huawei.profile.kv.c kvStore = profileClient.c.a(profileClient.i, profileClient.d, profileClient.b);
                    device.a("hiv", profileClient.h);
                    // The put result is only logged and does not stop the loop.
                    Log.i("ProfileClient", "putDevice result is ".concat(String.valueOf(kvStore.a(profileClient.g, device))));
                    continue;
                }
                DmsdpLog.logDebug("ProfileOperator", "migrate device failed");
            }
        }
    }

    /**
     * Builds the new-domain copy: type "09C", the old udid as its id, the "en-US" entry of the old
     * JSON name, and lastUseTime set to now. Returns false when udid is absent.
     */
    private static Boolean migrateDevice(DeviceProfile device, a_2 profileClient) {
        DeviceProfile newDevice = new DeviceProfile();
        Map<String, Object> oldDeviceFields = device.c();
        if (oldDeviceFields.get("udid") == null) {
            DmsdpLog.logInfo("ProfileOperator", "in putdataToNewProfile deviceId is null");
            return false;
        }
        String udid = String.valueOf(oldDeviceFields.get("udid"));
        newDevice.b("09C");
        newDevice.a(udid);
        newDevice.c("dmsdp");
        String deviceName = "";

        // Example: an old name of {"en-US":"Lamp"} gives "Lamp". A non-string name, unparseable
        // JSON or a missing "en-US" key leaves the name empty, and the record is still written.
        try {
            if (oldDeviceFields.get("deviceName") instanceof String) {
                JSONObject deviceNameJson = new JSONObject((String) oldDeviceFields.get("deviceName"));
                deviceName = deviceNameJson.getString("en-US");
            } else {
                DmsdpLog.logError("ProfileOperator", "deviceName get from oldentityInfo not instance of String");
            }
        } catch (JSONException | ClassCastException e) {
            DmsdpLog.logError("ProfileOperator", "new JSONObject fail" + e.getLocalizedMessage());
        }

        Map<String, Object> deviceFields = new HashMap<>();
        deviceFields.put("deviceName", deviceName);
        deviceFields.put("udid", udid);
        deviceFields.put("lastUseTime", System.currentTimeMillis());
        newDevice.b(deviceFields);
        return profileClient.a(newDevice);
    }

    /**
     * 查询所有设备
     *
     * @return 所有设备
     */
    public static List<DMSDPDevice> queryAllDevices() {
        DmsdpLog.logInfo("ProfileOperator", "in queryAllDevices");
        List<DMSDPDevice> devices = new ArrayList<>();
        // Bridges the asynchronous helper to this blocking call: the task completes the future
        // with the records, or with an empty list when no client connected.
        CompletableFuture<List<DeviceProfile>> stored = new CompletableFuture<>();
        getInstance().helper.execute((a_2 profileClient, Boolean state) ->
                stored.complete(state ? queryDmsdpProfiles(profileClient) : new ArrayList<>()));
        try {
            // The helper tries 3 connections of up to 3 s each before it gives up.
            for (DeviceProfile profile : stored.get(10, TimeUnit.SECONDS)) {
                // The stored type codes read back: "008" is type 5, "0A7" type 6, "02E" and "09C" type 3.
                String code = profile.a();
                DMSDPDevice device = new DMSDPDevice(profile.d(), "008".equals(code) ? 5 : "0A7".equals(code) ? 6 : 3);
                // A record without deviceName gets an empty name instead of null.
                device.setDeviceName(String.valueOf(profile.c().getOrDefault("deviceName", "")));
                devices.add(device);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // On failure or timeout the caller gets the list built so far, which may be empty.
            DmsdpLog.logError("ProfileOperator", "queryAllDevices failed " + e.toString());
        }
        return devices;
    }

    /**
     * profile设备类型转换.
     *
     * @param device device
     * @return 设备类型
     */
    public static String getDeviceTypeCode(InnerDMSDPDevice device) {
        // This is the default for null and for any type not listed. queryDmsdpProfiles never asks
        // for "000" or "00A", so records written with those codes are not seen by aging, cleanup
        // or queryAllDevices.
        String deviceTypeRet = "000";
        if (device == null) {
            DmsdpLog.logError("ProfileOperator", "device is null!");
            return "000";
        }
        DmsdpLog.logInfo("ProfileOperator", "deviceType(int) is: " + device.deviceType);
        switch (device.deviceType) {
            case 10:
                deviceTypeRet = "00A";
                break;
            case 5:
                deviceTypeRet = "008";
                break;
            case 3:
                // Type 3 splits on property 5019: a Boolean true gives "09C", while false, absent
                // or non-Boolean values give "02E".
                Object isLightingObj = device.getProperty(5019);
                boolean isLighting = isLightingObj instanceof Boolean ? (boolean) isLightingObj : false;
                if (isLighting) {
                    deviceTypeRet = "09C";
                } else {
                    deviceTypeRet = "02E";
                }
                break;
            case 6:
                deviceTypeRet = "0A7";
                break;
            default:
                break;
        }
        DmsdpLog.logInfo("ProfileOperator", "deviceType(string) is: " + deviceTypeRet);
        return deviceTypeRet;
    }

    /**
     * 设备记录达到30个时，删除最久未使用的设备.
     *
     * @return true if success
     */
    private Boolean ageOldRecords(a_2 profileClient, Boolean state) {
        if (!state.booleanValue()) {
            DmsdpLog.logError("ProfileOperator", "in ageOldRecords,profile has not connect");
            return false;
        }
        // Keeps the count of stored profiles below 30. At 30 or more, every profile that shares
        // the oldest lastUseTime is removed.
        List<DeviceProfile> deviceVector = queryDmsdpProfiles(profileClient);
        // An empty result returns false, whereas a short non-empty list returns true below.
        if (deviceVector.size() == 0) {
            DmsdpLog.logInfo("ProfileOperator", "in ageOldRecords query device is null");
            return false;
        }
        if (deviceVector.size() < 30) {
            return true;
        }
        int index = 0;
        List<DeviceProfile> deleteDevices = new ArrayList<>();
        // Starts at Long.MAX_VALUE so the first valid timestamp becomes the running minimum.
        long lastUseTime = Long.MAX_VALUE;
        for (DeviceProfile currentDevice : deviceVector) {
            DmsdpLog.logInfo("ProfileOperator", "current device " + index + " "
                    + DmsdpUtils.maskSensitive(currentDevice.d()));
            index++;
            Map<String, Object> deviceFields = currentDevice.c();
            try {
                Object value = deviceFields.get("lastUseTime");
                // Records whose lastUseTime is missing or not a Long are never chosen for
                // deletion.
                if (value != null && value instanceof Long) {
                    Long currentLastUseTime = (Long) value;
                    DmsdpLog.logInfo("ProfileOperator", "current lastUseTime" + currentLastUseTime);
                    // Ties are all collected. Example: times 5, 3, 7, 3 end with both records that
                    // have 3 selected.
                    if (currentLastUseTime < lastUseTime) {
                        DmsdpLog.logInfo("ProfileOperator", "new min lastUseTime" + currentLastUseTime);
                        deleteDevices.clear();
                        deleteDevices.add(currentDevice);
                        lastUseTime = currentLastUseTime;
                    } else if (currentLastUseTime == lastUseTime) {
                        DmsdpLog.logInfo("ProfileOperator", "new min lastUseTime" + currentLastUseTime);
                        deleteDevices.add(currentDevice);
                    } else {
                        DmsdpLog.logInfo("ProfileOperator", "lastUseTime not change");
                    }
                } else {
                    DmsdpLog.logInfo("ProfileOperator", "current lastUseTime is invalid");
                }
            } catch (ClassCastException exception) {
                DmsdpLog.logError("ProfileOperator", "ageOldRecords lastUseTime cast failed");
            }
        }

        // The auth entry is removed here, and each record deletion is then posted through
        // deleteDevice as its own helper task.
        for (DeviceProfile deleteDevice : deleteDevices) {
            NormalAuthManager2.getInstance().removeDevice(deleteDevice.d());
            deleteDevice(deleteDevice.d(), "dmsdp");
        }
        return true;
    }

    /**
     * 清除用户超30天未使用的设备.
     */
    public void clearOldDevice() {
        DmsdpLog.logInfo("ProfileOperator", "in clearOldDevice");
        // Posted to the helper like the other operations; ClearOldDeviceTask calls this daily.
        this.helper.execute(this::clearOldDeviceInternal);
    }

    /**
     * Holds LOCK for the whole sweep. Returns false only for a failed connection or when no
     * records are found.
     */
    private Boolean clearOldDeviceInternal(a_2 profileClient, Boolean state) {
        if (!state.booleanValue()) {
            DmsdpLog.logError("ProfileOperator", "in clearOldDevice,profile has not connect");
            return false;
        }
        synchronized (LOCK) {
            List<DeviceProfile> listDevices = queryDmsdpProfiles(profileClient);
            if (listDevices.size() == 0) {
                DmsdpLog.logInfo("ProfileOperator", "in clearOldDevice query device is null");
                return false;
            }
            for (DeviceProfile stored : listDevices) {
                DmsdpLog.logInfo("ProfileOperator", "in clearOldDevice,device id:" + DmsdpUtils.maskSensitive(stored.d()));
                Map<String, Object> fields = stored.c();
                try {
                    Object value = fields.get("lastUseTime");
                    // Records without a Long lastUseTime are never deleted by this sweep.
                    if (!(value instanceof Long)) {
                        DmsdpLog.logInfo("ProfileOperator", "lastUseTime is invalid");
                        continue;
                    }
                    long nowTime = System.currentTimeMillis();
                    Long startTime = (Long) value;
                    DmsdpLog.logInfo("ProfileOperator", "nowTime:" + nowTime + "startTime:" + startTime);
                    // 2592000000 ms is 30 × 86400000 ms, which is 30 days. The test is strictly
                    // greater, so a record last used 31 days ago is deleted and one used exactly
                    // 30 days ago is kept.
                    if (nowTime - startTime > 2592000000L) {
                        NormalAuthManager2.getInstance().removeDevice(stored.d());
                        deleteDevice(stored.d(), "dmsdp");
                    }
                } catch (ClassCastException exception) {
                    DmsdpLog.logError("ProfileOperator", "clearOldDevice lastUseTime cast failed");
                }
            }
        }
        return true;
    }

    /**
     * Makes one client call per type code, in the order "02E", "09C", "008", "0A7", all in the
     * "dmsdp" domain.
     */
    private static List<DeviceProfile> queryDmsdpProfiles(a_2 profileClient) {
        DmsdpLog.logInfo("ProfileOperator", "get dmsdp profile devices");
        List<String> domainName = new ArrayList<>();
        domainName.add("dmsdp");
        List<DeviceProfile> wholeDevices = new ArrayList<>();
        wholeDevices.addAll(profileClient.a("02E", domainName));
        wholeDevices.addAll(profileClient.a("09C", domainName));
        wholeDevices.addAll(profileClient.a("008", domainName));
        wholeDevices.addAll(profileClient.a("0A7", domainName));
        return wholeDevices;
    }

    /**
     * 按属性检测认证.
     *
     * @param device   device
     * @param field    属性名称
     * @param value    属性值
     * @param callback 检测结果回调
     */
    public void checkPropertyAuthenticated(InnerDMSDPDevice device, String field, Object value, AuthCallback callback) {
        DmsdpLog.logInfo("ProfileOperator", "check property profile devices by type " + device.deviceType);
        // The check runs later on the helper's task, and the answer arrives only through callback.
        this.helper.execute((a_2 profileClient, Boolean state) -> checkPropertyInternal(device, field, value, callback, profileClient, state));
    }

    /**
     * callback gets true only when a stored profile with the device's type code has the same id
     * and String.valueOf(stored field) equals value. value therefore matches only as a String: a
     * stored 1 matches "1", but not Integer 1. Returns false only when the connection failed.
     */
    private Boolean checkPropertyInternal(InnerDMSDPDevice device, String field, Object value, AuthCallback callback, a_2 profileClient, Boolean state) {
        if (!state.booleanValue()) {
            DmsdpLog.logError("ProfileOperator", "in checkPropertyAuthenticated,profile has not connect");
            callback.onResult(false);
            return false;
        }
        List<String> domainName = new ArrayList<>();
        domainName.add("dmsdp");
        List<DeviceProfile> wholeDevices = profileClient.a(getDeviceTypeCode(device), domainName);
        if (wholeDevices != null) {
            for (DeviceProfile current : wholeDevices) {
                if (current.c().containsKey(field) && current.c().get(field) != null
                        && String.valueOf(current.c().get(field)).equals(value)
                        && current.d().equals(device.deviceId)) {
                    DmsdpLog.logInfo("ProfileOperator", "device has been kit authenticated: "
                                + DmsdpUtils.maskSensitive(device.deviceId));
                    callback.onResult(true);
                    return true;
                }
            }
        }
        callback.onResult(false);
        return true;
    }

    /**
     * property 更新回调.
     */
    public interface PropertyUpdater {
        /**
         * Called from the posted helper task, with a null value when the property is missing.
         */
        void setProperty(String field, Object value);
    }

    /**
     * 信任判断回调.
     */
    public interface AuthCallback {
        /**
         * Also receives false when the profile service could not be connected.
         */
        void onResult(boolean isTrusted);
    }
}
