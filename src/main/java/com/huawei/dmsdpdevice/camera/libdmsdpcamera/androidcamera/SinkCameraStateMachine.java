/*
 * Tracks whether the sink camera is open and, once it is closed, the first close reason recorded,
 * using one lazily created instance with two state objects. A caller passes an action code to
 * execute. The current state handles it and may return the other state, which then handles the
 * same action before it becomes current. The closed state records a close reason only while its
 * stored value is IDLE, so the earliest reason stays until the next start or reset. All reads and
 * changes of the current state happen under one lock.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkCameraState;

/**
 * Sink摄像头状态机
 *
 */
public class SinkCameraStateMachine {
    private static final String TAG = "SinkCameraStateMachine";

    /**
     * 摄像头在source开启，目的端开始打开摄像头
     */
    public static final int MSG_START_CAMERA_SERVICE_IN_SOURCE = 0x01;

    /**
     * Source端停止摄像头服务
     */
    public static final int MSG_STOP_CAMERA_SERVICE_IN_SOURCE  = 0x02;

    /**
     * 和Source端断开连接
     */
    public static final int MSG_DISCONNECT_DEVICE_IN_SOURCE    = 0x03;

    /**
     * P2P链路异常，关闭摄像头
     */
    public static final int MSG_CLOSE_CAMERA_IN_NET            = 0x15;

    /**
     * 手动点击停止按钮，关闭摄像头
     */
    public static final int MSG_STOP_CAMERA_IN_ACTIVITY        = 0x16;

    /**
     * 通过侧滑关闭摄像头
     */
    public static final int MSG_STOP_CAMERA_IN_SYSTEM          = 0x17;

    /**
     * Created on the first getInstance call; reset clears the states but never this instance.
     */
    private static SinkCameraStateMachine sSinkCameraSateMachine = null;

    private CameraCloseSate mCameraCloseState = new CameraCloseSate();

    private CameraOpenSate mCameraOpenSate = new CameraOpenSate();

    /**
     * Always one of the two state objects above; it starts as the closed state and only execute or
     * reset replace it.
     */
    private State mCurrentState = null;

    /**
     * Guards mCurrentState and the value each state stores; getInstance uses the class monitor
     * instead.
     */
    private final Object mLock = new Object();

    private SinkCameraStateMachine() {
        mCurrentState = mCameraCloseState;
    }

    /**
     * Synchronized on the class, so concurrent first calls still build only one instance.
     */
    public static synchronized SinkCameraStateMachine getInstance() {
        if (sSinkCameraSateMachine == null) {
            sSinkCameraSateMachine = new SinkCameraStateMachine();
        }
        return sSinkCameraSateMachine;
    }
    /**
     * 重置状态机
     */
    public void reset() {
        synchronized (mLock) {
            // Both states go back to IDLE, so a close reason kept from an earlier session cannot
            // block a new one from being recorded.
            mCameraCloseState.reset();
            mCameraOpenSate.reset();
            mCurrentState = mCameraCloseState;
        }
    }

    /**
     * 执行指定动作，等同于发生的事件
     *
     * @param action 动作
     */
    public void execute(int action) {
        HwLog.d(TAG, "execute begin: msg=" + action + " currentState=" + getCameraState());
        synchronized (mLock) {
            // A null result means the action leaves the machine where it is, for example START
            // while already open, or any code outside the six constants.
            State nextState = mCurrentState.execute(action);
            if (nextState != null) {
                // The incoming state handles the same action so it can set its own value. After
                // Close gets START, the open state's run of START sets OPENED. After Open gets a
                // stop action, the closed state's run records the reason. Without this step the
                // new state would report IDLE.
                nextState.execute(action);
                performTransitions(mCurrentState, nextState);
            }
        }
        HwLog.d(TAG, "execute end: msg=" + action + " currentState=" + getCameraState());
    }

    /**
     * 获取当前状态
     *
     * @return 当前摄像头状态
     */
    public SinkCameraState getCameraState() {
        synchronized (mLock) {
            return mCurrentState.getCameraState();
        }
    }

    /**
     * 当前状态跳转
     *
     * @param current 当前状态
     * @param next 下一个状态
     */
    private void performTransitions(State current, State next) {
        // The one place execute changes the current state; it always runs inside execute's lock.
        mCurrentState = next;
    }

