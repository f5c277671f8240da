/*
 * Tracks which attached input devices count as keyboards and reports changes to
 * VirtualMouseKeyboardManager as a one-byte state. The singleton's constructor fills a list of
 * keyboard device ids from the devices already attached. It then registers an InputManager
 * listener that adds and removes ids as devices come and go. isKeyBoard decides which ids belong
 * in the list, using a reflective external-device check and a table of vendor/product pairs. State
 * changes are posted to a handler on its own thread, which turns add into 1 and remove into 0
 * before notifying; sendInputDeviceMessage re-posts the current state on demand.
 */
package com.huawei.feature.input;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.InputDevice;

import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * DMSDPInputManager
 */
public class DMSDPInputManager {
    private static final String TAG = "DMSDPInputManager";
    /**
     * Read as pairs by index: entry i matches a device only when its product id equals
     * KEYBOARD_PRODUCT_IDS[i] and its vendor id equals KEYBOARD_VENDOR_IDS[i], so the two arrays
     * must keep the same length and order.
     */
    private static final int[] KEYBOARD_PRODUCT_IDS = new int[]{4817, 4096, 4266, 4096, 4266};
    private static final int[] KEYBOARD_VENDOR_IDS = new int[]{1455, 1455, 4817, 4817, 1455};
    /**
     * Created lazily under the synchronized getInstance; the first caller's thread decides,
     * through its looper, where the device callbacks run.
     */
    private static volatile DMSDPInputManager mDMSDPInputManager;

    private static final int SCMR_KEYBOARD_VID = 0x12D1;
    private static final int SCMR_KEYBOARD_PID = 0x10AA;
    private static final int KIHITECH_KEYBOARD_VID = 0x05AF;
    private static final int SCM_KEYBOARD_PID = 0x1000;
    private static final int CMR_KEYBOARD_PID = 0x12D1;

    /**
     * Runs on its own HandlerThread, so notifications to VirtualMouseKeyboardManager are handled
     * one at a time, away from the thread that delivers device callbacks.
     */
    private DMSDPInputMsgHandler mDMSDPInputMsgHandler;

    /**
     * Ids of devices accepted by isKeyBoard; contains checks keep duplicates out, and
     * isExternalKeyBoardExist reports whether it is non-empty.
     */
    private List<Integer> mKeyboardInfos = new ArrayList<>();

    /**
     * Handler message codes, mapped to state bytes 1 and 0 in handleMessage.
     */
    private static final int MSG_INPUT_MANAGER_ADD_DEVICE = 1;
    private static final int MSG_INPUT_MANAGER_REMOVE_DEVICE = 2;

