/*
 * Runs one kit authorization exchange with a remote device on a private handler thread. start
 * stores the device and reply callback and posts a request message. The handler then sends a
 * msgType 1 request and arms a 10 second timeout. handleResponse takes a parsed msgType 2 reply
 * for the same device object. It agrees at once when the reply or the stored profile already
 * grants access; otherwise it shows a policy dialog with a 45 second timeout. The dialog choice or
 * the timeout comes back as a result message, which sends a msgType 2 reply with resultCode 0
 * (agree) or 1 (refuse); device and authCallback are shared by all these paths and cleared by
 * stop.
 */
package com.huawei.dmsdp.auth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * KitAuthManager
 *
 */
public final class KitAuthManager
{
    /**
     * AuthResponseCallback
     *
     */
    public interface AuthResponseCallback
    {
        /**
         * sendAuthMessage
         *
         * @param device device
         * @param transfer transfer
         */
        void sendAuthMessage(InnerDMSDPDevice device, KitAuthMsg transfer);
    }

    /**
     * InstanceHolder
     *
     */
    public static final class InstanceHolder
    {
        /**
         * Created when InstanceHolder is first used, which also starts the handler thread in the
         * constructor.
         */
        private static final KitAuthManager INSTANCE = new KitAuthManager();

        /**
         * get instance
         *
         * @return kitAuthManager
         */
        public static KitAuthManager getInstance()
        {
            return INSTANCE;
        }
    }

    /**
     * Bound to the KitAuthMsgHandler thread started in the constructor; request and result
     * messages and both timeouts are queued here, so they run one at a time.
     */
    KitAuthHandler handler = null;

    /**
     * Peer of the exchange in progress; while it is null, the handler steps, the timeout, agree
     * and refused only log and return.
     */
    InnerDMSDPDevice device = null;

    /**
     * When null, requests and replies are not sent, but the request timeout is still armed.
     */
    AuthResponseCallback authCallback = null;

    /**
     * Armed for 10 seconds after a request and for 45 seconds while the dialog is shown; runs on
     * the handler thread and closes the dialog on the DmsdpUtils handler, where the dialog is also
     * shown.
     */
    final Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            DmsdpLog.logInfo("KitAuthManager", "kit auth timeout.");
            if (device == null)
            {
                DmsdpLog.logError("KitAuthManager", "kit auth device is null.");
                return;
            }

