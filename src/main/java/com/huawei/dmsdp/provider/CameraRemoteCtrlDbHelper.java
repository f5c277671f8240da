/*
 * Creates the SQLite database behind the camera remote-control provider: one camera_remote_ctrl
 * table keyed by device udid, holding a status and a last-use time for each device.
 */
package com.huawei.dmsdp.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class CameraRemoteCtrlDbHelper extends SQLiteOpenHelper {
    private static final String CREATE_CAMERA_REMOTE_CTRL = "create table camera_remote_ctrl (udid text primary key, "
        + "status integer, last_use_time integer)";

    public CameraRemoteCtrlDbHelper(Context context, String name) {
        // Passing version 1 with no cursor factory means onCreate runs only when the database file
        // does not exist yet.
        super(context, name, null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CAMERA_REMOTE_CTRL);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
