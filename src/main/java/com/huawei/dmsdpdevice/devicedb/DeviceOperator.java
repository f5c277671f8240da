/*
 * Keeps a local SQLite table, DeviceInfo, of known devices, storing each device id only as
 * hex-encoded cipher text made with a keystore secret key. addDevice is the entry point: it
 * decrypts stored ids to see whether the device is already present, then either updates that row's
 * name, time and permission, or inserts a new row and trims the table to its 15 newest rows by
 * time. getTrustDeviceList reads every row back into DMSDPDevice objects. deleteTrustDevice
 * removes a row and also clears auth records and the permission cache, and disconnects the device
 * if it is connected. Each database operation opens its own DeviceOpenHelper and closes it when
 * done, and the singleton constructor tries to create the secret key before any id is encrypted.
 */
package com.huawei.dmsdpdevice.devicedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.auth.GroupAuthAgent;
import com.huawei.dmsdpdevice.auth.NormalAuthManager;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.keystore.KeyStoreManager;
import com.huawei.dmsdpdevice.exception.DeviceConfigException;
import com.huawei.dmsdpdevice.exception.DeviceDataException;
import com.huawei.dmsdpdevice.exception.DeviceLinkException;
import com.huawei.dmsdpdevice.exception.DeviceSessionException;
import com.huawei.dmsdpdevice.exception.DeviceStateException;
import com.huawei.dmsdpsdk.DMSDPDevice;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * Device operator
 *
 */
public final class DeviceOperator {
    /**
     * Built eagerly when the class is initialised, so the key setup in the constructor runs once,
     * before getInstance can return.
     */
    private static final DeviceOperator instance = new DeviceOperator();

    /**
     * The key is DeviceId and the value is the permission type.
     */
    private Map<String, Integer> devicePermissions = new ConcurrentHashMap<>();

    /**
     * Key setup failures are logged and not rethrown, so the singleton still exists without a key.
     * Later encrypt and decrypt calls then find no secret key and return empty strings.
     */
    private DeviceOperator() {
        try {
            KeyStoreManager keyStoreManager =
                    KeyStoreManager.InstanceHolder.getInstance();
            keyStoreManager.initKeyStore();
            // A key is generated only when the alias is missing. The existing key is kept because
            // the ids already stored in the table were encrypted with it.
            if (!keyStoreManager.keyStore
                    .containsAlias("synthetic_password_com.huawei.dmsdpdevice")) {
                KeyStoreManager.InstanceHolder.getInstance().generateSecretKey(
                        "synthetic_password_com.huawei.dmsdpdevice");
            }
        } catch (KeyStoreException e) {
            DmsdpLog.logError("DeviceOperator",
                    "isExistSecretKey KeyStoreException");
        } catch (DeviceLinkException e) {
            DmsdpLog.logError("DeviceOperator",
                    "isExistSecretKey KeyStoreInitException");
        } catch (DeviceDataException e) {
            DmsdpLog.logError("DeviceOperator",
                    "generateSecretKey KeyStoreKeyGenException");
        }
    }

    /**
     * Get DeviceOperator instance, which only one instance.
     *
     * @return DeviceOperator instance
     */
    public static DeviceOperator getInstance() {
        return instance;
    }

