package com.huawei.dmsdp.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.R;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.Locale;

/**
 * Shows the dialogs used to confirm the authentication policy.
 */
public final class AuthDialogManager {
    private static final String TAG = "AuthDialogManager";

    /**
     * Read once when the class loads; later property changes are not seen.
     */
    private static final boolean useBrandCust = SystemPropertiesEx.getBoolean("hw_sc.product.useBrandCust", false);

    private AlertDialog dialog = null;

    private PolicyCallback callback = null;

    /**
     * The callback codes are 0 for agree, 1 for refuse and 2 for close. Each button reports its
     * code and then dismisses the dialog.
     */
    private DialogInterface.OnClickListener agreeListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            DmsdpLog.logDebug(TAG, "agree auth policy");
            callback.onPolicySelected(0);
            dismissDialog();
        }
    };

    private DialogInterface.OnClickListener refuseListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            DmsdpLog.logDebug(TAG, "refuse auth policy");
            callback.onPolicySelected(1);
            dismissDialog();
        }
    };

    private DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            DmsdpLog.logDebug(TAG, "close auth policy");
            callback.onPolicySelected(2);
            dismissDialog();
        }
    };

    public static AuthDialogManager getInstance() {
        DmsdpLog.logInfo(TAG, "AuthDialogManager getInstance");
        return InstanceHolder.instance;
    }

    /**
     * A dialog is shown only for status -1 or -2 with policy 1, 4, 8 (agree/refuse) or 2 (close
     * only). Every other combination reports 0 at once and shows nothing. Each call replaces the
     * stored callback and dialog.
     */
    public final void showDialog(int status, int policy, String peerName, PolicyCallback callback) {
        DmsdpLog.logError(TAG, "show auth dialog. authStatus:" + status + " authPolicy:" + policy);
        this.callback = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(DmsdpUtils.getContext(), 33947691);
        builder.setTitle(R.string.compatibility_certification);

        if (status == -1 || status == -2) {
            boolean canAlter;
            switch (policy) {
                case 1:
                case 8:
                case 4:
                    canAlter = true;
                    break;
                default:
                    canAlter = false;
            }

            if (canAlter) {
                String defaultMsg = String.format(Locale.ENGLISH,
                    CommonUtil.getContext().getString(R.string.auth_deny_alter), peerName);
                // Both message variants are formatted with peerName under Locale.ENGLISH, so any
                // numbers in the text are not localised.
                builder.setMessage(useBrandCust
                    ? String.format(Locale.ENGLISH,
                        CommonUtil.getContext().getString(R.string.auth_deny_alter_sp), peerName)
                    : defaultMsg);
                builder.setPositiveButton(R.string.agree, agreeListener);
                builder.setNegativeButton(R.string.refuse, refuseListener);
            } else if (policy == 2) {
                String defaultMsg = String.format(Locale.ENGLISH,
                    CommonUtil.getContext().getString(R.string.auth_deny_refuse), peerName);
                builder.setMessage(useBrandCust
                    ? String.format(Locale.ENGLISH,
                        CommonUtil.getContext().getString(R.string.auth_deny_refuse_sp), peerName)
                    : defaultMsg);
                builder.setNegativeButton(R.string.close, closeListener);
            } else {
                DmsdpLog.logError(TAG, "invalid status and policy. status:" + status + " policy:" + policy);
                // Combinations that cannot be shown resolve the same way as agree (0).
                this.callback.onPolicySelected(0);
                return;
            }
        } else {
            DmsdpLog.logError(TAG, "invalid status and policy. status:" + status + " policy:" + policy);
            this.callback.onPolicySelected(0);
            return;
        }

        dialog = builder.create();
        // Touching outside does not dismiss the dialog, so the user has to use a button.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // The system-alert window type lets the dialog appear above other apps, and
            // FLAG_SHOW_WHEN_LOCKED puts it over the lock screen.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        dialog.show();
    }

    /**
     * Does nothing when no dialog has been created or it is already hidden.
     */
    public final void dismissDialog() {
        if (dialog == null) {
            DmsdpLog.logDebug(TAG, "auth dialog is null");
            return;
        }

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes creation happen once.
     */
    static final class InstanceHolder {
        private static final AuthDialogManager instance = new AuthDialogManager();
    }

    public interface PolicyCallback {
        void onPolicySelected(int policy);
    }
}
