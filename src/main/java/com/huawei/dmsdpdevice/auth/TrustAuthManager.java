/*
 * Runs a device trust-authentication session through the HichainAuthManager service and reports
 * the outcome to a TrustAuthResultCallback. Start and stop bookkeeping is posted to a private
 * handler thread. Incoming channel data of type 4 is fed to processAuthData, and the service calls
 * back through TrustAuthCallback to ask for request parameters, to transmit bytes to the peer, and
 * to finish or fail. The current device, result callback and session id are shared state. Each
 * path that reports onAuthFail first aborts the request and afterwards clears the device and
 * session id, and a successful finish stores the session key per device id before onAuthSuccess is
 * called.
 */
package com.huawei.dmsdpdevice.auth;

import android.os.Handler;
import android.os.HandlerThread;

import com.json.core.JsonException;
import com.json.core.JsonObject;
import com.json.core.JsonUtil;
import com.huawei.common.channel.DataListener;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.security.deviceauth.HichainAuthManager;

public class TrustAuthManager
{
  /**
   * Auth form codes matching the cases switched on in onFinish and onError: 0 is only logged as
   * plain HiChain, while 1 and 2 go through the Tcis result and error handlers.
   */
  private static final int AUTH_FORM_DIFF_ACCOUNT = 2;

  private static final int AUTH_FORM_NO_ACCOUNT = 0;

  private static final int AUTH_FORM_SAME_ACCOUNT = 1;

  private static final String TAG = "AGENT_TrustAuthManager";

  /**
   * Created fresh for each accepted start request; processReceivedData fails the session while it
   * is still null.
   */
  private TrustAuthCallback mAuthCallback;

  /**
   * Device of the session in progress; a non-null value makes later startAuthDevice requests be
   * dropped until handleAuthFinished clears it.
   */
  private InnerDMSDPDevice mAuthDevice = null;

  private final ChannelManagerAgent mChannelManager;

  /**
   * Registered for channel type 4 in the constructor; it only null-checks the sender and feeds the
   * bytes into the current session using mSessionId, not an id derived from the device.
   */
  private DataListener mDataListener = new DataListener()
  {
    @Override
    public void onDataReceived(InnerDMSDPDevice device, byte[] data)
    {
      DmsdpLog.logInfo("AGENT_TrustAuthManager", "onDataReceived.");
      if (device == null) {
        DmsdpLog.logError("AGENT_TrustAuthManager", "device is null");
        return;
      }
      TrustAuthManager.this.processReceivedData(TrustAuthManager.this.mSessionId, data);
    }
  };

  private HichainAuthManager mHichainAuthManager;

  private TrustAuthResultCallback mResultCallback = null;

  /**
   * Session id that TrustAuthCallback compares incoming request ids against; handleAuthFinished
   * resets it to 0.
   */
  private long mSessionId = 0L;

  private Handler mMsgHandler = null;

  /**
   * Read and written only through the synchronized getAuthState and setAuthState; stopAuthDevice
   * uses it to decide whether to cancel the service request.
   */
  private boolean isHiChainAuthing = false;

  /**
   * Starts a dedicated looper thread so start and stop bookkeeping runs in posting order off the
   * caller's thread, then registers the data listener for channel type 4.
   */
  private TrustAuthManager()
  {
    HandlerThread handlerThread = new HandlerThread(TrustAuthManager.class.getSimpleName());
    handlerThread.start();
    this.mMsgHandler = new Handler(handlerThread.getLooper());
    this.mHichainAuthManager = HichainAuthManager.getInstance(UtilAgent.getContext());
    this.mChannelManager = ChannelManagerAgent.getInstance();
    this.mChannelManager.setDataListener(4, this.mDataListener);
  }

