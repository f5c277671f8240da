/*
 * Runs a JSON request-and-reply authorization exchange with one peer device over channel 5 of
 * ChannelManagerAgent. Each incoming packet is decoded in the data listener and turned into a
 * handler message, so the authentication work and its replies run on a dedicated HandlerThread. A
 * type 6 request triggers a kit authentication whose status goes back to the peer as a type 4
 * message. A type 5 reply carries a result that either opens or disconnects the device's channel.
 * The peer is the device setAuthDevice last stored, and authentication runs only after the
 * AuthManager init callback has set isAuthManagerInit.
 */
package com.huawei.dmsdpdevice.auth;

import android.content.ComponentName;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.json.core.JsonException;
import com.json.core.JsonObject;
import com.json.core.JsonUtil;
import com.huawei.common.channel.DataListener;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.kitframework.auth.AuthListener;
import com.huawei.kitframework.auth.AuthManager;
import com.huawei.kitframework.auth.AuthStatus;
import com.huawei.kitframework.auth.IAuthResultCallback;
import com.huawei.kitframework.auth.KitType;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Created once, lazily, through SingletonHolder; construction starts AuthManager init, the handler
 * thread and the channel listener.
 */
public class HmsAuthManager {
    
    private static final String                  TAG                     = "AGENT_HmsAuthManager";
    
    private static final String                  KEY_TYPE                = "type";
    
    /**
     * Message type sent to the peer, carrying the kit status and policy.
     */
    private static final int                     DATA_TYPE_AUTH          = 4;
    
    /**
     * Incoming message type carrying the peer's auth result under the result key.
     */
    private static final int                     DATA_TYPE_AUTH_BACK     = 5;
    
    /**
     * Incoming message type asking this side to authenticate and report its status.
     */
    private static final int                     DATA_TYPE_REQ_AUTH      = 6;
    
    private static final String                  KEY_AUTH                = "auth";
    
    private static final String                  KEY_POLICY              = "policy";
    
    private static final String                  KEY_RESULT              = "result";
    
    /**
     * Handler message ids; MSG_AUTH_RESULT carries the result as a boxed Integer in obj.
     */
    private static final int                     MSG_AUTH_RESULT         = 1;
    
    private static final int                     MSG_REQ_AUTH            = 2;
    
    private static final String                  CHARSET_NAME            = "UTF-8";
    
    private static final int                     AUTH_AGREE              = 0;
    
    private static final int                     AUTH_REFUSE             = 1;
    
    private static final int                     WAIT_INIT_TIME          = 100;
    
    private static final int                     MAX_RECONNECT_TIMES     = 10;
    
    /**
     * Written by the AuthListener callbacks and read on the handler thread, hence volatile.
     */
    private volatile boolean                     isAuthManagerInit       = false;
    
    private ChannelMsgHandler                    mChannelMsgHandler      = null;
    
    private ChannelManagerAgent                  mChannelManager         = null;
    
    /**
     * Peer for both the outgoing status reply and the channel open or disconnect; it must be set
     * through setAuthDevice before the exchange starts. The device passed to onDataReceived is not
     * used.
     */
    private InnerDMSDPDevice                     mHmsAuthDevice          = null;
    
    /**
     * Reinit attempts after consecutive binder deaths; onInitAuthCompleted resets it.
     */
    private int                                  mReconnectTime          = 0;
    
