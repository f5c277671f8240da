/*
 * Shows a dialog where the user types a six-character PIN, passes it to AuthController.addPeer,
 * and reports results to ReceiverManager as device change events. init() builds the view and
 * dialog once and must run before startAuth. startAuth stores the device and controller, starts a
 * 45 s timeout, resets the texts and retry count, shows the dialog and posts an accepted event.
 * Cancel, back key, rejected PIN, onAuthError and too many onAuthFailed calls cancel the
 * controller or post a failure event on the DmsdpUtils handler, or both. A dismiss that closes a
 * showing dialog clears the initialized flag, so the next init builds everything again.
 */
package com.huawei.dmsdp.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.exception.CommonRuntimeException;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.R;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.Locale;

/**
 * 输入 PIN 码 派对验证方式
 */
public final class PinViewManager extends PinAuthView {
    private static final String TAG = "PinViewManager";

    /**
     * Number of onAuthFailed calls per startAuth after which verification ends instead of
     * prompting again.
     */
    private static final int MAX_RETRY = 3;

    /**
     * Each startAuth cancels the old timer and creates a new one, and dismiss also cancels it.
     */
    private CountDownTimer timeoutTimer;

    AuthController callback;

    private InnerDMSDPDevice device;

    Context context;

    private AlertDialog dialog;

    private View dialogView;

    TextView tipView;

    private TextView titleView;

    private Button cancelButton;

    private int retryCount = 0;

    TvConnectPasswordEditText passwordInput;

    /**
     * Set by the timeout and by onAuthError and cleared by startAuth; while it is true, a
     * completed PIN is not sent to addPeer and the failure path runs instead.
     */
    boolean timedOut = false;

    /**
     * Volatile so the unlocked check in init sees writes from other threads; dismiss, onAuthError
     * and showRetryPrompt read it to skip work when no dialog was built.
     */
    private volatile boolean initialized = false;

    /**
     * Wraps the context in a fixed theme, resolves the attribute to a resource id within that
     * theme and returns that resource's color; the tip text uses the secondary color normally and
     * the error color on retry.
     */
    public static int resolveColor(Context mContext, int attr) {
        Context wrappedContext = new ContextThemeWrapper(mContext, 33947656);
        TypedValue value = new TypedValue();
        wrappedContext.getTheme().resolveAttribute(attr, value, true);
        return wrappedContext.getColor(value.resourceId);
    }

    /**
     * The failure report is posted to the handler, while the controller is cancelled and the
     * dialog closed at once on the calling thread; a CommonRuntimeException from either is only
     * logged.
     */
    private void onCancelClick(View view) {
        try {
            DmsdpLog.logInfo(TAG, "click : Cancle");
            DmsdpUtils.getHandler().post(this::reportCancelClick);
            cancelCallback();
            dismiss();
        } catch (CommonRuntimeException e) {
            DmsdpLog.logErrorWithException(TAG, "disMiss error", e);
        }
    }

    private void reportCancelClick() {
        handleDeviceAuthFiled(device);
    }

    /**
     * 取消派对认证
     */
    void cancelCallback() {
        if (callback != null) {
            callback.cancelAuth();
        }

    }

    /**
     * Dispatches event code 107 under the device's business id and is used once startAuth has
     * shown the dialog; a null device dispatches nothing.
     */
    private void handleDeviceAuth(InnerDMSDPDevice device) {
        DmsdpLog.logDebug(TAG, "handleDeviceAuth");
        if (device != null) {
            ReceiverManager.getInstance().dispatchDeviceChange(device.businessId, device, 107, null);
        }
    }

    /**
     * 通知监听器设备鉴权失败
     *
     * @param device 授权失败设备
     */
    void handleDeviceAuthFiled(InnerDMSDPDevice device) {
        DmsdpLog.logDebug(TAG, "handleDeviceAuthFiled");
        // Event code 108 is what the cancel, back-key, rejected-PIN, onAuthError and
        // retry-exhaustion paths report; a null device dispatches nothing.
        if (device != null) {
            ReceiverManager.getInstance().dispatchDeviceChange(device.businessId, device, 108, null);
        }

    }

