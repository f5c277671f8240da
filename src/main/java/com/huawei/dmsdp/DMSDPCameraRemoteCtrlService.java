/*
 * Serves the single table camera_remote_ctrl in CameraRemoteCtrl.db to bound clients through a
 * Messenger. The incoming Message's what code selects query, insert, update, delete or
 * insert-or-update, and the arguments are read from its data Bundle. Each handler runs its SQLite
 * call inside runReply and answers through msg.replyTo. A success reply reuses the request's code,
 * and a failure reply uses 65536 with a text in "dmsdp_result". onCreate must run before any
 * request so that dbHelper exists. Every operation re-fetches the database from dbHelper and
 * stores it in database, which unbind and destroy close.
 */
package com.huawei.dmsdp;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.provider.CameraRemoteCtrlDbHelper;
import com.huawei.dmsdp.util.security.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Camera与System的设备信息以及设备状态与数据库交互接口
 *
 */
public class DMSDPCameraRemoteCtrlService extends Service {
    /**
     * Holds the handle most recently fetched from dbHelper. It is kept so onUnbind and onDestroy
     * can close it, and no operation reads it without reassigning it first.
     */
    private SQLiteDatabase database;

    private CameraRemoteCtrlDbHelper dbHelper;

    /**
     * Lets runReply wrap every do* body with the same exception-to-reply handling.
     */
    @FunctionalInterface
    interface ReplyAction {
        void reply();
    }

