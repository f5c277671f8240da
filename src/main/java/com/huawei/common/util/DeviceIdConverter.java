/*
 * Holds process-wide device id mappings behind a lazily created singleton and converts ids,
 * devices and services between inner and outer forms. The main table maps inner ids to outer ids.
 * Forward lookups read it by key, and reverse lookups scan its values, so those cost time linear
 * in the number of devices. A second table keeps one nearby summary per device, and a third is
 * read to turn a flagged device's id into another stored id. Unmapped ids generally pass through
 * unchanged, but getOuterDevice returns null when there is no mapping.
 */
package com.huawei.common.util;

import android.text.TextUtils;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * device id converter
 */
public final class DeviceIdConverter {
  /**
   * Keys are inner ids and values are outer ids. addOuterDeviceId and putIdPair write it, and
   * several inner ids may end up sharing one outer value.
   */
  public ConcurrentHashMap<String, String> innerToOuterIds = new ConcurrentHashMap<>(1);
  /**
   * Each device id maps to a single-entry map from its latest summary to the time in milliseconds
   * when it was stored.
   */
  public ConcurrentHashMap<String, Map<String, Long>> nearbySummaries = new ConcurrentHashMap<>(1);
  /**
   * No method here writes this map. It is read by key in getRealDeviceId and by value in
   * getRealIdByHash.
   */
  public ConcurrentHashMap<String, String> hashToRealIds = new ConcurrentHashMap<>(1);
  /**
   * instance holder
   */
  public static final class InstanceHolder {
    /**
     * The holder class is initialized only on first use, and the JVM runs that initialization
     * once, so every caller gets the same instance.
     */
    private static final DeviceIdConverter INSTANCE = new DeviceIdConverter();

    public static DeviceIdConverter getInstance() {
      return INSTANCE;
    }
  }

  private DeviceIdConverter() {}

  /**
   * @return true if it is trusted packageName ,else false
   */
  public static boolean isTrustedPackage(String packageName) {
    // Returns true only when the name equals one of five fixed strings. A null name gives false
    // because equals is called on the literal.
    if ("com.huawei.controlcenter".equals(packageName)
        || "com.huawei.camera".equals(packageName)
        || "com.huawei.homevision.smarthome".equals(packageName)
        || "com.huawei.homevision.videocall".equals(packageName)
        || "com.huawei.paddsde".equals(packageName)) {
      return true;
    }
    return false;
  }

  /**
   * getOuterDeviceId
   *
   * @return outerDeviceId
   */
  public String getOuterDeviceId(String innerDeviceId) {
    DmsdpLog.logDebug("IdConverter", "getOuterDeviceId");
    // Null or empty input yields an empty string rather than null.
    if (TextUtils.isEmpty(innerDeviceId)) {
      DmsdpLog.logError("IdConverter", "innerDeviceId is empty");
      return "";
    }

    if (innerToOuterIds.containsKey(innerDeviceId)) {
      return innerToOuterIds.get(innerDeviceId);
    }

    DmsdpLog.logDebug("IdConverter", "can't find outer device id");
    // An id with no mapping is returned as given.
    return innerDeviceId;
  }

  /**
   * getInnerDeviceId
   *
   * @return InnerDeviceId
   */
  public String getInnerDeviceId(String outerDeviceId) {
    DmsdpLog.logDebug("IdConverter", "getInnerDeviceId");
    if (TextUtils.isEmpty(outerDeviceId)) {
      DmsdpLog.logError("IdConverter", "outerDeviceId is empty");
      return "";
    }
    // Exact, case-sensitive match on values. If several inner ids share the outer id, whichever
    // the iteration reaches first wins.
    for (Map.Entry<String, String> entry : innerToOuterIds.entrySet()) {
      if (outerDeviceId.equals(entry.getValue())) {
        return entry.getKey();
      }
    }
    DmsdpLog.logDebug("IdConverter", "can't find inner device id");
    return outerDeviceId;
  }

  /**
   * get outer device
   *
   * @param innerDevice innerDevice
   * @return outerDevice
   */
  public DMSDPDevice getOuterDevice(DMSDPDevice innerDevice) {
    DmsdpLog.logDebug("IdConverter", "getOuterDevice");
    if (innerDevice == null) {
      DmsdpLog.logError("IdConverter", "innerDevice is null");
      return null;
    }
    // Unlike getOuterDeviceId, a device with no mapping gives null, not the input device.
    if (innerToOuterIds.containsKey(innerDevice.getDeviceId())) {
      return cloneDeviceWithId(innerToOuterIds.get(innerDevice.getDeviceId()), innerDevice);
    }
    return null;
  }