    /**
     * Parses each packet and passes the work to the handler thread rather than acting inside the
     * listener.
     */
    private DataListener                        mDataListener           = new DataListener() {
                                                                             
                                                                             @Override
                                                                             public void onDataReceived(InnerDMSDPDevice device, byte[] data) {
                                                                            	 DmsdpLog.logInfo(TAG, "onDataReceived:");
                                                                                 String proto = null;
                                                                                 try {
                                                                                     // UTF-8 is always supported on Java, so this early
                                                                                     // return is not expected in practice.
                                                                                     proto = new String(data, CHARSET_NAME);
                                                                                 }
                                                                                 catch (UnsupportedEncodingException e) {
                                                                                     DmsdpLog.logError(TAG, "Invalid data to convert.");
                                                                                     return;
                                                                                 }
                                                                                 JsonObject root = null;
                                                                                 try {
                                                                                     // Example: {"type":5,"result":0} posts
                                                                                     // MSG_AUTH_RESULT with 0, {"type":6} posts
                                                                                     // MSG_REQ_AUTH, and {"type":5} with no result key is
                                                                                     // dropped as invalid.
                                                                                     root = JsonUtil.parseObject(proto);
                                                                                     Integer type = root.getInteger(KEY_TYPE);
                                                                                     if (type == null) {
                                                                                         DmsdpLog.logError(TAG, "type is null.");
                                                                                         return;
                                                                                     }
                                                                                     DmsdpLog.logInfo(TAG, "Receive data type:" + type);
                                                                                     if (type.intValue() == DATA_TYPE_REQ_AUTH) {
                                                                                         sendMessage(MSG_REQ_AUTH, null);
                                                                                     }
                                                                                     else if (type.intValue() == DATA_TYPE_AUTH_BACK) {
                                                                                         // A reply without a result key is dropped rather
                                                                                         // than being treated as either success or failure.
                                                                                         if (!root.containsKey(KEY_RESULT)) {
                                                                                             DmsdpLog.logError(TAG, "invalid auth");
                                                                                             return;
                                                                                         }
                                                                                         int authRet = root.getIntValue(KEY_RESULT);
                                                                                         sendMessage(MSG_AUTH_RESULT, authRet);
                                                                                     }
                                                                                     else {
                                                                                         DmsdpLog.logError(TAG, "invalid type");
                                                                                         return;
                                                                                     }
                                                                                 }
                                                                                 catch (JsonException e) {
                                                                                     DmsdpLog.logError(TAG, "JSON parse receive data fail.");
                                                                                 }
                                                                                 catch (NumberFormatException e) {
                                                                                     DmsdpLog.logError(TAG, "Error parsing data.");
                                                                                 }
                                                                             }
                                                                             
                                                                         };
    
    private AuthListener                         mAuthCallback           = new AuthListener() {
                                                                             
                                                                             @Override
                                                                             public void onInitAuthCompleted() {
                                                                                 DmsdpLog.logInfo(TAG, "init auth manager success");
                                                                                 mReconnectTime = 0;
                                                                                 isAuthManagerInit = true;
                                                                             }
                                                                             
                                                                             @Override
                                                                             public void onInitAuthFailed() {
                                                                                 DmsdpLog.logInfo(TAG, "init auth manager failed");
                                                                                 isAuthManagerInit = false;
                                                                             }
                                                                             
                                                                             @Override
                                                                             public void onBinderDied(ComponentName cn) {
                                                                                 DmsdpLog.logInfo(TAG, "auth manager binder died,reconnect");
                                                                                 isAuthManagerInit = false;
                                                                                 try {
                                                                                     Thread.sleep(WAIT_INIT_TIME);
                                                                                     // The post-increment compares the old value, so old
                                                                                     // values 0 through 10 retry: at most 11 reinit
                                                                                     // attempts follow consecutive binder deaths before
                                                                                     // giving up.
                                                                                     if (mReconnectTime++ > MAX_RECONNECT_TIMES) {
                                                                                         DmsdpLog.logError(TAG, "over max reconnect time!");
                                                                                         return;
                                                                                     }
                                                                                 }
                                                                                 catch (InterruptedException e) {
                                                                                     // An interrupt skips the counter check, and init is
                                                                                     // still retried below.
                                                                                     DmsdpLog.logError(TAG, "wait for kitframework connected error");
                                                                                 }
                                                                                 AuthManager.init(UtilAgent.getContext(), mAuthCallback);
                                                                             }
                                                                         };
    
    private HmsAuthManager() {
        init();
    }
    
    public static HmsAuthManager getInstance() {
        return HmsAuthManager.SingletonHolder.INSTANCE;
    }
    
    /**
     * Starts AuthManager init only on API level 23 or higher; below that, isAuthManagerInit stays
     * false and every auth request is refused with a log. The handler is created before the data
     * listener is registered, so sendMessage from the listener always has a handler to post to.
     */
    private void init() {
    	DmsdpLog.logInfo(TAG, "init");
        if (Build.VERSION.SDK_INT >= 23) {
            AuthManager.init(UtilAgent.getContext(), mAuthCallback);
        }
        HandlerThread handlerThread = new HandlerThread(ChannelMsgHandler.class.getSimpleName());
        handlerThread.start();
        mChannelMsgHandler = new ChannelMsgHandler(handlerThread.getLooper());
        mChannelManager = ChannelManagerAgent.getInstance();
        // Listens on channel 5, the same channel the status reply is sent on.
        mChannelManager.setDataListener(5, mDataListener);
    }
    