    private DMSDPInputManager() {
        DmsdpLog.logDebug(TAG, "init");
        // The listener below gets its callbacks on the calling thread's looper, or on a looping
        // thread started here if the calling thread has none.
        Handler listenerHandler = null;
        if (Looper.myLooper() == null) {
            HandlerThread listenerThread = new HandlerThread(TAG);
            listenerThread.start();
            listenerHandler = new Handler(listenerThread.getLooper());
            DmsdpLog.logInfo(TAG, "init DMSDPInputManager myLooper is null");
        }
        HandlerThread inputMsgHandlerThread = new HandlerThread(DMSDPInputMsgHandler.class.getSimpleName());
        inputMsgHandlerThread.start();
        mDMSDPInputMsgHandler = new DMSDPInputMsgHandler(inputMsgHandlerThread.getLooper());

        // If the input service is missing or is not an InputManager, construction stops here: the
        // handler thread is running but the list stays empty and no listener is registered, so
        // later queries report no keyboard.
        Object inputSystemService = CommonUtil.getContext().getSystemService(Context.INPUT_SERVICE);
        if (inputSystemService == null || !(inputSystemService instanceof InputManager)) {
            return;
        }

        InputManager inputManager = (InputManager) inputSystemService;

        // Seeds the list from devices already attached; no message is posted for them here, and
        // sendInputDeviceMessage is what reports them.
        int[] inputDevicesIds = InputDevice.getDeviceIds();
        for (int i = 0; i < inputDevicesIds.length; i++) {
            // getDevice can return null for an id that has gone away in the meantime; isKeyBoard
            // rejects null before getId is reached.
            InputDevice tempInput = InputDevice.getDevice(inputDevicesIds[i]);
            if (isKeyBoard(tempInput)) {
                if (!mKeyboardInfos.contains(tempInput.getId())) {
                    DmsdpLog.logDebug(TAG, "init, keyboard added");
                    mKeyboardInfos.add(tempInput.getId());
                }
            }
        }

        inputManager.registerInputDeviceListener(new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                DmsdpLog.logDebug(TAG, "onInputDeviceAdded");
                InputDevice inputDevice = InputDevice.getDevice(deviceId);
                if (isKeyBoard(inputDevice)) {
                    if (!mKeyboardInfos.contains(deviceId)) {
                        DmsdpLog.logDebug(TAG, "onInputDeviceAdded, keyboard added");
                        mKeyboardInfos.add(deviceId);
                    }
                }
                // Posts ADD only when the list holds exactly one id, the step from no keyboard to
                // one; for example, plugging in a second keyboard makes the size 2 and posts
                // nothing. This check runs after every added device, keyboard or not.
                if (isExternalKeyBoardExist()) {
                    if (mKeyboardInfos.size() == 1) {
                        mDMSDPInputMsgHandler.sendEmptyMessage(MSG_INPUT_MANAGER_ADD_DEVICE);
                    }
                }

            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                DmsdpLog.logDebug(TAG, "onInputDeviceRemoved");
                if (mKeyboardInfos.contains(deviceId)) {
                    DmsdpLog.logDebug(TAG, "onInputDeviceRemoved, keyboard removed");
                    // Boxing selects List.remove(Object); a bare int would be taken as an index
                    // and would remove the wrong entry or throw.
                    mKeyboardInfos.remove(Integer.valueOf(deviceId));
                }
                // Posts REMOVE whenever the list is empty after any removal, including removal of
                // a device that was never tracked, so the receiver can get REMOVE several times in
                // a row.
                if (!isExternalKeyBoardExist()) {
                    mDMSDPInputMsgHandler.sendEmptyMessage(MSG_INPUT_MANAGER_REMOVE_DEVICE);
                }
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
            }
        }, listenerHandler);
    }

    /**
     * static method for getting the only DMSDPInputManager instance
     *
     * @return DMSDPInputManager instance
     */
    public static synchronized DMSDPInputManager getInstance() {
        // Class-level synchronization stops two threads from both constructing, which would start
        // extra handler threads and register a second listener.
        if (mDMSDPInputManager == null) {
            mDMSDPInputManager = new DMSDPInputManager();
        }
        return mDMSDPInputManager;
    }

    /**
     * whether an external keyboard exists or not
     *
     * @return whether an external keyboard exists or not
     */
    public boolean isExternalKeyBoardExist() {
        return !mKeyboardInfos.isEmpty();
    }

    /**
     * send a message about external keyboard
     */
    public void sendInputDeviceMessage() {
        DmsdpLog.logDebug(TAG, "send input device msg");
        // Unlike the listener, this posts the current state without checking for a change, so
        // repeated calls repeat the message.
        if (isExternalKeyBoardExist()) {
            mDMSDPInputMsgHandler.sendEmptyMessage(MSG_INPUT_MANAGER_ADD_DEVICE);
        } else {
            mDMSDPInputMsgHandler.sendEmptyMessage(MSG_INPUT_MANAGER_REMOVE_DEVICE);
        }
    }

    // external devices count as keyboards when alphabetic; internal ones only when in the exclusive id list
    private boolean isKeyBoard(InputDevice inputDevice) {
        if (inputDevice == null) {
            return false;
        }
        // A failed reflective lookup counts as external, so such a device is judged by the
        // keyboard-source and alphabetic checks below.
        boolean isExternalKeyboard = invokeInjectInputDevice(inputDevice);
        DmsdpLog.logDebug(TAG, "isExternal = " + isExternalKeyboard);
        if (isExternalKeyboard) {
            // Both tests must pass: a device that reports a keyboard source but a non-alphabetic
            // keyboard type is rejected.
            if ((inputDevice.getSources() & InputDevice.SOURCE_KEYBOARD) == 0
                    || inputDevice.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                return false;
            }
            DmsdpLog.logDebug(TAG, "external keyboard");
            return true;
        } else {
            if (isExclusiveKeyboard(inputDevice)) {
                DmsdpLog.logDebug(TAG, "exclusive keyboard");
                return true;
            } else {
                DmsdpLog.logDebug(TAG, "not keyboard");
                return false;
            }
        }
    }

    private boolean invokeInjectInputDevice(InputDevice inputDevice) {
        try {
            // Looked up by name through reflection at runtime; each caught reflection failure
            // below is logged and falls through to the final return of true.
            Method method = InputDevice.class.getMethod("isExternal");
            if (method.invoke(inputDevice) instanceof Boolean) {
                return (boolean) method.invoke(inputDevice);
            }
        } catch (IllegalAccessException e) {
            DmsdpLog.logError(TAG, " IllegalAccessException " + e.toString());
        } catch (IllegalArgumentException e) {
            DmsdpLog.logError(TAG, " IllegalArgumentException " + e.toString());
        } catch (NoSuchMethodException e) {
            DmsdpLog.logError(TAG, " NoSuchMethodException " + e.toString());
        } catch (InvocationTargetException e) {
            DmsdpLog.logError(TAG, " InvocationTargetException " + e.toString());
        }
        // Reached when the call threw one of the caught exceptions or returned a non-Boolean;
        // returning true sends the device down the external-keyboard path in isKeyBoard.
        DmsdpLog.logDebug(TAG, "invoke isExternal method failed.");
        return true;
    }

    private boolean isExclusiveKeyboard(InputDevice inputDevice) {
        if (inputDevice == null) {
            DmsdpLog.logError(TAG, "inputDevice is null");
            return false;
        }
        // A length mismatch would misalign the pairs, so in that case every device is reported as
        // not exclusive.
        if (KEYBOARD_PRODUCT_IDS.length != KEYBOARD_VENDOR_IDS.length) {
            DmsdpLog.logError(TAG, "length is not the same");
            return false;
        }
        int inputProductID = inputDevice.getProductId();
        int inputVendorID = inputDevice.getVendorId();
        // A device matches only if one index i holds its product id in the first array and its
        // vendor id in the second; the right product id paired with a vendor id from a different
        // index does not match.
        for (int i = 0; i < KEYBOARD_PRODUCT_IDS.length; i++) {
            if (inputProductID == KEYBOARD_PRODUCT_IDS[i] && inputVendorID == KEYBOARD_VENDOR_IDS[i]) {
                DmsdpLog.logDebug(TAG, "isExclusiveKeyboard = " + true);
                return true;
            }
        }
        DmsdpLog.logDebug(TAG, "isExclusiveKeyboard = " + false);
        return false;
    }

    class DMSDPInputMsgHandler extends Handler {
        DMSDPInputMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo(TAG, "handleMessage what:" + msg.what);
            // One-byte payload: 1 when a keyboard is present, 0 when none is.
            byte[] keyBoardState = new byte[1];
            switch (msg.what) {
                case MSG_INPUT_MANAGER_ADD_DEVICE:
                    DmsdpLog.logDebug(TAG, "input device add");
                    keyBoardState[0] = 1;
                    break;
                case MSG_INPUT_MANAGER_REMOVE_DEVICE:
                    DmsdpLog.logDebug(TAG, "input device remove");
                    keyBoardState[0] = 0;
                    break;
                default:
                    DmsdpLog.logDebug(TAG, "unknown msg : " + msg.toString());
                    // Unknown codes return before the notify call, so only the two known messages
                    // reach VirtualMouseKeyboardManager.
                    return;
            }
            VirtualMouseKeyboardManager.getInstance().notifyInputDevice(keyBoardState);
        }
    }
}