  /**
   * Builds the JSON that onRequest hands back to the service: package name, authForm 1 and the
   * local device id. It returns null when that id is null or empty or when JSON building throws.
   */
  private String genTcisSameIdRequestParam()
  {
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "genTcisSameIdRequestParam begin");
    try
    {
      JsonObject requestParam = new JsonObject();
      requestParam.put("servicePkgName", getPackageName());
      requestParam.put("authForm", Integer.valueOf(1));
      DeviceManager2.getInstance();
      String deviceId = DeviceManager2.getLocalDevice().deviceId;
      if ((deviceId == null) || (deviceId.length() == 0))
      {
        DmsdpLog.logError("AGENT_TrustAuthManager", "getMyDeviceId fail");
        return null;
      }
      requestParam.put("deviceId", deviceId);
      return requestParam.toString();
    }
    catch (JsonException e)
    {
      DmsdpLog.logError("AGENT_TrustAuthManager", "create json fail.");
      return null;
    }
  }

  private String getPackageName()
  {
    String packageName = UtilAgent.getDmsdpPackageName();
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "get Package Name = " + packageName);
    return packageName;
  }

  private synchronized boolean getAuthState()
  {
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "getAuthState, state = " + this.isHiChainAuthing);
    return this.isHiChainAuthing;
  }

  public static TrustAuthManager getInstance()
  {
    return TrustAuthInnerClass.INSTANCE;
  }

  private synchronized void setAuthState(boolean isHiChainAuthing)
  {
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "setAuthState, state = " + isHiChainAuthing);
    this.isHiChainAuthing = isHiChainAuthing;
  }

  /**
   * Cancels the service request when a service instance exists, and clears the authing flag even
   * when none exists.
   */
  private void abortAuthDevice(long authReqId)
  {
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "abortAuthDevice, authReqId = " + authReqId);
    if (this.mHichainAuthManager != null)
    {
      int result = this.mHichainAuthManager.cancelAuthRequest(authReqId);
      DmsdpLog.logDebug("AGENT_TrustAuthManager", "cancelAuthRequest, result = " + result);
    }
    setAuthState(false);
  }

  /**
   * Releases the session claim so the next startAuthDevice is accepted; callers report onAuthFail
   * or onAuthSuccess before this, because those receive mAuthDevice.
   */
  private void handleAuthFinished()
  {
    this.mAuthDevice = null;
    this.mSessionId = 0L;
  }

  /**
   * Whatever errorReturn holds, the request is aborted, onAuthFail receives the current device and
   * the session is cleared; a null value is only logged differently.
   */
  private void handleTcisError(long authReqId, String errorReturn)
  {
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "handleTcisError begin");
    if (errorReturn == null)
    {
      DmsdpLog.logError("AGENT_TrustAuthManager", "errorReturn is null");
      abortAuthDevice(authReqId);
      this.mResultCallback.onAuthFail(this.mAuthDevice);
      handleAuthFinished();
      return;
    }
    abortAuthDevice(authReqId);
    this.mResultCallback.onAuthFail(this.mAuthDevice);
    handleAuthFinished();
  }

  /**
   * Parses authReturn as JSON, hex-decodes its sessionKey field and stores the bytes under the
   * device id for channel type 4; a null string or a parse exception fails the session instead.
   */
  private void handleTcisResult(long authReqId, String authReturn)
  {
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "handleTcisResult begin");
    if (authReturn == null)
    {
      DmsdpLog.logError("AGENT_TrustAuthManager", "authReturn is null");
      abortAuthDevice(authReqId);
      this.mResultCallback.onAuthFail(this.mAuthDevice);
      handleAuthFinished();
      return;
    }
    byte[] sessionKey;
    try
    {
      JsonObject result = JsonUtil.parseObject(authReturn);
      String sessionKeyHex = result.getString("sessionKey");
      sessionKey = UtilAgent.hexToBytes(sessionKeyHex);
    }
    catch (JsonException e)
    {
      abortAuthDevice(authReqId);
      this.mResultCallback.onAuthFail(this.mAuthDevice);
      handleAuthFinished();
      DmsdpLog.logError("AGENT_TrustAuthManager", "JSON parse fail.");
      return;
    }
    // The key must be saved before handleAuthFinished nulls mAuthDevice, whose deviceId keys the
    // store.
    SessionKeyStore.getInstance().saveSessionKey(this.mAuthDevice.deviceId, 4, sessionKey);
    // On success the flag is cleared directly, since there is no request left to cancel.
    setAuthState(false);
    this.mResultCallback.onAuthSuccess(this.mAuthDevice);
    handleAuthFinished();
  }

  /**
   * Passes inbound channel bytes to the service along with the current callback; the service
   * answers through TrustAuthCallback. A missing service instance, a missing callback or a false
   * return fails the session.
   */
  public void processReceivedData(long sessionId, byte[] data)
  {
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "processReceivedData, begin");
    if (this.mHichainAuthManager == null)
    {
      DmsdpLog.logError("AGENT_TrustAuthManager", "Hichain instance is null");
      abortAuthDevice(sessionId);
      // mResultCallback is null before the first accepted startAuthDevice, so these early failure
      // paths check it before use.
      if (this.mResultCallback != null) {
        this.mResultCallback.onAuthFail(this.mAuthDevice);
      }
      handleAuthFinished();
      return;
    }
    if (this.mAuthCallback == null)
    {
      DmsdpLog.logError("AGENT_TrustAuthManager", "mAuthCallback is null");
      abortAuthDevice(sessionId);
      if (this.mResultCallback != null) {
        this.mResultCallback.onAuthFail(this.mAuthDevice);
      }
      handleAuthFinished();
      return;
    }
    if (!this.mHichainAuthManager.processAuthData(this.mAuthCallback, sessionId, data))
    {
      DmsdpLog.logError("AGENT_TrustAuthManager", "processData return fail");
      abortAuthDevice(sessionId);
      this.mResultCallback.onAuthFail(this.mAuthDevice);
      handleAuthFinished();
    }
  }

  /**
   * Checks arguments on the caller's thread, then claims the session on the handler thread; if
   * another device already holds it, the request is dropped without any callback.
   */
  public synchronized void startAuthDevice(final InnerDMSDPDevice device, final TrustAuthResultCallback callback)
  {
    if ((device == null) || (callback == null)) {
      DmsdpLog.logDebug("AGENT_TrustAuthManager", "null input argument.");
      return;
    }
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "start auth device:" + UtilAgent.maskSensitive(device.deviceId));
    // Posting keeps this claim ordered relative to the cleanup that stopAuthDevice posts to the
    // same thread.
    this.mMsgHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        DmsdpLog.logDebug("AGENT_TrustAuthManager", "start auth device in auth thread");
        if (TrustAuthManager.this.mAuthDevice != null) {
          DmsdpLog.logError("AGENT_TrustAuthManager", "Device is connecting:");
          return;
        }
        TrustAuthManager.this.mAuthDevice = device;
        TrustAuthManager.this.mResultCallback = callback;
        TrustAuthManager.this.mAuthCallback = new TrustAuthCallback();
      }
    });
  }

  /**
   * Cancels the service request at once if authing, but clears the device and session id later on
   * the handler thread, so a start posted earlier is processed before this cleanup. No result
   * callback fires on stop.
   */
  public synchronized void stopAuthDevice()
  {
    DmsdpLog.logDebug("AGENT_TrustAuthManager", "stop auth device.");
    if (getAuthState()) {
      abortAuthDevice(this.mSessionId);
    }
    this.mMsgHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (TrustAuthManager.this.mAuthDevice == null) {
          return;
        }
        TrustAuthManager.this.handleAuthFinished();
      }
    });
  }

  /**
   * Handles service callbacks for one session; each method except onSessionKeyReturned first
   * checks that the request id equals mSessionId.
   */
  class TrustAuthCallback
    implements HichainAuthManager.HichainAuthCallback
  {
    private TrustAuthCallback() {}

    /**
     * A mismatched id yields null without failing the session; otherwise the service gets the
     * same-id request JSON.
     */
    public String onRequest(long authReqId, int authForm, String params)
    {
      DmsdpLog.logDebug("AGENT_TrustAuthManager", "onRequest, begin, authReqId = " + authReqId + ", authForm = " + authForm);
      if (authReqId != TrustAuthManager.this.mSessionId)
      {
        DmsdpLog.logError("AGENT_TrustAuthManager", "onRequest session error");
        return null;
      }
      return TrustAuthManager.this.genTcisSameIdRequestParam();
    }

    /**
     * Only logs; the key that gets stored is the one parsed from authReturn in handleTcisResult.
     */
    public void onSessionKeyReturned(long sessionId, byte[] sessionKey)
    {
      DmsdpLog.logDebug("AGENT_TrustAuthManager", "Hichain sessionId = " + sessionId);
    }

    /**
     * Sends service-produced bytes to the peer on channel type 4, the type the data listener
     * receives on; it returns false after failing the session on a wrong id or null data.
     */
    public boolean onTransmit(long authReqId, byte[] data)
    {
      DmsdpLog.logDebug("AGENT_TrustAuthManager", "onTransmit begin, authID = " + authReqId);
      if (authReqId != TrustAuthManager.this.mSessionId)
      {
        DmsdpLog.logError("AGENT_TrustAuthManager", "onTransmit session error");
        TrustAuthManager.this.abortAuthDevice(authReqId);
        TrustAuthManager.this.mResultCallback.onAuthFail(TrustAuthManager.this.mAuthDevice);
        TrustAuthManager.this.handleAuthFinished();
        return false;
      }
      if (data == null)
      {
        DmsdpLog.logError("AGENT_TrustAuthManager", "the recv data is invalid");
        TrustAuthManager.this.abortAuthDevice(authReqId);
        TrustAuthManager.this.mResultCallback.onAuthFail(TrustAuthManager.this.mAuthDevice);
        TrustAuthManager.this.handleAuthFinished();
        return false;
      }
      TrustAuthManager.this.mChannelManager.sendData(TrustAuthManager.this.mAuthDevice, 4, data);
      return true;
    }

    /**
     * Only forms 1 and 2 produce a result; form 0 and unknown forms are logged and leave the
     * session open, so no result callback fires for them.
     */
    public void onFinish(long authReqId, int authForm, String authReturn)
    {
      DmsdpLog.logDebug("AGENT_TrustAuthManager", "onFinish begin, authID = " + authReqId + ",authForm = " + authForm);
      if (authReqId != TrustAuthManager.this.mSessionId)
      {
        DmsdpLog.logError("AGENT_TrustAuthManager", "onFinish session error");
        TrustAuthManager.this.abortAuthDevice(authReqId);
        TrustAuthManager.this.mResultCallback.onAuthFail(TrustAuthManager.this.mAuthDevice);
        TrustAuthManager.this.handleAuthFinished();
        return;
      }
      switch (authForm)
      {
      default: 
        DmsdpLog.logError("AGENT_TrustAuthManager", "unknown authForm" + authForm);
        return;
      case 0: 
        DmsdpLog.logDebug("AGENT_TrustAuthManager", "HiChain auth finish");
        return;
      case 1: 
      case 2: 
        DmsdpLog.logDebug("AGENT_TrustAuthManager", "Tcis auth finish");
        TrustAuthManager.this.handleTcisResult(authReqId, authReturn);
        return;
      }
    }

    /**
     * Mirrors onFinish: forms 1 and 2 fail the session through handleTcisError, while form 0 and
     * unknown forms are only logged.
     */
    public void onError(long authReqId, int authForm, int errorCode, String errorReturn)
    {
      DmsdpLog.logDebug("AGENT_TrustAuthManager", "onError begin, authID = " + authReqId + ", authForm = " + authForm + ", errorCode = " + errorCode);
      if (authReqId != TrustAuthManager.this.mSessionId)
      {
        DmsdpLog.logError("AGENT_TrustAuthManager", "onFinish session error");
        TrustAuthManager.this.abortAuthDevice(authReqId);
        TrustAuthManager.this.mResultCallback.onAuthFail(TrustAuthManager.this.mAuthDevice);
        TrustAuthManager.this.handleAuthFinished();
        return;
      }
      switch (authForm)
      {
      default: 
        DmsdpLog.logError("AGENT_TrustAuthManager", "unknown authForm" + authForm);
        return;
      case 0: 
        DmsdpLog.logDebug("AGENT_TrustAuthManager", "HiChain auth error");
        return;
      case 1: 
      case 2: 
        DmsdpLog.logDebug("AGENT_TrustAuthManager", "Tcis auth error");
        TrustAuthManager.this.handleTcisError(authReqId, errorReturn);
        return;
      }
    }
  }

  /**
   * Receives the outcome of a session; the device argument is mAuthDevice at that moment, which is
   * null if the session was already cleared.
   */
  public static abstract interface TrustAuthResultCallback
  {
    public abstract void onAuthFail(InnerDMSDPDevice device);

    public abstract void onAuthSuccess(InnerDMSDPDevice device);
  }

  // Lazily initialised singleton holder.
  static class TrustAuthInnerClass
  {
    /**
     * Built on the first getInstance call through holder-class initialization, which the JVM
     * performs at most once even with concurrent callers.
     */
    private static final TrustAuthManager INSTANCE = new TrustAuthManager();

    private TrustAuthInnerClass() {}
  }
}
