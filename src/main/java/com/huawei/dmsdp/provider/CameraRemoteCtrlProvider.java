/*
 * Exposes the camera_remote_ctrl table through a content provider under one authority and path.
 * onCreate builds the database helper, and each query, insert, update or delete first opens the
 * database through it. Each then acts only when the URI matches that path; any other URI yields
 * null or zero rows without touching the table. Selections, arguments, projections and sort order
 * pass straight to SQLiteDatabase.
 */
package com.huawei.dmsdp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.huawei.common.util.DmsdpLog;

public class CameraRemoteCtrlProvider extends ContentProvider {
    private final static String TAG = "CameraRemoteCtrlProvider";

    /**
     * Shared by all instances and filled once in the static block, so match returns 0 for the
     * table path and NO_MATCH (-1) for anything else.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private CameraRemoteCtrlDbHelper dbHelper;

    /**
     * static init
     */
    static {
        uriMatcher.addURI("com.huawei.dmsdp.provider", "camera_remote_ctrl", 0);
    }

    @Override
    public boolean onCreate() {
        DmsdpLog.logInfo(TAG, "CameraRemoteCtrlProvider onCreate");
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new CameraRemoteCtrlDbHelper(getContext(), "CameraRemoteCtrl.db");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DmsdpLog.logInfo(TAG, "CameraRemoteCtrlProvider query");
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case 0:
                cursor = db.query("camera_remote_ctrl", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DmsdpLog.logInfo(TAG, "CameraRemoteCtrlProvider insert");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri uriReturn = null;
        switch (uriMatcher.match(uri)) {
            case 0:
                long newId = db.insert("camera_remote_ctrl", null, values);
                // SQLiteDatabase.insert returns -1 on failure, so a failed insert still yields a
                // URI ending in /-1 rather than null.
                uriReturn = Uri.parse("content://com.huawei.dmsdp.provider/camera_remote_ctrl/" + newId);
                break;
            default:
        }
        return uriReturn;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DmsdpLog.logInfo(TAG, "CameraRemoteCtrlProvider delete");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteRows = 0;
        switch (uriMatcher.match(uri)) {
            case 0:
                // A null selection deletes every row; the count returned is the number of rows
                // removed.
                deleteRows = db.delete("camera_remote_ctrl", selection, selectionArgs);
                break;
            default:
        }
        return deleteRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DmsdpLog.logInfo(TAG, "CameraRemoteCtrlProvider update");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updateRows = 0;
        switch (uriMatcher.match(uri)) {
            case 0:
                updateRows = db.update("camera_remote_ctrl", values, selection, selectionArgs);
                break;
            default:
        }
        return updateRows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