    /**
     * Maps an action to the value the closed state reports: START gives OPENED, each of the five
     * stop codes gives its own reason, and any other code gives IDLE.
     */
    private SinkCameraState getStateByAction(final int action) {
        SinkCameraState s = SinkCameraState.IDLE;
        switch (action) {
            case MSG_START_CAMERA_SERVICE_IN_SOURCE:
                s = SinkCameraState.OPENED;
                break;
            case MSG_STOP_CAMERA_SERVICE_IN_SOURCE:
                s = SinkCameraState.STOP_SERVICE_BY_SOURCE;
                break;
            case MSG_DISCONNECT_DEVICE_IN_SOURCE:
                s = SinkCameraState.DISCONNECT_DEVICE_BY_SOURCE;
                break;
            case MSG_CLOSE_CAMERA_IN_NET:
                s = SinkCameraState.P2P_LINK_ABNORMAL;
                break;
            case MSG_STOP_CAMERA_IN_ACTIVITY:
                s = SinkCameraState.STOP_BTN_CLICK;
                break;
            case MSG_STOP_CAMERA_IN_SYSTEM:
                s = SinkCameraState.STOP_FROM_RECENT;
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Each subclass keeps its own mCameraState, and the machine reports the current state's value.
     * It is an inner class so the subclasses can reach the outer state objects and action
     * constants.
     */
    abstract class State {
        /**
         * 摄像头状态
         */
        public SinkCameraState mCameraState;

        /**
         * 获取当前状态
         *
         * @return 摄像头状态
         */
        public SinkCameraState getCameraState() {
            return mCameraState;
        }

        /**
         * 重置状态
         */
        public void reset() {
            mCameraState = SinkCameraState.IDLE;
        }

        /**
         * 基于当前状态和事件处理事件
         *
         * @param action 动作
         * @return 下一个状态
         */
        public abstract State execute(final int action);
    }

    class CameraCloseSate extends State {

        @Override
        public State execute(final int action) {
            State nextState = null;
            // Stop, disconnect and link-loss actions keep the machine closed and only record the
            // reason.
            switch (action) {
                case MSG_CLOSE_CAMERA_IN_NET:
                case MSG_STOP_CAMERA_IN_ACTIVITY:
                case MSG_STOP_CAMERA_IN_SYSTEM:
                case MSG_STOP_CAMERA_SERVICE_IN_SOURCE:
                case MSG_DISCONNECT_DEVICE_IN_SOURCE:
                    updateSinkCameraState(action);
                    break;
                case MSG_START_CAMERA_SERVICE_IN_SOURCE:
                    nextState = mCameraOpenSate;
                    // Cleared so the next close records its reason afresh; for example START
                    // followed by 0x16 ends with STOP_BTN_CLICK, not with a reason kept from
                    // before.
                    mCameraState = SinkCameraState.IDLE;
                    break;

                default:
                    break;
            }
            return nextState;
        }

        /**
         * 更新关闭摄像头原因
         */
        private void updateSinkCameraState(final int action) {
            SinkCameraState s = getStateByAction(action);
            // Only the first reason since the last start or reset is kept: 0x15 then 0x16 while
            // closed leaves P2P_LINK_ABNORMAL.
            if (mCameraState == SinkCameraState.IDLE) {
                mCameraState = s;
            }
        }

        /**
         * Starts at IDLE so the first close action can set a reason.
         */
        CameraCloseSate() {
            reset();
        }
    }

    class CameraOpenSate extends State {

        @Override
        public State execute(final int action) {
            State nextState = null;
            switch (action) {
                // Any of the five stop actions leaves the open state; its own value returns to
                // IDLE and the closed state then records why.
                case MSG_CLOSE_CAMERA_IN_NET:
                case MSG_STOP_CAMERA_IN_ACTIVITY:
                case MSG_STOP_CAMERA_IN_SYSTEM:
                case MSG_STOP_CAMERA_SERVICE_IN_SOURCE:
                case MSG_DISCONNECT_DEVICE_IN_SOURCE:
                    nextState = mCameraCloseState;
                    mCameraState = SinkCameraState.IDLE;
                    break;
                case MSG_START_CAMERA_SERVICE_IN_SOURCE:
                    // A repeated START keeps the open state and returns null, so no transition
                    // happens.
                    mCameraState = SinkCameraState.OPENED;
                    break;
                default:
                    break;
            }

            return nextState;
        }

        CameraOpenSate() {
            reset();
        }
    }
}