            // 超时按拒绝处理
            postMessage(1, 1);
            DmsdpUtils.getHandler().post(() -> AuthDialogManager.getInstance().dismissDialog());
        }
    };

    AuthDialogManager.PolicyCallback dialogListener = new AuthDialogManager.PolicyCallback()
    {
        @Override
        public final void onPolicySelected(int result)
        {
            DmsdpLog.logInfo("KitAuthManager", "auth dialog result " + result);
            if (timeoutRunnable != null)
            {
                // Cancels the 45 second timeout so it cannot post a second, refusing result after
                // the user has chosen.
                handler.removeCallbacks(timeoutRunnable);
            }

            postMessage(1, result);

            // Stores hmsAuth=true, the property handleResponse checks, so a later exchange with
            // this device agrees without a dialog.
            if ((result == 0) && (device != null))
            {
                Map<String, Object> propertyMap = new HashMap<>();
                propertyMap.put("hmsAuth", "true");
                ProfileOperator.getInstance().refreshDevice(device, propertyMap);
            }
        }
    };

    private KitAuthManager()
    {
        DmsdpLog.logInfo("KitAuthManager", "init");
        // Nothing in this class quits this thread; the singleton keeps it running.
        HandlerThread thread = new HandlerThread("KitAuthMsgHandler");
        thread.start();

        handler = new KitAuthHandler(thread.getLooper());
    }

    /**
     * KitAuthHandler
     *
     */
    final class KitAuthHandler extends Handler
    {
        KitAuthHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message)
        {
            DmsdpLog.logInfo("KitAuthManager", "kit auth handleMessage: " + message.what);
            // what 1 carries the Integer result as obj; what 2 is a request and carries no
            // payload.
            switch (message.what)
            {
                case 1:
                    handleResult((int) message.obj);
                    break;
                case 2:
                    handleRequest();
                    break;
                default:
                    break;
            }
        }

        void handleRequest()
        {
            if (device == null)
            {
                DmsdpLog.logError("KitAuthManager", "kit auth request device null");
                return;
            }
            DmsdpLog.logInfo("KitAuthManager", "kit auth handle request");
            // msgType 1 marks a request; replies to the peer use msgType 2.
            KitAuthMsg retry = new KitAuthMsg();
            retry.msgType = 1;
            if (authCallback != null)
            {
                authCallback.sendAuthMessage(device, retry);
            }

            // If handleResponse does not cancel this within 10 seconds, the timeout posts a
            // refusal.
            handler.postDelayed(timeoutRunnable, 10000L);
        }

        void handleResult(int result)
        {
            if (device == null)
            {
                DmsdpLog.logError("KitAuthManager", "kit auth result device null");
                return;
            }
            DmsdpLog.logInfo("KitAuthManager", "kit auth handle result " + result);
            // Worked case: a dialog choice of 0 sends resultCode 0 via agree; a timeout posts 1,
            // so refused sends resultCode 1.
            if (result == 0)
            {
                agree();
            }
            else
            {
                DmsdpLog.logInfo("KitAuthManager", "kit auth refused");
                KitAuthManager.this.refused();
            }
        }
    }

    // 异步发信息
    final void postMessage(int type, Object value)
    {
        // Moves the work onto the handler thread so results and requests are handled in posting
        // order rather than on the caller's thread.
        handler.sendMessage(handler.obtainMessage(type, value));
    }

    /**
     * 同意认证
     */
    final void agree()
    {
        DmsdpLog.logInfo("KitAuthManager", "kit auth agree");
        if (device == null)
        {
            DmsdpLog.logError("KitAuthManager", "auth device is null");
            return;
        }

        if (authCallback == null)
        {
            return;
        }
        KitAuthMsg response = new KitAuthMsg();
        response.msgType = 2;
        response.resultCode = 0;
        authCallback.sendAuthMessage(device, response);
    }

    /**
     * 不同意认证
     */
    private void refused()
    {
        if (device == null)
        {
            DmsdpLog.logError("KitAuthManager", "auth device is null");
            return;
        }

        if (authCallback == null)
        {
            return;
        }
        KitAuthMsg response = new KitAuthMsg();
        response.msgType = 2;
        response.resultCode = 1;
        authCallback.sendAuthMessage(device, response);
    }

    /**
     * 开始认证
     * @param deviceInfo deviceInfo
     * @param callback callback
     */
    public final synchronized void start(InnerDMSDPDevice deviceInfo, AuthResponseCallback callback)
    {
        if (deviceInfo == null)
        {
            DmsdpLog.logError("KitAuthManager", "kit aull null input argument.");
            return;
        }

        DmsdpLog.logInfo("KitAuthManager", "start kit auth");
        device = deviceInfo;
        authCallback = callback;
        if (timeoutRunnable != null)
        {
            // Drops a timeout left from an earlier exchange so it cannot refuse this one.
            handler.removeCallbacks(timeoutRunnable);
        }
        postMessage(2, null);
    }

    /**
     * 停止认证
     */
    public final synchronized void stop()
    {
        DmsdpLog.logInfo("KitAuthManager", "stop kit auth");
        // With the timeout removed and device cleared, queued request or result messages and later
        // dialog choices only log.
        handler.removeCallbacks(timeoutRunnable);
        authCallback = null;
        device = null;
    }

    /**
     * 处理响应
     * @param deviceInfo deviceInfo
     * @param receiveMsg receiveMsg
     */
    public final void handleResponse(InnerDMSDPDevice deviceInfo, KitAuthMsg receiveMsg)
    {
        // Only parsed replies, which parseResponse marks with msgType 2, are accepted.
        if (receiveMsg.msgType != 2)
        {
            DmsdpLog.logError("KitAuthManager", "kit auth msg type err");
            return;
        }

        // Reference comparison: the reply must carry the very device object given to start, not
        // just an equal one.
        if (deviceInfo != device)
        {
            DmsdpLog.logDebug("KitAuthManager", "kit auth device not same one");
            return;
        }

        DmsdpLog.logInfo("KitAuthManager", "kit auth response received");
        ProfileOperator.getInstance().checkPropertyAuthenticated(device, "hmsAuth", "true",
                new ProfileOperator.AuthCallback()
                {
                    @Override
                    public final void onResult(boolean bIsAuthenticated)
                    {
                        // Cancels the 10 second request timeout now that a reply has been checked.
                        handler.removeCallbacks(timeoutRunnable);

                        // Either authResult 0 from the peer or a stored hmsAuth=true agrees
                        // without asking the user.
                        if ((receiveMsg.authResult == 0) || bIsAuthenticated)
                        {
                            KitAuthManager.this.agree();
                            return;
                        }

                        int authResult = receiveMsg.authResult;
                        int policy = receiveMsg.policy;
                        if (device != null)
                        {
                            // The dialog gets 45 seconds before the timeout refuses and dismisses
                            // it.
                            handler.postDelayed(timeoutRunnable, 45000L);
                            DmsdpUtils.getHandler().post(() -> showAuthDialog(authResult, policy));
                        }
                    }

                    private void showAuthDialog(int authResult, int policy)
                    {
                        // device is read again on the UI handler because stop may have cleared it
                        // after the dialog was posted.
                        InnerDMSDPDevice current = device;
                        if (current == null)
                        {
                            DmsdpLog.logError("KitAuthManager", "auth device is null");
                            return;
                        }
                        AuthDialogManager.getInstance().showDialog(authResult, policy,
                                current.deviceName,
                                dialogListener);
                    }
                });
    }
}