    // 65536: 失败, 65537: 插入, 65538: 查询, 65539: 更新, 65540: 删除, 65541: 插入或更新
    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 65538:
                    handleQuery(msg);
                    break;
                case 65537:
                    handleInsert(msg);
                    break;
                case 65539:
                    handleUpdate(msg);
                    break;
                case 65540:
                    handleDelete(msg);
                    break;
                case 65541:
                    handleInsertOrUpdate(msg);
                    break;
                // Unknown codes still get a reply, so a waiting client is not left hanging.
                default:
                    DmsdpLog.logError("DMSDPCameraRemoteCtrlService",
                            "Unsupported message type" + msg.what);
                    Bundle result = new Bundle();
                    result.putString("dmsdp_result", "Unsupported message type");
                    sendReply(msg, result, 65536);
            }
        }
    });

    /**
     * Only these two exception types become 65536 replies. Any other exception propagates out of
     * handleMessage.
     */
    private static void runReply(ReplyAction action, Message msg, Bundle result) {
        try {
            action.reply();
        } catch (ArrayIndexOutOfBoundsException e) {
            DmsdpLog.logError("DMSDPCameraRemoteCtrlService", e.getMessage());
            result.putString("dmsdp_result", "The parameter is incorrect.");
            sendReply(msg, result, 65536);
        } catch (SQLiteException sqLiteException) {
            DmsdpLog.logError("DMSDPCameraRemoteCtrlService", "SQLiteException");
            result.putString("dmsdp_result", sqLiteException.getMessage());
            sendReply(msg, result, 65536);
        }
    }

    public final void handleQuery(Message msg) {
        DmsdpLog.logInfo("DMSDPCameraRemoteCtrlService", "DMSDPCameraRemoteCtrlService handleQueryMessage");
        Bundle data = msg.getData();
        Bundle result = new Bundle();
        runReply(() -> doQuery(data, result, msg), msg, result);
    }

    private void doQuery(Bundle data, Bundle result, Message msg) {
        // A null projection returns all columns from SQLite. Selection, args and sortOrder may
        // also be absent from the Bundle.
        String[] projection = data.getStringArray("projection");
        String selection = data.getString("selection");
        String[] selectionArgs = data.getStringArray("selectionArgs");
        String sortOrder = data.getString("sortOrder");
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.query("camera_remote_ctrl", projection, selection, selectionArgs, null, null, sortOrder, null);
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            ArrayList<String> row = new ArrayList<>();
            // With no projection, the cursor's own column names are used, so every column is
            // emitted. Each cell becomes "column:value".
            Arrays.stream(projection != null ? projection : cursor.getColumnNames())
                    .forEach(column -> putColumn(row, cursor, column));
            rows.add(row);
        }
        if (cursor != null) {
            cursor.close();
        }
        // Example: two rows with columns udid and name give "[{udid:a, name:x}, {udid:b,
        // name:y}]". No rows give "[]". Values are not quoted or escaped.
        result.putString("dmsdp_result", "[" + rows.stream()
                .map(DMSDPCameraRemoteCtrlService::formatRow)
                .collect(Collectors.joining(", "))
                + "]");
        sendReply(msg, result, 65538);
    }

    private static String formatRow(ArrayList<String> row) {
        return "{"
                + row.stream().collect(Collectors.joining(", "))
                + "}";
    }


    public final void handleInsert(Message msg) {
        DmsdpLog.logInfo("DMSDPCameraRemoteCtrlService", "DMSDPCameraRemoteCtrlService handleInsertMessage");
        Bundle data = msg.getData();
        ContentValues values = data.getParcelable("values");
        Bundle result = new Bundle();
        runReply(() -> doInsert(values, result, msg), msg, result);
    }

    private void doInsert(ContentValues values, Bundle result, Message msg) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long lastInsertRowId = insertRow(values);
        result.putLong("dmsdp_result", lastInsertRowId);
        sendReply(msg, result, 65537);
    }

    public final void handleUpdate(Message msg) {
        DmsdpLog.logInfo("DMSDPCameraRemoteCtrlService", "DMSDPCameraRemoteCtrlService handleUpdateMessage");
        Bundle data = msg.getData();
        Bundle result = new Bundle();
        runReply(() -> doUpdate(data, result, msg), msg, result);
    }

    private void doUpdate(Bundle data, Bundle result, Message msg) {
        String selection = data.getString("selection");
        ContentValues values = data.getParcelable("values");
        String[] selectionArgs = data.getStringArray("selectionArgs");
        int affectedRows = updateRows(values, selection, selectionArgs);
        // The int count is stored with putLong here, but delete uses putInt. Clients must read
        // each reply with the matching getter.
        result.putLong("dmsdp_result", affectedRows);
        sendReply(msg, result, 65539);
    }

    public final void handleDelete(Message msg) {
        DmsdpLog.logInfo("DMSDPCameraRemoteCtrlService", "DMSDPCameraRemoteCtrlService handleDeleteMessage");
        Bundle data = msg.getData();
        Bundle result = new Bundle();
        runReply(() -> doDelete(data, result, msg), msg, result);
    }

    private void doDelete(Bundle data, Bundle result, Message msg) {
        String selection = data.getString("selection");
        String[] selectionArgs = data.getStringArray("selectionArgs");
        database = dbHelper.getWritableDatabase();
        // A null selection makes SQLite delete every row in the table.
        int affectedRows = database.delete("camera_remote_ctrl", selection, selectionArgs);
        result.putInt("dmsdp_result", affectedRows);
        sendReply(msg, result, 65540);
    }

    public final void handleInsertOrUpdate(Message msg) {
        DmsdpLog.logInfo("DMSDPCameraRemoteCtrlService", "DMSDPCameraRemoteCtrlService handleInsertOrUpdateMessage");
        Bundle data = msg.getData();
        ContentValues values = data.getParcelable("values");
        Bundle result = new Bundle();
        // "udid" is required because the update fallback matches rows on it. Without it, the
        // request fails before the database is touched.
        if (values != null && values.containsKey("udid")) {
            runReply(() -> doInsertOrUpdate(values, result, msg), msg, result);
        } else {
            result.putString("dmsdp_result", "The parameter is incorrect.");
            sendReply(msg, result, 65536);
        }
    }

    private void doInsertOrUpdate(ContentValues values, Bundle result, Message msg) {
        long lastInsertRowId = insertRow(values);
        String udid = values.getAsString("udid");
        // Update runs only when the insert returned -1, because of short-circuit evaluation.
        // Example: insert gives 5, so "success". Insert gives -1 and update touches 1 row, so
        // "success". Insert gives -1 and update touches 0 rows, so "failed".
        if (lastInsertRowId != -1L || updateRows(values, "udid = ? ", new String[]{udid}) != 0) {
            result.putString("dmsdp_result", "success");
        } else {
            result.putString("dmsdp_result", "failed");
        }
        sendReply(msg, result, 65541);
    }

    private static void sendReply(Message msg, Bundle result, int messageType) {
        Message reply = Message.obtain();
        reply.setData(result);
        reply.what = messageType;
        // Without replyTo, the result is logged and dropped rather than sent.
        if (msg.replyTo == null) {
            DmsdpLog.logError("DMSDPCameraRemoteCtrlService", "replyTo is null");
            return;
        }
        try {
            // A RemoteException (for example, when the client process has gone) is only logged.
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            DmsdpLog.logError("DMSDPCameraRemoteCtrlService", e.getMessage());
        }
    }

    private long insertRow(ContentValues values) {
        database = dbHelper.getWritableDatabase();
        return database.insert("camera_remote_ctrl", null, values);
    }

    private int updateRows(ContentValues values, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        return database.update("camera_remote_ctrl", values, selection, selectionArgs);
    }

    private static void putColumn(ArrayList<String> row, Cursor cursor, String column) {
        // String concatenation turns a null cell into the text "null".
        row.add(column + ":" + cursor.getString(cursor.getColumnIndex(column)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        DmsdpLog.logInfo("DMSDPCameraRemoteCtrlService", "DMSDPCameraRemoteCtrlService onBind ");
        // Every bind gets the same Messenger binder, and so the same handler queue.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        DmsdpLog.logInfo("DMSDPCameraRemoteCtrlService", "DMSDPCameraRemoteCtrlService onCreate");
        super.onCreate();
        PermissionManager.createLocalAppAssistant(getApplicationContext());
        dbHelper = new CameraRemoteCtrlDbHelper(this, "CameraRemoteCtrl.db");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DmsdpLog.logInfo("DMSDPCameraRemoteCtrlService", "DMSDPCameraRemoteCtrlService onUnbind");
        // database is fetched again from dbHelper on the next request.
        if (database != null) {
            database.close();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        DmsdpLog.logInfo("DMSDPCameraRemoteCtrlService", "DMSDPCameraRemoteCtrlService onDestroy");
        super.onDestroy();
        PermissionManager.destroyLocalAppAssistant();
        if (database != null) {
            database.close();
        }
    }
}
