/*
 * Holds one process-wide dialog whose TextureView gives the camera preview a surface to draw into.
 * show first dismisses any earlier dialog, then builds a new PreviewDialog, configures its window
 * through initDialog and shows it. The TextureView is looked up only in the dialog's onCreate, so
 * getTextureView returns null until show has run and again after dismiss. The three static fields
 * are set together and cleared together.
 */
package com.huawei.dmsdp.camera2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.common.util.DmsdpLog;

/**
 * camera预览窗口
 *
 */
public final class CameraPreviewWindow {
    /**
     * Static and shared by every caller: only show assigns it and only dismiss clears it.
     */
    private static volatile PreviewDialog sDialog;
    private static TextureView textureView;
    private static Window window;

    /**
     * dialog
     */
    final static class PreviewDialog extends Dialog {
        PreviewDialog(Context context) {
            super(context, com.huawei.dmsdp.R.style.camera_preview_window_style);
        }

        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            DmsdpLog.logInfo("CameraPreviewWindow", "onCreate start");
            super.onCreate(savedInstanceState);
            setContentView(com.huawei.dmsdp.R.layout.camera_preview_pop_win);
            // Publishes the view through the static field so getTextureView can return it;
            // Dialog.show runs onCreate on first show, so the field is set by the time show
            // returns.
            textureView = (TextureView) findViewById(com.huawei.dmsdp.R.id.textureview);
        }
    }

    /**
     * 展示预览窗口
     *
     * @param context 需要context
     */
    public static void show(Context context) {
        DmsdpLog.logInfo("CameraPreviewWindow", "Show and set sIsStartShowCamera true");
        // Dismissing first means a second show replaces the old dialog instead of leaving it on
        // screen.
        dismiss();
        sDialog = new PreviewDialog(context);
        initDialog(context);
        DmsdpLog.logInfo("CameraPreviewWindow", "come in sDialog show");
        if (sDialog != null) {
            sDialog.show();
            DmsdpLog.logInfo("CameraPreviewWindow", "sDialog show");
        }
    }

    /**
     * 获得texture
     *
     * @return TextureView
     */
    public static TextureView getTextureView() {
        return textureView;
    }

    /**
     * 初始化Dialog
     *
     * @param context context
     */
    private static void initDialog(Context context) {
        DmsdpLog.logInfo("CameraPreviewWindow", "initDialog begin");
        // requestFeature must run before the dialog builds its content, which is why initDialog is
        // called before sDialog.show.
        window = sDialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(65538);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // 悬浮在窗口之上
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        // The window is sized 1 by 1 pixel and its alpha is set to 0 below, so the preview gets a
        // surface while staying transparent.
        window.setLayout(1, 1);

        window.setFlags(0x1000000,
            0x1000000);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = 0;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Assigning replaces the whole flags value read back from getAttributes, including the
        // flags set just above.
        layoutParams.flags = 40;
        window.setAttributes(layoutParams);
        DmsdpLog.logInfo("CameraPreviewWindow", "initDialog finish");
    }

    /**
     * 取消预览窗口
     */
    public static void dismiss() {
        DmsdpLog.logInfo("CameraPreviewWindow", "dismiss and set sIsStartShowCamera false");
        if (sDialog != null) {
            DmsdpLog.logInfo("CameraPreviewWindow", "dismiss localcamera");
            sDialog.dismiss();
            // Dropping the view and window with the dialog keeps getTextureView from handing out
            // the view of a dismissed dialog.
            textureView = null;
            window = null;
            sDialog = null;
        }
    }
}