  /**
   * get inner device
   *
   * @param outerDevice outerDevice
   * @return innerDevice
   */
  public DMSDPDevice getInnerDevice(DMSDPDevice outerDevice) {
    if (outerDevice == null) {
      DmsdpLog.logError("IdConverter", "outerDevice is null");
      return null;
    }
    DmsdpLog.logInfo("IdConverter", "getInnerDeviceId:" +
        CommonUtil.maskSensitive(outerDevice.getDeviceId()));
    // A mapped device is returned as a fresh copy carrying the inner id; an unmapped one is
    // returned as the same object.
    if (innerToOuterIds.containsValue(outerDevice.getDeviceId())) {
      for (Map.Entry<String, String> entry : innerToOuterIds.entrySet()) {
        if (outerDevice.getDeviceId().equalsIgnoreCase(entry.getValue())) {
          return cloneDeviceWithId(entry.getKey(), outerDevice);
        }
      }
      return null;
    }
    DmsdpLog.logDebug("IdConverter", "can't find inner device id");
    return outerDevice;
  }

  /**
   * get outer service
   *
   * @param innerService innerService
   * @return outerService
   */
  public DMSDPDeviceService getOuterService(DMSDPDeviceService innerService) {
    DmsdpLog.logDebug("IdConverter", "getOuterService");
    if (innerService == null) {
      DmsdpLog.logError("IdConverter", "outerDeviceService is null");
      return null;
    }
    // The service's device id is searched among the outer ids, and the copy carries the matching
    // key, the inner id. An unmatched service is returned unchanged.
    if (innerToOuterIds.containsValue(innerService.getDeviceId())) {
      for (Map.Entry<String, String> entry : innerToOuterIds.entrySet()) {
        if (innerService.getDeviceId().equalsIgnoreCase(entry.getValue())) {
          return cloneServiceWithId(entry.getKey(), innerService);
        }
      }
      return null;
    }
    DmsdpLog.logError("IdConverter", "can't find inner device id");
    return innerService;
  }

  /**
   * addOuterDeviceId
   *
   * @param innerDeviceId String
   * @param useInnerId whether useInnerId
   */
  public void addOuterDeviceId(String innerDeviceId, boolean useInnerId) {
    DmsdpLog.logDebug("IdConverter", "addOuterDeviceId");
    // An existing mapping is never replaced here; putIdPair is the call that overwrites.
    if (innerToOuterIds.containsKey(innerDeviceId)) {
      DmsdpLog.logDebug("IdConverter", "device id already exist");
      return;
    }

    String outerDeviceId = null;
    if (useInnerId) {
      outerDeviceId = innerDeviceId;
    } else {
      // generate a random value with int type
      SecureRandom random = new SecureRandom();
      boolean generatedIdExist = true;
      while (generatedIdExist) {
        generatedIdExist = false;
        // nextInt gives 0 to 2147483646, stored as decimal text. If the value already exists as an
        // outer id, the loop draws again, so an existing "12345" forces a new draw.
        int randomId = random.nextInt(Integer.MAX_VALUE);
        for (String value : innerToOuterIds.values()) {
          if (value.equalsIgnoreCase(String.valueOf(randomId))) {
            generatedIdExist = true;
          }
        }
        outerDeviceId = String.valueOf(randomId);
      }
    }
    DmsdpLog.logDebug("IdConverter",
        "Put device id inner:" + CommonUtil.maskSensitive(innerDeviceId)
        + " outer:" + CommonUtil.maskSensitive(outerDeviceId));
    innerToOuterIds.put(innerDeviceId, outerDeviceId);
  }

  /**
   * add innerDeviceId and outerId as key-value into idmap
   *
   * @param innerDeviceId innerDeviceId
   * @param outerId outerId
   */
  public void putIdPair(String innerDeviceId, String outerId) {
    DmsdpLog.logDebug("IdConverter", "add innerDeviceId and outerId as key-value into idmap");
    // Overwrites any earlier mapping for this inner id without checks.
    innerToOuterIds.put(innerDeviceId, outerId);
  }

