/*
 * Manages a single notification about a remote device's camera use that is shown while the screen
 * is locked, plus a one-minute timeout. When system-level trust and the camera switch are on, or
 * when the capsule is shown, it posts a static prompt. Otherwise it posts a countdown notification
 * with reject and allow buttons, re-posted every second. A runtime receiver handles those buttons,
 * taps on the content and unlock (USER_PRESENT). cancelNotification is the shared teardown: it
 * cancels the notification and timer, nulls them, resets the flags and unregisters the receiver.
 * Non-null notificationManager and mCountDownTimer mark a session as active.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.util.Locale;

/**
 * Lock screen notification asking for camera permission.
 */
public class LockScreenNotification {
    private static final String TAG = LockScreenNotification.class.getSimpleName();

    private static final String CHANNEL_ID = "sec_channel_id";

    /**
     * Every post uses this ID, so each per-second re-post replaces the previous notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Tick interval in milliseconds; multiplied by 60 it gives the one-minute session length used
     * by both timers.
     */
    private static final long COUNTDOWN_INTERNAL = 1000;

    /**
     * Half a tick, added before dividing so the displayed seconds round to nearest rather than
     * truncate.
     */
    private static final long DIFF_THRESHOLD = 500;

    private static final String RES_ALERT_CODE_FINISH = "res_alert_code_finish";

    private static final String ACTION_NOTIFICATION_CANCEL = "com.huawei.dmsdp.action.NOTIFICATION_CANCEL";

    private static final String ACTION_NOTIFICATION_CONTENT = "com.huawei.dmsdp.action.NOTIFICATION_CONTENT";

    private static final String ACTION_NOTIFICATION_ALLOW = "com.huawei.dmsdp.action.NOTIFICATION_ALLOW";

    private static final int CAMERA_SWITCH_OPEN = 1;

    /**
     * Serialises cancelNotification against onTickNotify, so a tick that is already queued cannot
     * re-post after teardown has nulled the manager.
     */
    private static final Object LOCK = new Object();

    private NotificationManager notificationManager;

    private CountDownTimer mCountDownTimer;

    private ScreenEventBroadCastReceiver mReceiver;

    /**
     * Absolute deadline in wall-clock milliseconds; the receiver subtracts the current time from
     * it to pass the remaining time to the permission dialog.
     */
    private long mTimeout;

    /**
     * Set once the content tap has opened the permission dialog, so further taps do not open it
     * again; teardown clears it.
     */
    private boolean isShowDialog;

    /**
     * Starts and resets to true; only the reject action sets it false. USER_PRESENT reads it to
     * decide whether to report an unconfirmed state.
     */
    private boolean isClickAllow = true;

    /**
     * True when the static prompt is showing and false for the countdown; the receiver uses it to
     * choose between opening the dialog and reporting state.
     */
    private boolean isPromptNotification;

    private LockScreenNotification() {
    }

    /**
     * 获取对象
     *
     * @return 对象
     */
    public static LockScreenNotification getInstance() {
        // The holder class is loaded on first call, creating the single instance at that point.
        return LockScreenNotification.SingletonHolder.INSTANCE;
    }

