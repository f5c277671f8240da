/*
 * Activity that shows a dialog listing five permission statements (storage, camera, microphone,
 * location, body sensor) built from string resources, under a title and a subtitle that includes
 * the item count. The dialog cannot be cancelled, so its single button, which dismisses it and
 * finishes the activity, is the only way out. While it opens, the dialog window is briefly made
 * non-focusable, and the navigation bar is hidden for both windows when setup looks incomplete.
 */
package com.huawei.dmsdp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.util.NavigationBarUtil;
import com.huawei.dmsdp.util.SystemStateUtils;
import com.huawei.dmsdp.util.ui.AutoSizeTextView;
import com.huawei.dmsdp.util.ui.PermissionStatementsAdapter;
import com.huawei.dmsdp.util.ui.StatementItem;

import java.util.Arrays;
import java.util.Locale;

/**
 * 权限声明对话框
 *
 */
public class PermissionDescriptionDialog extends Activity {
    private AlertDialog dialog;

    private AutoSizeTextView titleText;

    private TextView subtitleText;

    private ListView permissionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = PermissionDescriptionDialog.this.getResources();
        // The array order is the display order, and items.length (5) feeds the subtitle.
        StatementItem[] items = new StatementItem[]{
                new StatementItem(
                        resources.getString(
                                R.string.permission_dialog_storage_title),
                        resources.getString(R.string.permission_dialog_storage_content)),
                new StatementItem(
                        resources.getString(
                                R.string.permission_dialog_camera_title),
                        resources.getString(R.string.permission_dialog_camera_content)),
                new StatementItem(
                        resources.getString(
                                R.string.permission_dialog_microphone_title),
                        resources.getString(R.string.permission_dialog_microphone_content)),
                new StatementItem(
                        resources.getString(
                                R.string.permission_dialog_location_title),
                        resources.getString(R.string.permission_dialog_location_content)),
                new StatementItem(
                        resources.getString(
                                R.string.permission_dialog_bodysensor_title),
                        resources.getString(R.string.permission_dialog_bodysensor_content))};

        View view = View.inflate(this, R.layout.dmsdp_permission_statements, null);
        PermissionStatementsAdapter adapter = new PermissionStatementsAdapter(this,
                Arrays.asList(items));
        // If inflation returns null, no dialog is shown and the activity is not finished here.
        if (view != null) {
            permissionList = view.findViewById(R.id.permission_statements_listview);
            permissionList.setAdapter(adapter);

            titleText = view.findViewById(R.id.dmsdp_permission_statements_title_text_head);
            subtitleText = view.findViewById(R.id.dmsdp_permission_statements_title_text_sub);
            Resources res = getResources();

            StatementItem item = new StatementItem(
                    res.getString(R.string.permission_dialog_main_title),
                    String.format(Locale.ENGLISH, res.getString(R.string.permission_dialog_sub_title, items.length)));
            titleText.setText(item.title);
            subtitleText.setText(item.subtitle);

            resources = getResources();
            // The theme is found by name at runtime. getIdentifier returns 0 when the style is
            // absent.
            int id = resources.getIdentifier("Theme.DmsdpPermissionStatements", "style", getPackageName());
            dialog = new AlertDialog.Builder(this, id).setView(view).create();
            // This setButton overload sets the positive button. Dismissing and then finishing
            // closes both the dialog and the activity.
            dialog.setButton(resources.getString(R.string.permission_dialog_main_end),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            PermissionDescriptionDialog.this.finish();
                        }
                    });
            // Together these block closing by back press or by touching outside, leaving the
            // button as the only exit.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            if (window == null) {
                DmsdpLog.logError("NavigationBarUtil", "addNotFocusFlag,window null!");
            } else {
                // The flag is held from before show() until after the navigation bar step, and is
                // cleared at the end so the dialog can take focus and its button can receive
                // input.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            dialog.show();
            boolean shouldHideNavigationBar = false;
            // Checks run in order: not provisioned, then each setup package. The first match hides
            // the navigation bar, and later checks are skipped.
            if (!SystemStateUtils.isDeviceProvisioned(this)) {
                DmsdpLog.logError("DisplayUtils", "isDeviceProvsioned is false!");
                shouldHideNavigationBar = true;
            } else if (SystemStateUtils.isHomeAppInstalled(this, "com.huawei.hwstartupguide")) {
                DmsdpLog.logError("DisplayUtils", "com.huawei.hwstartupguide is isSetupWizardEnabled!");
                shouldHideNavigationBar = true;
            } else if (SystemStateUtils.isHomeAppInstalled(this, "com.google.android.setupwizard")) {
                DmsdpLog.logError("DisplayUtils", "com.google.android.setupwizard is isSetupWizardEnabled!");
                shouldHideNavigationBar = true;
            }
            // 设备未完成开机向导时隐藏导航栏
            if (shouldHideNavigationBar) {
                // The activity and the dialog have separate windows, so each is hidden on its own.
                NavigationBarUtil.hideNavigationBar(getWindow());
                NavigationBarUtil.hideNavigationBar(dialog.getWindow());
            }
            window = dialog.getWindow();
            if (window == null) {
                DmsdpLog.logError("NavigationBarUtil", "clearNotFocusFlag,window null!");
            } else {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing when the activity is destroyed, so its window
        // is not left attached.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
