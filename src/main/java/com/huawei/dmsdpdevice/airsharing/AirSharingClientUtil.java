/*
 * Wraps a PlayerClient for the sink side. It starts the client, turns its numbered events into
 * DisplayManager posts and radar reports, and passes surface, parameter, play and stop calls
 * through. The caller-facing forwarding methods treat a missing client as not initialized. Display
 * cast changes go through setDisplayCast, which records the requested state in displayCastOn and
 * posts a message to a handler on its own HandlerThread. That handler calls
 * DisplayManagerAdp.setDisplayCastFlag and stores the outcome in displayCastState.
 * waitForPlayerClientInit polls playerInited, which the event listener sets on event 4001. The
 * public fields have no locking and are written from the listener callback, the handler thread and
 * callers.
 */
package com.huawei.dmsdpdevice.airsharing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.radar.RadarUtils;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.display.DisplayManager;
import com.huawei.dmsdpdevice.display.DisplayManagerAdp;
import com.huawei.hisightsdk.IAvSyncCallback;
import com.huawei.hisightsdk.IEventListener;
import com.huawei.hisightsdk.IRemoteCtrlEventProcessor;
import com.huawei.hisightsdk.PlayerClient;
import com.huawei.hisightsdk.ProjectionDevice;

/**
 * AirSharing Client Tool class
 */
public final class AirSharingClientUtil {
    /**
     * Message type - report display cast on.
     */
    private static final int MSG_TYPE_NOTIFY_OPEN_MIRRORING = 1;

    /**
     * Message type - report display cast off.
     */
    private static final int MSG_TYPE_NOTIFY_CLOSE_MIRRORING = 2;

    private static final String TAG = "AirSharingClientUtil";

    /**
     * No display cast status has been reported yet.
     */
    private static final int DISPLAY_CAST_OFF = 0;

    /**
     * Display cast on has been reported.
     */
    private static final int DISPLAY_CAST_ON = 1;

    /**
     * Display cast off has been reported.
     */
    private static final int DISPLAY_CAST_CLOSE = 2;

    /**
     * Milliseconds slept per poll in waitForPlayerClientInit. With INIT_RETRY_COUNT 50 the retry
     * happens after 50 sleeps, about 5 s. With MAX_WAITING_TIME 100 the loop gives up after 100
     * sleeps, about 10 s.
     */
    private static final long WAITING_PLAYER_CLIENT_PER_COUNT = 100;

    /**
     * Wait count after which the client initialization is retried.
     */
    private static final int INIT_RETRY_COUNT = 50;

    /**
     * Maximum wait count.
     */
    private static final int MAX_WAITING_TIME = 100;

    /**
     * Instances of AirSharing Client Tool Classes
     */
    private static AirSharingClientUtil instance;

    /**
     * Player Client
     */
    public PlayerClient playerClient = null;

    /**
     * AirSharing Client initializes the status.
     */
    public boolean playerInited = false;

    /**
     * Whether to enable Display Transmission
     */
    public boolean displayCastOn = false;

    /**
     * Note the current on/off status of the display transmission.
     */
    public int displayCastState = DISPLAY_CAST_OFF;

    /**
     * The handler that reports the display cast status
     */
    private AirSharingMsgHandler msgHandler;

    /**
     * Private constructor
     */
    private AirSharingClientUtil() {
        DmsdpLog.logInfo(TAG, "Create a new  HandlerThread");
        // The handler thread is started before initClient because initClient registers the event
        // listener, and events 4003 and 4004 call setDisplayCast, which needs msgHandler to exist.
        HandlerThread thread = new HandlerThread(AirSharingMsgHandler.class.getSimpleName());
        thread.start();
        msgHandler = new AirSharingMsgHandler(thread.getLooper());
        initClient();
    }

    /**
     * Obtaining the AirSharing client tool singleton
     *
     * @return instance of AirSharingClientUtil
     */
    public static synchronized AirSharingClientUtil getInstance() {
        // Created lazily under the class lock. Only the first call builds the instance and starts
        // its handler thread; later calls return that instance.
        if (instance == null) {
            instance = new AirSharingClientUtil();
        }

        return instance;
    }

    /**
     * Event callback class of AirSharing Client Tool Class
     */
    final class AirSharingEventListener extends IEventListener.Stub {
        /**
         * Private, so only initClient creates listeners, one per successful client init.
         */
        private AirSharingEventListener() {
        }

