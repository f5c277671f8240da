// Stand-in for the HMS host app's kit service (bound with action com.huawei.hms.kit.kitservice):
// answers the kit JSON requests over IKitAIDLInvoke from the arguments given and the package
// manager. It opens a session on kit_connect and closes it on kit_disconnect; other requests need
// an open session. Its service version is that of the host app whose package the bind names.
// Permission lists are the permissions the app's packages request, and a signature counts as
// authorized for an installed app.
package com.huawei.hms.kit;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.hms.kit.aidl.IKitAIDLCallback;
import com.huawei.hms.kit.aidl.IKitAIDLInvoke;
import com.huawei.hms.kit.aidl.KitDataBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class KitService extends Service {
    private static final int SESSION_INVALID = 1;
    private static final int API_UNKNOWN = 2;

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    // the host app's package, as the intent that binds the kit service names it
    private volatile String hostPackage;

    private final IKitAIDLInvoke.Stub binder = new IKitAIDLInvoke.Stub() {
        @Override
        public void kitAsyncCall(KitDataBuffer buffer, IKitAIDLCallback callback) throws RemoteException {
            try {
                callback.call(new KitDataBuffer(answer(new JSONObject(buffer.json)).toString()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        hostPackage = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        return binder;
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        JSONObject header = request.getJSONObject("header");
        JSONObject body = request.optJSONObject("body");
        String api = header.getString("api_name");
        String sessionId = header.optString("session_id", null);
        JSONObject replyHeader = new JSONObject();
        replyHeader.put("srv_name", header.optString("srv_name"));
        replyHeader.put("api_name", api);
        replyHeader.put("transaction_id", header.optString("transaction_id"));
        JSONObject reply = new JSONObject();
        reply.put("header", replyHeader);
        if ("kit_connect".equals(api)) {
            sessionId = UUID.randomUUID().toString();
            sessions.add(sessionId);
            replyHeader.put("session_id", sessionId);
            return status(reply, 0, null);
        }
        if (sessionId == null || !sessions.contains(sessionId)) {
            return status(reply, SESSION_INVALID, "no session " + sessionId);
        }
        JSONObject replyBody = new JSONObject();
        switch (api) {
            case "kit_disconnect":
                sessions.remove(sessionId);
                return status(reply, 0, null);
            case "kit_query_permission_list":
                int uid = body.getInt("app_Uid");
                replyBody.put("app_Uid", uid);
                replyBody.put("permission_list", requestedPermissions(uid).toString());
                break;
            case "kit_check_authorized_signature":
                int appUid = body.getInt("app_Uid");
                replyBody.put("app_Uid", appUid);
                replyBody.put("is_authorized_signature",
                        String.valueOf(getPackageManager().getPackagesForUid(appUid) != null));
                break;
            case "kit_query_version_table":
                JSONObject entry = new JSONObject();
                entry.put("sdk_ver", String.valueOf(header.getInt("sdk_version")));
                entry.put("service_ver", ownVersion());
                entry.put("forced_update_flag", "0");
                JSONObject table = new JSONObject();
                table.put("kit_verion_list", new JSONArray().put(entry));
                replyBody.put("kit_version_table", table);
                break;
            default:
                return status(reply, API_UNKNOWN, "unknown api " + api);
        }
        reply.put("body", replyBody);
        return status(reply, 0, null);
    }

    private static JSONObject status(JSONObject reply, int code, String reason) throws JSONException {
        JSONObject header = reply.getJSONObject("header");
        header.put("status_code", code);
        if (reason != null) {
            header.put("error_code", code);
            header.put("error_reason", reason);
        }
        return reply;
    }

    private List<String> requestedPermissions(int uid) {
        List<String> permissions = new ArrayList<>();
        PackageManager pm = getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null) {
            return permissions;
        }
        for (String pkg : packages) {
            try {
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) {
                    for (String permission : info.requestedPermissions) {
                        permissions.add(permission);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled meanwhile: nothing requested
            }
        }
        return permissions;
    }

    private String ownVersion() {
        try {
            return String.valueOf(getPackageManager().getPackageInfo(hostPackage, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
