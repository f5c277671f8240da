/*
 * Keeps the display name from a sign-in result in a process-wide singleton. successListener
 * receives the result and posts the name as message 1 on handler. An AccountUtilMsgHandler running
 * on that handler's looper then stores it in displayName, so the field is written on the looper
 * thread. handler must be assigned before a success callback arrives, because it is dereferenced
 * there. failureListener only logs the status code of ApiException failures.
 */
package com.huawei.dmsdp.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class AccountUtil {
    public Handler handler;

    public String displayName = "";

    public OnSuccessListener successListener = new OnSuccessListener() {
        @Override
        public final void onSuccess(Object result) {
            AuthHuaweiId authHuaweiId = (AuthHuaweiId) result;

            HwLog.d("AccountUtil", "AccountUtil onSuccess!");

            if (authHuaweiId == null) {
                HwLog.e("AccountUtil", "authHuaweiId is null!");
                return;
            }

            if (authHuaweiId.getDisplayName() == null || authHuaweiId.getDisplayName().equals("")) {
                HwLog.d("AccountUtil", "source: authHuaweiId getDisplayName is empty!");
            }

            // An empty name is still posted. A null name is posted too, but it fails the String
            // check in handleMessage, so displayName keeps its previous value.
            Message msg = handler.obtainMessage(1, authHuaweiId.getDisplayName());

            handler.sendMessage(msg);
        }
    };

    public OnFailureListener failureListener = new OnFailureListener() {
        @Override
        public final void onFailure(Exception e) {
            if (e instanceof ApiException) {
                int statusCode = ((ApiException) e).getStatusCode();
                HwLog.i("AccountUtil", "sign failed status:" + statusCode);
            }
        }
    };

    public final class AccountUtilMsgHandler extends Handler {
        public AccountUtilMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            HwLog.i("AccountUtil", "handleMessage: " + msg.what);
            if ((msg.what == 1) && (msg.obj instanceof String)) {
                displayName = (String) msg.obj;
            }
        }
    }

    public static AccountUtil getInstance() {
        return AccountHolder.instance;
    }

    /**
     * The holder class delays creating the instance until the first getInstance call, and JVM
     * class initialization makes that creation happen once.
     */
    static final class AccountHolder {
        private static final AccountUtil instance = new AccountUtil();
    }
}