        /**
         * Dispatches by event code and always returns false. The type string is passed on as
         * payload or, for event 4013, parsed as a number.
         */
        @Override
        public boolean handleEvent(int event, String type) {
            DmsdpLog.logInfo(TAG, "onEvent event:" + event + " type:" + type);
            // Event 4001 only sets playerInited, the flag waitForPlayerClientInit polls. It skips
            // the DisplayManager dispatch below entirely.
            if (event == 4001) {
                DmsdpLog.logInfo(TAG, "AirSharing initialized successfully.");
                playerInited = true;
            } else {
                // Events 4003 and 4004 first update the display cast state and then still reach
                // the switch below for their DisplayManager handling. Other codes go straight to
                // the switch.
                if (event == 4003) {
                    setDisplayCast(true);
                } else if (event == 4004) {
                    setDisplayCast(false);
                } else {
                    DmsdpLog.logDebug(TAG, " not need to set the display cast status.");
                }
                DisplayManager displayManager = DisplayManager.getInstance();
                DmsdpLog.logInfo("AGENT_DisplayManager", "handleAirSharingClientEvent, event = " + event
                    + ", type = " + type);
                switch (event) {
                    // Event 3200 takes the failure path: it cancels the start timeout and, if a
                    // device is connecting, reports a failed connect-end radar event with error
                    // code 3200 offset for the HiSight module. It then posts event 5 without
                    // payload and releases the microphone.
                    case 3200:
                        displayManager.cancelStartTimeout();
                        if (displayManager.connectingDevice == null) {
                            DmsdpLog.logError("AGENT_DisplayManager", "connecting device is null, no need to report");
                        } else {
                            RadarUtils.RadarInfo radarEvent = new RadarUtils.RadarInfo(
                                RadarUtils.Scene.SCENCE_SINK, RadarUtils.BizStage.DMSDP_AIRSHARING,
                                RadarUtils.RadarStage.DMSDP_AIRSHARING_CONNECT_END, RadarUtils.StageResult.RES_FAIL, false);
                            radarEvent.setErrorCode(RadarUtils.getErrorCodeWithOffset("SUBSYS_DMSDP",
                                RadarUtils.ModuleType.MODULE_HISIGHT, 3200));
                            radarEvent.report(displayManager.connectingDevice.businessId);
                        }
                        displayManager.postEvent(5, null);
                        ChannelManagerAgent.sendReleaseMicEvent();
                        break;
                    // Event 4008 cancels the start timeout and posts event 4 before reporting a
                    // successful connect-end radar event. The report needs a connecting device;
                    // the post does not.
                    case 4008:
                        displayManager.cancelStartTimeout();
                        displayManager.postEvent(4, null);
                        if (displayManager.connectingDevice == null) {
                            DmsdpLog.logError("AGENT_DisplayManager", "connecting device is null, no need to report");
                        } else {
                            new RadarUtils.RadarInfo(RadarUtils.Scene.SCENCE_SINK,
                                RadarUtils.BizStage.DMSDP_AIRSHARING, RadarUtils.RadarStage.DMSDP_AIRSHARING_CONNECT_END,
                                RadarUtils.StageResult.RES_SUCCESS, false).report(displayManager.connectingDevice.businessId);
                        }
                        break;
                    case 4013:
                        try {
                            // The type string must hold an integer from 0 to 2. For example, "1"
                            // posts event 8 with argument 1, while "5" is logged and dropped.
                            // "abc" and null both throw NumberFormatException here and are only
                            // logged.
                            int networkState = Integer.parseInt(type);
                            if (networkState >= 0 && networkState <= 2) {
                                displayManager.postEventWithArg(8, networkState, null);
                            } else {
                                DmsdpLog.logError("AGENT_DisplayManager", "the value of the NetWorkState is invalid");
                            }
                        } catch (NumberFormatException e) {
                            DmsdpLog.logError("AGENT_DisplayManager", "type is not number format");
                        }
                        break;
                    case 4003:
                        if (displayManager.connectingDevice == null) {
                            DmsdpLog.logWarning("AGENT_DisplayManager",
                                "connectingDevice is null, no need to register listeners");
                        } else {
                            // The businessId is copied from the connecting device. Ids 3 and 4
                            // register both the remote control and the display info change
                            // processors, id 7 registers only the remote control processor, and
                            // any other id registers nothing.
                            displayManager.businessId = displayManager.connectingDevice.businessId;
                            if (displayManager.businessId == 3 || displayManager.businessId == 4) {
                                AirSharingClientUtil.getInstance().registerProcessorListener(
                                    displayManager.new RemoteCtrlEventProcessor());
                                AirSharingClientUtil clientUtil = AirSharingClientUtil.getInstance();
                                DisplayManager.DisplayInfoChangeProcessor processor =
                                    displayManager.new DisplayInfoChangeProcessor();
                                DmsdpLog.logInfo(TAG, "registerDisplayInfoChangeProcessorListener...");
                                // Without a client, playerInited is cleared so later waits start a
                                // fresh init. A missing playerSink or a RemoteException during
                                // registration is only logged, and the event flow continues.
                                if (clientUtil.playerClient == null) {
                                    DmsdpLog.logError(TAG, "mPlayerClient is null");
                                    clientUtil.playerInited = false;
                                } else {
                                    PlayerClient client = clientUtil.playerClient;
                                    boolean isRegistered = false;
                                    if (client.playerSink != null) {
                                        try {
                                            client.playerSink.setDisplayInfoChangeProcessor(processor);
                                            isRegistered = true;
                                        } catch (RemoteException e) {
                                            Log.e("PlayerClient", "set display info change processor exception.");
                                        }
                                    }
                                    if (!isRegistered) {
                                        Log.e("PlayerClient", "set display info change processor error.");
                                    }
                                }
                            } else if (displayManager.businessId == 7) {
                                AirSharingClientUtil.getInstance().registerProcessorListener(
                                    displayManager.new RemoteCtrlEventProcessor());
                            } else {
                                DmsdpLog.logDebug("AGENT_DisplayManager",
                                    "no need to register listeners for unknown businessId = "
                                    + displayManager.businessId);
                            }
                        }
                        // This runs whether or not a connecting device exists, so event 3 is
                        // posted even when listener registration was skipped.
                        displayManager.handler.removeMessages(3);
                        displayManager.postEvent(3, null);
                        break;
                    case 4004:
                        displayManager.cancelStartTimeout();
                        // Unlike event 3200, which posts event 5 with null, this path forwards the
                        // type string as the payload of event 5.
                        displayManager.postEvent(5, type);
                        break;
                    // Events 6001 to 6003 map one to one onto DisplayManager events 10 to 12, each
                    // carrying the type string.
                    case 6001:
                        displayManager.postEvent(10, type);
                        break;
                    case 6002:
                        displayManager.postEvent(11, type);
                        break;
                    case 6003:
                        displayManager.postEvent(12, type);
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    }

    /**
     * Initialize the client.
     */
    public void initClient() {
        DmsdpLog.logInfo(TAG, "initAirSharingClient...");
        // A client whose status is nonzero is kept as is, and no flags are reset. A null client or
        // status 0 leads to a full init below.
        if (playerClient != null) {
            DmsdpLog.logInfo(TAG, "initAirSharingClient..." + playerClient.getStatus());
            if (playerClient.getStatus() != 0) {
                DmsdpLog.logInfo(TAG, "Player client already init.");
                return;
            }
        }
        // The flags are cleared before init, so a failed init leaves playerInited false until
        // event 4001 arrives from a later successful init.
        playerInited = false;
        displayCastOn = false;
        displayCastState = DISPLAY_CAST_OFF;

        playerClient = PlayerClient.SingletonHolder.getInstance();
        boolean mResultInit = playerClient.init(UtilAgent.getContext());
        // On failure, no listener or AV sync callback is registered, so waitForPlayerClientInit
        // keeps polling until its retry or timeout.
        if (!mResultInit) {
            DmsdpLog.logError(TAG, "initPlayerClient failed");
            return;
        }
        playerClient.registerCallback(new AirSharingEventListener());
        playerClient.addAvSyncCallback(new IAvSyncCallback.Stub() {
            @Override
            public void onAvSync(int type, long[] stamps) throws RemoteException {
                // five stamps are logged below
                if (stamps == null || stamps.length < 5) {
                    DmsdpLog.logError(TAG, "videoStamps is null");
                    return;
                }
                DmsdpLog.logDebug(TAG, ",Vcts is:" + stamps[0] + ",Vpts is:" + stamps[1] + ",currentTime is:"
                    + stamps[2] + ",Vsdp is:"
                    + stamps[3] + ",SPDAvg is:" + stamps[4]);
            }
        });
    }

    /**
     * when received IPC NOTIFY_MIRROR_CHANGE, send the message to AirSharing Client Tool Class handle it.
     *
     * @param displayCast This case is enabled when the on/off status is changed.
     */
    public void setDisplayCast(boolean displayCast) {
        // Only transitions post a message: off to on sends an open message and on to off sends a
        // close message. Repeating the current value only logs. displayCastOn changes here at
        // once, while displayCastState changes later on the handler thread and only when the
        // report succeeds, so the two can differ.
        if ((!displayCastOn) && displayCast) {
            // The state is still ON even though displayCastOn is false, which means the earlier
            // close report failed or has not run yet. This is only logged, and the open message is
            // still sent.
            if (displayCastState == DISPLAY_CAST_ON) {
                DmsdpLog.logError(TAG, "The current display cast on status is incorrect.");
            }
            Message message = msgHandler.obtainMessage(MSG_TYPE_NOTIFY_OPEN_MIRRORING);
            msgHandler.sendMessage(message);
            displayCastOn = true;
        } else if (displayCastOn && !displayCast) {
            if (displayCastState == DISPLAY_CAST_CLOSE) {
                DmsdpLog.logError(TAG, "The current display cast off status is incorrect.");
            }
            Message message = msgHandler.obtainMessage(MSG_TYPE_NOTIFY_CLOSE_MIRRORING);
            msgHandler.sendMessage(message);
            displayCastOn = false;
        } else {
            DmsdpLog.logDebug(TAG, "The disaplay cast status is not changed if the conditions are not met.");
        }
    }

    /**
     * Wait for the client to initialize.
     *
     * @return playerInited
     */
    public boolean waitForPlayerClientInit() {
        DmsdpLog.logInfo(TAG, "waitForPlayerClientInit start: " + playerInited);
        // initClient returns at once if the client already reports a nonzero status. Otherwise it
        // starts a fresh init before polling.
        initClient();
        int waitTime = 0;
        while (!playerInited) {
            // Progress is logged every 10 polls. For example, waitTime 10 gives 10 * 100 / 1000 =
            // 1 s, and waitTime 20 gives 2 s.
            if (waitTime > 0 && waitTime % 10 == 0) {
                DmsdpLog.logInfo(TAG, "waitForPlayerClientInit time: "
                    + waitTime * WAITING_PLAYER_CLIENT_PER_COUNT / 1000 + "s");
            }
            // At 50 polls the client is deinitialized and set to null, so initClient builds it
            // again instead of returning early on a nonzero status.
            if (waitTime == INIT_RETRY_COUNT) {
                if (playerClient != null) {
                    DmsdpLog.logDebug(TAG, "before retry init PlayerClient, deInit it");
                    playerClient.deinit();
                    playerClient = null;
                }
                initClient();
            }
            // The comparison uses the value before the increment, so the loop breaks when waitTime
            // reaches 100, after 100 sleeps of 100 ms.
            if (waitTime++ >= MAX_WAITING_TIME) {
                // to avoid all paths are hang in this loop
                DmsdpLog.logError(TAG, "waitForPlayerClientInit timeout!!");
                break;
            }
            try {
                Thread.sleep(WAITING_PLAYER_CLIENT_PER_COUNT);
            } catch (InterruptedException e) {
                DmsdpLog.logErrorWithException(TAG, "waitForPlayerClientInit error", e);
                break;
            }
        }
        DmsdpLog.logDebug(TAG, "waitForPlayerClientInit end. result: " + playerInited);
        // On failure the client is released and set to null. Later forwarding calls then fail fast
        // on the null check, and the next initClient starts from scratch.
        if (!playerInited && playerClient != null) {
            DmsdpLog.logDebug(TAG, "PlayerClientInit false, deInit it");
            playerClient.deinit();
            playerClient = null;
        }
        return playerInited;
    }

    /**
     * disconnect device
     *
     * @param projectionDevice device
     * @return <code>true</code> if disconnected otherwise <code>false</code>
     */
    public boolean disconnectDevice(ProjectionDevice projectionDevice) {
        DmsdpLog.logInfo(TAG, "disconnectDevice...");
        // As in the other forwarding methods, a null client clears playerInited and reports false,
        // so waitForPlayerClientInit reinitializes it.
        if (playerClient == null) {
            DmsdpLog.logError(TAG, "mPlayerClient is null.");
            playerInited = false;
            return false;
        }
        // Cast off is reported before stop is issued. setDisplayCast(false) posts a message only
        // if the cast was recorded as on.
        setDisplayCast(false);
        return playerClient.stop(projectionDevice);
    }

    /**
     * set a Surface
     *
     * @param surface The normal surface
     * @return <code>true</code> if Surface is set otherwise <code>false</code>
     */
    public boolean setHiSightSurface(Surface surface) {
        DmsdpLog.logInfo(TAG, "setHiSightSurface...");
        if (playerClient == null) {
            DmsdpLog.logError(TAG, "mPlayerClient is null");
            playerInited = false;
            return false;
        }
        // The client's own result is returned unchanged.
        return playerClient.setSurface(surface);
    }

    /**
     * setSinkPlayerParameters
     *
     * @param recvFrameRate       recvFrameRate
     * @param waitBeforeRender    waitBeforeRender
     * @param maxDecodeQueueLen   maxDecodeQueueLen
     * @param maxRenderingQuePerc maxRenderingQuePerc
     * @return <code>true</code> if SinkPlayer is set otherwise <code>false</code>
     */
    public boolean setSinkPlayerParameters(int recvFrameRate, int waitBeforeRender, int maxDecodeQueueLen,
        int maxRenderingQuePerc) {
        DmsdpLog.logInfo(TAG, "setSinkPlayerParameters...");
        if (playerClient == null) {
            DmsdpLog.logError(TAG, "mPlayerClient is null");
            playerInited = false;
            return false;
        }
        // The four values go to the client without any range checks here.
        return playerClient.setSinkPlayerParameters(recvFrameRate, waitBeforeRender, maxDecodeQueueLen,
            maxRenderingQuePerc);
    }

    /**
     * play
     *
     * @param projectionDevice device
     * @return <code>true</code> if Play is set otherwise <code>false</code>
     */
    public boolean play(ProjectionDevice projectionDevice) {
        DmsdpLog.logInfo(TAG, "play...");
        if (playerClient == null) {
            DmsdpLog.logError(TAG, "mPlayerClient is null");
            playerInited = false;
            return false;
        }
        // The client's own result is returned unchanged.
        return playerClient.play(projectionDevice);
    }

    /**
     * processor Listener
     *
     * @param remoteCtrlEventProcessor processor
     */
    public void registerProcessorListener(IRemoteCtrlEventProcessor remoteCtrlEventProcessor) {
        DmsdpLog.logInfo(TAG, "registerProcessorListener...");
        if (playerClient == null) {
            DmsdpLog.logError(TAG, "mPlayerClient is null");
            playerInited = false;
            return;
        }
        // A successful registration returns early. Both a null playerSink and a RemoteException
        // fall through to the final error log, and no result reaches the caller.
        if (playerClient.playerSink != null) {
            try {
                playerClient.playerSink.setRemoteCtrlEventProcessor(remoteCtrlEventProcessor);
                return;
            } catch (RemoteException e) {
                Log.e("PlayerClient", "set remote ctrl event processor remote exception.");
            }
        }
        Log.e("PlayerClient", "set remote ctrl event processor error.");
    }

    /**
     * AirSharing Client Tool Class Handler.
     */
    class AirSharingMsgHandler extends Handler {
        /**
         * The handler runs on the dedicated HandlerThread's looper, so setDisplayCastFlag calls
         * are serialized in posting order and kept off the caller's thread.
         */
        AirSharingMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo("AirSharingClientMsgHandler", "handleMessage: " + msg.what);
            switch (msg.what) {
                case MSG_TYPE_NOTIFY_OPEN_MIRRORING:
                    // A result of 0 counts as success, and only then does displayCastState become
                    // ON. On failure the state keeps its old value, which setDisplayCast's
                    // consistency checks then log.
                    int displayCastResult = DisplayManagerAdp
                        .setDisplayCastFlag(true);
                    if (displayCastResult != 0) {
                        DmsdpLog.logError("AirSharingClientMsgHandler", "display cast reported on is fail");
                    } else {
                        displayCastState = DISPLAY_CAST_ON;
                        DmsdpLog.logDebug("AirSharingClientMsgHandler", "display cast reported on is successful");
                    }
                    break;
                case MSG_TYPE_NOTIFY_CLOSE_MIRRORING:
                    // As with the open case, only a result of 0 moves displayCastState, here to
                    // CLOSE.
                    int ret = DisplayManagerAdp.setDisplayCastFlag(false);
                    if (ret != 0) {
                        DmsdpLog.logError("AirSharingClientMsgHandler", "display cast reported off is fail");
                    } else {
                        displayCastState = DISPLAY_CAST_CLOSE;
                        DmsdpLog.logDebug("AirSharingClientMsgHandler", "display cast reported off is successful");
                    }
                    break;
                default:
                    // setDisplayCast posts only the open and close types, so any other what value
                    // is logged and ignored.
                    DmsdpLog.logError("AirSharingClientMsgHandler", "Unknown exception message");
                    break;
            }
        }
    }
}
