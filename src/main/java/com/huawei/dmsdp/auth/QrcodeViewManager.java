/*
 * Shows a QR-code pairing dialog. init makes a random six-digit PIN, encodes it as JSON into a
 * bitmap, gives the same PIN to NormalAuthManager2 and builds the dialog, plus a full-screen copy
 * in landscape. startAuth fills in the device name, starts the countdown only on the first call
 * after a dismiss, and shows the dialog. onAuthFailed resends pre-auth data until QRCODE_MAX_TRY
 * failures. After that, and also on timeout, the back key, the cancel button or onAuthError, the
 * dialog is dismissed and notifyDeviceAuthFailed is posted to the shared handler.
 */
package com.huawei.dmsdp.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.R;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.qrcode.QrcodeUtil;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class QrcodeViewManager extends PinAuthView {
    private static final String TAG = "QrcodeViewManager";


    /**
     * With a limit of 2, the first failure gives one retry (retryCount 0 -> 1) and the second ends
     * the auth (1 -> 2, which is >= 2).
     */
    private static final int QRCODE_MAX_TRY = 2;
    /**
     * Countdown length in milliseconds; onTick truncates remaining time by QRCODE_INTERVAL_TIME,
     * so 45500 ms left shows as 45 seconds.
     */
    private static final int QRCODE_WAITING_TIME = 45500;
    /**
     * Milliseconds onAuthFailed blocks its calling thread between posting the retry text and
     * resending pre-auth data.
     */
    private static final int QRCODE_RETRY_WAITING_TIME = 3 * 1000;
    /**
     * Tick period of the countdown and the divisor that turns remaining milliseconds into whole
     * seconds.
     */
    private static final int QRCODE_INTERVAL_TIME = 1000;
    /**
     * Starting sp size for the device line; fitTextSize lowers it 1 sp at a time toward
     * DATA_TEXT_MIN_SIZE.
     */
    private static final float DATA_TEXT_SIZE = 20;
    /**
     * 设备名最小字体大小.
     */
    private static final int DATA_TEXT_MIN_SIZE = 15;

    /**
     * Start and minimum sp sizes for the scan prompt and the retry message, which share tipText.
     */
    private static final int TIP_TEXT_SIZE = 14;
    private static final int TIP_TEXT_MIN_SIZE = 9;
    /**
     * Start and minimum sp sizes for the sub tip, which exists only in landscape.
     */
    private static final int SUBTIP_TEXT_SIZE = 12;
    private static final int SUBTIP_MIX_SIZE = 9;


    /**
     * Number of decimal digits in the PIN, giving 10^6 = 1,000,000 possible codes.
     */
    private static final int QRCODE_CODE_SIZE = 6;

    /**
     * Device of the latest startAuth; the notify methods read it when their posted task runs.
     */
    private InnerDMSDPDevice device;

    QrcodeViewManager() {

    }

    /**
     * Failures counted by onAuthFailed; reset only when startAuth runs with firstAuth set.
     */
    private int retryCount = 0;

    /**
     * Stays false between startAuth calls of one session, so a repeated startAuth keeps the
     * running countdown and retry count; dismiss sets it back to true.
     */
    private boolean firstAuth = true;

    /**
     * When the Optional is empty, showQrcode and showFullScreenQrcode set no bitmap.
     */
    private Optional<Bitmap> qrcodeBitmap;



    private View qrcodeDialogView;

    private AlertDialog qrcodeDialog;

    private View fullScreenView;

    AlertDialog fullScreenDialog;

    private CountDownTimer countDownTimer;

    /**
     * Volatile so the unsynchronized first check in init sees a true written by another thread;
     * onAuthFailed, onAuthError and dismiss also stop early while it is false.
     */
    private volatile boolean initialized = false;


    /**
     * 横竖屏
     */
    private Configuration configuration;

    /**
     * Read once in init; it decides which views exist and how startAuth lays them out.
     */
    private int orientation;

    Context context;

    TextView deviceDataText;

    TextView tipText;

    TextView subTipText;

    Button cancelButton;

    ImageView qrcodeImage;

    private ImageView fullScreenImage;

    /**
     * Width measured after layout; showRetryText fits the retry message to it.
     */
    int tipWidth;

    int subTipWidth;

    /**
     * Width of the device line after layout, used as both sides of the QR image.
     */
    int qrcodeWidth;

    /**
     * Set by onAuthFailed so a later layout pass of tipText does not replace the retry message
     * with the scan prompt.
     */
    boolean retrying;

    /**
     * PIN encoded in the QR image and passed to addPeer.
     */
    private String pinCode;

    /**
     * Double-checked flag: the fast path avoids locking, and the synchronized recheck plus set
     * lets exactly one caller go on to build the views below.
     */
    @Override
    public final void init() {
        DmsdpLog.logInfo(TAG, "initQrcodeViewManager");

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

        DmsdpLog.logInfo(TAG, "construct initQrcodeViewManager");

        context = DmsdpUtils.getContext();
        configuration = context.getResources().getConfiguration();
        orientation = configuration.orientation;

        /* 填充二维码认证界面展示的信息: 连接设备内容*/
        DmsdpLog.logInfo(TAG, "initQrcodeView");

        qrcodeDialogView = LayoutInflater.from(context).inflate(R.layout.qrcode_connect_diag, null);
        deviceDataText = qrcodeDialogView.findViewById(R.id.tv_devicedata);

        tipText = qrcodeDialogView.findViewById(R.id.tv_tip_qrcode);

        // The sub tip is looked up only in landscape, so in portrait subTipText stays null;
        // startAuth checks for that.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DmsdpLog.logInfo(TAG, "initQrcodeView,the ori is landscape");
            subTipText = qrcodeDialogView.findViewById(R.id.tv_subtip_qrcode);
            subTipText.setText(context.getString(R.string.qrcode_subtip));
        }

        cancelButton = qrcodeDialogView.findViewById(R.id.bt_cancelConnect);
        qrcodeImage = qrcodeDialogView.findViewById(R.id.iv_qrcode);

        // The PIN is made once per init, so a new code needs a dismiss that clears initialized,
        // followed by another init.
        pinCode = generatePinCode();
        String jsonQrcode = generateJsonQrcode(pinCode);

        tipText.setText(context.getString(R.string.qrcode_scan));

        // The encoded text has the form {"type":"pin6","data":"<six digits>"}.
        qrcodeBitmap = QrcodeUtil.createQrCodeBitmap(context, jsonQrcode);

        // 展示二维码图片
        DmsdpUtils.getHandler().post(this::showQrcode);
        // Gives NormalAuthManager2 the same PIN that is drawn in the image.
        NormalAuthManager2.getInstance().addPeer(pinCode);


        cancelButton.setAllCaps(false);
        cancelButton.setOnClickListener((v) -> onCancelClick(v));

        /* 实例化Dialog弹窗 */
        DmsdpLog.logInfo(TAG, "initDialog");

        // 33947691: dialog theme resource id
        qrcodeDialog = new AlertDialog.Builder(context, 33947691)
                .setView(qrcodeDialogView).create();

        // Touching outside does not close the dialog; only cancel, back, timeout or an auth
        // outcome does.
        qrcodeDialog.setCanceledOnTouchOutside(false);
        if (qrcodeDialog.getWindow() != null) {
            // FLAG_SECURE keeps the code out of screenshots and non-secure displays,
            // SHOW_WHEN_LOCKED lets it appear over the lock screen, and the system-alert type lets
            // a window open from a non-activity context.
            qrcodeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            qrcodeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            qrcodeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            qrcodeDialog.getWindow().setGravity(Gravity.CENTER);
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DmsdpLog.logInfo(TAG, "initFullScrennQrcodeView");
            /*
             * 当前界面为全屏显示二维码内容
             */
            fullScreenView = LayoutInflater.from(context).inflate(R.layout.qrcode_full_screen, null);
            fullScreenImage = fullScreenView.findViewById(R.id.iv_fullscreen_qr);
            // Posted like showQrcode, so the bitmap is set on the handler's thread.
            DmsdpUtils.getHandler().post(this::showFullScreenQrcode);
            /* 实例化Dialog弹窗 */
            DmsdpLog.logInfo(TAG, "initFullScreenDialog");
            fullScreenDialog = new AlertDialog.Builder(context, R.style.Dialog_Fullscreen).setView(fullScreenView)
                    .create();

            /* 设置Dialog弹窗 */
            fullScreenDialog.setCanceledOnTouchOutside(true);
            if (fullScreenDialog.getWindow() != null) {
                fullScreenDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                fullScreenDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                fullScreenDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            fullScreenView.setOnClickListener((v) -> fullScreenDialog.dismiss());
        }
    }

    @Override
    public final void startAuth(InnerDMSDPDevice device, AuthController authCallback) {
        DmsdpLog.logDebug(TAG, "handleDeviceAuth");
        DmsdpLog.logInfo(TAG, "showQrcodeView");
        this.device = device;

        if (firstAuth) {
            DmsdpLog.logInfo(TAG, "first auth in");
            retryCount = 0;
            retrying = false;
            firstAuth = false;
            countDownTimer = new CountDownTimer(QRCODE_WAITING_TIME, QRCODE_INTERVAL_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, e.g. 30999 ms -> 30 seconds.
                    int seconds = (int) (millisUntilFinished / QRCODE_INTERVAL_TIME);
                    Resources resources = context.getResources();
                    // The plural form is chosen by seconds, and seconds is also the format
                    // argument.
                    String text = resources.getQuantityString(R.plurals.qrcode_input_cancel, seconds, seconds);
                    String countdownText = String.format(Locale.ENGLISH, text);
                    cancelButton.setText(countdownText);
                }

                @Override
                public void onFinish() {
                    DmsdpLog.logInfo(TAG, "show Qrcode timeout");
                    // Order on timeout: dismiss, which also cancels this timer; then cancelAuth;
                    // then the failure report is posted.
                    QrcodeViewManager.this.dismiss();
                    NormalAuthManager2.getInstance().cancelAuth();
                    DmsdpUtils.getHandler().post(this::reportTimeout);
                }

                /**
                 * report timeout to app when dismiss show qrcode
                 */
                private void reportTimeout() {
                    QrcodeViewManager.this.notifyDeviceAuthFailed();
                }
            };
            countDownTimer.start();
        }

        String text = context.getString(R.string.qrcode_connect_device);
        String showText = String.format(Locale.ENGLISH, text, this.device.deviceName);
        deviceDataText.setText(showText);
        deviceDataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DATA_TEXT_SIZE);

        // 为AlertDialog设置监听,监听键盘事件
        qrcodeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                // A repeat count of 0 makes a held back key act only once; returning false leaves
                // the key to the dialog as well.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                    DmsdpLog.logInfo(TAG, "click : return");
                    QrcodeViewManager.this.dismiss();
                    DmsdpUtils.getHandler().post(this::reportReturnKey);
                    NormalAuthManager2.getInstance().cancelAuth();
                }

                return false;
            }

            private void reportReturnKey() {
                QrcodeViewManager.this.notifyDeviceAuthFailed();
            }
        });

        // Widths are zero before layout, so sizing waits for a global layout pass and the listener
        // removes itself on its first call.
        deviceDataText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                qrcodeWidth = deviceDataText.getWidth();
                deviceDataText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int textSize = fitTextSize(deviceDataText, showText,
                        qrcodeWidth, (int) DATA_TEXT_SIZE, DATA_TEXT_MIN_SIZE);

                fitTextLines(deviceDataText, textSize, DATA_TEXT_MIN_SIZE);

                ViewGroup.LayoutParams layoutParams = qrcodeImage.getLayoutParams();
                // Makes the QR image square, with its side equal to the device line's width.
                layoutParams.width = qrcodeWidth;
                layoutParams.height = qrcodeWidth;
                qrcodeImage.setLayoutParams(layoutParams);
            }
        });

        tipText.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tipWidth = tipText.getWidth();
                    tipText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Skipped while retrying, so the retry message set by showRetryText stays.
                    if (!retrying) {
                        tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIP_TEXT_SIZE);

                        int textSize = fitTextSize(tipText, context.getString(R.string.qrcode_scan),
                        tipWidth, TIP_TEXT_SIZE, TIP_TEXT_MIN_SIZE);

                        fitTextLines(tipText, textSize, TIP_TEXT_MIN_SIZE);

                        tipText.setText(context.getString(R.string.qrcode_scan));
                    }
                }
            });

        DmsdpLog.logInfo(TAG, "in showQrcodeViewByOri");

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DmsdpLog.logInfo(TAG, "in showQrcodeViewByOri,ori is landscape");

            // In landscape, tapping the small code opens the full-screen copy.
            qrcodeImage.setOnClickListener(v -> fullScreenDialog.show());

            if (subTipText != null) {
                subTipText.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            subTipWidth = subTipText.getWidth();
                            subTipText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            subTipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, SUBTIP_TEXT_SIZE);
                            int textSize = fitTextSize(subTipText,
                                context.getString(R.string.qrcode_subtip), subTipWidth,
                                    SUBTIP_TEXT_SIZE, SUBTIP_MIX_SIZE);
                            fitTextLines(subTipText, textSize, SUBTIP_MIX_SIZE);
                        }
                    });
            }

            // 重新设置二维码的宽高
            ViewGroup.LayoutParams layoutParams = qrcodeImage.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            qrcodeImage.setLayoutParams(layoutParams);
        }

        // The dialog is shown first; the started event is then posted to the handler.
        qrcodeDialog.show();
        DmsdpUtils.getHandler().post(this::notifyDeviceAuthStarted);
    }

    @Override
    public final void onAuthFailed() {
        if (!initialized) {
            DmsdpLog.logInfo(TAG, "QrcodeView not init");
            NormalAuthManager2.getInstance().cancelAuth();
            return;
        }

        DmsdpLog.logInfo(TAG, "onAuthFailed retry times " + retryCount);
        retryCount++;
        if (retryCount >= QRCODE_MAX_TRY) {
            DmsdpLog.logInfo(TAG, "try auth qrcode times exceed " + QRCODE_MAX_TRY);
            dismiss();
            NormalAuthManager2.getInstance().cancelAuth();
            DmsdpUtils.getHandler().post(this::notifyRetryExceeded);
            return;
        }

        DmsdpLog.logInfo(TAG, "retry auth");
        retrying = true;
        DmsdpUtils.getHandler().post(this::showRetryText);
        try {
            // An interrupt only cuts the wait short; the resend below still happens.
            Thread.sleep(QRCODE_RETRY_WAITING_TIME);
        } catch (InterruptedException e) {
            DmsdpLog.logError(TAG, "wait show qrcode error");
        }

        NormalAuthManager2 authManager = NormalAuthManager2.getInstance();
        DmsdpLog.logInfo("PROXY_NormalAuthManager", "retry auth by send pre-auth data");
        authManager.sendPreAuthDataExtend();
    }

    /**
     * Report auth failed to dmsdp app because of retry exceed.
     */
    private void notifyRetryExceeded() {
        QrcodeViewManager.this.notifyDeviceAuthFailed();
    }

    /**
     * Show retry text and color in qrcode view.
     */
    private void showRetryText() {
        DmsdpLog.logInfo(TAG, "set auth try text");
        if (fullScreenDialog != null) {
            fullScreenDialog.dismiss();
        }
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIP_TEXT_SIZE);
        // 33882523: retry tip text color resource id
        tipText.setTextColor(context.getResources().getColor(33882523));
        int textSize = fitTextSize(tipText, context.getString(R.string.qrcode_auth_again),
                tipWidth, TIP_TEXT_SIZE, TIP_TEXT_MIN_SIZE);
        fitTextLines(tipText, textSize, TIP_TEXT_MIN_SIZE);
        tipText.setText(context.getString(R.string.qrcode_auth_again));
        DmsdpLog.logInfo(TAG, "set auth try text success");
    }

    @Override
    public final void dismiss() {
        DmsdpLog.logInfo(TAG, "clear in");
        firstAuth = true;
        if (!initialized) {
            DmsdpLog.logInfo(TAG, "QrcodeView not init");
            return;
        }
        if (qrcodeDialog != null) {
            DmsdpLog.logInfo(TAG, "clear QrcodeView dialog.isShowing()" + qrcodeDialog.isShowing());

            if (qrcodeDialog.isShowing()) {
                qrcodeDialog.dismiss();
                initialized = false;
                DmsdpLog.logInfo(TAG, "dialog.dismiss();");
            }
        }
        if (fullScreenDialog != null) {
            DmsdpLog.logInfo(TAG, "clear QrcodeView fullScreenDialog.isShowing()" + fullScreenDialog.isShowing());
            if (fullScreenDialog.isShowing()) {
                fullScreenDialog.dismiss();
                initialized = false;
                DmsdpLog.logInfo(TAG, "fullScreenDialog.dismiss();");
            }
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * 处理开始认证.
     */
    private void notifyDeviceAuthStarted() {
        // The field is read once into a local, and that value is both checked and dispatched.
        InnerDMSDPDevice authDevice = device;
        DmsdpLog.logDebug(TAG, "handleDeviceAuth");

        if (authDevice != null) {
            // Sends event code 107 to receivers of the device's business id.
            ReceiverManager.getInstance().dispatchDeviceChange(authDevice.businessId, authDevice,
                    107, null);
        }
    }

    /**
     * handle device auth filed.
     */
    final void notifyDeviceAuthFailed() {
        InnerDMSDPDevice authDevice = device;
        DmsdpLog.logDebug(TAG, "handleDeviceAuthFiled");

        if (authDevice != null) {
            ReceiverManager.getInstance().dispatchDeviceChange(authDevice.businessId, authDevice,
                    108, null);
        }
    }

    @Override
    public final void onAuthError() {
        DmsdpLog.logInfo(TAG, "Authentication exception");
        if (!initialized) {
            DmsdpLog.logInfo(TAG, "QrcodeView not init");
            return;
        }
        dismiss();
        DmsdpUtils.getHandler().post(this::reportAuthFailure);
    }

    /**
     * report auth failure to app
     */
    private void reportAuthFailure() {
        QrcodeViewManager.this.notifyDeviceAuthFailed();
    }





    /**
     * Dismisses the dialog, posts the failure report, then cancels the auth on the calling thread.
     */
    private void onCancelClick(View view) {
        DmsdpLog.logInfo(TAG, "click : Cancle");
        dismiss();
        DmsdpUtils.getHandler().post(this::notifyAuthCancelled);
        NormalAuthManager2.getInstance().cancelAuth();
    }

    private void notifyAuthCancelled() {
        QrcodeViewManager.this.notifyDeviceAuthFailed();
    }

    /**
     * A JSONException is only logged, and whatever keys were put are still returned.
     */
    private static String generateJsonQrcode(String pinCode) {
        DmsdpLog.logInfo(TAG, "in generateJsonQrcode");
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", "pin6");
            jsonObject.put("data", pinCode);
        } catch (JSONException e) {
            DmsdpLog.logInfo(TAG, "generateJsonQrcode fail");
        }

        return jsonObject.toString();
    }

    /**
     * Each digit is SecureRandom.nextInt(10), so 0-9 with equal odds; leading zeros are kept
     * because the result is a string.
     */
    private static String generatePinCode() {
        DmsdpLog.logInfo(TAG, "in generatePinCode");

        SecureRandom secureRandom = new SecureRandom();
        StringBuffer pinCode = new StringBuffer();
        for (int i = 0; i < QRCODE_CODE_SIZE; i++) {
            pinCode.append(secureRandom.nextInt(10));
        }
        return pinCode.toString();
    }

    private void showQrcode() {
        if (qrcodeBitmap.isPresent()) {
            DmsdpLog.logInfo(TAG, "create qrcode success");
            qrcodeImage.setImageBitmap(qrcodeBitmap.get());
        }
    }

    private void showFullScreenQrcode() {
        if (qrcodeBitmap.isPresent()) {
            DmsdpLog.logInfo(TAG, "in initFullScrennQrcodeView，get qrcodeBitmap");
            fullScreenImage.setImageBitmap(qrcodeBitmap.get());
        }
    }

    /**
     * If the text fits at the view's current size, defaultSize is returned and the size is left
     * unchanged. Otherwise sizes are set from defaultSize downward until the text fits or the size
     * falls below minSize. Example: default 14 and min 9 with no fit gives 14..9 and then 8, which
     * is returned.
     */
    static int fitTextSize(TextView text, String textStr, float maxWidth, int defaultSize, int minSize) {
        int textSize = defaultSize;
        float textWidth = text.getPaint().measureText(textStr);
        if (textWidth > maxWidth) {
            while (textSize > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                textWidth = text.getPaint().measureText(textStr);
                if (textWidth <= maxWidth || textSize < minSize) {
                    String logFormat = "the textsize is %d textWidth: %.2f maxWidth %.2f";
                    String logInfo = String.format(Locale.ENGLISH, logFormat, textSize, textWidth, maxWidth);

                    DmsdpLog.logInfo(TAG, logInfo);
                    break;
                }
                textSize--;
            }
        }
        text.invalidate();
        return textSize;
    }

    /**
     * A fitted size of at least minSize gives one line at that size. A smaller one, e.g. 8 against
     * min 9, gives two lines at minSize that end in an ellipsis.
     */
    static void fitTextLines(TextView text, int textSize, int minSize) {
        if (textSize >= minSize) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            text.setLines(1);
        } else {
            text.setLines(2);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, minSize);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
    }



}
