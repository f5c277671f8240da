/*
 * Wraps the permission table behind the content resolver as a process-wide singleton, turning rows
 * into CameraPermissionDevice objects and back. getInstance must be called before any other
 * method, since it stores the Context whose resolver every query, insert, delete and update uses.
 * Reads build devices through gitDeviceInfoFromCursor and close their cursors on every path, while
 * an SQLException is logged and an empty or partial result is returned. Writes address rows by
 * device_id, the table's primary key, and a business code picks whether an update touches the
 * camera or the microphone column.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 摄像头权限设备数据访问类
 */
public class CameraPermissionDAO {


    /**
     * These column names must match the ones created by ProviderDatabaseHelper, because rows are
     * read and written by name.
     */
    private static final String KEY_DEVICE_ID = "device_id";

    private static final String KEY_DEVICE_NAME = "device_name";

    private static final String KEY_CAMERA_STATUS = "camera_status";

    private static final String KEY_LAST_USE_TIME = "last_use_time";

    /**
     * Must equal the authority registered by CameraPermissionCtrlProvider, since getUri builds
     * every request from it.
     */
    private static final String PROVIDER_URI = "com.huawei.dmsdp.camera.provider";

    private static final String KEY_MIC_STATUS = "mic_status";

    /**
     * Business code that selects the camera_status column in updatePermissionDevice; any other
     * value selects mic_status.
     */
    private static final int CAMERA_BUSINESS = 0;

    private static final String TAG = "CameraPermissionDAO";

    private CameraPermissionDAO() {
    }


    /**
     * 单例内部类
     */
    static class SingletonHolder {
        /**
         * Created when SingletonHolder is first touched; JVM class initialization ensures a single
         * instance even when getInstance is called from several threads.
         */
        private static final CameraPermissionDAO INSTANCE = new CameraPermissionDAO();

        private SingletonHolder() {
        }
    }

    /**
     * Static and shared by all callers; being weak, it does not keep the passed context alive, so
     * it can be cleared by garbage collection.
     */
    private static WeakReference<Context> weakReferenceContext;

    public static CameraPermissionDAO getInstance(Context context) {

        // A stored context that is still live is kept even when another one is passed, so the
        // first caller's context is used until it is collected.
        if (weakReferenceContext == null || weakReferenceContext.get() == null) {
            weakReferenceContext = new WeakReference<>(context);
        }
        return CameraPermissionDAO.SingletonHolder.INSTANCE;
    }