    @Override
    public void init() {
        DmsdpLog.logInfo(TAG, "initPinViewManager");
        // Double-checked locking: the unlocked test skips the lock on repeat calls, and the locked
        // test lets only one caller go on to build the view and dialog.
        if (initialized) {
            DmsdpLog.logInfo(TAG, "has init");
            return;
        }
        synchronized (this) {
            if (initialized) {
                DmsdpLog.logInfo(TAG, "has init");
                return;
            }
            initialized = true;
        }
        DmsdpLog.logInfo(TAG, "construct PinViewManager");
        // startAuth writes to these views and shows this dialog, so init must be called first.
        context = DmsdpUtils.getContext();
        initPinView(context);
        initDialog(context);
    }

    private void initPinView(Context ctx) {
        DmsdpLog.logInfo(TAG, "initPinView");
        dialogView = LayoutInflater.from(ctx)
            .inflate(R.layout.tv_connect_diag, null);
        titleView = dialogView.findViewById(R.id.text_Title);
        tipView = dialogView.findViewById(R.id.text_tip);
        cancelButton = dialogView.findViewById(R.id.cancelConnect);
        passwordInput = dialogView.findViewById(R.id.password);

        // 取消按钮处理
        cancelButton.setOnClickListener(view -> this.onCancelClick(view));
        // 输入框监听处理
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Acts once the field holds six characters: typing the sixth digit shows the
                // connecting tip and calls addPeer with that string. A nonzero result, a missing
                // controller or an expired timeout closes the dialog and posts the failure report,
                // and a zero result leaves the dialog open.
                if (editable.length() == 6) {
                    DmsdpLog.logInfo(TAG, "click : OK");
                    tipView.setText(context.getString(R.string.input_pin_connecting));
                    tipView.setTextColor(resolveColor(context, android.R.attr.textColorSecondary));
                    if (timedOut || callback == null || callback.addPeer(editable.toString()) != 0) {
                        dismiss();
                        DmsdpUtils.getHandler().post(() -> handleDeviceAuthFiled(device));
                    }
                }
            }
        });
    }

    private void initDialog(Context ctx) {
        DmsdpLog.logInfo(TAG, "initDialog");
        dialog = new AlertDialog.Builder(ctx, 33947691)
            .setView(dialogView)
            .create();
        // This prevents the dialog box from being cancelled due to user interaction outside of the dialog window.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // FLAG_SECURE keeps the PIN window out of screenshots, and SHOW_WHEN_LOCKED with the
            // overlay window type lets the dialog appear over the lock screen and other apps from
            // a non-activity context.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void startAuth(InnerDMSDPDevice device, AuthController callback) {
        this.callback = callback;
        this.device = device;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // Runs for 45 000 ms with 1000 ms ticks that do nothing; on finish it cancels the
        // controller and sets timedOut, but the dialog stays open until something dismisses it.
        timeoutTimer = new CountDownTimer(45000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                DmsdpLog.logInfo(TAG, "in put timeout");
                cancelCallback();
                timedOut = true;
            }
        };
        timeoutTimer.start();
        // Cleared here so a flag set by an earlier session's timeout or error does not mark this
        // session as expired; the old timer was cancelled above.
        timedOut = false;
        // 设定对话框标题内容
        titleView.setText(
            String.format(Locale.ENGLISH, context.getString(R.string.connect_device), this.device.deviceName));

        tipView.setText(context.getString(R.string.please_input_pin));
        tipView.setTextColor(resolveColor(context, android.R.attr.textColorSecondary));
        // 清理密码
        passwordInput.setText(null);
        // 重置重试次数
        retryCount = 0;
        // 设置密码输入框获取焦点
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInstance) {
                // The keyboard is requested 100 ms after the dialog shows, giving the window time
                // to take focus; if the service is not an InputMethodManager, nothing happens, not
                // even requestFocus.
                Object systemService = passwordInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // wait for open keyboard
                passwordInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (systemService instanceof InputMethodManager) {
                            InputMethodManager methodManager = (InputMethodManager) systemService;
                            passwordInput.requestFocus();
                            methodManager.showSoftInput(passwordInput, 0);
                        }
                    }
                }, 100); // delay 0.1s
            }
        });
        // 设置返回按钮取消对话框
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The repeat-count check ignores auto-repeated back events.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    // handle user pressed back button
                    DmsdpUtils.getHandler().post(this::notifyFailure);

                    cancelCallback();
                }
                // Returning false leaves the event unconsumed, so the dialog's own back handling
                // still runs.
                return false;
            }

            private void notifyFailure() {
                handleDeviceAuthFiled(device);
            }
        });
        // 打开对话框，获取输入密码
        dialog.show();

        // 上报设备认证事件
        DmsdpUtils.getHandler().post(this::sendAuthAccepted);
    }

    /**
     * Posted by startAuth after dialog.show, so the 107 event is dispatched on the handler after
     * the dialog has been asked to show.
     */
    private void sendAuthAccepted() {
        handleDeviceAuth(device);
    }

    @Override
    public void onAuthError() {
        DmsdpLog.logInfo(TAG, "Authentication exception");
        // Before init, or after a dismiss cleared the flag, nothing is closed or reported.
        if (!initialized) {
            DmsdpLog.logInfo(TAG, "PinInputView not init");
            return;
        }
        // Setting timedOut sends any later six-character entry down the failure path instead of to
        // addPeer.
        timedOut = true;
        dismiss();
        DmsdpUtils.getHandler().post(this::reportAuthError);
    }

    private void reportAuthError() {
        handleDeviceAuthFiled(device);
    }

    @Override
    public void dismiss() {
        if (!initialized) {
            DmsdpLog.logInfo(TAG, "PinInputView not init");
            return;
        }
        if (dialog != null) {
            DmsdpLog.logInfo(TAG, "clear TvConnectView, dialog isShowing = " + dialog.isShowing());
            if (dialog.isShowing()) {
                dialog.dismiss();
                // Cleared only when a showing dialog was closed, so the next init builds the view
                // and dialog again; dismissing a hidden dialog keeps the flag and only cancels the
                // timer.
                initialized = false;
                DmsdpLog.logInfo(TAG, "dialog.dismiss();");
            }
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * 认证失败，修改重试的认证信息
     */
    @Override
    public void onAuthFailed() {
        DmsdpLog.logInfo(TAG, "onAuthFailed retry times " + retryCount);
        // 累计认证失败次数
        retryCount++;
        // Counts failures since the last startAuth: with MAX_RETRY at 3, the first and second
        // failures (1 and 2) post the retry prompt, and the third reaches 3 and ends verification.
        if (retryCount >= MAX_RETRY) {
            DmsdpLog.logInfo(TAG, "input error times exceed " + MAX_RETRY);
            // 达到最大重试次数，结束认证
            cancelCallback();

            DmsdpUtils.getHandler().post(this::reportAuthExhausted);

        } else {
            DmsdpUtils.getHandler().post(this::showRetryPrompt);
        }

    }

    /**
     * Runs on the handler, closes the dialog and then dispatches the failure event; onAuthFailed
     * has already cancelled the controller.
     */
    private void reportAuthExhausted() {
        dismiss();
        handleDeviceAuthFiled(device);
    }

    private void showRetryPrompt() {
        // If the dialog was dismissed before this posted task ran, the controller is cancelled
        // instead of the prompt being written to a closed view.
        if (!initialized) {
            DmsdpLog.logInfo(TAG, "pinInputView not init");
            cancelCallback();
            return;
        }
        DmsdpLog.logInfo(TAG, "pinInputView reset retry auth info");
        tipView.setText(context.getString(R.string.input_pin_again));
        tipView.setTextColor(resolveColor(context, android.R.attr.colorError));
        // Clearing the field drops its length to zero, so the TextWatcher does not resubmit the
        // rejected PIN.
        passwordInput.setText(null);
    }
}