    /**
     * 锁屏后显示通知
     *
     * @param context 上下文
     */
    public void showNotification(Context context) {
        if (context == null) {
            HwLog.e(TAG, "context is null");
            return;
        }
        // Below Android O nothing is posted or registered; notification channels exist only from
        // O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = CHANNEL_ID;
            String channelName = "channel_name";
            String description = "channel_description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            android.app.NotificationChannel channel = new android.app.NotificationChannel(channelId, channelName,
                importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.setShowBadge(true);
            channel.setSound(null, null);
            // Ends any earlier session first. It must come before the manager is fetched, because
            // teardown nulls notificationManager and would discard the new reference.
            cancelNotification();
            if (context.getSystemService(Context.NOTIFICATION_SERVICE) instanceof NotificationManager) {
                notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            }
            notificationManager.createNotificationChannel(channel);
            HwLog.d(TAG, "isSystemLevelTrust:" + AndroidCamera2Handler.getInstance().isSystemLevelTrust());
            // The static prompt is used when trust and the camera switch are both on, or when the
            // capsule is shown; otherwise the user gets the countdown with buttons.
            if (AndroidCamera2Handler.getInstance().isSystemLevelTrust()
                && CameraHandler.getCameraSwitchOpened()) {
                postPromptNotification(context);
            } else if (CameraHandler.isCapsuleShow()) {
                postPromptNotification(context);
            } else {
                postTimeNotification(context);
            }
            CameraHandler.processCameraStateEvent(137);
            // Registered after posting, so the buttons and unlock events of this session reach the
            // receiver.
            addSystemEventBroadCastReceiver(context);
            destroyCameraPermissionDialog();
        }
    }

    private void addSystemEventBroadCastReceiver(Context context) {
        if (context == null) {
            HwLog.e(TAG, "context is null");
            return;
        }
        // Allows only one registration at a time; unRegisterBroadCastReceiver clears the field so
        // the next session can register again.
        if (mReceiver != null) {
            HwLog.e(TAG, "mReceiver is not null");
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(ACTION_NOTIFICATION_CANCEL);
        intentFilter.addAction(ACTION_NOTIFICATION_ALLOW);
        intentFilter.addAction(ACTION_NOTIFICATION_CONTENT);
        mReceiver = new ScreenEventBroadCastReceiver();
        // From Android 13 a runtime receiver must declare export status. The button intents are
        // addressed to this app's package, so a non-exported receiver still gets them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, intentFilter, null, null);
        }
    }

    /**
     * Set the Icon of the notification
     *
     * @return the resource ID of icon
     */
    protected int getChannelIcon() {
        return R.mipmap.one_super_device;
    }

    private void postTimeNotification(Context context) {
        if (notificationManager == null) {
            return;
        }

        HwLog.d(TAG, "start show notification");
        // The deadline is recorded in step with the timer's 60,000 ms so the dialog can later be
        // given the matching remaining time.
        mTimeout = COUNTDOWN_INTERNAL * 60 + System.currentTimeMillis();
        // Posting happens only from onTick, so the countdown notification appears and refreshes
        // with each one-second tick.
        mCountDownTimer = new CountDownTimer(COUNTDOWN_INTERNAL * 60, COUNTDOWN_INTERNAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                HwLog.d(TAG, "onTick notify");
                onTickNotify(context, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // On expiry it tears down first, then reports state event 138, sends the finish
                // broadcast and sends the capsule broadcast.
                LockScreenNotification.this.cancelNotification();
                CameraHandler.processCameraStateEvent(138);
                destroyCameraPermissionDialog();
                CameraHandler.sendCapsuleBroadcast(0, true, false);
            }
        };
        mCountDownTimer.start();
        isPromptNotification = false;
    }

    private Notification generateNotification(Context context, long millisUntilFinished) {
        // 拒绝按钮，本地发送取消权限广播
        String myPackage = CameraHandler.getContext().getPackageName();
        // All three PendingIntents use request code 0. They stay distinct because their intent
        // actions differ.
        PendingIntent pendingCancelIntent = PendingIntent
            .getBroadcast(context, 0,
                new Intent(ACTION_NOTIFICATION_CANCEL).setPackage(myPackage),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Time conversion accurate to seconds.
        int diffSeconds = (int) ((millisUntilFinished + DIFF_THRESHOLD) / COUNTDOWN_INTERNAL);

        // Set the text content of the button.
        String heardMessage = String.format(Locale.ENGLISH, context.getString(R.string.res_reject),
            diffSeconds);
        // The reject label carries the remaining seconds, rounded by adding 500 ms before dividing
        // by 1000: 59,520 ms shows 60 and 59,480 ms shows 59.
        Notification.Action action = new Notification.Action(R.drawable.ic_launcher_background, heardMessage,
            pendingCancelIntent);
        // 允许按钮，本地发送允许权限广播
        Intent intent = new Intent(ACTION_NOTIFICATION_ALLOW).setPackage(myPackage);
        PendingIntent pendingAllowIntent = PendingIntent
            .getBroadcast(CameraHandler.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action allowAction = new Notification.Action(R.drawable.ic_launcher_background,
            context.getString(R.string.res_allow), pendingAllowIntent);

        String title = String.format(Locale.ENGLISH, context.getString(R.string.permission_dialog_content),
            CameraHandler.getRemoteDeviceName());
        String text = context.getString(R.string.permission_dialog_hint);

        PendingIntent pendingIntent = PendingIntent
            .getBroadcast(context, 0,
                new Intent(ACTION_NOTIFICATION_CONTENT).setPackage(myPackage),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce keeps the per-second re-posts from alerting again while the
        // notification is still shown.
        return new Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(getChannelIcon())
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .addAction(action)
            .addAction(allowAction)
            .setContentIntent(pendingIntent)
            .build();
    }

    /**
     * cancel notification
     */
    public void cancelNotification() {
        synchronized (LOCK) {
            if (notificationManager == null) {
                HwLog.e(TAG, "notificationManager is null");
                return;
            }
            // If the manager or the timer is null, the method returns here, before the receiver is
            // unregistered.
            if (mCountDownTimer == null) {
                HwLog.e(TAG, "mCountDownTimer is null");
                return;
            }
            HwLog.d(TAG, "start cancel notification");
            notificationManager.cancel(NOTIFICATION_ID);
            mCountDownTimer.cancel();
            // Nulling these marks the session inactive, which also stops any pending onTickNotify
            // from posting.
            notificationManager = null;
            mCountDownTimer = null;
            isShowDialog = false;
            isClickAllow = true;
        }
        // Runs outside the lock, with CameraHandler's context rather than any passed context.
        unRegisterBroadCastReceiver(CameraHandler.getContext());
    }

    private void destroyCameraPermissionDialog() {
        HwLog.d(TAG, "destroyCameraPermissionDialog...");
        // Sent through LocalBroadcastManager, so only receivers registered in this process for the
        // RES_ALERT_CODE_FINISH action receive it.
        Intent intent = new Intent(RES_ALERT_CODE_FINISH);
        intent.setClassName("com.huawei.dmsdpdevice.camera.libdmsdpcamera",
            "com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.CameraPermissionDialog");
        LocalBroadcastManager.getInstance(CameraHandler.getContext()).sendBroadcast(intent);
    }

    private void postPromptNotification(Context context) {
        String title = String.format(Locale.ENGLISH, context.getString(R.string.Screen_notification_title),
            CameraHandler.getRemoteDeviceName());
        String text = context.getString(R.string.Screen_notification_text);
        String myPackage = CameraHandler.getContext().getPackageName();
        PendingIntent pendingIntent = PendingIntent
            .getBroadcast(context, 0,
                new Intent(ACTION_NOTIFICATION_CONTENT).setPackage(myPackage),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(getChannelIcon())
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .build();
        // Posted once; the prompt has no buttons, only a content tap that sends
        // ACTION_NOTIFICATION_CONTENT.
        notificationManager.notify(NOTIFICATION_ID, notification);
        // This timer only waits out a fresh 60 s. On finish it reports event 138 and the capsule
        // broadcast before tearing down.
        mCountDownTimer = new CountDownTimer(COUNTDOWN_INTERNAL * 60, COUNTDOWN_INTERNAL) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                CameraHandler.processCameraStateEvent(138);
                CameraHandler.sendCapsuleBroadcast(0, true, false);
                LockScreenNotification.this.cancelNotification();
            }
        };
        mCountDownTimer.start();
        // From here on, content taps no longer open the dialog, and unlock reports state instead
        // of showing it.
        isPromptNotification = true;
    }

    private void unRegisterBroadCastReceiver(Context context) {
        HwLog.d(TAG, "unRegisterBroadCastReceiver...");
        // Does nothing when no receiver is registered, so repeated teardown is harmless.
        if (context == null || mReceiver == null) {
            return;
        }
        context.unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    private void onTickNotify(Context context, long millisUntilFinished) {
        synchronized (LOCK) {
            // A null manager means teardown already ran, so this tick is dropped instead of
            // reviving the notification.
            if (notificationManager == null) {
                HwLog.d(TAG, "onTickNotify notificationManager is null");
                return;
            }
            Notification notification = generateNotification(context, millisUntilFinished);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private static class SingletonHolder {
        private static final LockScreenNotification INSTANCE = new LockScreenNotification();

        private SingletonHolder() {
        }
    }

    /**
     * An inner class, so it reads and changes the enclosing instance's timer and flags directly.
     */
    class ScreenEventBroadCastReceiver extends BroadcastReceiver {
        private static final String TAG = "ScreenEventBroadCastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                HwLog.e(TAG, "receive intent action is null");
                return;
            }
            HwLog.d(TAG, "receive intent action:" + action);
            switch (action) {
                case ACTION_NOTIFICATION_CONTENT:
                    HwLog.d(TAG, "ScreenEventBroadCastReceiver ACTION_NOTIFICATION_CONTENT " + isPromptNotification);
                    // Only the countdown notification opens the dialog on content tap, and only
                    // once, passing the time left until mTimeout.
                    if (!isShowDialog && !isPromptNotification) {
                        AndroidCamera2Handler.getInstance().showPermissionDialog(CameraHandler.getRemoteDeviceName(),
                            mTimeout - System.currentTimeMillis());
                        isShowDialog = true;
                    }
                    break;
                case ACTION_NOTIFICATION_ALLOW:
                    HwLog.d(TAG, "ScreenEventBroadCastReceiver ACTION_NOTIFICATION_ALLOW");
                    // Stops the countdown and replaces it with the static prompt, which starts its
                    // own fresh 60 s timer.
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                    postPromptNotification(context);
                    isClickAllow = true;
                    break;
                case ACTION_NOTIFICATION_CANCEL:
                    HwLog.d(TAG, "ScreenEventBroadCastReceiver ACTION_NOTIFICATION_CANCEL");
                    CameraHandler.processCameraStateEvent(133);
                    CameraHandler.sendCapsuleBroadcast(0, true, false);
                    // isClickAllow is set false after teardown, because teardown resets it to true
                    // and would otherwise overwrite the rejection.
                    LockScreenNotification.this.cancelNotification();
                    isClickAllow = false;
                    break;
                case Intent.ACTION_USER_PRESENT:
                    HwLog.d(TAG, "ScreenEventBroadCastReceiver ACTION_USER_PRESENT");
                    // In prompt mode, unlocking with no dialog shown and no rejection reports
                    // event 141.
                    if (!isShowDialog && isClickAllow && isPromptNotification) {
                        HwLog.d(TAG, "ScreenEventBroadCastReceiver ACTION_USER_PRESENT no confirm");
                        CameraHandler.processCameraStateEvent(141);
                    }
                    // In countdown mode, unlocking moves the decision to the permission dialog
                    // with the remaining time; the notification is then removed.
                    if (!isPromptNotification) {
                        AndroidCamera2Handler.getInstance()
                            .showPermissionDialog(CameraHandler.getRemoteDeviceName(),
                                mTimeout - System.currentTimeMillis());
                    }
                    LockScreenNotification.this.cancelNotification();
                    break;
                default:
                    HwLog.d(TAG, "unknown action:" + action);
                    break;
            }
        }
    }
}