    /**
     * 查询所有设备
     *
     * @return 按最近使用时间降序排列的设备列表
     */
    public List<CameraPermissionDevice> queryAllDevicePermissionDevice() {
        List<CameraPermissionDevice> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = weakReferenceContext.get().getContentResolver();
            // sortOrder(false) yields "last_use_time desc", so the most recently used device is
            // first in the list.
            cursor = contentResolver.query(getUri(), null, null, null, sortOrder(false));
            // The resolver can return a null cursor, for example when the provider does not match
            // the uri; the list is then returned empty.
            while (cursor != null && cursor.moveToNext()) {
                list.add(gitDeviceInfoFromCursor(cursor));
            }

        } catch (SQLException exception) {
            HwLog.e(TAG, " queryAllDevicePermissionDevice has exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 根据设备id查询设备数据
     *
     * @param deviceId 设备id
     * @return 设备数据
     */
    public CameraPermissionDevice queryDeviceInfoByByDeviceId(String deviceId) {

        Cursor cursor = null;

        // When no row matches, the caller gets this placeholder with every field null, so a null
        // getDeviceId() marks a miss.
        CameraPermissionDevice cameraPermissionDevice = new CameraPermissionDevice();
        try {
            String selection = KEY_DEVICE_ID + " = ?";

            ContentResolver contentResolver = weakReferenceContext.get().getContentResolver();
            // String.valueOf turns a null deviceId into the text "null", which is then matched as
            // that literal id.
            cursor = contentResolver.query(getUri(), null, selection, new String[] {String.valueOf(deviceId)}, null);
            cameraPermissionDevice.setDeviceId(null);
            // device_id is the primary key, so at most one row matches; the loop keeps the last
            // row read.
            while (cursor != null && cursor.moveToNext()) {
                cameraPermissionDevice = gitDeviceInfoFromCursor(cursor);
            }
        } catch (SQLException exception) {
            HwLog.e(TAG, " queryDeviceInfoByByDeviceId has exception");
        } finally {
            if (cursor != null) cursor.close();
        }
        return cameraPermissionDevice;
    }

    /**
     * 根据状态查询设备
     *
     * @return 设备数量
     */
    public int queryCamByStatusOpened() {
        int count = 0;
        // 查询打开的摄像头
        try (Cursor cursor = weakReferenceContext.get().getContentResolver().query(getUri(), null,
            KEY_CAMERA_STATUS + " = ?", new String[] {"1"}, null)) {
            // Counts rows by stepping through the cursor; try-with-resources closes it, and a null
            // cursor leaves the count at 0.
            while (cursor != null && cursor.moveToNext()) {
                count++;
            }
            HwLog.i(TAG, "queryCamByStatusOpened  count " + count);
        } catch (SQLException exception) {
            HwLog.e(TAG, " queryCamByStatusOpened has exception");
        }
        return count;
    }

    /**
     * 根据状态查询设备
     *
     * @return 打开麦克风的设备数量
     */
    public int queryMicByStatusOpened() {
        int count = 0;
        // Counts the devices whose microphone is on (1); 0 is switched off, -1 not yet asked or refused.
        try (Cursor cursor = weakReferenceContext.get().getContentResolver().
            query(getUri(), null, KEY_MIC_STATUS + " = ?", new String[] {"1"}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                count++;
            }
            HwLog.i(TAG, "queryMicByStatusOpened  count " + count);
        } catch (SQLException exception) {
            HwLog.e(TAG, "queryMicByStatusOpened has exception");
        }
        return count;
    }

    /**
     * 插入设备信息数据
     *
     * @param cameraPermissionDevices 集合
     * @return uri
     */
    public Uri insertPermissionDevices(List<CameraPermissionDevice> cameraPermissionDevices) {
        // Each device is inserted as its own request with no transaction; the per-row uris are
        // discarded and the table uri is returned whatever the outcome.
        cameraPermissionDevices.forEach(
            cameraPermissionDevice -> {
                insertPermissionDevice(cameraPermissionDevice);
                HwLog.i(TAG, "insertPermissionDevices  insert Uri ");
            });
        return getUri();
    }

    /**
     * 插入设备信息数据
     *
     * @param outDevices 实体
     * @return uri
     */
    public Uri insertPermissionDevice(CameraPermissionDevice outDevices) {

        // All five columns are written; a null boxed field is stored as SQL NULL.
        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_ID, outDevices.getDeviceId());
        values.put(KEY_DEVICE_NAME, outDevices.getDeviceName());
        values.put(KEY_CAMERA_STATUS, outDevices.getCameraStatus());
        values.put(KEY_MIC_STATUS, outDevices.getMicStatus());
        values.put(KEY_LAST_USE_TIME, outDevices.getLastUseTime());

        ContentResolver contentResolver = weakReferenceContext.get().getContentResolver();
        Uri uri = contentResolver.insert(getUri(), values);
        HwLog.i(TAG, "insertPermissionDevices  insert Uri ");
        return uri;

    }


    /**
     * 删除数据
     *
     * @param cameraPermissionDevice 设备
     * @return 删除的行数
     */
    public int deletePermissionDevice(CameraPermissionDevice cameraPermissionDevice) {

        String deviceId = cameraPermissionDevice.getDeviceId();

        String where = KEY_DEVICE_ID + " = ?";

        ContentResolver contentResolver = weakReferenceContext.get().getContentResolver();

        // Deletes at most one row since device_id is the primary key; returns 0 when no row has
        // that id.
        return contentResolver.delete(getUri(), where, new String[] {String.valueOf(deviceId)});
    }

    /**
     * 更新数据
     *
     * @param cameraPermissionDevice 设备
     * @param outDeviceBusiness      业务ID
     * @return 数量
     */
    public int updatePermissionDevice(CameraPermissionDevice cameraPermissionDevice, int outDeviceBusiness) {
        String deviceId = cameraPermissionDevice.getDeviceId();
        ContentValues values = new ContentValues();

        // Only one column changes per call: business 0 writes camera_status, any other value
        // writes mic_status; for example business 1 with micStatus 1 sets only mic_status = 1.
        if (outDeviceBusiness == CAMERA_BUSINESS) {
            values.put(KEY_CAMERA_STATUS, cameraPermissionDevice.getCameraStatus());
        } else {
            values.put(KEY_MIC_STATUS, cameraPermissionDevice.getMicStatus());
        }
        String where = KEY_DEVICE_ID + " = ?";
        // Logs the device through its toString, which includes name and statuses but not the id.
        HwLog.i(TAG, "updatePermissionDevice  PermissionDevice " + cameraPermissionDevice);
        ContentResolver contentResolver = weakReferenceContext.get().getContentResolver();
        return contentResolver.update(getUri(), values, where, new String[] {String.valueOf(deviceId)});

    }

    /**
     * 更新数据
     *
     * @param name     设备名称
     * @param deviceId 设备id
     * @return 数量
     */
    public int updatePermissionDeviceName(String name, String deviceId) {
        HwLog.i(TAG, "updatePermissionDeviceName");
        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_NAME, name);
        String where = KEY_DEVICE_ID + " = ?";
        ContentResolver contentResolver = weakReferenceContext.get().getContentResolver();
        // Changes only an existing row; if no row has this id nothing is inserted and 0 is
        // returned.
        int result = contentResolver.update(getUri(), values, where, new String[] {String.valueOf(deviceId)});

        return result;

    }

