/*
 * Creates and upgrades the SQLite database holding the DeviceInfo table, one row per deviceId with
 * name, time, extra info and a permission flag. SQLiteOpenHelper calls onCreate for a new database
 * and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package com.huawei.dmsdpdevice.devicedb;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.common.util.DmsdpLog;

/**
 * 设备信息数据库帮助类
 *
 */
public final class DeviceOpenHelper extends SQLiteOpenHelper {
    // 数据库版本号
    private static final int DATABASE_VERSION = 2;

    /**
     * Public entry point; it always uses the default cursor factory and version 2.
     */
    public DeviceOpenHelper(final Context context, final String name) {
        this(context, name, null, DATABASE_VERSION);
    }

    /**
     * DeviceOpenHelper构造函数
     *
     * @param context 上下文
     * @param name    数据库名称
     * @param factory CursorFactory
     * @param version 版本号
     */
    private DeviceOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
        final int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        DmsdpLog.logInfo("DeviceOpenHelper", "onCreate begin to create database table");
        // deviceId is the primary key, so a second row with the same id is rejected; permission
        // starts at 0 when an insert leaves it out.
        String createSql = "CREATE TABLE if not exists DeviceInfo(" + "deviceId TEXT primary key, "
            + "deviceName TEXT, " + "time long, " + "extendInfo TEXT, " + "permission INTEGER DEFAULT 0)";
        // A failed create is only logged, and the database is left without the table.
        try {
            database.execSQL(createSql);
        } catch (SQLException e) {
            DmsdpLog.logError("DeviceOpenHelper", "create database table fail.");
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        DmsdpLog.logInfo("DeviceOpenHelper", "onUpgrade newVersion: " + newVersion);
        // Adds the permission column to an older table; unlike onCreate, an SQLException here is
        // not caught and reaches whatever code opened the database.
        String createSql = "ALTER TABLE DeviceInfo ADD 'permission' INTEGER DEFAULT 0";
        database.execSQL(createSql);
    }
}
