package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

/**
 * provider接口实现类
 */
public class CameraPermissionCtrlProvider extends ContentProvider {
    private static final String TAG = "CameraPermissionCtrlProvider";

    /**
     * Must equal the authority CameraPermissionDAO builds its uri from, or no request from the DAO
     * will match TABLE.
     */
    private static final String PROVIDER_URI = "com.huawei.dmsdp.camera.provider";

    private static final int TABLE = 0;

    private static final String DB_NAME = "CameraPermissionCtrl.db";

    /**
     * Static and filled once by the static block, so every provider instance shares it; an unknown
     * uri matches as NO_MATCH (-1) and falls into the default branches.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private ProviderDatabaseHelper mdbHelper;

    static {
        sUriMatcher.addURI(PROVIDER_URI, ProviderDatabaseHelper.PERMISSION_TABLE_NAME, TABLE);
    }

    @Override
    public boolean onCreate() {
        HwLog.i(TAG, "CameraPermissionCtrlProvider onCreate");
        // Version 1 is passed here, so ProviderDatabaseHelper.onCreate creates the table only when
        // the database file does not exist yet.
        mdbHelper = new ProviderDatabaseHelper(getContext(), DB_NAME, null, 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        HwLog.i(TAG, "CameraPermissionCtrlProvider query");
        // The database is opened before the uri is checked, so even a non-matching request opens
        // the file.
        SQLiteDatabase db = mdbHelper.getReadableDatabase();
        switch (sUriMatcher.match(uri)) {
            case TABLE:
                // Group-by and having are passed as null; projection, selection, arguments and
                // sort order come straight from the caller.
                return db.query(ProviderDatabaseHelper.PERMISSION_TABLE_NAME, projection, selection, selectionArgs,
                    null, null, sortOrder);
            default:
                break;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        HwLog.i(TAG, "CameraPermissionCtrlProvider insert");
        long newRow;
        SQLiteDatabase db = mdbHelper.getWritableDatabase();
        Uri uriReturn = null;
        switch (sUriMatcher.match(uri)) {
            case TABLE:
                // device_id is the primary key, so inserting an id that already exists fails;
                // SQLiteDatabase.insert then returns -1 and the returned uri ends in /-1.
                newRow = db.insert(ProviderDatabaseHelper.PERMISSION_TABLE_NAME, null, values);
                uriReturn = Uri.parse("content://" + PROVIDER_URI + "/" + ProviderDatabaseHelper.PERMISSION_TABLE_NAME
                    + "/" + newRow);
                HwLog.i(TAG, "insert newRow = " + newRow);
                break;
            default:
                break;
        }
        return uriReturn;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        HwLog.i(TAG, "CameraPermissionCtrlProvider delete");
        SQLiteDatabase db = mdbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case TABLE:
                // Returns the number of deleted rows; a null selection deletes every row in the
                // table.
                return db.delete(ProviderDatabaseHelper.PERMISSION_TABLE_NAME, selection, selectionArgs);
            default:
                break;
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        HwLog.i(TAG, "CameraPermissionCtrlProvider update");
        SQLiteDatabase db = mdbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case TABLE:
                // Only the columns present in values are changed; the return value is the number
                // of rows matched by the selection.
                return db.update(ProviderDatabaseHelper.PERMISSION_TABLE_NAME, values, selection, selectionArgs);
            default:
                break;
        }
        return 0;
    }
}