    /**
     * Posts to the handler thread; obj arrives unchanged in msg.obj.
     */
    private void sendMessage(int what, Object obj) {
        mChannelMsgHandler.sendMessage(mChannelMsgHandler.obtainMessage(what, obj));
    }
    
    /**
     * True only when AuthManager has finished init and UtilAgent.isHdrEnabled reports true; either
     * one alone is not enough.
     */
    public boolean isAuthReady() {
    	return isAuthManagerInit && UtilAgent.isHdrEnabled();
    }
    
    public void setAuthDevice(InnerDMSDPDevice device) {
        mHmsAuthDevice = device;
    }
    
    /**
     * Runs on the HandlerThread made in init, so result and request handling happen one message at
     * a time, in arrival order.
     */
    class ChannelMsgHandler extends Handler {
        
        ChannelMsgHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	DmsdpLog.logInfo(TAG, "handleMessage: " + msg.what);
            switch (msg.what) {
                case MSG_AUTH_RESULT:
                    // The cast unboxes the Integer posted by the data listener.
                    handleAuthResult((int) msg.obj);
                    break;
                case MSG_REQ_AUTH:
                    handleAuthDevice();
                    break;
                default:
                    break;
            }
        }
        
        /**
         * Result 0 announces the channel as opened for mHmsAuthDevice; any other value disconnects
         * it, so a peer reply with result 3 disconnects.
         */
        private void handleAuthResult(int authRet) {
        	DmsdpLog.logInfo(TAG, "handleAuthResult");
            if (authRet == 0) {
                ChannelManagerAgent.sendChannelOpenedEvent(mHmsAuthDevice, 10, 1);
            }
            else {
                mChannelManager.disconnectDevice(10, mHmsAuthDevice);
            }
        }
        
        /**
         * Asks AuthManager to authenticate for the DV kit; the callback builds {type 4, auth:
         * kitStatus, policy: authPolicy} and sends it to mHmsAuthDevice on channel 5. If init has
         * not completed, the request is only logged and the peer gets no reply.
         */
        private void handleAuthDevice() {
            if (isAuthManagerInit) {
                int ret = AuthManager.authenticate("0", KitType.DV_KIT, new IAuthResultCallback.Stub() {
                    
                    @Override
                    public void onComplete(AuthStatus status) throws RemoteException {
                        JsonObject reqAuthMsg = new JsonObject();
                        try {
                            reqAuthMsg.putValue(KEY_TYPE, DATA_TYPE_AUTH);
                            reqAuthMsg.putValue(KEY_AUTH, status.kitStatus);
                            reqAuthMsg.putValue(KEY_POLICY, status.authPolicy);
                        }
                        catch (JsonException e) {
                            DmsdpLog.logError(TAG, "create server json fail.");
                            return;
                        }
                        DmsdpLog.logDebug(TAG, "handleReqAuth auth:" + reqAuthMsg.toJsonString());
                        // Encoded as UTF-8 to match the UTF-8 decoding this class applies to
                        // incoming packets.
                        byte[] msgData = reqAuthMsg.toJsonString().getBytes(StandardCharsets.UTF_8);
                        mChannelManager.sendData(mHmsAuthDevice, 5, msgData);
                    }
                });
                // A nonzero return is only logged, in hex (255 shows as 0xff); nothing is sent to
                // the peer from here.
                if (ret != 0) {
                    DmsdpLog.logError(TAG, "call requestAuth failed: 0x" +
                            Integer.toHexString(ret));
                }
            }
            else {
                DmsdpLog.logError(TAG, "AuthManager not initialized");
            }
        }
    }
    
    /**
     * The JVM creates INSTANCE once, on the first getInstance call, and class-initialization
     * locking covers concurrent first callers.
     */
    static final class SingletonHolder {
        private static final HmsAuthManager INSTANCE = new HmsAuthManager();
        
        private SingletonHolder() {
        }
    }
}