  /**
   * clone device with new id
   *
   * @param newId new id
   * @param device to clone
   * @return new device
   */
  private static DMSDPDevice cloneDeviceWithId(String newId, DMSDPDevice device) {
    // Copies name, Bluetooth fields, both IPs, session key, port and properties onto a device
    // built with the new id and the original type.
    DMSDPDevice newDevice = new DMSDPDevice(newId, device.getDeviceType());
    newDevice.setDeviceName(device.getDeviceName());
    newDevice.setBtName(device.getBtName());
    newDevice.setBluetoothMac(device.getBluetoothMac());
    newDevice.setLocalIp(device.getLocalIp());
    newDevice.setRemoteIp(device.getRemoteIp());
    newDevice.setSessionKey(device.getSessionKey());
    newDevice.setPort(device.getPort());
    newDevice.addProperties(device.getProperties());
    return newDevice;
  }

  /**
   * cloneServiceWithId
   *
   * @param newId String
   * @param service service
   * @return DMSDPDeviceService
   */
  public static DMSDPDeviceService cloneServiceWithId(String newId, DMSDPDeviceService service) {
    // Copies name, service id, type and properties onto a service built with the new id.
    DMSDPDeviceService newService = new DMSDPDeviceService(newId, service.getDeviceName(),
        service.getServiceId(), service.getServiceType());
    newService.addProperties(service.getProperties());
    return newService;
  }

  /**
   * putNearbySummary
   *
   * @param deviceId String
   * @param nearbySummary String
   */
  public void putNearbySummary(String deviceId, String nearbySummary) {
    DmsdpLog.logDebug("IdConverter",
        "putNearbySummary device id inner:" + CommonUtil.maskSensitive(deviceId)
        + " nearbySummary:" + CommonUtil.maskSensitive(nearbySummary));
    // Replaces any earlier summary for the device, so each device holds at most one summary and
    // its timestamp.
    Map<String, Long> value = new HashMap<>();
    value.put(nearbySummary, System.currentTimeMillis());
    nearbySummaries.put(deviceId, value);
  }

  /**
   * getNearbySummary
   *
   * @param deviceId String
   * @return nearbySummary nearbySummary
   */
  public String getNearbySummary(String deviceId) {
    String nearbySummary = null;
    if (nearbySummaries.containsKey(deviceId)) {
      Map<String, Long> value = nearbySummaries.get(deviceId);
      if (value != null && value.size() > 0) {
        // The inner map is built with a single entry, so its first key is the stored summary. The
        // result is null when the device has no entry.
        nearbySummary = value.keySet().iterator().next();
      }
    }
    DmsdpLog.logDebug("IdConverter",
        "getNearbySummary device id inner:" + CommonUtil.maskSensitive(deviceId)
        + " nearbySummary:" + CommonUtil.maskSensitive(nearbySummary));
    return nearbySummary;
  }

  /**
   * find the key in hashToRealIds whose value matches the given id
   * @param hashDeviceId id to look up among the values
   * @return the matching key, or null if none
   */
  public String getRealIdByHash(String hashDeviceId) {
    if (hashDeviceId == null) {
      return null;
    }
    for (Map.Entry<String, String> entry : hashToRealIds.entrySet()) {
      // Matches values ignoring case and returns the key, the opposite direction from
      // getRealDeviceId.
      if (hashDeviceId.equalsIgnoreCase(entry.getValue())) {
        DmsdpLog.logInfo("IdConverter", "Map to hashid");
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * get the real device id of a device, mapped through hashToRealIds when it is flagged
   *
   * @param outerDevice device
   * @return real device id
   */
  public String getRealDeviceId(DMSDPDevice outerDevice) {
    if (outerDevice == null) {
      return null;
    }
    Object useUdid = outerDevice.getProperties(5041);
    // Maps only when property 5041 is Boolean true and hashToRealIds has the device id as a key;
    // otherwise the device's own id is returned.
    if (useUdid instanceof Boolean && (boolean) useUdid) {
      String realId = hashToRealIds.get(outerDevice.getDeviceId());
      if (realId != null) {
        DmsdpLog.logInfo("IdConverter", "Map to realid");
        return realId;
      }
    }

    return outerDevice.getDeviceId();
  }
}