    /**
     * Insert device info
     *
     * @param device device
     * @return true when insert success or false when failed.
     */
    private boolean insertDevice(InnerDMSDPDevice device) {
        // A null device or an empty id is rejected before any key or database work is done.
        if (device == null || TextUtils.isEmpty(device.deviceId)) {
            DmsdpLog.logInfo("DeviceOperator",
                    "insertDeviceInfo deviceId is empty.");
            return false;
        }
        DmsdpLog.logInfo("DeviceOperator",
                "insertDeviceInfo encrypt start");
        // An empty result means no key was found or encryption threw. The row is not written in
        // that case, because an empty id could never be matched again by decryptDeviceId.
        String innerDeviceId = encryptDeviceId(device.deviceId);
        DmsdpLog.logInfo("DeviceOperator",
                "insertDeviceInfo encrypt end");
        if (TextUtils.isEmpty(innerDeviceId)) {
            DmsdpLog.logInfo("DeviceOperator",
                    "insertDeviceInfo encryptDeviceId is null");
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("deviceId", innerDeviceId);
        values.put("deviceName", device.deviceName);
        values.put("time", System.currentTimeMillis());
        // extendInfo is always written as an empty string on insert; nothing in this class reads
        // it back.
        values.put("extendInfo", "");
        Integer permissionType = null;
        // Property key 1025 holds the permission value. It is stored only when it is an Integer;
        // any other type, or no value, leaves the permission column out of the row and out of the
        // cache.
        Object permissionTypeObject = device
                .getProperty(1025);
        if (permissionTypeObject instanceof Integer) {
            DmsdpLog.logDebug("DeviceOperator",
                    "insertDeviceInfo permissionTypeObject is Integer.");
            permissionType = (Integer) permissionTypeObject;
        }
        if (permissionType != null) {
            DmsdpLog.logDebug("DeviceOperator",
                    "insertDeviceInfo permissionType is " + permissionType);
            values.put("permission", permissionType);
            devicePermissions.put(device.deviceId, permissionType);
        }

        // A fresh helper is opened for each insert and closed in finally. A failure while closing
        // is only logged, so it never changes the boolean result.
        DeviceOpenHelper dbHelper = new DeviceOpenHelper(UtilAgent.getContext(), "DeviceDatabase");

        try {
            return insertRow(values, dbHelper);
        } finally {
            try {
                dbHelper.close();
            } catch (IllegalStateException e) {
                DmsdpLog.logError("DeviceOperator",
                        "insertDeviceInfo dbHelper close failed");
            }
        }
    }


    private static boolean insertRow(ContentValues values,
                                     DeviceOpenHelper dbHelper) {
        // Returns true only when no exception is thrown and insert reports a row id.
        try (SQLiteDatabase sdb = dbHelper.getWritableDatabase()) {
            // The database file is labelled every time it is opened for writing, before the insert
            // runs. A labelling failure is logged inside setPolicyLabel and does not stop the
            // write.
            setPolicyLabel(sdb);
            // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so that
            // value is checked on its own, apart from the exceptions caught below.
            if (sdb.insert("DeviceInfo", null, values) == -1) {
                DmsdpLog.logError("DeviceOperator",
                        "insertDeviceInfo insert failed");
                return false;
            }
        } catch (SQLiteException | IllegalStateException e) {
            DmsdpLog.logError("DeviceOperator",
                    "insertDeviceInfo access db exception");
            return false;
        }
        DmsdpLog.logInfo("DeviceOperator", "insertDeviceInfo success");
        return true;
    }

    /**
     * Labels the database file with a security level through HwSfpPolicyManager, looked up by reflection.
     */
    private static void setPolicyLabel(SQLiteDatabase sdb) {
        DmsdpLog.logInfo("DeviceOperator", "setPolicyManager init");
        try {
            // On systems without this class, ClassNotFoundException is caught and logged, and the
            // database stays usable without the label.
            Class clazz =
                    Class.forName("com.huawei.fileprotect.HwSfpPolicyManager");
            Field labelNameField =
                    clazz.getDeclaredField("LABEL_NAME_SECURITY_LEVEL");
            String key = "";
            // All three fields are read as static fields, so the object passed to Field.get is
            // ignored. If a field has an unexpected type, the key and value stay empty and the
            // flag stays 0.
            if (labelNameField.get(String.class) instanceof String) {
                key = (String) labelNameField.get(String.class);
            }
            Field labelValueField = clazz.getDeclaredField("LABEL_VALUE_S2");
            String value = "";
            if (labelValueField.get(String.class) instanceof String) {
                value = (String) labelValueField.get(String.class);
            }
            Field protectionFlagField = clazz.getDeclaredField(
                    "FLAG_FILE_PROTECTION_COMPLETE");
            Integer flag = 0;
            if (protectionFlagField.get(String.class) instanceof Integer) {
                flag = (Integer) protectionFlagField.get(String.class);
            }

            // getDefault is invoked twice. The first result is used only to find its runtime class
            // for the setLabel lookup, and the second result is the receiver of the call.
            Method getDefault = clazz.getDeclaredMethod("getDefault");
            Class managerClazz = getDefault.invoke(null).getClass();
            // The method is looked up on the runtime class with the signature (Context, String,
            // String, String, int). Method.invoke unboxes the Integer flag into the int parameter.
            Method setLabel = managerClazz.getMethod("setLabel", Context.class,
                    String.class, String.class, String.class, int.class);
            // The label is applied to the database file path. Its return value is only logged and
            // never checked.
            Object res = setLabel.invoke(getDefault.invoke(null), UtilAgent.getContext(), sdb.getPath(),
                    key, value, flag);
            DmsdpLog.logInfo("DeviceOperator",
                    "setPolicyManager set Label results:" + res);
        } catch (ClassNotFoundException e) {
            DmsdpLog.logError("DeviceOperator",
                    "setPolicyManager Class Not Found Exception");
        } catch (NoSuchFieldException e) {
            DmsdpLog.logError("DeviceOperator",
                    "setPolicyManager No Such Field Exception");
        } catch (IllegalAccessException e) {
            DmsdpLog.logError("DeviceOperator",
                    "setPolicyManager Illegal Access Exception");
        } catch (NoSuchMethodException e) {
            DmsdpLog.logError("DeviceOperator",
                    "setPolicyManager No Such Method Exception");
        } catch (InvocationTargetException e) {
            DmsdpLog.logError("DeviceOperator",
                    "setPolicyManager Invocation Target Exception");
        }
    }

    /**
     * Update device info
     *
     * @param device device
     * @return 0: successfully -1: failed
     */
    private int updateDevice(InnerDMSDPDevice device) {
        // An invalid device returns -1 without touching the database.
        if (device == null || TextUtils.isEmpty(device.deviceId)) {
            DmsdpLog.logInfo("DeviceOperator",
                    "updateDeviceInfo deviceId is invalid.");
            return -1;
        }
        // One helper serves both the write and the read handle below, and it is closed in finally
        // along with the cursor.
        DeviceOpenHelper dbHelper = new DeviceOpenHelper(UtilAgent.getContext(), "DeviceDatabase");
        Cursor cursor = null;
        // The write handle is opened and labelled first. It is closed by try-with-resources before
        // the finally block closes the cursor and the helper.
        try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            setPolicyLabel(db);
            ContentValues values = new ContentValues();
            values.put("deviceName",
                    device.deviceName);
            values.put("time",
                    System.currentTimeMillis());
            Integer permissionType = null;
            // The permission is read the same way as in insertDevice, so a non-Integer property
            // leaves the stored permission unchanged.
            Object permissionTypeObject =
                    device.getProperty(1025);
            if (permissionTypeObject instanceof Integer) {
                DmsdpLog.logDebug("DeviceOperator",
                        "updateDeviceInfo permissionTypeObject is Integer.");
                permissionType = (Integer) permissionTypeObject;
            }
            if (permissionType != null) {
                DmsdpLog.logDebug("DeviceOperator",
                        "updateDeviceInfo permissionType is " + permissionType);
                values.put("permission",
                        permissionType);
                devicePermissions.put(device.deviceId, permissionType);
            }
            // On an already open helper, getReadableDatabase returns the same database object as
            // the writable handle, so it is not closed separately.
            SQLiteDatabase sdb = dbHelper.getReadableDatabase();
            String[] selcection = {"deviceId"};
            // No WHERE clause can be used, because ids are compared only after decryption. Every
            // row is therefore read and decrypted in turn.
            cursor = sdb.query("DeviceInfo", selcection, null,
                    null, null, null, null);
            if (cursor == null) {
                DmsdpLog.logInfo("DeviceOperator",
                        "updateDeviceInfo cursor is null");
                return -1;
            }
            String deviceId;
            String targetDeviceId = device.deviceId;
            while (cursor.moveToNext()) {
                String cipherDeciceId = cursor.getString(
                        cursor.getColumnIndex("deviceId"));
                // A row that cannot be decrypted yields an empty string, which never equals the
                // non-empty target id, so that row is skipped.
                deviceId = decryptDeviceId(cipherDeciceId);
                if (Objects.equals(targetDeviceId, deviceId)) {
                    // The update is keyed on the stored cipher text of the matched row, so only
                    // rows with exactly that cipher string change. The first match ends the scan.
                    db.update("DeviceInfo", values,
                            "deviceId=?",
                            new String[]{cipherDeciceId});
                    DmsdpLog.logDebug("DeviceOperator",
                            "updateDeviceInfo the device is found");
                    return 0;
                }
            }
        } catch (SQLiteException | IllegalStateException e) {
            DmsdpLog.logError("DeviceOperator",
                    "updateDeviceInfo access db exception");
            // A miss after the loop still returns 0. A database exception, a null or empty device
            // id, or a null cursor yields -1.
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return 0;
    }

    /**
     * Judge whether the device is a trusted device.
     *
     * @param device device
     * @return true when the device is a trusted device or false when the device
     * is not a trusted device.
     */
    private static boolean isTrustedDevice(
            InnerDMSDPDevice device) {
        // A null device or an empty id counts as not stored, which leads addDevice to try an
        // insert that also rejects it.
        if (device == null || TextUtils.isEmpty(device.deviceId)) {
            DmsdpLog.logInfo("DeviceOperator",
                    "isTrustedDevice deviceId is empty.");
            return false;
        }
        // The helper is closed in finally whatever the query returns. A close failure is logged
        // and does not change the result.
        DeviceOpenHelper dbHelper = new DeviceOpenHelper(UtilAgent.getContext(), "DeviceDatabase");
        try {
            return isTrustedDeviceInDb(device, dbHelper);
        } finally {
            try {
                dbHelper.close();
            } catch (IllegalStateException e) {
                DmsdpLog.logError("DeviceOperator",
                        "isTrustedDevice dbHelper close failed");
            }
        }
    }

    private static boolean isTrustedDeviceInDb(InnerDMSDPDevice device, DeviceOpenHelper dbHelper) {
        try (SQLiteDatabase sdb = dbHelper.getReadableDatabase()) {
            // Newest rows come first, so a recently seen device is found after fewer decryptions.
            // The scan stops at the first match.
            String sql = "select deviceId from DeviceInfo order by time desc";
            String deviceId;
            try (Cursor cursor = sdb.rawQuery(sql, null)) {
                DmsdpLog.logInfo("DeviceOperator",
                        "isTrustedDevice cursor count: " + cursor.getCount());
                String targetDeviceId = device.deviceId;
                while (cursor.moveToNext()) {
                    String cipherDeciceId = cursor.getString(
                            cursor.getColumnIndex("deviceId"));
                    deviceId = decryptDeviceId(cipherDeciceId);
                    if (Objects.equals(targetDeviceId, deviceId)) {
                        DmsdpLog.logInfo("DeviceOperator",
                                "isTrustedDevice trusted device");
                        return true;
                    }
                }
            }
        } catch (SQLiteException | IllegalStateException e) {
            DmsdpLog.logError("DeviceOperator",
                    "isTrustedDevice access db exception");
            return false;
        } catch (RuntimeException e) {
            DmsdpLog.logError("DeviceOperator",
                    "isTrustedDevice query db exception");
            return false;
        }
        return false;
    }

    /**
     * Delete the oldest devices, keeping the 15 most recent ones.
     */
    private void ageDeviceInfo() {
        // The read handle, the cursor and the helper are all closed whether or not an exception is
        // thrown; every exception is logged, not rethrown.
        DeviceOpenHelper dbHelper = new DeviceOpenHelper(UtilAgent.getContext(), "DeviceDatabase");

        try (SQLiteDatabase sdb = dbHelper.getReadableDatabase()) {
            // In SQLite a negative LIMIT means no upper bound, so OFFSET 15 returns every row
            // after the 15 newest. For example, 18 rows by time yield 3 rows, and those 3 are
            // deleted.
            String sql = "select deviceId from DeviceInfo order by time desc limit -1 offset 15";
            try (Cursor cursor = sdb.rawQuery(sql, null)) {
                DmsdpLog.logInfo("DeviceOperator",
                        "ageDeviceInfo cursor count: " + cursor.getCount());
                while (cursor.moveToNext()) {
                    String cipherDeciceId = cursor.getString(
                            cursor.getColumnIndex("deviceId"));
                    // Each old row is removed through deleteTrustDevice. That call opens its own
                    // helper and also clears the auth records and cached permission for the
                    // device.
                    deleteTrustDevice(cipherDeciceId);
                }
                DmsdpLog.logInfo("DeviceOperator",
                        "ageDeviceInfo success.");
            }
        } catch (SQLiteException | IllegalStateException e) {
            DmsdpLog.logError("DeviceOperator",
                    "ageDeviceInfo access db exception");
        } catch (RuntimeException e) {
            DmsdpLog.logError("DeviceOperator",
                    "ageDeviceInfo query db exception");
        } finally {
            try {
                dbHelper.close();
            } catch (IllegalStateException e) {
                DmsdpLog.logError("DeviceOperator",
                        "ageDeviceInfo dbHelper close failed");
            }
        }
    }

    /**
     * Add a device to database, if it exists, update this device info.
     *
     * @param device device
     */
    public final void addDevice(InnerDMSDPDevice device) {
        // Existence is decided by decrypting the stored ids, so a database or key failure makes an
        // already stored device look new.
        boolean isTrusted = isTrustedDevice(device);
        DmsdpLog.logInfo("DeviceOperator",
                "addDevice isTrustedDevice: " + isTrusted);
        if (!isTrusted) {
            if (insertDevice(device)) {
                // Aging runs only after a successful insert, because an update does not add a row.
                // The table therefore grows by at most one row before it is trimmed back to 15.
                ageDeviceInfo();
            }
        } else {
            // The update result is only logged; addDevice returns nothing to its caller in either
            // branch.
            int result = updateDevice(device);
            DmsdpLog.logDebug("DeviceOperator",
                    "addDevice updateDeviceInfo result is " + result);
        }
    }


    /**
     * get trust device list.
     *
     * @param devices device list
     * @return 0: successfully -1: failed -2: parameter error
     */
    public static int getTrustDeviceList(List<DMSDPDevice> devices) {
        // A null list is a parameter error (-2), and no database is opened.
        if (devices == null) {
            return -2;
        }
        // The helper is closed in finally after the list has been filled or the query has failed.
        DeviceOpenHelper dbHelper = new DeviceOpenHelper(UtilAgent.getContext(), "DeviceDatabase");
        try {
            return fillTrustDeviceList(devices, dbHelper);
        } finally {
            try {
                dbHelper.close();
            } catch (IllegalStateException e) {
                DmsdpLog.logError("DeviceOperator",
                        "getTrustDeviceList dbHelper close failed");
            }
        }

    }

    private static int fillTrustDeviceList(List<DMSDPDevice> devices, DeviceOpenHelper dbHelper) {
        try (SQLiteDatabase sdb = dbHelper.getReadableDatabase()) {
            // The row's time, permission and extendInfo columns are not read, so the returned
            // devices carry only id, name and the plain id property.
            String[] selcection = {"deviceId",
                    "deviceName"};
            try (Cursor cursor = sdb.query("DeviceInfo", selcection, null, null, null,
                    null, null)) {
                DmsdpLog.logInfo("DeviceOperator",
                        "getTrustDeviceList cursor count: " + cursor.getCount());

                while (cursor.moveToNext()) {
                    String cipherDeciceId = cursor.getString(
                            cursor.getColumnIndex("deviceId"));
                    // The stored cipher text is registered with DeviceIdConverter, and the id it
                    // returns from getOuterDeviceId becomes the DMSDPDevice id. The decrypted
                    // plain id is attached separately under property key 2033.
                    DeviceIdConverter.InstanceHolder.getInstance().addOuterDeviceId(cipherDeciceId, false);
                    String innerDeviceId = DeviceIdConverter.InstanceHolder.getInstance().getOuterDeviceId(cipherDeciceId);
                    String deviceId = decryptDeviceId(cipherDeciceId);
                    DMSDPDevice connctedDevice =
                            new DMSDPDevice(innerDeviceId, 0);
                    connctedDevice.setDeviceName(cursor.getString(
                            cursor.getColumnIndex("deviceName")));
                    connctedDevice.addProperties(2033,
                            deviceId);
                    // Devices are appended in query order, and the caller's list is not cleared
                    // first. If an exception is thrown partway, the devices already added stay in
                    // the list and -1 is returned.
                    devices.add(connctedDevice);
                }
            }
        } catch (SQLiteException | IllegalStateException e) {
            DmsdpLog.logError("DeviceOperator",
                    "getTrustDeviceList access db exception");
            return -1;
        } catch (RuntimeException e) {
            DmsdpLog.logError("DeviceOperator",
                    "getTrustDeviceList query db exception");
            return -1;
        }
        return 0;
    }

    /**
     * delete a device from database.
     *
     * @param deviceId the deviceId of the device need to be deleted.
     * @return 0: successfully -1: failed -2: parameter error
     */
    public final int deleteTrustDevice(String deviceId) {
        // An empty id is a parameter error (-2), and no database is opened.
        if (TextUtils.isEmpty(deviceId)) {
            DmsdpLog.logInfo("DeviceOperator",
                    "deleteTrustDevice deviceId is empty");
            return -2;
        }
        DeviceOpenHelper dbHelper = new DeviceOpenHelper(UtilAgent.getContext(), "DeviceDatabase");

        try {
            return deleteTrustDeviceRow(deviceId, dbHelper);
        } finally {
            try {
                dbHelper.close();
            } catch (IllegalStateException e) {
                DmsdpLog.logError("DeviceOperator",
                        "deleteTrustDevice dbHelper close failed");
            }
        }
    }

    private int deleteTrustDeviceRow(String deviceId, DeviceOpenHelper dbHelper) {
        int row;
        // The caller's id is mapped through DeviceIdConverter to the cipher text used as the
        // stored deviceId column.
        String cipherDeciceId =
                DeviceIdConverter.InstanceHolder.getInstance().getInnerDeviceId(deviceId);

        // The delete result is kept in row. A database exception returns -1 before any auth, cache
        // or connection cleanup runs.
        try (SQLiteDatabase sdb = dbHelper.getReadableDatabase()) {
            row = sdb.delete("DeviceInfo", "deviceId=?",
                    new String[]{cipherDeciceId});
        } catch (SQLiteException | IllegalStateException e) {
            DmsdpLog.logError("DeviceOperator",
                    "deleteTrustDevice access db exception");
            return -1;
        }
        // The cleanup below runs even when no row matched, so auth records and the cached
        // permission are removed even in cases that return -1.
        String innerDeviceId = decryptDeviceId(cipherDeciceId);
        NormalAuthManager.getInstance().removeAuthDevice(innerDeviceId);
        GroupAuthAgent.getInstance(UtilAgent.getContext()).removeAuthDevice(innerDeviceId);
        devicePermissions.remove(innerDeviceId);
        //check the device
        DmsdpLog.logInfo("DeviceOperator",
                "check whether the device is connected.");
        ConcurrentHashMap<String, InnerDMSDPDevice> map =
                DeviceManager2.getInstance().connectedDevices;
        // A disconnect is requested only when the decrypted id is a key in DeviceManager2's
        // connectedDevices map with a non-null value. The connect type is then read from
        // DeviceManager2's connectTypes map.
        if (map != null && map.containsKey(innerDeviceId)) {
            InnerDMSDPDevice targetDevice = map.get(innerDeviceId);
            if (targetDevice != null) {
                DmsdpLog.logInfo("DeviceOperator",
                        "disconnect the device.");
                int connectType = DeviceManager2.getInstance().connectTypes.get(innerDeviceId);
                ChannelManagerAgent.getInstance().disconnectDevice(connectType, targetDevice);
            }
        }
        // Returns 0 when at least one row was deleted, otherwise -1.
        return row > 0 ? 0 : -1;
    }

    /**
     * The result is lower-case hex of the cipher bytes; an empty string means the id was empty, no
     * key was found or encryption threw.
     */
    private static String encryptDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return "";
        }
        byte[] plainTextByte = deviceId.getBytes(Charset.forName("UTF-8"));
        byte[] cipherTextBytes;
        try {
            KeyStoreManager keyStoreManager =
                    KeyStoreManager.InstanceHolder.getInstance();

            if (plainTextByte == null) {
                DmsdpLog.logError("KeyStoreManager", "encryptData plain is null");
                cipherTextBytes = new byte[0];
            } else if (TextUtils.isEmpty("synthetic_password_com.huawei.dmsdpdevice")) {
                DmsdpLog.logError("KeyStoreManager", "encryptData alias is empty");
                cipherTextBytes = new byte[0];
            } else {
                // The keystore is initialised and the key is fetched on every call, so no key
                // object is cached in this class.
                keyStoreManager.initKeyStore();
                SecretKey secretKey = keyStoreManager.getSecretKey("synthetic_password_com.huawei.dmsdpdevice");
                if (secretKey == null) {
                    DmsdpLog.logError("KeyStoreManager",
                            "encryptData getSecretKey encodeKey is null, alias: "
                                    + "synthetic_password_com.huawei.dmsdpdevice");
                    // An empty cipher array is encoded below as an empty string, which
                    // insertDevice treats as a failure.
                    cipherTextBytes = new byte[0];
                } else {
                    cipherTextBytes = KeyStoreManager.encryptData(plainTextByte, secretKey);
                }
            }
            // Encode the cipher text as a lower-case hex string.
            StringBuilder builder = new StringBuilder(16);
            // Masking with 0xFF turns a signed byte into 0..255, and a single digit gets a leading
            // zero. For example, byte -5 gives 251, which is "fb", and byte 10 gives "a", which is
            // written as "0a".
            for (byte b : cipherTextBytes) {
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    builder.append("0");
                }
                builder.append(hex);
            }
            String result = builder.toString();
            // The cipher bytes are zeroed once they have been copied into the hex string.
            Arrays.fill(cipherTextBytes, (byte) 0);
            return result;
        } catch (DeviceStateException
                | DeviceSessionException
                | DeviceLinkException e) {
            // Encryption errors are logged and turned into an empty string instead of being passed
            // up.
            DmsdpLog.logInfo("DeviceOperator",
                    "encrypt Exception ");
            return "";
        }
    }

    private static String decryptDeviceId(String cipherDeciceId) {
        // An empty input gives an empty string, which never matches a non-empty target id in the
        // lookup loops.
        if (TextUtils.isEmpty(cipherDeciceId)) {
            return "";
        }

        byte[] plainTextByte;
        try {
            KeyStoreManager keyStoreManager =
                    KeyStoreManager.InstanceHolder.getInstance();
            // Decode the hex string into the cipher text bytes.
            byte[] cipherTextByte = new byte[cipherDeciceId.length() / 2];
            char[] contentArray = cipherDeciceId.toCharArray();
            int index = 0;
            // Each iteration reads two characters, one through the ++i inside the expression and
            // one through the loop step. For "0afb", the first pair gives (0 << 4) | 10 = 10, and
            // the second pair gives (15 << 4) | 11 = 251, stored as byte -5.
            for (int i = 0; i < contentArray.length; i++) {
                cipherTextByte[index] =
                        (byte) (((Character.digit(contentArray[i], 16) << 4)
                                | Character.digit(contentArray[++i], 16))
                                & 0xFF);
                index++;
            }
            if (TextUtils.isEmpty("synthetic_password_com.huawei.dmsdpdevice")) {
                DmsdpLog.logError("KeyStoreManager", "decryptData alias is empty");
                plainTextByte = new byte[0];
            } else if (cipherTextByte.length < 12) {
                DmsdpLog.logError("KeyStoreManager", "decryptData ciperTextBytes's length < 12");
                plainTextByte = new byte[0];
            } else {
                keyStoreManager.initKeyStore();
                SecretKey secretKey = keyStoreManager.getSecretKey("synthetic_password_com.huawei.dmsdpdevice");
                if (secretKey == null) {
                    DmsdpLog.logError("KeyStoreManager",
                            "decryptData getSecretKey encodeKey is null, alias: "
                                    + "synthetic_password_com.huawei.dmsdpdevice");
                    plainTextByte = new byte[0];
                } else {
                    // KeyStoreManager.decryptData is given the decoded bytes and the key fetched
                    // under the same alias used by encryptDeviceId.
                    plainTextByte = KeyStoreManager.decryptData(cipherTextByte, secretKey);
                }
            }
        } catch (DeviceStateException
                | DeviceConfigException
                | DeviceLinkException e) {
            // Decryption errors are logged and give an empty string, so that row simply fails to
            // match in the lookup loops.
            DmsdpLog.logError("DeviceOperator",
                    "decrypt exception: " + e);
            return "";
        }

        // The plain bytes are read as UTF-8, the same charset encryptDeviceId uses, and an empty
        // array gives an empty string.
        return new String(plainTextByte, Charset.forName("UTF-8"));
    }
}