    /**
     * 更新数据
     *
     * @param cameraPermissionDevices 设备集合
     * @param outDevicesBusiness      业务id
     * @return 最后一次更新的数量
     */
    public int updatePermissionDevices(List<CameraPermissionDevice> cameraPermissionDevices, int outDevicesBusiness) {
        HwLog.i(TAG, "updatePermissionDevices  cameraPermissionDevices " + cameraPermissionDevices);
        // An AtomicInteger is used because the lambda can capture only effectively final locals;
        // each call overwrites it, so counts 1 then 0 return 0, and an empty list returns 0.
        AtomicInteger result = new AtomicInteger();
        cameraPermissionDevices.forEach(
            cameraPermissionDevice -> {
                result.set(updatePermissionDevice(cameraPermissionDevice, outDevicesBusiness));
            });

        return result.get();
    }

    /**
     * The table uri without a row id segment, which is the only form the provider's matcher
     * accepts.
     */
    public Uri getUri() {
        return Uri.parse("content://" + PROVIDER_URI + "/" + ProviderDatabaseHelper.PERMISSION_TABLE_NAME);
    }

    /**
     * Columns are looked up by name, and the query passes a null projection so all of them are
     * present; the boxed fields are filled from getInt and getLong and so are never null after
     * reading.
     */
    private CameraPermissionDevice gitDeviceInfoFromCursor(Cursor cursor) {
        CameraPermissionDevice cameraPermissionDevice = new CameraPermissionDevice();
        cameraPermissionDevice.setDeviceId(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID)));
        cameraPermissionDevice.setDeviceName(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME)));
        cameraPermissionDevice.setCameraStatus(cursor.getInt(cursor.getColumnIndex(KEY_CAMERA_STATUS)));
        cameraPermissionDevice.setMicStatus(cursor.getInt(cursor.getColumnIndex(KEY_MIC_STATUS)));
        cameraPermissionDevice.setLastUseTime(cursor.getLong(cursor.getColumnIndex(KEY_LAST_USE_TIME)));
        return cameraPermissionDevice;
    }

    /**
     * true gives ascending order, oldest first; this class only calls it with false.
     */
    private String sortOrder(boolean isOldToNews) {
        if (isOldToNews) {
            return KEY_LAST_USE_TIME + " asc";
        } else {
            return KEY_LAST_USE_TIME + " desc";
        }
    }

}
