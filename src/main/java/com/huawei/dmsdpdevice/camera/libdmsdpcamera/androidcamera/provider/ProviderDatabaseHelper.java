/*
 * Creates and opens the SQLite file behind the content provider and defines its single table.
 * device_id is the primary key, so each device has at most one row. The schema is created only
 * when the database file is first made.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库创建
 */
public class ProviderDatabaseHelper extends SQLiteOpenHelper {

    public static final String PERMISSION_TABLE_NAME = "camera_permission_ctrl";

    /**
     * Column order does not matter to the DAO, which reads and writes columns by name.
     */
    private  static final String CREATE_DEVICE_CAMERA_PERMISSION_TABLE = "create table " + PERMISSION_TABLE_NAME +
            " (device_id text primary key, " +
            "camera_status integer, " +
            "last_use_time integer," +
            "mic_status integer," +
            "device_name text)";

    public ProviderDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file does not exist yet, so a changed schema is not applied
        // to an existing file here.
        sqLiteDatabase.execSQL(CREATE_DEVICE_CAMERA_PERMISSION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
